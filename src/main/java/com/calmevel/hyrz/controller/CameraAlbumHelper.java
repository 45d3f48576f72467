/*
 * Gets a user image from the camera or the gallery and passes its file path to CutPhotoActivity
 * for cropping. getCameraAlbumImage starts the flow, either directly by action string or through
 * DialogPhotoSelect, whose callbacks lead to the same camera and gallery routines. Results come
 * back to the host activity's onActivityResult under the public request codes, and the host passes
 * them to startCrop. The camera and crop temp files have fixed names in the photo cache directory
 * and are reused on every run.
 */
package com.calmevel.hyrz.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.my.CutPhotoActivity;
import com.calmevel.hyrz.utils.ImageUtil;
import com.calmevel.hyrz.utils.Logger;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.io.File;
import java.io.IOException;

public class CameraAlbumHelper implements DialogPhotoSelect.SelectPhotoListener{
    /**
     * Request codes passed to startActivityForResult on the host activity, so the host's
     * onActivityResult can tell camera, gallery and crop results apart.
     */
    public static final int CAMERA_PICK_WITH_DATA = 0x1011;
    public static final int PHOTO_PICKED_WITH_DATA = 0x1012;
    public static final int PHOTO_CUT_DATA = 0x1013;
    private FragmentActivity activity;

    private static final String TEMP_CROP_FILE = "temp";
    private static final String TEMP_PHOTO_FILE = "tempimg";
    private static final String SUFFIX = ".jpg";
    /**
     * Default 300; getCameraAlbumImage replaces it only with positive values.
     */
    private int pickedWh = 300;

    public CameraAlbumHelper(FragmentActivity activity){
        this.activity = activity;
    }

    /**
     * Deletes both temp files and evicts their URIs from Fresco's caches. Because the same paths
     * are reused, a new photo would otherwise display the old cached bitmap.
     */
    public void clearCache() {
        File cropFile = new File(SDCardUtil.getPhotoCache(), TEMP_CROP_FILE + SUFFIX);
        SDCardUtil.deleteFile(cropFile);
        File uploadFile = new File(SDCardUtil.getPhotoCache(), TEMP_PHOTO_FILE + SUFFIX);
        SDCardUtil.deleteFile(uploadFile);
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        if (SDCardUtil.getUri(activity, cropFile) != null) {
            imagePipeline.evictFromCache(SDCardUtil.getUri(activity, cropFile));
        }
        if (SDCardUtil.getUri(activity, uploadFile) != null) {
            imagePipeline.evictFromCache(SDCardUtil.getUri(activity, uploadFile));
        }
    }

    /**
     * Any action string other than the two recognised ones only clears the cache and does nothing
     * else.
     */
    public void getCameraAlbumImage(int pickedWh, String action) {
        clearCache();
        if (pickedWh > 0) this.pickedWh = pickedWh;
        if (action == null) {
            // Skips the dialog while the activity is finishing, so no dialog is attached to a
            // window that is going away.
            if (!activity.isFinishing()) {
                DialogPhotoSelect dialog = new DialogPhotoSelect(activity, this);
                dialog.show();
            }
        } else if (action.equals("action_pick_photo")) {
            readPhotoGraph();
        } else if (action.equals("action_take_photo")) {
            readCameraPic();
        }
    }

    private void readCameraPic() {
        try {
            // Probes camera access by opening the camera and releasing it at once, so the external
            // camera app can take it. Camera.open throws when access is refused and returns null
            // on devices without a back-facing camera.
            Camera camera = Camera.open();
            if (camera != null) {
                camera.release();
            } else {
                ToastUtil.show(R.string.no_camera_permission);
            }
        } catch (Exception e) {
            ToastUtil.show(R.string.no_camera_permission);
            return;
        }

        if (SDCardUtil.SDCardExists()) {
            doTakePhoto();
        } else {
            ToastUtil.show(R.string.dialog_upload_img_sd_empty);
        }
    }

    private void readPhotoGraph() {
        if (SDCardUtil.SDCardExists()) {
            doPickPhotoFromGallery();
        } else {
            ToastUtil.show(R.string.dialog_upload_img_sd_empty);
        }
    }

    private void doTakePhoto() {
        try {
            File takePhotoFile = new File(SDCardUtil.getPhotoCache(), TEMP_PHOTO_FILE + SUFFIX);
            // The old file is removed before createNewFile, so the camera app writes into a fresh
            // empty file. If createNewFile returns false, no intent is launched.
            takePhotoFile.delete();
            boolean result = takePhotoFile.createNewFile();
            if (result) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT set, the photo is written to this file rather than returned in
                // the result intent. That is why startCrop reads the file path instead of the
                // intent for camera results.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, SDCardUtil.getUri(activity, takePhotoFile));
                activity.startActivityForResult(intent, CAMERA_PICK_WITH_DATA);
            }
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(R.string.dialog_upload_img_photograph_error);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void doPickPhotoFromGallery() {
        try {
            final Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (final ActivityNotFoundException e) {
            ToastUtil.show(R.string.dialog_upload_img_album_error);
        }
    }

    /**
     * Returns null when external storage is absent or the camera temp file has not been created.
     */
    public File getTempFile() {
        if (SDCardUtil.SDCardExists()) {
            File file = new File(SDCardUtil.getPhotoCache(),TEMP_PHOTO_FILE + SUFFIX);
            if (file.exists() && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    public Uri getCropTempUri() {
        Uri cropCacheUri = null;
        if (SDCardUtil.SDCardExists()) {
            File cropFile = new File(SDCardUtil.getPhotoCache(), TEMP_CROP_FILE + SUFFIX);
            cropCacheUri = Uri.parse("file://" + cropFile.getPath());
        }
        return cropCacheUri;
    }

    /**
     * For gallery results, data must be non-null; its content URI is resolved to an absolute path
     * by ImageUtil. When no path is found, CutPhotoActivity is not started and nothing is reported
     * to the user.
     */
    public void startCrop(Intent data , boolean isCamera){
        String imagePath = null;
        if (isCamera) {
            File tempFile = new File(SDCardUtil.getPhotoCache(), TEMP_PHOTO_FILE + SUFFIX);
            imagePath = tempFile.getPath();
        } else {
            Uri uri = data.getData();
            if (uri != null) {
                imagePath = ImageUtil.getImageAbsolutePath(uri);
            }
        }
        Logger.d("cut_photo_path", imagePath);
        if (!StringUtils.isEmpty(imagePath)) {
            Intent intent = new Intent();
            intent.setClass(activity, CutPhotoActivity.class);
            // CutPhotoActivity reads the source image path from the "action_photo_path" extra, and
            // its result comes back under PHOTO_CUT_DATA.
            intent.putExtra("action_photo_path", imagePath);
            activity.startActivityForResult(intent,PHOTO_CUT_DATA);
        }
    }

    @Override
    public void cameraSelectListener() {
        readCameraPic();
    }

    @Override
    public void albumSelectListener() {
        readPhotoGraph();
    }

    /**
     * Deletes any stale crop output first, so the returned URI points to a file that does not yet
     * exist.
     */
    private Uri newCropTempUri() {
        Uri uri = null;
        if (SDCardUtil.SDCardExists()) {
            File tempCropFile = new File(SDCardUtil.getPhotoCache(), TEMP_CROP_FILE + SUFFIX);
            if (tempCropFile.exists() && tempCropFile.isFile()) {
                tempCropFile.delete();
            }
            uri = SDCardUtil.getUri(activity, tempCropFile);
        }
        return uri;
    }
}
