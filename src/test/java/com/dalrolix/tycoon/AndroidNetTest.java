/*
 * The LAN and device jobs, through the AndroidNet bridge that MainActivity attached to its WebView,
 * as the page calls it. Beacons go to 127.0.0.1 (the pom's lannet.beacon), so nothing leaves this
 * machine; a second bridge plays another device.
 */
package com.dalrolix.tycoon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;

import com.dalrolix.tycoon.net.NetUtil;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AndroidNetTest {

    private final MainActivityTest app = new MainActivityTest();
    private final Context context = RuntimeEnvironment.getApplication();
    private AndroidNet net;
    private AndroidNet other;

    @Before
    public void setUp() {
        net = (AndroidNet) shadowOf(MainActivityTest.webView(app.launch()))
                .getJavascriptInterface("AndroidNet");
        other = new AndroidNet(context);
    }

    @After
    public void tearDown() {
        other.shutdown();
        app.tearDown();
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    private String awaitRooms(int count) throws InterruptedException {
        String rooms = net.getRooms();
        for (int i = 0; i < 80 && rooms.split("\\{").length - 1 != count; i++) {
            Thread.sleep(100);
            rooms = net.getRooms();
        }
        return rooms;
    }

    @Test
    public void discoveryFindsHostedRoomsAndIgnoresForeignDatagrams() throws Exception {
        net.startDiscovery();
        assertEquals(1, MainActivityTest.lockCount());
        try (DatagramSocket s = new DatagramSocket()) {
            for (String junk : new String[] {"hello", "DALROLIX_ROOM\nx\ny"}) {
                byte[] b = junk.getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 47901));
            }
        }
        int p = freePort(), q = freePort();
        assertTrue(net.startHost("alpha", p).startsWith("{\"ok\":true,\"id\":\"alpha\""));
        other.startHost("beta", q);
        String alpha = "{\"id\":\"alpha\",\"ip\":\"127.0.0.1\",\"port\":" + p + "}";
        String beta = "{\"id\":\"beta\",\"ip\":\"127.0.0.1\",\"port\":" + q + "}";
        String rooms = awaitRooms(2);
        assertTrue(rooms, rooms.equals("[" + alpha + "," + beta + "]")
                || rooms.equals("[" + beta + "," + alpha + "]"));
        // A room whose beacon stopped is dropped after five seconds.
        other.stopHost();
        assertEquals("[" + alpha + "]", awaitRooms(1));

        net.stopDiscovery();
        assertEquals(0, MainActivityTest.lockCount());
        assertEquals("[]", net.getRooms());
        net.startDiscovery();
        net.shutdown();
        assertEquals(0, MainActivityTest.lockCount());
    }

    @Test
    public void defaultPortInUseAnswersError() {
        assertTrue(net.startHost("alpha").endsWith(",\"port\":47900}"));
        String answer = other.startHost("beta", 47900);
        assertTrue(answer, answer.startsWith("{\"ok\":false,\"error\":\"BindException"));
    }

    static final class Client extends WebSocketClient {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        Client(int port) { super(URI.create("ws://127.0.0.1:" + port)); }

        @Override public void onOpen(ServerHandshake h) {}
        @Override public void onMessage(String line) { lines.add(line); }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception e) {}
    }

    @Test
    public void relayPassesLinesToOthersAndStopsWithTheHost() throws Exception {
        int p = freePort();
        net.startHost("alpha", p);
        Client a = new Client(p), b = new Client(p);
        assertTrue(a.connectBlocking(5, TimeUnit.SECONDS));
        assertTrue(b.connectBlocking(5, TimeUnit.SECONDS));
        a.send("hi all");
        assertEquals("hi all", b.lines.poll(5, TimeUnit.SECONDS));
        assertNull(a.lines.poll(300, TimeUnit.MILLISECONDS));

        net.stopHost();
        assertFalse(new Client(p).connectBlocking(5, TimeUnit.SECONDS));
    }

    @Test
    public void vibrateIsClamped() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(v).setHasVibrator(true);
        net.vibrate(0);
        assertEquals(1, shadowOf(v).getMilliseconds());
        net.vibrate(9000);
        assertEquals(5000, shadowOf(v).getMilliseconds());
    }

    @Test
    public void infoAndLocalIpComeFromTheDevice() throws Exception {
        assertEquals("{\"platform\":\"android\",\"version\":\"1.0.0\"}", net.getInfo());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("192.0.2.7", net.getLocalIp());
    }

    @Test
    public void jsonStringEscapes() {
        assertEquals("\"a\\\"b\\\\c\\n\\u0001\"", NetUtil.jsonString("a\"b\\c\n\u0001"));
        assertEquals("null", NetUtil.jsonString(null));
    }
}
