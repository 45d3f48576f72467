/*
 * Lets the user crop a photo to a square as wide as the screen. It decodes the file named by the
 * action_photo_path extra, scales it to fit the screen, and shows it in an ImageView that
 * PhotoViewAttacher makes zoomable. Crop takes the view's drawing cache, cuts a square from its
 * vertical middle, writes it as JPEG to a fixed cache file, and returns that path with result code
 * 4115. Cancel just finishes without setting a result.
 */
package com.calmevel.hyrz.model.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.controller.CameraAlbumHelper;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.views.MyTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

public class CutPhotoActivity extends BaseActivity {

    /**
     * Name and extension of the output file, so every crop overwrites the same temp.jpg in the
     * photo cache.
     */
    private static final String TEMP_CROP_FILE = "temp";
    private static final String SUFFIX = ".jpg";
    private ImageView currentPhoto;
    private Bitmap currentBitmap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_photo);

        View newPhotoView = findViewById(R.id.new_photo);
        currentPhoto = (ImageView) findViewById(R.id.current_photo);
        MyTextView cancelView = (MyTextView) findViewById(R.id.tv_cancel_photo);
        MyTextView cropView = (MyTextView) findViewById(R.id.tv_crop_photo);

        String photoPath = getIntent().getStringExtra("action_photo_path");
        // The photo is decoded at full size first and only then scaled down.
        Bitmap photo = BitmapFactory.decodeFile(photoPath);
        Matrix matrix = new Matrix();
        float scaleWidth = (float) DisplayMetricsTools.getWidthPixels() / photo.getWidth();
        float scaleHeight = (float) DisplayMetricsTools.getHeightPixels() / photo.getHeight();
        // The smaller ratio wins so the whole image fits on screen: a 2000x1000 photo on a
        // 1080x1920 screen gives 0.54 and 1.92, so scale is 0.54 and the bitmap becomes 1080x540.
        float scale = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
        matrix.setScale(scale, scale);
        currentBitmap = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);
        currentPhoto.setImageBitmap(currentBitmap);
        // PhotoViewAttacher adds pinch zoom and drag to currentPhoto; CENTER_INSIDE keeps the
        // whole scaled bitmap visible at the start.
        PhotoViewAttacher attacher = new PhotoViewAttacher(currentPhoto);
        attacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // newPhotoView becomes a screen-wide square box, the same edge length
        // centerSquareScaleBitmap cuts.
        int width = DisplayMetricsTools.getWidthPixels();
        ViewGroup.LayoutParams layoutParams = newPhotoView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CutPhotoActivity.this.finish();
            }
        });
        cropView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawing cache holds what the view shows right now, so the user's zoom and
                // pan decide what ends up in the square.
                Bitmap bitmap = centerSquareScaleBitmap(currentPhoto.getDrawingCache());
                // No square fits, e.g. on a screen wider than tall: nothing is saved.
                if (bitmap != null) saveBitmap(bitmap);
            }
        });
    }

    /**
     * 从图片中心取正方形
     *
     * @param bitmap 原图
     * @return 裁剪后的正方形，原图为空或裁剪失败时为null
     */
    private Bitmap centerSquareScaleBitmap(Bitmap bitmap) {
        // Offsets come from the screen size, not the bitmap's own size: on a 1080x1920 screen the
        // square starts at y = (1920 - 1080) / 2 = 420 and spans 1080 pixels down to 1500.
        int edgeLength = DisplayMetricsTools.getWidthPixels();
        if (null == bitmap || edgeLength <= 0) {
            return null;
        }
        Bitmap result = bitmap;
        int widthOrg = bitmap.getWidth();
        int heightOrg = bitmap.getHeight();
        if (widthOrg >= 0 && heightOrg >= 0) {
            int xTopLeft = 0; // 裁剪区域的左上角坐标
            int yTopLeft = (DisplayMetricsTools.getHeightPixels() - DisplayMetricsTools.getWidthPixels()) / 2;

            // 从图中截取正中间的正方形部分
            try {
                // createBitmap throws if the square reaches past the source's edges; that case
                // returns null instead of a bitmap.
                result = Bitmap.createBitmap(result, xTopLeft, yTopLeft,
                        edgeLength, edgeLength);
                // The source is recycled only after the square has been copied out of it.
                bitmap.recycle();
            } catch (Exception e) {
                return null;
            }
            return result;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Compresses at JPEG quality 100 into memory first, then writes all the bytes to temp.jpg in
     * the photo cache.
     */
    public void saveBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] photoBytes = baos.toByteArray();
        File file = new File(SDCardUtil.getPhotoCache(), TEMP_CROP_FILE + SUFFIX);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(photoBytes, 0, photoBytes.length);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the path is returned with code 4115 and the screen closes even
            // when writing the file failed.
            Intent intent = new Intent();
            intent.putExtra("action_photo_path", file.getPath());
            setResult(CameraAlbumHelper.PHOTO_CUT_DATA, intent);
            finish();
        }
    }

}
