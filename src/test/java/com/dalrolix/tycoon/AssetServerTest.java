/*
 * AssetServer's rules, reached as the WebView reaches them: through the WebViewClient that the
 * launched MainActivity installed. The start test covers the plain 200 answer.
 */
package com.dalrolix.tycoon;

import static com.dalrolix.tycoon.MainActivityTest.body;
import static com.dalrolix.tycoon.MainActivityTest.intercept;
import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AssetServerTest {

    private final MainActivityTest app = new MainActivityTest();
    private WebView wv;
    private byte[] page;

    @Before
    public void setUp() throws IOException {
        wv = MainActivityTest.webView(app.launch());
        page = body(intercept(wv, "GET", "http://game.local/", new HashMap<>()));
    }

    @After
    public void tearDown() {
        app.tearDown();
    }

    @Test
    public void missingFileIs404() {
        assertEquals(404, intercept(wv, "GET", "http://game.local/no.js", null).getStatusCode());
    }

    @Test
    public void rangesAnswerPartialContentOr416() throws IOException {
        WebResourceResponse r = intercept(wv, "GET", MainActivity.START_URL,
                Collections.singletonMap("range", "bytes=2-5"));
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 2-5/" + page.length, r.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(page, 2, 6), body(r));

        r = intercept(wv, "GET", MainActivity.START_URL,
                Collections.singletonMap("Range", "bytes=10-"));
        assertArrayEquals(Arrays.copyOfRange(page, 10, page.length), body(r));

        r = intercept(wv, "GET", MainActivity.START_URL,
                Collections.singletonMap("Range", "bytes=" + page.length + "-"));
        assertEquals(416, r.getStatusCode());
        assertEquals("bytes */" + page.length, r.getResponseHeaders().get("Content-Range"));
    }

    @Test
    public void headHasNoBodyAndOtherMethodsAre405() throws IOException {
        WebResourceResponse r = intercept(wv, "HEAD", MainActivity.START_URL, null);
        assertEquals(200, r.getStatusCode());
        assertEquals(String.valueOf(page.length), r.getResponseHeaders().get("Content-Length"));
        assertEquals(0, body(r).length);
        assertEquals(405, intercept(wv, "POST", MainActivity.START_URL, null).getStatusCode());
    }

    @Test
    public void otherHostsAreLeftToTheWebView() {
        assertNull(intercept(wv, "GET", "https://example.com/index.html", null));
    }
}
