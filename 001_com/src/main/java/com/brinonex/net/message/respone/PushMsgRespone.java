/*
 * One pushed message as Gson reads it from a frame with serviceId 103; each field stays null, or 0
 * for type, when its JSON key is missing.
 */
package com.brinonex.net.message.respone;

import com.brinonex.net.message.GameMessageMetadata;
import com.brinonex.net.message.IGameMessage;

/**
 * 推送消息：标题、内容、图片，点击图片按 type 打开 linkurl
 */
@GameMessageMetadata(serviceId = 103)
public class PushMsgRespone implements IGameMessage {
    private PushMsgBody body;

    public PushMsgBody getBodyObj() {
        return body;
    }

    public static class PushMsgBody {
        private String title;
        private String content;
        private String imgurl;
        private String linkurl;
        /**
         * Read as an int, so a JSON value that is not a whole number makes Gson fail the decode,
         * and the connection closes.
         */
        private int type;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getImgurl() {
            return imgurl;
        }

        public String getLinkurl() {
            return linkurl;
        }

        public int getType() {
            return type;
        }
    }
}
