/*
 * Writes each outgoing message as a frame, with its serviceId read from the class annotation. Once
 * a key is set, every message gets a fresh random IV.
 */
package com.brinonex.net.handler.codec;

import com.brinonex.net.message.GameMessageMetadata;
import com.brinonex.net.message.IGameMessage;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * 帧：int 长度（其后字节数）、int serviceId、消息 JSON。
 * 确认后 JSON 用 AES-128/CBC 加密，前 16 字节为随机 IV。
 */
public class EncodeHandler extends MessageToByteEncoder<IGameMessage> {
    private static final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private String aesSecretKey;

    public void setAesSecretKey(String aesSecretKey) {
        this.aesSecretKey = aesSecretKey;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, IGameMessage msg, ByteBuf out) throws Exception {
        // Gson writes the message's fields by name, so a HeartbeatMsgRequest becomes the 2 bytes
        // {}.
        byte[] body = gson.toJson(msg).getBytes(StandardCharsets.UTF_8);
        if (aesSecretKey != null) {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesSecretKey.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            // PKCS5 padding rounds up to whole 16-byte blocks: 20 JSON bytes become 32, and with
            // the IV the body becomes 48.
            byte[] encrypted = cipher.doFinal(body);
            body = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, body, 0, iv.length);
            System.arraycopy(encrypted, 0, body, iv.length, encrypted.length);
        }
        // Counts serviceId plus body but not itself, matching the reader's 4-byte strip: a 48-byte
        // body gives 52 and a 56-byte frame.
        out.writeInt(4 + body.length);
        out.writeInt(msg.getClass().getAnnotation(GameMessageMetadata.class).serviceId());
        out.writeBytes(body);
    }
}
