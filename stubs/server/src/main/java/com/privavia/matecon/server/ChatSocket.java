// The stand-in replacement of the app's server (the real one cannot be had): the chat WebSocket the
// app's ChatActivity opens as ws://<host>:8182?uuid=..&user_uuid=..&token=.. . It serves this machine only.
package com.privavia.matecon.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One connection is one open chat of member "me" with "partner". Frames from the app are
 * HEX(AES(json, key=hash1, iv=hash2)) of the sender; frames to the app BASE64(AES(json)) with the
 * receiver's hash1/hash2.
 */
final class ChatSocket extends WebSocketServer {
    private record Session(String me, String partner, String token) { }

    private static final Set<String> MESSAGE_TYPES = Set.of("txt", "img", "txtimg");
    private final Api api;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    ChatSocket(InetSocketAddress address, Api api) {
        super(address);
        this.api = api;
    }

    void awaitStart() throws Exception {
        if (!started.await(15, TimeUnit.SECONDS)) throw new IllegalStateException("websocket server did not start");
        if (startError != null) throw startError;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        int q = resource == null ? -1 : resource.indexOf('?');
        Map<String, String> params = MateServer.query(q < 0 ? "" : resource.substring(q + 1));
        synchronized (api) {
            Api.Member me = api.member(params.get("uuid"));
            Api.Member partner = api.member(params.get("user_uuid"));
            if (me == null || me.state != Api.ACTIVE || me.token == null || !me.token.equals(params.get("token"))
                    || partner == null || partner == me) {
                conn.close(1008, "unauthorized");
                return;
            }
            conn.setAttachment(new Session(me.uuid, partner.uuid, me.token));
            List<WebSocket> there = peers(partner.uuid, me.uuid, conn);
            for (WebSocket c : there) send(c, partner, new JSONObject().put("type", "online"));
            send(conn, me, new JSONObject().put("type", there.isEmpty() ? "offline" : "online"));
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        if (s == null) return;
        synchronized (api) {
            if (!peers(s.me(), s.partner(), conn).isEmpty()) return; // still open elsewhere
            Api.Member partner = api.member(s.partner());
            for (WebSocket c : peers(s.partner(), s.me(), conn)) send(c, partner, new JSONObject().put("type", "offline"));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String frame) {
        Session s = conn.getAttachment();
        if (s == null) return;
        synchronized (api) {
            Api.Member me = api.member(s.me());
            Api.Member partner = api.member(s.partner());
            if (me == null || !s.token().equals(me.token) || partner == null) {
                conn.close(1008, "unauthorized");
                return;
            }
            JSONObject in;
            try {
                in = new JSONObject(MateServer.decryptHex(frame, me.hash1, me.hash2));
            } catch (Exception e) {
                System.err.println("matecon server: unreadable chat frame from " + me.uuid + ": " + e);
                return;
            }
            String type = in.optString("type", "");
            if (type.equals("online")) {
                for (WebSocket c : peers(partner.uuid, me.uuid, conn)) send(c, partner, new JSONObject().put("type", "online"));
                return;
            }
            if (!MESSAGE_TYPES.contains(type) || !api.matched(me, partner)) return;
            String media = in.optString("media", "");
            Api.Msg m = api.addMessage(me.uuid, partner.uuid, in.optString("message", ""), type, media, in.optInt("status", 1));
            JSONObject out = new JSONObject().put("type", type).put("message", Api.unbase64(m.message))
                    .put("from", me.uuid).put("datetime", Api.stamp(m.at)).put("media_url", media);
            for (WebSocket c : peers(partner.uuid, me.uuid, conn)) {
                send(c, partner, out);
                m.read = true;
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        } else {
            System.err.println("matecon server: websocket error: " + ex);
        }
    }

    /** Open connections of member "me" chatting with "partner", other than "except". */
    private List<WebSocket> peers(String me, String partner, WebSocket except) {
        List<WebSocket> out = new ArrayList<>();
        Api.Member m = api.member(me);
        for (WebSocket c : getConnections()) {
            Session s = c.getAttachment();
            if (c != except && c.isOpen() && s != null && s.me().equals(me) && s.partner().equals(partner)
                    && m != null && s.token().equals(m.token)) out.add(c);
        }
        return out;
    }

    private static void send(WebSocket c, Api.Member to, JSONObject json) {
        c.send(MateServer.encryptBase64(json.toString(), to.hash1, to.hash2));
    }
}
