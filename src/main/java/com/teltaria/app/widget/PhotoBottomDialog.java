/*
 * Lets the user get an image from the camera or from the system picker through a BottomDialog
 * menu, optionally runs it through PhotoEditorActivity, and reports the resulting File to
 * OnActionListener. Menu index 0 starts the camera and index 1 starts the picker, so the menu
 * array must list them in that order. Each step is started with startActivityForResult from the
 * Fragment or Activity given to showBottomPop. The host must forward its onActivityResult to this
 * object, which dispatches on the request code.
 */
package com.teltaria.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.teltaria.app.R;
import com.teltaria.app.activity.PhotoEditorActivity;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.ImageUtil;

import java.io.File;

public class PhotoBottomDialog implements BottomDialog.OnMenuSelect {
    /**
     * Holds either a Fragment or an Activity; startActivityForResult and getContext check which,
     * and results come back to that object's onActivityResult.
     */
    private Object mActivity;
    protected BottomDialog mBottomDialog;
    private OnActionListener mOnActionListener;
    /**
     * Output location the camera intent was built with. It is set only by startCamera and read
     * when the camera result arrives, since that result's data is not used.
     */
    private Uri mCameraImageUri;
    /**
     * Request codes that onActivityResult uses to tell which step finished.
     */
    private final int CAMERA_PHOTO = 0x01;
    private final int CHOOSE_ALBUM = 0x02;
    private final int PHOTO_CROP = 0x03;//照片剪裁标识
    private boolean mCropCameraPhoto = true;
    private boolean mCropAlbumPhoto = true;

    /**
     *  构造函数
     */
    public PhotoBottomDialog() {
    }

    /**
     * 启动业务开关
     *
     * @param fragment 启动对象
     */
    public void showBottomPop(Fragment fragment, String titleName, String[] menu) {
        mActivity = fragment;
        initDialog(fragment.getActivity(), titleName, menu);
    }

    public void showBottomPop(Activity activity, String titleName, String[] menu) {
        mActivity = activity;
        initDialog(activity, titleName, menu);
    }

    private void initDialog(Context activity, String titleName, String[] menu) {
        mBottomDialog = new BottomDialog(activity);
        mBottomDialog.setMenuSelectListener(this);
        mBottomDialog.setTitle(titleName);
        mBottomDialog.setMenu(menu);
        mBottomDialog.show();
    }

    /**
     * 关闭菜单
     */
    public void close() {
        if (mBottomDialog != null) {
            mBottomDialog.dismiss();
        }
        mBottomDialog = null;
        mActivity = null;
    }

    /**
     * 设置action事件回调
     *
     * @param listener 监听器
     */
    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    private boolean isSDAvailable() {
        boolean hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (hasSDCard) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 设置拍照后是否进入照片剪裁界面
     *
     * @param value
     */
    public void setCropCameraPhoto(boolean value) {
        mCropCameraPhoto = value;
    }

    /**
     * 设置从相册选择图片后是否进入照片剪裁界面
     *
     * @param value
     */
    public void setCropAlbumPhoto(boolean value) {
        mCropAlbumPhoto = value;
    }


    /**
     * 拍照回调事件
     *
     * @param requestCode 请求码
     * @param resultCode  业务返回码
     * @param data        传递内容
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results, and any result while external storage is not mounted, end
        // here without calling the listener.
        if (resultCode != Activity.RESULT_OK || !isSDAvailable()) {

            return;
        }

        switch (requestCode) {
            case CAMERA_PHOTO:
                File cameraFile = new File(mCameraImageUri.getPath());
                if (mCropCameraPhoto) {
                    // Camera photos go to the editor with OverrideFile true; album picks go with
                    // false.
                    doPhotoEdit(cameraFile, true);
                } else {
                    if (mOnActionListener != null) {
                        mOnActionListener.onImageResult(cameraFile);
                    }
                }
                break;

            case CHOOSE_ALBUM:
                File albumFile = ImageUtil.getBitmapFileFromIntent(getContext(), data);
                if (mCropAlbumPhoto) {
                    doPhotoEdit(albumFile, false);
                } else {
                    if (mOnActionListener != null) {
                        mOnActionListener.onImageResult(albumFile);
                    }
                }
                break;
            case PHOTO_CROP:
                // The editor's result carries a File under "image_uri", while the request sent it
                // a path String under the same key.
                readEditedImage(data);
                break;
        }
    }

    /**
     * 执行画图逻辑
     *
     * @param selectFile
     */
    protected void doPhotoEdit(File selectFile, boolean bOverride) {
        // A null or missing file shows the file_cannt_read message, and the listener gets nothing.
        if (selectFile != null && selectFile.exists()) {
            Intent photoEdit = new Intent(getContext(), PhotoEditorActivity.class);
            photoEdit.putExtra("image_uri", selectFile.getAbsolutePath());
            photoEdit.putExtra("OverrideFile", bOverride);
            startActivityForResult(photoEdit, PHOTO_CROP);
        } else {
            DlgUtil.msg(getContext(), getContext().getString(R.string.file_cannt_read));
        }
    }

    /**
     * 获取编辑后的图片
     *
     * @param data
     */
    private void readEditedImage(Intent data) {
        File selectFile = (File) data.getSerializableExtra("image_uri");
        if (mOnActionListener != null) {
            mOnActionListener.onImageResult(selectFile);
        }
    }

    private void startActivityForResult(Intent intent, int requestCode) {
        // Starting from the Fragment makes the Fragment's onActivityResult receive the result
        // rather than the Activity's.
        if (mActivity instanceof Fragment) {
            ((Fragment) mActivity).startActivityForResult(intent, requestCode);
        } else {
            ((Activity) mActivity).startActivityForResult(intent, requestCode);
        }
    }

    private Context getContext() {
        return mActivity instanceof Fragment ? ((Fragment) mActivity).getActivity() : (Activity) mActivity;
    }

    /**
     * 启动Camera
     */
    public void startCamera() {
        Intent intent = ImageUtil.getImageCaptureIntent(getContext());
        // ImageUtil puts the target Uri in EXTRA_OUTPUT; it is kept here because the camera result
        // is handled later.
        mCameraImageUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        startActivityForResult(intent, CAMERA_PHOTO);
    }

    /**
     * 启动System选择照片
     */
    protected void startSelectPhoto() {
        Intent intent = ImageUtil.getImagePickIntent();
        startActivityForResult(intent, CHOOSE_ALBUM);
    }


    @Override
    public void onItemMenuSelect(int which) {
        // BottomDialog also dismisses itself after this callback returns.
        mBottomDialog.dismiss();
        // Any index other than 0 or 1 only closes the menu.
        switch (which) {
            case 0://拍照
                startCamera();
                break;
            case 1://从手机相册中选择
                startSelectPhoto();
                break;
        }
    }

    @Override
    public void onCancelSelect() {
        // A cancel sends nothing to the listener.
        mBottomDialog.dismiss();
    }

    /**
     * 业务逻辑回调事件
     */
    public interface OnActionListener {
        /**
         * 照片回调事件
         *
         * @param file 照片文件
         */
        void onImageResult(File file);
    }
}
