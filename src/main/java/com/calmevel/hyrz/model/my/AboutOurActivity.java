/*
 * Shows the app's about screen: a toolbar whose back arrow closes it, a label filled with the
 * installed version name, and an info row that opens a web page. Both version getters ask the
 * PackageManager about this app's own package and fall back to a default when the lookup throws.
 */
package com.calmevel.hyrz.model.my;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.model.home.WebViewActivity;
import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyToolbar;

public class AboutOurActivity extends BaseActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_our);
        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(getString(R.string.about));
        MyTextView view = (MyTextView) findViewById(R.id.tv_app_version);
        // The version name from getVersionName fills the placeholder in the app_version string
        // resource.
        view.setText(String.format(MainApplication.getApp().getString(R.string.app_version), getVersionName()));
        findViewById(R.id.about_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page opened is the share host with /privacy appended, titled with the app
                // name; WebViewActivity receives both as string extras under these keys.
                Intent intent = new Intent();
                intent.setClass(AboutOurActivity.this, WebViewActivity.class);
                intent.putExtra("intent_toolbar_titile", MainApplication.getApp().getString(R.string.app_name));
                intent.putExtra("intent_web_url", NetworkConstants.
                        getInstance().getShareHost() + "/privacy");
                startActivity(intent);
            }
        });
    }


    /**
     * Returns this package's versionCode, or 0 if the package lookup throws, in which case the
     * exception is only printed.
     */
    public int getVersionCode() {
        int versionCode = 0;
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Same lookup as getVersionCode, but returns versionName, which stays null when the lookup
     * throws.
     */
    public String getVersionName() {
        String versionName = null;
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
