package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.AttributeKey;

/**
 * Stand-in, not part of the SDK: replaces the SDK maker's push server, the TCP server that the SDK's
 * {@code com.brinonex} client keeps a connection to after login. It listens on 127.0.0.1 (an ephemeral port).
 * <p>
 * Frames (both ways): int length of what follows, int serviceId, then the message as JSON {@code {"body":{...}}}.
 * The client logs in with {@code uid} and {@code token} (1); the server answers with the confirm (101), whose
 * {@code secretKey} is Base64 of a random 32-character session key RSA-encrypted (PKCS#1) with the client's public
 * key. From then on the JSON of every frame, both ways, is AES-128/CBC encrypted with the session key's last 16
 * characters, a random 16-byte IV first. Heartbeats (2) are answered (102); pushed messages (103) and forced offlines
 * (104) are sent only when a test or run calls {@link #push} or {@link #forceOffline}.
 * <p>
 * The server generates the RSA key pair; the client is given its private key ({@link #getClientPrivateKey()}).
 */
public class PushServer {
    private static final int LOGIN = 1;
    private static final int HEARTBEAT = 2;
    private static final int CONFIRM = 101;
    private static final int HEARTBEAT_ANSWER = 102;
    private static final int PUSH = 103;
    private static final int OUT_ONLINE = 104;
    private static final AttributeKey<String> AES_KEY = AttributeKey.valueOf("pushServerAesKey");
    private static final AttributeKey<String> UID = AttributeKey.valueOf("pushServerUid");
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    private final KeyPair keyPair;
    private final Map<String, Channel> sessions = new ConcurrentHashMap<>();
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private Channel serverChannel;

    public PushServer() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    public PushServer start() throws InterruptedException {
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1024 * 1024, 0, 4, 0, 4),
                                new FrameEncoder(), new SessionHandler());
                    }
                })
                .bind("127.0.0.1", 0).sync().channel();
        return this;
    }

    public void stop() {
        group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    /** The client's RSA private key, Base64 of PKCS#8. */
    public String getClientPrivateKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
    }

    /** Whether a client has logged in as uid and got its confirm (and is still connected). */
    public boolean isOnline(String uid) {
        return sessions.containsKey(uid);
    }

    /** Pushes a message to uid's connection; false when uid is not online. */
    public boolean push(String uid, String title, String content, String imgurl, String linkurl, int type) {
        Channel channel = sessions.get(uid);
        if (channel == null) {
            return false;
        }
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("content", content);
        body.addProperty("imgurl", imgurl);
        body.addProperty("linkurl", linkurl);
        body.addProperty("type", type);
        channel.writeAndFlush(new Frame(PUSH, body));
        return true;
    }

    /** Sends uid the forced offline and closes its connection; false when uid is not online. */
    public boolean forceOffline(String uid, String offlineDesc) {
        Channel channel = sessions.remove(uid);
        if (channel == null) {
            return false;
        }
        JsonObject body = new JsonObject();
        body.addProperty("offlineDesc", offlineDesc);
        channel.writeAndFlush(new Frame(OUT_ONLINE, body)).addListener(ChannelFutureListener.CLOSE);
        return true;
    }

    private static byte[] aes(int mode, String key, byte[] data, byte[] iv, int offset) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv, 0, 16));
        return cipher.doFinal(data, offset, data.length - offset);
    }

    private static final class Frame {
        final int serviceId;
        final JsonElement body;

        Frame(int serviceId, JsonElement body) {
            this.serviceId = serviceId;
            this.body = body;
        }
    }

    private final class FrameEncoder extends MessageToByteEncoder<Frame> {
        @Override
        protected void encode(ChannelHandlerContext ctx, Frame frame, ByteBuf out) throws Exception {
            JsonObject message = new JsonObject();
            message.add("body", frame.body);
            byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
            String key = ctx.channel().attr(AES_KEY).get();
            if (key != null) {
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                byte[] encrypted = aes(Cipher.ENCRYPT_MODE, key, data, iv, 0);
                data = new byte[16 + encrypted.length];
                System.arraycopy(iv, 0, data, 0, 16);
                System.arraycopy(encrypted, 0, data, 16, encrypted.length);
            }
            out.writeInt(4 + data.length).writeInt(frame.serviceId).writeBytes(data);
        }
    }

    private final class SessionHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
            Channel channel = ctx.channel();
            int serviceId = in.readInt();
            byte[] data = ByteBufUtil.getBytes(in);
            String key = channel.attr(AES_KEY).get();
            if (key != null) {
                data = aes(Cipher.DECRYPT_MODE, key, data, data, 16);
            }
            JsonObject body = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("body");
            if (serviceId == LOGIN && key == null) {
                String uid = body.has("uid") ? body.get("uid").getAsString() : "";
                String token = body.has("token") ? body.get("token").getAsString() : "";
                if (uid.isEmpty() || token.isEmpty()) {
                    ctx.close();
                    return;
                }
                StringBuilder sessionKey = new StringBuilder();
                for (int i = 0; i < 32; i++) {
                    sessionKey.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
                }
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
                JsonObject confirm = new JsonObject();
                confirm.addProperty("secretKey", Base64.getEncoder().encodeToString(
                        rsa.doFinal(sessionKey.toString().getBytes(StandardCharsets.UTF_8))));
                channel.attr(UID).set(uid);
                Channel previous = sessions.put(uid, channel);
                if (previous != null) {
                    previous.close();
                }
                // the confirm goes out plain (written here, on the channel's loop); everything after it is encrypted
                ctx.writeAndFlush(new Frame(CONFIRM, confirm));
                channel.attr(AES_KEY).set(sessionKey.substring(16));
            } else if (serviceId == HEARTBEAT && key != null) {
                ctx.writeAndFlush(new Frame(HEARTBEAT_ANSWER, new JsonObject()));
            } else {
                ctx.close();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            String uid = ctx.channel().attr(UID).get();
            if (uid != null) {
                sessions.remove(uid, ctx.channel());
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
