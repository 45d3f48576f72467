/*
 * WebView that shows an HTML fragment inside an asset template and reports its size once the page
 * has loaded and been laid out. setData configures settings, registers JavascriptHandler under the
 * name handler and loads the filled template; onPageFinished then injects a script that routes
 * image taps to that handler, and either calls the size listener at once or starts a 100 ms poll
 * on the main-thread handler. Link taps never navigate in place: they open a profile screen or
 * WebViewActivity. setData must run before any ordinary link is tapped, because it supplies the
 * context used to open WebViewActivity.
 */
package com.calmevel.hyrz.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.TopicLoadImageActivity;
import com.calmevel.hyrz.model.home.WebViewActivity;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.StringUtils;

import java.net.URLDecoder;

public class MoreWebView extends WebView {

    /**
     * Set only by setData, not by the constructors; the non-profile link branch starts activities
     * through it.
     */
    private Context context;
    //页面加载完成且有尺寸后回调
    private OnLayoutListener listener;
    //页面模板
    private String template;
    // The page has finished loading but the view had no size yet.
    private boolean waitingForSize;

    public MoreWebView(Context context) {
        this(context, null);
    }

    public MoreWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("JavascriptInterface")
    public MoreWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // client is a field initializer, so it is already built when init runs after super().
        setWebViewClient(client);
        template = StringUtils.getFromAssets(context, "template.html");
    }

    /**
     * 设置监听器
     *
     * @param l
     */
    public void setSizeListener(OnLayoutListener l) {
        this.listener = l;
    }

    /**
     * The wait for a size stops while the view is out of its window and goes on when it is back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (waitingForSize) {
            handler.postDelayed(sizeCheck, 100);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the poll but leaves waitingForSize set, which lets onAttachedToWindow restart it.
        handler.removeCallbacks(sizeCheck);
    }

    private WebViewClient client = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Sets an onclick on every img present when loading finishes; each click calls
            // clickImg on the object registered as handler in setData, passing src, width and
            // height.
            view.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"img\"); for(var i=0;i<objs.length;i++)  {    objs[i].onclick=function()      {          window.handler.clickImg(this.src,this.width,this.height);      }  }})()");
            if (listener != null) {
                // A zero width or height means layout has not happened yet, so the callback is
                // deferred to sizeCheck instead of reporting 0.
                if (view.getHeight() != 0 && view.getWidth() != 0) {
                    listener.onLayoutListener(view, view.getHeight(), view.getWidth());
                } else {
                    waitingForSize = true;
                    handler.postDelayed(sizeCheck, 100);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The base implementation forwards to the String overload below, so both entry points
            // share its routing.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http://[")) {
                String s = URLDecoder.decode(url);
                String name = s.substring(41, s.length() - 2);
                Intent intent = new Intent();
                intent.setClass(MainApplication.getApp(), MyProfileActivity.class);
                intent.putExtra("intent_userName", name);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.getApp().startActivity(intent);
            } else {
                // Every other URL opens in WebViewActivity, with the app name as its toolbar
                // title.
                Intent intent = new Intent();
                intent.setClass(context, WebViewActivity.class);
                intent.putExtra("intent_toolbar_titile", context.getString(R.string.app_name));
                intent.putExtra("intent_web_url", url);
                context.startActivity(intent);
            }
            // Returning true stops the WebView from loading the URL itself.
            return true;
        }
    };
    /**
     * Re-posts itself every 100 ms until both sides are non-zero, then clears waitingForSize and
     * reports height before width.
     */
    private Runnable sizeCheck = new Runnable() {
        @Override
        public void run() {
            WebView view = MoreWebView.this;
            if (view.getHeight() != 0 && view.getWidth() != 0) {
                waitingForSize = false;
                listener.onLayoutListener(view, view.getHeight(), view.getWidth());
            } else {
                handler.postDelayed(sizeCheck, 100);
            }
        }
    };
    /**
     * Bound to the main looper so sizeCheck runs on the UI thread, where the view's size is read.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setData(String html, Context c) {
        this.context = c;
        WebSettings webSettings = this.getSettings();
        // 默认缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 开启应用缓存
        webSettings.setAppCacheEnabled(true);
        // 设置缓存的路径
        if (SDCardUtil.getWebCache() != null) {
            webSettings.setAppCachePath(SDCardUtil.getWebCache().getAbsolutePath());
        }
        webSettings.setUseWideViewPort(true);
        //禁止缩放
        webSettings.setSupportZoom(false);
        //使网页自适应屏幕宽度显示
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //隐藏缩放按钮
        webSettings.setBuiltInZoomControls(false);
        //设置视图模式（屏幕自适应）
        webSettings.setLoadWithOverviewMode(true);
        //是否自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        //设置可以支持js
        webSettings.setJavaScriptEnabled(true);
        // The name handler must match window.handler in the script that onPageFinished injects.
        this.addJavascriptInterface(new JavascriptHandler(),
                "handler");
        // Every occurrence of the placeholder is replaced; String.replace returns a new string, so
        // template stays reusable for later calls, and a null html throws.
        String out = template.replace("#MoreSpaceTopicBody#", html);
        // A null base URL loads the page as about:blank, so relative links in html have no base to
        // resolve against.
        this.loadDataWithBaseURL(null, out, "text/html", "utf-8", null);

    }

    @SuppressLint("JavascriptInterface")
    public void openImage(String img) {
        Toast.makeText(MainApplication.getApp(), img, Toast.LENGTH_SHORT).show();

    }

    class JavascriptHandler {
        /**
         * Called from JavaScript on a WebView background thread, not the UI thread; width and
         * height arrive as text, and Integer.valueOf throws NumberFormatException if either is not
         * a plain integer.
         */
        @JavascriptInterface
        public void clickImg(String url, String width, String height) {
            Log.d("topic_img:", "url:" + url + ",width:" + width + ",height:" + height);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(MainApplication.getApp(), TopicLoadImageActivity.class);
            intent.putExtra("intent_img_click", url);
            intent.putExtra("intent_img_width", Integer.valueOf(width));
            intent.putExtra("intent_img_height", Integer.valueOf(height));
            MainApplication.getApp().startActivity(intent);
        }
    }

    public interface OnLayoutListener {
        /**
         * Height comes before width at both call sites.
         */
        void onLayoutListener(WebView view, int h, int w);
    }
}
