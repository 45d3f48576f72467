/*
 * Stand-in for com.werb.pickphotoview.PickPhotoView (PickPhotoView, served only from JitPack): the
 * builder that opens the photo picker (PickPhotoActivity) for a result.
 */
package com.werb.pickphotoview;

import android.app.Activity;
import android.content.Intent;

public class PickPhotoView {
    /** Request code of the picker, and its result code when photos were chosen. */
    public static final int PICK_PHOTO_DATA = 0x5521;
    /** Result extra: the chosen absolute paths, an ArrayList<String>. */
    public static final String INTENT_IMG_LIST_SELECT = "intent_img_list_select";

    static final String EXTRA_PICK_PHOTO_SIZE = "pick_photo_size";
    static final String EXTRA_SHOW_CAMERA = "show_camera";
    static final String EXTRA_SPAN_COUNT = "span_count";

    public static class Builder {
        private final Activity activity;
        private int pickPhotoSize = 9;
        private boolean showCamera;
        private int spanCount = 4;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPickPhotoSize(int pickPhotoSize) {
            this.pickPhotoSize = pickPhotoSize;
            return this;
        }

        public Builder setShowCamera(boolean showCamera) {
            this.showCamera = showCamera;
            return this;
        }

        public Builder setSpanCount(int spanCount) {
            this.spanCount = spanCount;
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, PickPhotoActivity.class);
            intent.putExtra(EXTRA_PICK_PHOTO_SIZE, pickPhotoSize);
            intent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
            intent.putExtra(EXTRA_SPAN_COUNT, spanCount);
            activity.startActivityForResult(intent, PICK_PHOTO_DATA);
        }
    }
}
