/*
 * Plays a private-message video. The attachment in intent_video_attachment names a cover key, and
 * the video key is that key with .jpg replaced by .mp4. A file already in SDCardUtil's message
 * cache plays at once. Otherwise, STS credentials from PreferencesStore build an OSSClient that
 * downloads the object into the cache on a background thread. The download callback posts
 * VideoLoadEvent, and this activity's own subscription passes it to showVideo, which hides the
 * progress bar and sizes the VideoView from the attachment's aspect ratio.
 */
package com.calmevel.hyrz.model.message;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.network.koalahttp.ExecuteHelper;
import com.calmevel.hyrz.network.response.STSResponse;
import com.calmevel.hyrz.network.response.model.Attachment;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.STSRequestUtils;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrivateLetterVideoActivity extends BaseActivity {
    private VideoView mVideoView;
    private ProgressBar progressBar;
    /**
     * Cache target shared by the cache check and the download callback, which reassigns it to the
     * same path.
     */
    private File videoFile;
    /**
     * Read in onCreate and used again in showVideo for the width and height metadata.
     */
    private Attachment attachment;

    /**
     * 视频下载事件
     */
    Subscription<VideoLoadEvent> videoLoadEventSubscription = new Subscription<VideoLoadEvent>() {
        @Override
        public void handleMessage(VideoLoadEvent message) {
            // Receives the path posted by the download callback in getMediaFromOss and starts
            // playback.
            showVideo(message.path);
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the download starts, so a VideoLoadEvent posted by the callback is not
        // missed.
        EventBus.getDefault().register(videoLoadEventSubscription);
        setContentView(R.layout.activity_pl_video);
        attachment = (Attachment) getIntent().getSerializableExtra("intent_video_attachment");

//由封面key得到mp4视频的key
        final String key = attachment.key.replace(".jpg", ".mp4");

        progressBar = (ProgressBar) findViewById(R.id.progress);
//视屏播放控件
        mVideoView = (VideoView) findViewById(R.id.video_view);

        getMediaFromOss(key);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(videoLoadEventSubscription);
    }

    private void showVideo(String path) {

        progressBar.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
//载入控制器
        MediaController mediaController = new MediaController(this);
        mVideoView.setMediaController(mediaController);
        Uri uri = Uri.parse("file://" + path);

// 根据attachment中填写的宽高比例设置播放器的宽高
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
        int screenWidth = DisplayMetricsTools.getWidthPixels();
        // Keeps the metadata aspect ratio at full screen width, multiplying before dividing; for
        // example, width 1080 with metadata 720 wide and 1280 high gives 1080*1280/720 = 1920.
        // Integer division truncates, and a width of 0 throws ArithmeticException.
        int screenHeight = screenWidth * (Integer.valueOf(attachment.metadata.height)) / (Integer.valueOf(attachment.metadata.width));
        lp.height = screenHeight;
        lp.width = screenWidth;
        mVideoView.setVideoURI(uri);
        mVideoView.start();
    }


    private void getMediaFromOss(final String key) {
        // The cache file name is the full OSS key, so a key containing directories maps to
        // subdirectories under the message cache.
        videoFile = new File(SDCardUtil.getMessageCache(), key);
        if (videoFile.exists()) {
            showVideo(videoFile.getPath());
        } else {
            ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
                @Override
                public void run() {
//首次请求 否则过期判断
                    // Credentials are requested again (a network call, hence here in the
                    // background) when none are stored or they have expired.
                    STSResponse stsResponse = PreferencesStore.getInstance().getSTSResponse();
                    if (stsResponse == null) {
                        STSRequestUtils.requestOss();
                        stsResponse = PreferencesStore.getInstance().getSTSResponse();
                    } else {
                        boolean isExpired = StringUtils.isExpired(stsResponse.expiration);
                        if (isExpired) {
                            STSRequestUtils.requestOss();
                            stsResponse = PreferencesStore.getInstance().getSTSResponse();
                        }
                    }
                    final STSResponse finalStsResponse = stsResponse;
                    final OSSClient ossClient = STSRequestUtils.initClient(finalStsResponse);
//获取bucket和key
                    GetObjectRequest get = new GetObjectRequest(finalStsResponse.oss_bucket_name, finalStsResponse.oss_dir_name + File.separator + key);
                    ossClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                        @Override
                        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                            try {
                                // Streams the object body to the cache file in 1 KB chunks,
                                // replacing any earlier file, then posts VideoLoadEvent with its
                                // path.
                                InputStream inputStream = result.getObjectContent();
                                byte[] buffer = new byte[1024];
                                int len;
                                videoFile = new File(SDCardUtil.getMessageCache(), key);
                                OutputStream outputStream = new FileOutputStream(videoFile);
                                while ((len = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, len);
                                }
                                outputStream.close();
                                inputStream.close();

                                Log.d("download Success", videoFile.getPath());
                                EventBus.getDefault().post(new VideoLoadEvent(videoFile.getPath()));

                            } catch (IOException e) {
                                // What a cut-short download wrote is removed, or the next open
                                // would play it as complete.
                                e.printStackTrace();
                                videoFile.delete();
                            }
                        }

                        @Override
                        public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                            // On failure the details are only logged; the progress bar stays
                            // visible and no retry is made here.
                            if (clientException != null) {
                                clientException.printStackTrace();
                            }
                            if (serviceException != null) {
                                Log.e("ErrorCode", serviceException.getErrorCode());
                                Log.e("RequestId", serviceException.getRequestId());
                                Log.e("HostId", serviceException.getHostId());
                                Log.e("RawMessage", serviceException.getRawMessage());
                                Log.e("ReRequest", "ReRequest STS Client");
                            }
                        }
                    });
                }
            });
        }
    }
}
