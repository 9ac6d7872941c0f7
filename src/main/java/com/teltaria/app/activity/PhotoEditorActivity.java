/*
 * Lets the user crop and rotate an image file named in the launching intent, then hands the crop
 * back to the caller. onCreate reads the path, the override flag, the fixed-ratio flag and the
 * ratio values from the extras. If the path is empty it shows a message and skips the layout;
 * otherwise initView decodes the image and wires the crop view and its three buttons. Cancel
 * returns RESULT_CANCELED. OK saves the crop and returns RESULT_OK, putting the saved File under
 * IMAGE_URI only when the save worked.
 */
package com.teltaria.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.teltaria.app.MixinActivity;
import com.teltaria.app.R;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.FileUtil;
import com.teltaria.app.util.ImageUtil;
import com.teltaria.app.util.SdkUtil;

import java.io.File;
import java.util.UUID;

/**
 * The public string keys are the intent extras a caller may set. IMAGE_URI is read as a string
 * path here, but it is written back as a File in the result.
 */
public class PhotoEditorActivity extends MixinActivity {
    //图片uri
    public static final String IMAGE_URI = "image_uri";
    //是否修改原图片文件
    public static final String OVERRIDE_FILE = "OverrideFile";
    //是否是固定的比例
    public static final String FIXED_ASPECT_RATIO = "FIXED_ASPECT_RATIO";
    //比例X
    public static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    //比例Y
    public static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
    //裁剪默认比例值
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 100;
    //是否是固定的比例
    private boolean mFixedAspectRatio = true;
    //比例X
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    //比例Y
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;
    //是否修改原图片文件
    private boolean mOverrideFile = false;
    //旋转90
    private static final int ROTATE_NINETY_DEGREES = 90;
    //图片文件
    private String mImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mImageFile = intent.getStringExtra(IMAGE_URI);
        if (intent.hasExtra(OVERRIDE_FILE)) {
            mOverrideFile = intent.getBooleanExtra(OVERRIDE_FILE, mOverrideFile);
        }
        if (intent.hasExtra(FIXED_ASPECT_RATIO)) {
            mFixedAspectRatio = intent.getBooleanExtra(FIXED_ASPECT_RATIO, mFixedAspectRatio);
        }
        // Without these extras both values stay 100, which gives a 1:1 crop.
        mAspectRatioX = intent.getIntExtra(ASPECT_RATIO_X, mAspectRatioX);
        mAspectRatioY = intent.getIntExtra(ASPECT_RATIO_Y, mAspectRatioY);
        // With no path, setContentView and initView are both skipped, so none of the views or
        // buttons exist.
        if (TextUtils.isEmpty(mImageFile)) {
            //图片不存在
            DlgUtil.msg(this, getString(R.string.image_not_exist));
            return;
        }

        setContentView(R.layout.photo_editor_activity);
        initView();
    }

    private void initView() {
        // The file is decoded with the window width as the target size, which keeps the bitmap
        // near screen size rather than full resolution.
        Bitmap bitmap = ImageUtil.decodeSampledBitmapFromFile(mImageFile, SdkUtil.getWindowWidth(getApplicationContext()));
        final CropImageView cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        cropImageView.setFixedAspectRatio(mFixedAspectRatio);
        // The caller's ASPECT_RATIO_X:ASPECT_RATIO_Y, 100:100 (square) without them, when fixed.
        cropImageView.setAspectRatio(mAspectRatioX, mAspectRatioY);
        cropImageView.setGuidelines(1);
        cropImageView.setImageBitmap(bitmap);
        findViewById(R.id.rotateBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds another 90 degrees, so four taps bring the image back to its
                // start.
                cropImageView.rotateImage(ROTATE_NINETY_DEGREES);
            }
        });
        //取消按钮
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        //OK按钮
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                File file;
                // With override set, the crop is written back over the input path instead of a new
                // file.
                if (mOverrideFile) {
                    file = new File(mImageFile);
                } else {
                    // The new name keeps the file name's extension: "a/b.jpg" gives a random UUID
                    // plus ".jpg"; a name with no '.' gets ".jpg", the format the crop is saved in.
                    String name = new File(mImageFile).getName();
                    file = FileUtil.getNewFile(getApplicationContext(), UUID.randomUUID().toString() + (name.lastIndexOf('.') < 0 ? ".jpg" : name.substring(name.lastIndexOf('.'))));
                }

                // If no file is obtained, the crop is null, or the save fails, the code still
                // returns RESULT_OK, but without the IMAGE_URI extra. Callers must check for the
                // extra rather than trust the result code.
                if (file != null) {
                    Bitmap croppedBitmap = cropImageView.getCroppedImage();
                    if (croppedBitmap != null) {
                        //保存到文件,成功的情况下将文件返回
                        if (ImageUtil.saveBitmapToFile(croppedBitmap, file.getAbsolutePath())) {
                            // The extra holds the File object itself, so the receiver reads it as
                            // a Serializable, not as a string.
                            intent.putExtra(IMAGE_URI, file);
                        }
                    }
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
