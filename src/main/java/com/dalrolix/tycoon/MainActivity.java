/*
 * Runs the game as a full-screen, immersive WebView page whose requests to a virtual host are
 * answered from the app's assets, with the AndroidNet bridge attached as window.AndroidNet.
 * onCreate prepares the window and builds the AssetServer and AndroidNet before createWebView,
 * because GameClient and the JS interface use them. If the renderer dies, GameClient tears the
 * view down and calls createWebView again. Pause, resume and Back are passed to the page through
 * its onAndroidPause, onAndroidResume and onAndroidBack hooks, and Back is decided asynchronously
 * by the page's answer. The back-press lane and webView are touched only from activity callbacks,
 * WebView callbacks and the main-looper handler, so they share state without locking.
 */
package com.dalrolix.tycoon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalrolix.tycoon.net.NetLog;

/** Hosts the game WebView. Defensive: risky calls are isolated so a throw
    is logged instead of crashing the process. */
public class MainActivity extends Activity {

    /**
     * This tag is used both by the NetLog sink and by JS console forwarding.
     */
    static final String TAG = "DalroLix";
    /** Game origin served from the app's assets. */
    static final String GAME_HOST = "game.local";
    /**
     * GameClient routes requests for GAME_HOST to assetServer instead of fetching them over the
     * network.
     */
    static final String START_URL = "http://" + GAME_HOST + "/index.html";

    private FrameLayout root;
    private WebView webView;
    private AssetServer assetServer;
    /**
     * Created once in onCreate and kept across WebView recreations after a renderer crash; it is
     * shut down in onDestroy.
     */
    private AndroidNet net;

    /** Single-lane guard for the asynchronous Back → JS evaluation. */
    private boolean backPending;

    /** Request sequence number; stale callbacks are ignored and the lane
        self-heals via a watchdog, so the Back key can never dead-stick. */
    private int backSeq;
    /**
     * Runs the back watchdog and the post-crash recreation on the UI thread, the same thread as
     * the activity callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    static {
        /* Route NetLog output into Android's log. */
        NetLog.setSink(new NetLog.Sink() {
            @Override
            public void log(int priority, String message, Throwable t) {
                // A throwable is appended as a stack-trace string, because Log.println takes only
                // a message.
                if (t != null) {
                    Log.println(priority, TAG,
                            message + "\n" + Log.getStackTraceString(t));
                } else {
                    Log.println(priority, TAG, message);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Keeps the screen awake and hides the status bar while the game window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        /* Use the full display area, notch cutout included. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        // Immersive mode is applied once the content view exists, and again on focus and resume,
        // since the system can bring the bars back.
        applyImmersive();

        // Both must exist before createWebView, which registers net as the JS interface and
        // installs GameClient, which reads assetServer.
        assetServer = new AssetServer(getAssets());
        net = new AndroidNet(this);

        /* Enable Chrome DevTools inspection of the WebView in debuggable builds only. */
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        createWebView();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void createWebView() {
        WebView wv = new WebView(this);
        wv.setBackgroundColor(Color.BLACK);
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        /* No scrollbars and no long-press haptic feedback. */
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setHapticFeedbackEnabled(false);
        wv.setLongClickable(false);
        // Consuming every long click keeps the WebView from starting text selection or a context
        // menu.
        wv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { return true; }
        });

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the game start audio and video without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        /* Fixed 100% so the system font scale does not scale game text. */
        s.setTextZoom(100);
        // Local files and content providers are not reachable from the page, so assets must come
        // through GAME_HOST.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // With LOAD_NO_CACHE, every load goes to the interceptor or the network instead of the
        // HTTP cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);

        // The page sees this object as window.AndroidNet, and only its @JavascriptInterface
        // methods are callable.
        wv.addJavascriptInterface(net, "AndroidNet");
        wv.setWebViewClient(new GameClient());
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                int level;
                // ERROR maps to Log.ERROR and WARNING to Log.WARN; every other level, including
                // debug and tip, is logged as INFO.
                switch (cm.messageLevel()) {
                    case ERROR:   level = Log.ERROR; break;
                    case WARNING: level = Log.WARN;  break;
                    default:      level = Log.INFO;  break;
                }
                Log.println(level, TAG, "[js] " + cm.message()
                        + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")");
                // Returning true marks the message as handled, so the WebView does not log it
                // again itself.
                return true;
            }
        });

        root.addView(wv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The field is set before loading, so callbacks during the first load, such as
        // onRenderProcessGone, can match this view.
        webView = wv;
        wv.loadUrl(START_URL);
    }

