/*
 * Shows one rewarded ad full screen: onCreate reads the launch extras, builds the views and a
 * MediaPlayer in initViews, then loadAd fetches a random ad detail over HTTP and either plays its
 * video on the SurfaceView or shows its image. A countdown built from the ad's overTime decides
 * the outcome: the overridden finish reports success to the watch listener and the JavaScript
 * bridge only once that countdown has finished, and failure otherwise. A one-second timer adds to
 * watchTime while the activity is not paused, and that value goes into each ad event report along
 * with gameIndex and videoDuration. Lifecycle callbacks pause and resume the player and the
 * countdown, and onDestroy releases them.
 */
package app.ad.play;

import ad.helper.CountdownTimer;
import ad.helper.HomeWatcher;
import ad.helper.ReadRecords;
import ad.helper.TaskDispatcher;
import ad.helper.TimeHelper;
import ad.helper.WindowHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adreport.AdReporter;
import app.net.HttpUtil2;
import app.net.ResponseCallback;
import app.task.Task;

import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.R;
import com.velnelia.cgad.ad.data.CgAdAuth;
import com.velnelia.cgad.ad.data.CgAdBaseResult;
import com.velnelia.cgad.ad.data.CgAdDetail;
import com.velnelia.cgad.ad.listener.CgAdWatchListener;
import com.velnelia.cgad.config.CgAdSdkConfig;
import com.velnelia.cgad.js.CgAdJsInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base for the ad screen; it is also the SurfaceHolder callback, so the player is bound
 * to the video surface once that surface exists.
 */
