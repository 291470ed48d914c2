/*
 * The activity's jobs, with MainActivity launched by Robolectric as the launcher would start it.
 * A WebView here runs no JavaScript, so the page's side is played by calling the clients and the
 * evaluateJavascript callback that the activity handed to the WebView.
 */
package com.dalrolix.tycoon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dalrolix.tycoon.net.NetLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Frees the LAN ports for the next test.
        if (controller != null) controller.destroy();
    }

    static WebView webView(MainActivity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(root.getChildCount() - 1);
    }

    static WebResourceRequest request(final String method, String url,
                                      final Map<String, String> headers) {
        final Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static WebResourceResponse intercept(WebView wv, String method, String url,
                                         Map<String, String> headers) {
        return shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv,
                request(method, url, headers));
    }

    static byte[] body(WebResourceResponse r) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = r.getData();
        for (int c; (c = in.read()) >= 0; ) out.write(c);
        return out.toByteArray();
    }

    static int lockCount() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    @Test
    public void startLoadsGamePageFromAssets() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        MainActivity a = launch();
        assertTrue((a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        WebView wv = webView(a);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, wv.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, wv.getLayoutParams().height);
        assertTrue(shadowOf(wv).getJavascriptInterface("AndroidNet") instanceof AndroidNet);
        assertEquals(MainActivity.START_URL, shadowOf(wv).getLastLoadedUrl());

        WebResourceResponse page = intercept(wv, "GET", MainActivity.START_URL, new HashMap<>());
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertTrue(new String(body(page), "UTF-8").contains("window.onAndroidBack"));
    }

    @Test
    public void navigationLeavingGameHostIsBlocked() {
        WebView wv = webView(launch());
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv,
                request("GET", "https://example.com/", null)));
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv,
                request("GET", "http://GAME.local/next.html", null)));
    }

    @Test
    public void backFollowsThePageAnswer() {
        MainActivity a = launch();
        ShadowWebView wv = shadowOf(webView(a));
        a.onBackPressed();
        assertTrue(wv.getLastEvaluatedJavascript().contains("onAndroidBack"));
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
    }

    @Test
    public void backWatchdogFreesTheLaneAndStaleAnswersAreIgnored() {
        MainActivity a = launch();
        ShadowWebView wv = shadowOf(webView(a));
        a.onBackPressed();
        ValueCallback<String> first = wv.getLastEvaluatedJavascriptCallback();
        a.onBackPressed(); // the lane is taken: no second question
        assertSame(first, wv.getLastEvaluatedJavascriptCallback());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        a.onBackPressed();
        ValueCallback<String> second = wv.getLastEvaluatedJavascriptCallback();
        assertNotSame(first, second);
        first.onReceiveValue("false");
        assertFalse(a.isFinishing());
        second.onReceiveValue("true");
        assertFalse(a.isFinishing());
    }

    @Test
    public void pauseAndResumeReachThePageAndTheWebView() {
        ShadowWebView wv = shadowOf(webView(launch()));
        controller.pause();
        assertTrue(wv.wasOnPauseCalled());
        assertTrue(wv.getLastEvaluatedJavascript().contains("onAndroidPause"));
        controller.resume();
        assertTrue(wv.wasOnResumeCalled());
        assertTrue(wv.getLastEvaluatedJavascript().contains("onAndroidResume"));
    }

    @Test
    public void rendererGoneStopsNetworkingAndReloadsPage() {
        MainActivity a = launch();
        WebView old = webView(a);
        ((AndroidNet) shadowOf(old).getJavascriptInterface("AndroidNet")).startDiscovery();
        assertEquals(1, lockCount());
        assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old,
                new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return true; }
                    @Override public int rendererPriorityAtExit() { return 0; }
                }));
        assertEquals(0, lockCount());
        assertTrue(shadowOf(old).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idle();
        WebView fresh = webView(a);
        assertNotSame(old, fresh);
        assertEquals(MainActivity.START_URL, shadowOf(fresh).getLastLoadedUrl());
    }

    @Test
    public void logsGoToAndroidLogUnderTheTag() {
        WebView wv = webView(launch());
        NetLog.w("beacon failed");
        shadowOf(wv).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("boom", "index.html", 7, ConsoleMessage.MessageLevel.ERROR));
        boolean net = false, js = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            net |= item.type == Log.WARN && item.msg.equals("beacon failed");
            js |= item.type == Log.ERROR && item.msg.equals("[js] boom (index.html:7)");
        }
        assertTrue(net);
        assertTrue(js);
    }

    @Test
    public void destroyShutsNetworkingAndWebViewDown() {
        MainActivity a = launch();
        WebView wv = webView(a);
        ((AndroidNet) shadowOf(wv).getJavascriptInterface("AndroidNet")).startDiscovery();
        controller.destroy();
        controller = null;
        assertEquals(0, lockCount());
        assertTrue(shadowOf(wv).wasDestroyCalled());
        assertNull(wv.getParent());
    }
}