    private void applyImmersive() {
        try {
            Window w = getWindow();
            // API 30 and later use WindowInsetsController, and older releases fall back to the
            // deprecated visibility flags. In both paths a swipe shows the bars only briefly
            // before they hide again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                w.setDecorFitsSystemWindows(false);
                WindowInsetsController c = w.getInsetsController();
                if (c != null) {
                    c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    c.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                //noinspection deprecation
                w.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (Throwable t) {
            NetLog.w("immersive mode failed", t);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or after the bars were swiped in, hides the
        // bars again.
        if (hasFocus) applyImmersive();
    }

    /** Hardware/gesture Back. Asks the game's onAndroidBack handler; unless
        it returns true, the activity finishes. */
    @Override
    public void onBackPressed() {
        final WebView wv = webView;
        // While a view is being recreated after a renderer crash, webView is null and Back simply
        // finishes.
        if (wv == null) {
            finish();
            return;
        }
        if (backPending) return; // collapse key-repeat / double-fire
        backPending = true;
        // Example: a press at 0 ms takes seq 1. If no answer comes, the watchdog frees the lane at
        // 1500 ms, and the next press takes seq 2. A late answer for seq 1 then sees seq !=
        // backSeq and is ignored.
        final int seq = ++backSeq;
        /* Watchdog: if the JS callback never arrives, release the lane
           instead of swallowing every future Back press. */
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // The lane is cleared only if no newer press has taken it in the meantime.
                if (backPending && seq == backSeq) backPending = false;
            }
        }, 1500);
        try {
            // The script yields true only when onAndroidBack exists and returns exactly true, and
            // a throwing handler counts as false. evaluateJavascript passes the result
            // JSON-encoded, so JS true arrives as the string "true".
            wv.evaluateJavascript(
                "(function(){try{return !!(window.onAndroidBack && window.onAndroidBack() === true);}catch(e){return false;}})()",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        if (seq != backSeq) return; // stale request
                        backPending = false;
                        // Any other result, such as "false" or "null", finishes the activity.
                        if (!"true".equals(result)) finish();
                    }
                });
        } catch (Throwable t) {
            // If the evaluation cannot even be started, the lane is freed and the activity
            // finishes as though the page declined.
            backPending = false;
            finish();
        }
    }

    /**
     * Fire-and-forget: the result is discarded, and the call does nothing when no WebView exists.
     */
    private void js(String code) {
        try {
            if (webView != null) webView.evaluateJavascript(code, null);
        } catch (Throwable t) {
            NetLog.w("evaluateJavascript failed", t);
        }
    }

    @Override
    protected void onPause() {
        /* Notify the game, then pause the WebView. */
        js("try{window.onAndroidPause && window.onAndroidPause();}catch(e){console.error(e);}");
        try {
            // The hook script above is queued before the WebView pauses.
            if (webView != null) webView.onPause();
        } catch (Throwable t) {
            NetLog.w("webView.onPause failed", t);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // super.onResume runs first here, whereas onPause calls super last, after the WebView
        // work.
        super.onResume();
        try {
            if (webView != null) webView.onResume();
        } catch (Throwable t) {
            NetLog.w("webView.onResume failed", t);
        }
        /* Let the game resume after the WebView is running again. */
        js("try{window.onAndroidResume && window.onAndroidResume();}catch(e){console.error(e);}");
        // Bars may have reappeared while the activity was in the background.
        applyImmersive();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending back watchdog and any queued WebView recreation, so neither runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        // AndroidNet.shutdown also releases the multicast lock.
        if (net != null) net.shutdown();
        if (webView != null) {
            try {
                // The interface is removed and the view detached before destroy is called on it.
                webView.removeJavascriptInterface("AndroidNet");
                root.removeView(webView);
                webView.destroy();
            } catch (Throwable t) {
                NetLog.w("webView destroy failed", t);
            }
            // Clearing the field makes js() a no-op and makes onBackPressed finish directly from
            // now on.
            webView = null;
        }
        super.onDestroy();
    }

    /** Navigation guard + asset interception for the game host. */
    private final class GameClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                Uri url = request.getUrl();
                // The host comparison ignores case. Requests for other hosts return null and are
                // loaded by the WebView itself, and assetServer receives the method, path and
                // request headers.
                if (url != null && GAME_HOST.equalsIgnoreCase(url.getHost())) {
                    return assetServer.serve(request.getMethod(),
                            url.getPath(), request.getRequestHeaders());
                }
            } catch (Throwable t) {
                /* null → WebView handles the request itself. */
                NetLog.e("intercept failed", t);
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // Returning false lets the WebView load game-host URLs in place.
            if (url != null && GAME_HOST.equalsIgnoreCase(url.getHost())) return false;
            /* Navigation outside the game host is blocked. */
            NetLog.w("blocked navigation to " + url);
            // Returning true cancels the navigation, so every other host, or a missing URL, stays
            // blocked.
            return true;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            /* Handling this keeps the app alive when the renderer dies;
               the WebView is destroyed and recreated. */
            NetLog.w("WebView renderer gone (crash="
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash())
                    + "), reloading");
            try {
                // The page's networking state died with the renderer, so hosting and discovery are
                // stopped before a fresh page loads.
                if (net != null) net.stopAll();
                root.removeView(view);
                // The field is cleared only if the dead view is the current one, so a stale
                // callback cannot null out a newer view.
                if (view == webView) webView = null;
                view.destroy();
            } catch (Throwable t) {
                NetLog.e("renderer cleanup failed", t);
            }
            // Recreation is posted so it happens after this callback returns. The check skips it
            // if the activity is finishing or a view already exists again.
            handler.post(new Runnable() {
                @Override public void run() {
                    if (!isFinishing() && webView == null) createWebView();
                }
            });
            return true; /* handled: app keeps running */
        }
    }
}
