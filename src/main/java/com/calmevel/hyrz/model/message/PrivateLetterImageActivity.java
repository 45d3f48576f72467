/*
 * Full-screen viewer for a local image whose path arrives in intent_img_path. The file is decoded,
 * scaled once to fit the screen and shown with PhotoViewAttacher for zooming; a tap on the image
 * acts like back. The save button copies the original file bytes, not the scaled bitmap, into
 * SDCardUtil's save directory under a random name and asks the media scanner to index the copy.
 */
package com.calmevel.hyrz.model.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PrivateLetterImageActivity extends BaseActivity {

    /**
     * Shared-element transition name; the launching screen must use the same name for the image to
     * animate in.
     */
    public static final String TRANSIT_PIC = "picture";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_letter_image);
//路径
        final String path = getIntent().getStringExtra("intent_img_path");
//图片ImageView
        ImageView img = (ImageView) findViewById(R.id.iv_pl_image);
        ViewCompat.setTransitionName(img, TRANSIT_PIC);
//Bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A file that is gone, unreadable or no image decodes to null and leaves nothing to show.
        if (bitmap == null) {
            finish();
            return;
        }
        Matrix matrix = new Matrix();
        // Uniform fit factor is the smaller of the width and height ratios; for example, a
        // 2000x1000 image on a 1080x1920 screen gives min(0.54, 1.92) = 0.54, producing a 1080x540
        // bitmap.
        float wScale = ((float) DisplayMetricsTools.getWidthPixels()) / bitmap.getWidth();
        float hScale = ((float) DisplayMetricsTools.getHeightPixels()) / bitmap.getHeight();
        float originalScale = Math.min(wScale, hScale);

//缩放
        matrix.setScale(originalScale, originalScale);
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
//赋值还是缩放之后的Bitmap
        img.setImageBitmap(bitmap2);

        PhotoViewAttacher attacher = new PhotoViewAttacher(img);
        // CENTER_INSIDE keeps the whole scaled image visible inside the view at zoom level one.
        attacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float v, float v1) {
                // A tap anywhere on the photo closes the viewer the same way the back key does.
                onBackPressed();
            }
        });

        ImageView save_img = (ImageView) findViewById(R.id.save_img);
        save_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage(path);
            }
        });

    }

    /**
     * 保存相册
     */
    private void saveImage(String path) {
        // Any exception from opening, copying or scanning is only printed, so the user sees no
        // message when saving fails.
        try {
//获取文件
            File file = new File(path);
//获取文件流
            FileInputStream fis = new FileInputStream(file);
//获取文件buff
            byte[] b = new byte[1024];
//len
            int len = -1;
//创建路径File
            File dir = SDCardUtil.getSaveImageDir();
//判断是否存在
            if (!dir.exists()) {

                // mkdir creates only the last directory level, so the parent of the save directory
                // must already exist.
                dir.mkdir();
            }
//创建存储图片文件
            File newfile = new File(dir, UUID.randomUUID() + ".jpg");

//将拿到的图片文件内容 写到 新的文件中去
            FileOutputStream fos = new FileOutputStream(newfile);
            // Copies in 1 KB chunks; read returns the count of bytes read, or -1 at end of file.
            while ((len = fis.read(b)) != -1) {
                fos.write(b, 0, len);
            }
            fos.flush();
            fos.close();
            fis.close();

//发送广播获取图片信息
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + newfile.getPath())));
//提示
            ToastUtil.show(String.format(getString(R.string.save_img), SDCardUtil.getSaveImageDir()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
