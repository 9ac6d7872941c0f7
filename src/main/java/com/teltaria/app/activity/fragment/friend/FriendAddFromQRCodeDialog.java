/*
 * Floating dialog that shows the user's own QR code and can switch to scanning another one with
 * the camera. The scan button toggles the SurfaceView. Once its surface exists, surfaceCreated
 * opens the camera and asks for a single preview frame. onPreviewFrame decodes that frame with
 * ZXing and asks for the next one until the listener accepts a code. Hiding the surface through
 * showMyCode, which also runs on pause, destroys it, and surfaceDestroyed then stops and releases
 * the camera. encodeAsBitmap renders text as a QR bitmap for display.
 */
package com.teltaria.app.activity.fragment.friend;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.teltaria.app.R;
import com.teltaria.app.widget.FloatClosableDialog;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the user's own QR code and, after a tap on "scan", scans someone else's with the camera:
 * each preview frame is decoded until a code is found and handed to the listener.
 */
public class FriendAddFromQRCodeDialog extends FloatClosableDialog implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    public interface OnQRCodeScannedListener {
        /** @return true when the code was handled; false keeps scanning */
        boolean onScanned(String qrcode);
    }

    private OnQRCodeScannedListener mOnQRCodeScannedListener;
    private SurfaceView mSurfaceView;
    private TextView mScanButton;
    private Camera mCamera;
    /**
     * True only between a successful camera start and stopCamera; frames that arrive after it is
     * cleared are ignored.
     */
    private boolean mScanning;

    public void setOnQRCodeScannedListener(OnQRCodeScannedListener listener) {
        mOnQRCodeScannedListener = listener;
    }

    /**
     * The QR code of text as a black-on-white square bitmap of size pixels; null if it cannot be
     * encoded.
     */
    public Bitmap encodeAsBitmap(String text, int size) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text be encoded, and a margin of 1 keeps a one-module quiet zone
        // around the code.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            return null;
        }
        // The bitmap takes the matrix's own dimensions, which ZXing makes at least size but can
        // make larger when the code needs more modules.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index: for width 200, module (x=3, y=2) lands at 2*200+3 = 403. Set
                // modules are opaque black and the rest opaque white.
                pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected View getView(LayoutInflater inflater) {
        View parentView = super.getView(inflater);
        FrameLayout stub = (FrameLayout) parentView.findViewById(R.id.stub);
        // The scan view is placed in the stub frame of the parent dialog's layout.
        View scanView = View.inflate(getActivity(), R.layout.friend_add_qrcode_scan, null);
        stub.addView(scanView);
        mSurfaceView = (SurfaceView) scanView.findViewById(R.id.qrcodeScanSurfaceView);
        // The callback ties the camera's life to the surface: the camera opens when the surface is
        // created and is released when it is destroyed.
        mSurfaceView.getHolder().addCallback(this);
        mScanButton = (TextView) scanView.findViewById(R.id.qrcodeScanButton);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button switches the mode and its label, between R.string.qrcode_show_mine
                // while the preview is visible and R.string.qrcode_scan otherwise.
                if (mSurfaceView.getVisibility() == View.VISIBLE) {
                    showMyCode();
                } else {
                    mSurfaceView.setVisibility(View.VISIBLE);
                    mScanButton.setText(R.string.qrcode_show_mine);
                }
            }
        });
        return parentView;
    }

    private void showMyCode() {
        mSurfaceView.setVisibility(View.GONE);
        mScanButton.setText(R.string.qrcode_scan);
    }

    @Override
    public void onPause() {
        // getView may not have run yet, so the view is reset only if it exists. Going back to the
        // user's code hides the surface and so releases the camera.
        if (mSurfaceView != null) {
            showMyCode();
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open returns null on a device with no back-facing camera, and then nothing
            // starts.
            mCamera = Camera.open();
            if (mCamera == null) {
                return;
            }
            // Rotates only the displayed preview by 90 degrees; the frame bytes passed to
            // onPreviewFrame are not rotated.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            mScanning = true;
            // A one-shot callback delivers just one frame, and onPreviewFrame asks for the next.
            // Frames are therefore never queued faster than they are decoded.
            mCamera.setOneShotPreviewCallback(this);
        } catch (IOException e) {
            // stopCamera releases whatever part of the camera setup succeeded and clears
            // mScanning.
            stopCamera();
        } catch (RuntimeException e) {
            // no camera, or it is in use
            stopCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    private void stopCamera() {
        mScanning = false;
        // The callback is cleared and the preview stopped before release. mCamera is set to null
        // so that a later stopCamera or onPreviewFrame finds nothing to act on.
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mScanning) {
            return;
        }
        // The whole frame is decoded at the camera's current preview size.
        String text = decode(data, camera.getParameters().getPreviewSize());
        // A frame without a code, a code the listener rejects, or any code while no listener is
        // set all let scanning continue.
        if (text != null && mOnQRCodeScannedListener != null && mOnQRCodeScannedListener.onScanned(text)) {
            stopCamera();
            return;
        }
        // Checked again because stopCamera may have run meanwhile. The next frame is requested
        // only while the camera is still open.
        if (mScanning && mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    /** The text of a QR code found in a preview frame (NV21: luminance first), or null. */
    private static String decode(byte[] data, Camera.Size size) {
        if (data == null || size == null) {
            return null;
        }
        // Only the Y plane is read. For a 640x480 frame that is the first 640*480 = 307200 bytes,
        // one luminance byte per pixel. The crop covers the whole frame and is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER spends more time per frame for a better chance of finding the code.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // HybridBinarizer turns the luminance into black and white with local thresholds
            // before the QR reader searches for a code.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (Exception e) {
            // no code in this frame
            return null;
        }
    }
}
