/*
 * Sets up process-wide services once when the app process starts, and exposes the running
 * Application as a static singleton. onCreate starts Fresco image loading with downsampling, then
 * reads LeanCloud, WeChat and Weibo keys from the manifest meta-data. It initialises LeanCloud and
 * its crash reporting, creates the WeChat API object, and keeps the Weibo values for later
 * getters. Finally it registers Bugly crash reporting, using getProcessName to limit report
 * uploads to the main process.
 */
package com.calmevel.hyrz;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.calmevel.hyrz.utils.StringUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MainApplication extends Application {

    /**
     * Assigned in onCreate, so getApp returns null until the Application has been created;
     * volatile makes the assignment visible to other threads reading it.
     */
    private static volatile MainApplication mApp = null;
    private IWXAPI api;
    private String WBAppid;
    private String WBUrl;
    private String WBScope;
    public static MainApplication getApp() {
        return mApp;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        MultiDex.install(this);
        mApp = this;

        // Fresco must be initialised before any Drawee view or Fresco.getImagePipeline() call,
        // which CameraAlbumHelper.clearCache relies on.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext())
                .setDownsampleEnabled(true)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build();
        Fresco.initialize(mApp, config);


        // If the package lookup fails, LeanCloud is still initialised, but with these default
        // values.
        String appId = "";
        String appKey = "";
        try {
            appId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("leancloud_app_id");
            appKey = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("leancloud_app_key");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AVOSCloud.initialize(this, appId, appKey);
        AVAnalytics.enableCrashReport(this.getApplicationContext(), true);
        AVOSCloud.setDebugLogEnabled(true);

        try {
            // Each value comes from a separate meta-data lookup; the WeChat API object is created
            // here and shared through getWxApi.
            String wechatAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id");
            api = WXAPIFactory.createWXAPI(this, wechatAppId,false);
            WBAppid = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_app_id");
            WBUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_redirect_url");
            WBScope = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_scope");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // A null name (the /proc read failed) is treated as the main process, so uploads stay
        // enabled in that case.
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Only the main process uploads crash reports
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false,strategy);
    }

    public IWXAPI getWxApi() {
        return api;
    }

    public String getWBAppid(){
        return WBAppid;
    }

    public String getWBUrl(){
        return WBUrl;
    }

    public String getWBScope(){
        return WBScope;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Reads /proc/<pid>/cmdline, whose first line holds the process name followed by NUL padding.
     * trim strips the padding because String.trim removes every character up to U+0020, including
     * '\0'.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!StringUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            // The reader is closed on both the return path and the exception path; any failure to
            // close is only logged.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached only when opening or reading the file threw.
        return null;
    }

}
