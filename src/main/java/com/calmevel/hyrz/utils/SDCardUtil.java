/*
 * Manages the app's folders on external storage: each getter builds a path under a folder named
 * after the package and creates it on demand through createDir. The remaining helpers delete
 * trees, re-encode images into a destination file, name uploads, build upload URLs from an
 * STSResponse, and wrap files in Uris.
 */
package com.calmevel.hyrz.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.network.response.STSResponse;
import com.calmevel.hyrz.network.response.model.MetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class SDCardUtil {

    /**
     * @return true if the sd card is ready
     */
    public static boolean SDCardExists() {
        return Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Deletes depth first and returns only the top item's result, which for a directory is false
     * if any child remained. Null or missing input gives false.
     */
    public static boolean deleteFile(File file) {
        boolean b = false;
        if (file == null || !file.exists()) {
            return b;
        }

        if (file.isFile()) {
            b = file.delete();
        } else {
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    deleteFile(f);
                }
            }
            b = file.delete();
        }
        return b;
    }

    /**
     * Resolves dirName under the external storage root and creates any missing parents. Returns
     * the folder if it already exists or was made, and null if mkdirs fails.
     */
    private static File createDir(String dirName) {
        File fileDir = new File(Environment.getExternalStorageDirectory() + File.separator + dirName);
        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                fileDir = null;
            }
        }
        return fileDir;
    }

    /**
     * Each getter below calls createDir again, so a folder deleted since the last call is
     * recreated.
     */
    public static File getCache() {
        return createDir(MainApplication.getApp().getPackageName() + File.separator + "Cache");
    }

    public static File getSaveImageDir() {
        return createDir(MainApplication.getApp().getPackageName() + File.separator + "Images");
    }

    public static File getMessageCache() {
        return createDir(MainApplication.getApp().getPackageName() + File.separator + "Cache" + File.separator + ".messages");
    }

    public static File getPhotoCache() {
        return createDir(MainApplication.getApp().getPackageName() + File.separator + "Cache" + File.separator + "Photo");
    }

    public static File getWebCache() {
        return createDir(MainApplication.getApp().getPackageName() + File.separator + "Cache" + File.separator + "Web");
    }

    public static File getUploadTopicImageCache() {
        return createDir(MainApplication.getApp().getPackageName() + File.separator + "Cache" + File.separator + "TopicImage");
    }

    /**
     * Decodes source within the w and h bounds, records the decoded bitmap's size, compresses it
     * with maxImgSize as the limit and writes the bytes to dest. Returns null if source is missing
     * or any step throws, and a MetaData with no size if decoding yields no bitmap.
     */
    public static MetaData copyImageFile(File source, File dest, int w, int h, int maxImgSize) {
        try {
            if (source.exists()) {
                Bitmap bitmap = ImageUtil.loadBitmap(source.getAbsolutePath(), w, h);
                MetaData metaData = new MetaData();
                if (bitmap != null) {
                    metaData.width = String.valueOf(bitmap.getWidth());
                    metaData.height = String.valueOf(bitmap.getHeight());
                    byte[] datas = ImageUtil.compressImage(bitmap, maxImgSize);
                    FileOutputStream fs = new FileOutputStream(dest);
                    fs.write(datas);
                    fs.flush();
                    fs.close();
                    bitmap.recycle();
                }
                return metaData;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Hashes the user id, the elapsed realtime and a random UUID together, so two calls in the
     * same millisecond still give different names.
     */
    public static String getFileName() {
        return SecurityMD5.ToMD5(PreferencesStore.getInstance().getUserInfo().id + String.valueOf(SystemClock.elapsedRealtime()) + UUID.randomUUID().toString());
    }

    /**
     * Joins the bucket and area into the storage host, then adds the directory, an images folder
     * and the file's name plus .jpg. Only the last path segment of filePath is used.
     */
    public static String buildUploadImageUrl(STSResponse stsRs, String filePath) {
        File f = new File(filePath);
        return "https://" + stsRs.oss_bucket_name + ".oss-" + stsRs.oss_area + ".aliyuncs.com" + File.separator + stsRs.oss_dir_name + "/images/"
                + f.getName() + ".jpg";
    }

    /**
     * Above API level M this is a content Uri from FileProvider with the package's authority;
     * otherwise it is a plain file Uri. Returns null if FileProvider rejects the file.
     */
    public static Uri getUri(Context context, File f) {
        Uri u = null;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                u = FileProvider.getUriForFile(context, "com.calmevel.hyrz", f);
            } else {
                u = Uri.fromFile(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return u;
    }


}