public abstract class CgAdPlayActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * The intent extras onCreate reads; CgAdSdk.startPlayActivity puts them.
     */
    public static String fullScreenKey = "KEY_OF_PARAM_IS_FULL_SCREEN";
    public static String requestCodeKey = "KEY_OF_PARAM_REQUEST_CODE";
    public static String gameIndexKey = "KEY_OF_PARAM_GAME_INDEX";

    /**
     * Chooses which orientation's video and image URLs are tried first; the other orientation is
     * the fallback.
     */
    public boolean horizontal = true;
    /**
     * Stays -1 when the launch intent has no game index extra.
     */
    public int gameIndex;
    /**
     * Milliseconds watched, written by the timer thread and read on the UI thread, hence volatile.
     */
    public volatile int watchTime = 0;
    /**
     * Echoed back to the watch listener and the JavaScript bridge so the caller can match the
     * result to its request.
     */
    public String requestCode;
    /**
     * Set only when onPause actually paused a playing video, so onResume restarts playback only in
     * that case.
     */
    public boolean wasPlaying = false;
    /**
     * Stays 0 until onPrepared records the duration, so image-only ads and early events report 0.
     */
    public int videoDuration = 0;
    /**
     * Read by the timer task on its own thread; while true, watchTime does not grow.
     */
    public AtomicBoolean paused = new AtomicBoolean(false);
    public Timer watchTimer = new Timer();

    public CountdownTimer countdownTimer;
    public MediaPlayer mediaPlayer;
    public CgAdDetail adDetail;
    public HomeWatcher homeWatcher;

    public TextView timerText;
    public ProgressBar progressBar;
    public ImageView downloadView;
    public ImageView soundView;
    public ImageView closeView;
    public ImageView shadowView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any view is inflated.
        setTheme(R.style.NoTrans);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean fullScreen = intent.getBooleanExtra(fullScreenKey, true);
        requestCode = intent.getStringExtra(requestCodeKey);
        gameIndex = intent.getIntExtra(gameIndexKey, -1);

        // requestWindowFeature must run before setContentView, which is why this block comes
        // first.
        if (fullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowHelper.hideStatusBar(getWindow());
        }

        setContentView(R.layout.activity_cg_ad_play);
        // Views and the player must exist before loadAd, whose callbacks touch progressBar,
        // timerText and mediaPlayer.
        initViews();
        loadAd();
    }

    public final void loadAd() {
        // 计算当前观看了时间
        watchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("CgAd", "watchTime: " + watchTime);

                // The cap keeps watchTime from overflowing; for example, after 10 unpaused ticks
                // it holds 10000, and pausing at that point freezes it there.
                if (!paused.get() && watchTime < Integer.MAX_VALUE - 1000) {
                    watchTime += 1000;
                }
            }
        }, 0, 1000);

        ReadRecords.recordRead();

        CgAdSdkConfig config = CgAdSdk.getInstance().getConfig();
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", config.getAppId());
        params.put("platform_name", "android");

        CgAdAuth auth = new CgAdAuth();
        // The auth timestamp is the current time in whole seconds, narrowed to int.
        auth.setTimestamp((int) TimeHelper.currentTimeSeconds());
        auth.setAppSecret(config.getAppSecret());

        String encryptedAuth = HttpUtil2.encryptParams(auth);

        // A missing encrypted auth is only reported to the init listener; the request below still
        // goes ahead.
        if (encryptedAuth == null || encryptedAuth.isEmpty()) {
            if (config.getCgAdInitListener() != null) {
                config.getCgAdInitListener().initFail("init config error");
            }
        }
        params.put("auth", encryptedAuth);

        // 获取广告
        String url = "advertisingInfo/getAdvertisingInfoRandom";
        // The anonymous TypeToken subclass keeps the generic type, so the JSON response can be
        // parsed into a result wrapping a CgAdDetail.
        Type type = new com.google.gson.reflect.TypeToken<CgAdBaseResult<CgAdDetail>>() {
        }.getType();
        String query = HttpUtil2.buildQuery(params);
        HttpUtil2.get(url, query, type, new ResponseCallback<CgAdBaseResult<CgAdDetail>>() {

            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception ex) {
                AdReporter.reportLog(url, ex.getMessage());

                progressBar.setVisibility(View.INVISIBLE);
                final String failMessage = "没有获取到广告,即将返回";
                Toast toast = Toast.makeText(CgAdPlayActivity.this, failMessage, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // 两秒后,关闭广告
                new TaskDispatcher().runDelayed(new Task() {
                    @Override
                    public void run() {
                        CgAdWatchListener cgAdWatchListener = CgAdSdk.getInstance().getConfig().getCgAdWatchListener();
                        if (cgAdWatchListener != null) {
                            cgAdWatchListener.watchAdFail(requestCode, failMessage);
                        }
                        CgAdJsInterface.callJsAdWatchFail(requestCode, failMessage);

                        // super.finish bypasses this class's finish, so the caller gets only this
                        // fetch-failure message and not a second not-enough-time failure as well.
                        CgAdPlayActivity.super.finish();
                    }
                }, 2000);
            }

            @Override
            public void onSuccess(CgAdBaseResult<CgAdDetail> result) {
                // Only a successful, non-null and valid detail is shown; any other result falls
                // through to the close path.
                if (result.isSuccess() && result.getData() != null && result.getData().isValid()) {
                    timerText.setVisibility(View.VISIBLE);
                    soundView.setVisibility(View.VISIBLE);

                    try {
                        adDetail = result.getData();
                        // 按屏幕方向选择视频，没有时用另一方向的视频
                        String videoUrl = horizontal ? result.getData().getVideoHorizontalUrl() : result.getData().getVideoVerticalUrl();
                        if (videoUrl == null || videoUrl.isEmpty()) {
                            videoUrl = horizontal ? result.getData().getVideoVerticalUrl() : result.getData().getVideoHorizontalUrl();
                        }
                        // 按屏幕方向选择图片，没有时用另一方向的图片
                        String imageUrl = horizontal ? result.getData().getImageHorizontalUrl() : result.getData().getImageVerticalUrl();
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            imageUrl = horizontal ? result.getData().getImageVerticalUrl() : result.getData().getImageHorizontalUrl();
                        }

                        // An image-only ad has no onPrepared step, so play_ad is reported here,
                        // right away, instead.
                        if (videoUrl == null || videoUrl.isEmpty()) { // 如果没有视频，加载图片
                            showImage(imageUrl, shadowView);
                            AdReporter.reportAdEvent("play_ad", gameIndex, adDetail, watchTime, videoDuration);
                        } else if (mediaPlayer != null) {
                            // 播放视频广告
                            mediaPlayer.setDataSource(videoUrl);
                            // 准备播放，调用 onPrepared
                            mediaPlayer.prepareAsync();
                            // 按配置设置是否静音
                            if (result.getData().isMute()) {
                                mediaPlayer.setVolume(0, 0);
                            } else {
                                mediaPlayer.setVolume(1.0f, 1.0f);
                            }
                        }

                        // A selected sound icon means the audio is on, which matches the volume
                        // chosen just above.
                        soundView.setSelected(!result.getData().isMute());

                        // 倒计时开始
                        startCountdown(result.getData());

                        // 点击下载
                        showImage(result.getData().getImageDownloadUrl(), downloadView);

                        // download Ad resource
                        HttpUtil2.downloadFile(imageUrl, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // 结束播放
                        stopAndShowClose(null);
                    }
                } else {
                    AdReporter.reportLog(url, result.getMessage());

                    // 结束播放
                    stopAndShowClose(null);
                    // No countdown exists on this path, so the overridden finish reports a
                    // not-enough-time failure.
                    CgAdPlayActivity.this.finish();
                }

                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Stops the video, swaps the countdown text for the close button and, when an ad is given,
     * lays its cached image over the video.
     */
    public final void stopAndShowClose(CgAdDetail ad) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        // A null timerText means the views were never set up, so there is nothing to show or hide.
        if (timerText == null) {
            return;
        }

        timerText.setVisibility(View.INVISIBLE);
        closeView.setVisibility(View.VISIBLE);
        if (shadowView != null && ad != null) {
            showShadowImage(ad);
        }
    }

    public final void initViews() {
        // A one-element array lets the anonymous listener update the last press time.
        final long[] lastClick = {0};
        homeWatcher = new HomeWatcher(this);
        homeWatcher.setOnHomePressListener(new HomeWatcher.HomeListener() {
            @Override
            public void onHomePressed() {
                // Presses within two seconds of the previous press are ignored, and each one
                // restarts the window. For example, presses at 0, 1500 and 3000 ms give one
                // report, because every gap is under 2000 ms.
                if (SystemClock.elapsedRealtime() - lastClick[0] < 2000) {
                    lastClick[0] = SystemClock.elapsedRealtime();
                    return;
                }
                lastClick[0] = SystemClock.elapsedRealtime();
                // The home listener is told only once an ad has loaded, while the ad_home event is
                // reported either way.
                if (CgAdSdk.getInstance().getConfig().getCgAdHomeListener() != null && adDetail != null) {
                    CgAdSdk.getInstance().getConfig().getCgAdHomeListener().onAdHome("" + adDetail.getAdvertisingNo(), watchTime);
                }
                AdReporter.reportAdEvent("ad_home", gameIndex, adDetail, watchTime, videoDuration);
            }

            @Override
            public void onRecentPressed() {
                // Same two-second debounce as the home press, and it shares the same lastClick
                // value.
                if (SystemClock.elapsedRealtime() - lastClick[0] < 2000) {
                    lastClick[0] = SystemClock.elapsedRealtime();
                    return;
                }
                lastClick[0] = SystemClock.elapsedRealtime();
                if (CgAdSdk.getInstance().getConfig().getCgAdHomeListener() != null && adDetail != null) {
                    CgAdSdk.getInstance().getConfig().getCgAdHomeListener().onAdHome("" + adDetail.getAdvertisingNo(), watchTime);
                }
                AdReporter.reportAdEvent("ad_home", gameIndex, adDetail, watchTime, videoDuration);
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        shadowView = findViewById(R.id.view_shadow);

        soundView = findViewById(R.id.img_sound);
        soundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the icon first and then sets the volume from the new state: selected
                // means full volume, unselected means muted.
                soundView.setSelected(!soundView.isSelected());
                if (soundView.isSelected()) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                } else {
                    mediaPlayer.setVolume(0, 0);
                }
            }
        });

        timerText = findViewById(R.id.tv_count_timer);
        timerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is true only when the ad allows closing at any time, so in that case
                // tapping the countdown turns it into the close button.
                if (v.getTag() != null && v.getTag().equals(true)) {
                    timerText.setVisibility(View.INVISIBLE);
                    closeView.setVisibility(View.VISIBLE);
                }
            }
        });

        closeView = findViewById(R.id.img_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AdReporter.reportAdEvent("close_ad", gameIndex, adDetail, watchTime, videoDuration);

                // Goes through the overridden finish, so the result depends on whether the
                // countdown has finished.
                finish();
            }
        });

        downloadView = findViewById(R.id.tv_download);
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转链接
                if (adDetail != null && adDetail.getJumpAddress() != null && !adDetail.getJumpAddress().isEmpty()) {

                    AdReporter.reportAdEvent("click_ad", gameIndex, adDetail, watchTime, videoDuration);

                    Uri uri = Uri.parse(adDetail.getJumpAddress());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // A chooser lets the user pick which app opens the link.
                    startActivity(Intent.createChooser(intent, "请选择浏览器"));
                }
            }
        });

        RelativeLayout rootView = findViewById(R.id.root_view);

        SurfaceView surfaceView = findViewById(R.id.surface_view);
        // The player is bound to this surface in surfaceCreated, which is expected to run after
        // onCreate returns, when mediaPlayer already exists.
        surfaceView.getHolder().addCallback(this);

        mediaPlayer = new MediaPlayer();

        // 监听完成
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 图片覆盖在视频上
                showShadowImage(adDetail);
            }
        });
        // 监听错误
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 播放失败，图片覆盖在视频上
                showShadowImage(adDetail);

                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                return true;
            }
        });
        // 监听事件
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 可以开始播放视频内容
                videoDuration = mp.getDuration();

                // If the countdown ended while the video was buffering, the video is not started.
                if (countdownTimer != null && countdownTimer.isFinished()) {
                    return;
                }

                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();

                double rootLayoutWidth = rootView.getWidth() * 1.0;
                double rootLayoutHeight = rootView.getHeight() * 1.0;

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                // 等比缩放，使视频铺满根布局
                double scale = Math.min(videoWidth / rootLayoutWidth, videoHeight / rootLayoutHeight);
                layoutParams.width = (int) (videoWidth / scale);
                layoutParams.height = (int) (videoHeight / scale);
                surfaceView.setLayoutParams(layoutParams);

                // 一秒后隐藏覆盖的图片
                new TaskDispatcher().runDelayed(new Task() {
                    @Override
                    public void run() {
                        shadowView.setVisibility(View.INVISIBLE);
                    }
                }, 1000);

                mp.start();

                AdReporter.reportAdEvent("play_ad", gameIndex, adDetail, watchTime, videoDuration);
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            }
        });
    }

    @SuppressLint("SetTextI18n")
    public final void startCountdown(final CgAdDetail detail) {
        if (timerText == null) {
            return;
        }
        // The tag starts false, so the countdown text cannot be tapped to close until the first
        // tick sets it.
        timerText.setVisibility(View.VISIBLE);
        timerText.setTag(false);

        (countdownTimer = new CountdownTimer(Integer.parseInt(detail.getOverTime()) * 1000L, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (timerText == null) {
                    return;
                }
                // Whole seconds left; for example, 14500 ms shows "14s", and anything under 1000
                // ms shows as empty.
                String secondsText = millisUntilFinished / 1000 <= 0 ? "" : millisUntilFinished / 1000 + "s";

                // When closing is always allowed, the text reads like "14s | " plus the close
                // label, then just the close label, and the view is hidden at zero.
                if (detail.closeEveryTime()) { // 支持随时关闭
                    if (secondsText.isEmpty()) {
                        timerText.setVisibility(View.INVISIBLE);
                    }

                    timerText.setText(secondsText + (secondsText.isEmpty() ? "" : " | ") + getString(R.string.close));
                    timerText.setTag(true);
                } else {
                    // Otherwise only the seconds are shown, and the view hides once they reach
                    // zero.
                    timerText.setVisibility(secondsText.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                    timerText.setText(secondsText);
                    timerText.setTag(false);
                }
            }

            @Override
            public void onFinish() {
                // 结束播放，显示关闭按钮
                stopAndShowClose(detail);
            }
        }).start();
    }

    /**
     * Fetches the image on a background task, decodes it with BitmapFactory, and sets and shows it
     * on the main thread; a null or empty URL does nothing, and an IOException leaves the view as
     * it is.
     */
    public static void showImage(final String url, final ImageView imageView) {
        if (url != null && !url.isEmpty()) {
            final TaskDispatcher dispatcher = new TaskDispatcher();
            dispatcher.runInBackground(new Task() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        URL imageUrl = new URL(url);
                        conn = (HttpURLConnection) imageUrl.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        // 显示图片
                        InputStream is = conn.getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(is);

                        dispatcher.runOnMainThread(new Task() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                                imageView.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (conn != null) {
                            // The connection is closed whether or not decoding succeeded.
                            conn.disconnect();
                        }
                    }
                }
            });
        }
    }

    /**
     * The cover is made visible even when detail is null. The image comes only from the cache: the
     * preferred orientation's, else the other one's, as loadAd downloaded it.
     */
    public final void showShadowImage(CgAdDetail detail) {
        shadowView.setVisibility(View.VISIBLE);

        if (detail == null) {
            return;
        }

        String imageUrl = horizontal ? detail.getImageHorizontalUrl() : detail.getImageVerticalUrl();
        if (imageUrl == null || imageUrl.isEmpty()) {
            imageUrl = horizontal ? detail.getImageVerticalUrl() : detail.getImageHorizontalUrl();
        }
        if (imageUrl != null && !imageUrl.isEmpty()) {
            File file = HttpUtil2.getCacheFile(imageUrl);
            // An empty or missing cache file leaves the cover showing whatever image it already
            // had.
            if (file != null && file.exists() && file.length() > 0) {
                Drawable drawable = Drawable.createFromPath(file.getPath());
                shadowView.setImageDrawable(drawable);
            }
        }
    }

    @Override
    public void finish() {
        // 回到游戏
        CgAdWatchListener cgAdWatchListener = CgAdSdk.getInstance().getConfig().getCgAdWatchListener();
        // Success means the full countdown has elapsed; a null countdown, for example after a
        // failed load, counts as not watched long enough.
        if (countdownTimer != null && countdownTimer.isFinished()) {
            if (cgAdWatchListener != null) {
                cgAdWatchListener.watchAdSuccess(requestCode);
            }
            CgAdJsInterface.callJsAdWatchSuccess(requestCode);
        } else {
            if (cgAdWatchListener != null) {
                cgAdWatchListener.watchAdFail(requestCode, getString(R.string.watch_not_enough_time));
            }
            CgAdJsInterface.callJsAdWatchFail(requestCode, getString(R.string.watch_not_enough_time));
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as closing the ad, so close_ad is reported before the outcome is decided.
        AdReporter.reportAdEvent("close_ad", gameIndex, adDetail, watchTime, videoDuration);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (watchTimer != null) {
            watchTimer.cancel();
            // Setting the field to null keeps a second onDestroy from cancelling the timer again.
            watchTimer = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // release frees the player's native resources, and setting the field to null makes
            // later null checks skip it.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        if (homeWatcher != null) {
            homeWatcher.stop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the watchTime count while the activity is in the background.
        paused.set(true);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            wasPlaying = true;
        }
        if (countdownTimer != null) {
            countdownTimer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        paused.set(false);
        if (countdownTimer != null) {
            // Resumes the countdown paused in onPause; the timer is created only after the ad
            // loads, so it may still be null here.
            countdownTimer.start();
        }
        if (wasPlaying) {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            wasPlaying = false;
        }

        // homeWatcher is created in initViews during onCreate, so it exists by the time onResume
        // runs.
        homeWatcher.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();

        // The video shows only after the player is attached to this surface.
        mediaPlayer.setSurface(surface);
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
