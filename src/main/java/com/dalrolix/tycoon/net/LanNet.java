/*
 * LAN play for the page, in plain Java. Hosting starts a WebSocket relay on a TCP port, where the
 * page of the host and those of the players meet: each text line is passed to every other
 * connection. While it hosts, a beacon datagram goes out once a second to DISCOVERY_PORT; discovery
 * listens there and keeps the rooms heard lately. AndroidNet builds this object with itself as the
 * Platform, which gives the device's address and holds the multicast lock while discovery runs.
 * Public calls are synchronized, since the page's bridge thread and the main thread both use it.
 */
package com.dalrolix.tycoon.net;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class LanNet {

    /** What the Android side supplies. */
    public interface Platform {
        String localIp();
        void discoveryStarted();
        void discoveryStopped();
    }

    /** UDP port that beacons are sent to and discovery listens on. */
    static final int DISCOVERY_PORT = 47901;
    /** First line of every beacon, so that other traffic on the port is ignored. */
    private static final String BEACON_TAG = "DALROLIX_ROOM";
    /** A room not heard for this long is dropped from getRooms. */
    private static final long ROOM_TTL_MS = 5000;
    /** LAN broadcast unless the system property names another address (the tests: loopback). */
    private static final String BEACON_ADDRESS =
            System.getProperty("lannet.beacon", "255.255.255.255");

    private final Platform platform;
    private Relay relay;
    private TimerTask beacon;
    /** Kept for reuse across hosts; cancelled only by shutdown. */
    private Timer timer;
    private DatagramSocket discovery;
    /** Rooms by "ip:port"; guarded by itself, written by the discovery thread. */
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    public LanNet(Platform platform) {
        this.platform = platform;
    }

    public synchronized String startHost(String localID, int port) throws Exception {
        stopHost();
        Relay r = new Relay(new InetSocketAddress(port));
        // Rebinding the port of a host that just stopped must not wait for TIME_WAIT.
        r.setReuseAddr(true);
        r.start();
        // The page is answered only once the port is taken or has failed.
        if (!r.ready.await(5, TimeUnit.SECONDS)) throw new IOException("host did not start");
        // Java-WebSocket stops a server that failed to bind by itself.
        if (r.failure != null) throw r.failure;
        relay = r;
        final byte[] data = (BEACON_TAG + "\n" + port + "\n" + localID)
                .getBytes(StandardCharsets.UTF_8);
        if (timer == null) timer = new Timer("lannet-beacon", true);
        beacon = new TimerTask() {
            @Override public void run() {
                try (DatagramSocket s = new DatagramSocket()) {
                    s.setBroadcast(true);
                    s.send(new DatagramPacket(data, data.length,
                            InetAddress.getByName(BEACON_ADDRESS), DISCOVERY_PORT));
                } catch (IOException e) {
                    NetLog.w("beacon failed: " + NetUtil.describe(e));
                }
            }
        };
        timer.schedule(beacon, 0, 1000);
        NetLog.i("hosting " + localID + " on port " + port);
        return "{\"ok\":true,\"id\":" + NetUtil.jsonString(localID)
                + ",\"ip\":" + NetUtil.jsonString(platform.localIp()) + ",\"port\":" + port + "}";
    }

    public synchronized void stopHost() throws InterruptedException {
        if (beacon != null) beacon.cancel();
        beacon = null;
        if (relay != null) relay.stop(1000);
        relay = null;
    }

    public synchronized void startDiscovery() throws IOException {
        if (discovery != null) return;
        platform.discoveryStarted();
        final DatagramSocket s = new DatagramSocket(null);
        // Other apps on the device may listen for the same beacons.
        s.setReuseAddress(true);
        s.setBroadcast(true);
        s.bind(new InetSocketAddress(DISCOVERY_PORT));
        discovery = s;
        Thread t = new Thread(new Runnable() {
            @Override public void run() { listen(s); }
        }, "lannet-discovery");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stopDiscovery() {
        if (discovery != null) discovery.close();
        discovery = null;
        synchronized (rooms) { rooms.clear(); }
        platform.discoveryStopped();
    }

    /** The rooms heard in the last ROOM_TTL_MS, as a JSON array. */
    public String getRooms() {
        StringBuilder b = new StringBuilder("[");
        long now = System.currentTimeMillis();
        synchronized (rooms) {
            for (Iterator<Room> it = rooms.values().iterator(); it.hasNext(); ) {
                Room r = it.next();
                if (now - r.heard > ROOM_TTL_MS) {
                    it.remove();
                    continue;
                }
                if (b.length() > 1) b.append(',');
                b.append("{\"id\":").append(NetUtil.jsonString(r.id))
                        .append(",\"ip\":").append(NetUtil.jsonString(r.ip))
                        .append(",\"port\":").append(r.port).append('}');
            }
        }
        return b.append(']').toString();
    }

    public String getLocalIp() {
        return platform.localIp();
    }

    /** Ends hosting and discovery; the object can be used again. */
    public synchronized void stopAll() throws InterruptedException {
        stopHost();
        stopDiscovery();
    }

    /** stopAll, then the beacon timer's thread ends too. */
    public synchronized void shutdown() throws InterruptedException {
        stopAll();
        if (timer != null) timer.cancel();
        timer = null;
    }

    private void listen(DatagramSocket s) {
        byte[] buf = new byte[512];
        while (!s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (IOException e) {
                // Closing the socket in stopDiscovery ends the loop here.
                break;
            }
            String[] parts = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)
                    .split("\n", 3);
            int port;
            try {
                if (parts.length < 3 || !BEACON_TAG.equals(parts[0])) continue;
                port = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                continue;
            }
            String ip = p.getAddress().getHostAddress();
            synchronized (rooms) {
                // A beacon read just before stopDiscovery must not bring a room back.
                if (s.isClosed()) break;
                rooms.put(ip + ":" + port, new Room(parts[2], ip, port, System.currentTimeMillis()));
            }
        }
    }

    private static final class Room {
        final String id, ip;
        final int port;
        final long heard;

        Room(String id, String ip, int port, long heard) {
            this.id = id;
            this.ip = ip;
            this.port = port;
            this.heard = heard;
        }
    }

    /** Passes every text line to all other open connections. */
    private static final class Relay extends WebSocketServer {
        final CountDownLatch ready = new CountDownLatch(1);
        volatile Exception failure;

        Relay(InetSocketAddress address) {
            super(address);
        }

        @Override public void onStart() { ready.countDown(); }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

        @Override public void onMessage(WebSocket conn, String message) {
            List<WebSocket> others = new ArrayList<>(getConnections());
            others.remove(conn);
            broadcast(message, others);
        }

        @Override public void onError(WebSocket conn, Exception ex) {
            // With no connection the server itself failed, as when the port cannot be bound.
            if (conn == null) {
                failure = ex;
                ready.countDown();
            } else {
                NetLog.w("relay connection failed: " + NetUtil.describe(ex));
            }
        }
    }
}
