/*
 * Turns a frame body into a message object. The first int picks the class from a registry built
 * from each class's serviceId, and the rest is JSON, AES-decrypted first once a key has been set.
 * The key is held per handler, so each connection switches to encryption on its own.
 */
package com.brinonex.net.handler.codec;

import com.brinonex.net.message.GameMessageMetadata;
import com.brinonex.net.message.IGameMessage;
import com.brinonex.net.message.respone.ConfirmMsgResponse;
import com.brinonex.net.message.respone.OutOnlineMsgRespone;
import com.brinonex.net.message.respone.PushMsgRespone;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

/**
 * 解码 {@link EncodeHandler} 格式的帧（长度已由前面的 LengthFieldBasedFrameDecoder 去掉）。
 * 不认识的 serviceId（如心跳回复）丢弃。
 */
public class DecodeHandler extends MessageToMessageDecoder<ByteBuf> {
    private static final Gson gson = new Gson();
    /**
     * Filled once in the static block and only read after that; a registered class without
     * GameMessageMetadata would throw while this class initializes.
     */
    private static final Map<Integer, Class<? extends IGameMessage>> messageClasses = new HashMap<>();
    private String aesSecretKey;

    static {
        register(ConfirmMsgResponse.class);
        register(PushMsgRespone.class);
        register(OutOnlineMsgRespone.class);
    }

    private static void register(Class<? extends IGameMessage> clazz) {
        messageClasses.put(clazz.getAnnotation(GameMessageMetadata.class).serviceId(), clazz);
    }

    public void setAesSecretKey(String aesSecretKey) {
        this.aesSecretKey = aesSecretKey;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        Class<? extends IGameMessage> clazz = messageClasses.get(in.readInt());
        if (clazz == null) {
            // Nothing is output, so the frame is dropped, and the decoder base class still
            // releases it.
            return;
        }
        byte[] body = new byte[in.readableBytes()];
        in.readBytes(body);
        if (aesSecretKey != null) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key is the string's UTF-8 bytes, so 16 ASCII characters give AES-128, and the IV
            // is the first 16 body bytes. Example: a 48-byte body is 16 IV bytes plus 32 cipher
            // bytes, and a body shorter than 16 bytes throws here.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesSecretKey.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(body, 0, 16));
            body = cipher.doFinal(body, 16, body.length - 16);
        }
        out.add(gson.fromJson(new String(body, StandardCharsets.UTF_8), clazz));
    }
}
