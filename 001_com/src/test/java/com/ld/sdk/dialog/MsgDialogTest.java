/*
 * Queues server messages on signIn before login and checks the popups shown afterwards. message()
 * builds each one with a type, texts, an image on the signIn server and a page to open. Type 2 and
 * type 3 messages show the image pager and type 1 shows text; popups come one after another as
 * each closes. The test also checks the delivered, seen and clicked reports sent back to signIn.
 */
package com.ld.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ld.sdk.account.ui.dlg.MsgDialog;

import org.junit.Test;

import java.util.Arrays;
import java.util.stream.Collectors;

public class MsgDialogTest extends DialogTestBase {

    private JsonObject message(int id, int type, String title, String content) {
        JsonObject msg = new JsonObject();
        msg.addProperty("id", id);
        msg.addProperty("type", type);
        msg.addProperty("title", title);
        msg.addProperty("content", content);
        // The image is served by signIn under img/<id>.png.
        msg.addProperty("imgUrl", signIn.url() + "img/" + id + ".png");
        msg.addProperty("jumpType", 2);
        msg.addProperty("jumpUrl", "http://127.0.0.1/event/" + id);
        return msg;
    }

    @Test
    public void imagePopupAfterLoginThenTextPopupWhenClosed() {
        signIn.addMessage(message(11, 2, "新服开启", ""));
        signIn.addMessage(message(12, 1, "更新公告", "<b>2.0 版本</b>已上线"));
        initSdk();
        login("player01", "abc12345");
        MsgDialog image = waitForDialog(MsgDialog.class);
        find(image, "msg_image_viewpager");
        assertEquals(View.VISIBLE, find(image, "msg_close_img").getVisibility());

        find(image, "msg_close_img").performClick();
        // The text popup is a new MsgDialog instance that appears after the image one closes.
        waitFor(() -> shown() instanceof MsgDialog && shown() != image);
        MsgDialog text = (MsgDialog) shown();
        assertEquals("更新公告", text(text, "msg_title_text"));
        // The content's text view sits two levels inside msg_content_layout.
        TextView content = (TextView) ((ViewGroup) ((ViewGroup) find(text, "msg_content_layout")).getChildAt(0)).getChildAt(0);
        // The bold tags are rendered, not shown, so the visible text is plain; the wait allows the
        // text to be set later.
        waitFor(() -> content.getText().toString().equals("2.0 版本已上线"));

        // a click on the message opens its page and closes the popup
        content.performClick();
        waitFor(() -> startedIntents.stream().anyMatch(i -> "http://127.0.0.1/event/12".equals(i.getDataString())));
        assertFalse(text.isShowing());
        // each popup reported delivered (mode 0) and seen (mode 1), the text one clicked (mode 2)
        waitFor(() -> signIn.msgReports().stream().map(r -> r.get("ids") + "/" + r.get("mode"))
                .collect(Collectors.toList()).containsAll(Arrays.asList("[11]/0", "[11]/1", "[12]/0", "[12]/1", "[12]/2")));
    }

    @Test
    public void firstPopupCannotBeClosed() {
        signIn.addMessage(message(21, 3, "欢迎", ""));
        signIn.addMessage(message(22, 1, "更新公告", "已上线"));
        initSdk();
        login("player02", "abc12345");
        MsgDialog dialog = waitForDialog(MsgDialog.class);
        find(dialog, "msg_image_viewpager");
        // A type 3 popup has no close icon.
        assertEquals(View.GONE, find(dialog, "msg_close_img").getVisibility());
        dialog.onBackPressed();
        // The back key does not close it either.
        assertTrue(dialog.isShowing());
    }
}
