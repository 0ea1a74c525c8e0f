/*
 * Runs the TcpManager singleton against a PushServer that is started once for the whole class.
 * Before every test, GameClientConfig is pointed at the server's host, port and client private
 * key. Each test uses its own uid so server-side state from earlier tests does not collide, and
 * the client is stopped after each one. Listener callbacks reach the test thread through blocking
 * queues polled with a ten-second limit. Server-side state is polled with await instead.
 */
package com.brinonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brinonex.config.GameClientConfig;
import com.brinonex.net.message.respone.PushMsgRespone;
import com.brinonex.net.service.event.OnlineEvent;
import com.brinonex.net.service.event.OnlineEventListener;
import com.brinonex.net.service.event.PushMsgEvent;
import com.brinonex.net.service.event.PushMsgEventListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.PushServer;

/** The push client against the push stand-in: confirm and online, a pushed message, a forced offline. */
public class TcpManagerTest {
    /**
     * One server instance serves every test in the class: it is started before the first test and
     * stopped after the last.
     */
    private static PushServer server;

    /**
     * Online and offline callbacks go to separate queues so a test can wait on exactly one kind,
     * and pushed collects the PushMsgEvents.
     */
    private final BlockingQueue<OnlineEvent> online = new LinkedBlockingQueue<>();
    private final BlockingQueue<OnlineEvent> outline = new LinkedBlockingQueue<>();
    private final BlockingQueue<PushMsgEvent> pushed = new LinkedBlockingQueue<>();
    private final PushMsgEventListener pushListener = pushed::add;
    private final OnlineEventListener onlineListener = new OnlineEventListener() {
        @Override
        public void outlineEvent(OnlineEvent event) {
            outline.add(event);
        }

        @Override
        public void onlineEvent(OnlineEvent event) {
            online.add(event);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PushServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void configure() {
        // These are set before every test because GameClientConfig is static state, and
        // wrongRsaKeyNeverGoesOnline overwrites the private key.
        GameClientConfig.setHost(server.getHost());
        GameClientConfig.setPort(server.getPort());
        GameClientConfig.setRsaPrivateKey(server.getClientPrivateKey());
    }

    @After
    public void stopClient() {
        // The singleton outlives each test, so stopping it here keeps one test's connection from
        // carrying into the next.
        TcpManager.getInstance().stop();
    }

    private OnlineEvent startOnline(String uid) throws InterruptedException {
        TcpManager.getInstance().start(uid, "token-" + uid, pushListener, onlineListener);
        // Waits only for the first onlineEvent; the caller checks its contents.
        OnlineEvent event = online.poll(10, TimeUnit.SECONDS);
        assertNotNull("client never went online", event);
        return event;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms for up to 10 s. The assert fails the test as soon as the deadline
        // passes with the condition still false.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void goesOnlineAfterTheConfirm() throws Exception {
        OnlineEvent event = startOnline("1001");

        // Status 1 means online; the forced-offline test expects 0.
        assertEquals(1, event.getOnlineStatus());
        assertSame(TcpManager.getInstance(), event.getSource());
        assertTrue(server.isOnline("1001"));
    }

    @Test
    public void pushedMessageReachesTheListener() throws Exception {
        startOnline("1002");

        // The last argument becomes the body's type, which is checked as 2 below.
        assertTrue(server.push("1002", "Notice", "Server maintenance tonight", "http://127.0.0.1/n.png", "http://127.0.0.1/n", 2));

        PushMsgEvent event = pushed.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        PushMsgRespone.PushMsgBody body = event.getMsgbody();
        assertEquals("Notice", body.getTitle());
        assertEquals("Server maintenance tonight", body.getContent());
        assertEquals("http://127.0.0.1/n.png", body.getImgurl());
        assertEquals("http://127.0.0.1/n", body.getLinkurl());
        assertEquals(2, body.getType());
    }

    @Test
    public void forcedOfflineReachesOutlineEvent() throws Exception {
        startOnline("1003");

        // The description given to the server comes back to the client as the event's offlineDesc.
        assertTrue(server.forceOffline("1003", "Signed in on another device"));

        OnlineEvent event = outline.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(0, event.getOnlineStatus());
        assertEquals("Signed in on another device", event.getOfflineDesc());
    }

    @Test
    public void wrongRsaKeyNeverGoesOnline() throws Exception {
        // A fresh 2048-bit key that does not match the server's key pair, encoded as Base64 text
        // of the PKCS#8 bytes from getEncoded.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        GameClientConfig.setRsaPrivateKey(Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()));
        TcpManager.getInstance().start("1004", "token-1004", pushListener, onlineListener);
        // The server still records the uid as online even though no onlineEvent will reach the
        // client's listener.
        await(() -> server.isOnline("1004"));

        // without the session key the client cannot read the encrypted push and drops the link
        assertTrue(server.push("1004", "Notice", "text", "http://127.0.0.1/n.png", "http://127.0.0.1/n", 1));
        await(() -> !server.isOnline("1004"));

        // Neither queue received anything: the wrong key blocks both the online confirmation and
        // the push.
        assertTrue(online.isEmpty());
        assertTrue(pushed.isEmpty());
    }
}
