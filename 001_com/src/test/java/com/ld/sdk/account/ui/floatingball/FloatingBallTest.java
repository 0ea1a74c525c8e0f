/*
 * Logs in with a bubble configured on signIn and follows the floating ball that the SDK adds to
 * the game window. The ball's tip shows the bubble content, a red dot appears when the user centre
 * page asks for it, and tapping the tip opens NewUserCenter. Analytics events are reset first and
 * read back through events, which keeps the data of every event with a given key as a string, so
 * the test can search for the floating-window action and the bubble id. Closing the centre brings
 * the ball back without the tip, and hideFlowView and showFloatView hide and show it.
 */
package com.ld.sdk.account.ui.floatingball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ld.analytics.sdk.LdAnalyticsSdkMgr;
import com.ld.sdk.LdSdkManger;
import com.ld.sdk.NewUserCenter;
import com.ld.sdk.NewUserCenterJs;
import com.ld.sdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class FloatingBallTest extends SdkTestBase {

    private List<String> events(String key) throws Exception {
        List<String> found = new ArrayList<>();
        // Returns an empty list when no event has the key, so the size check below fails instead
        // of finding stale data.
        for (LdAnalyticsSdkMgr.Event e : LdAnalyticsSdkMgr.getInstance().events()) {
            if (e.key.equals(key)) {
                found.add(e.data.toString());
            }
        }
        return found;
    }

    @Test
    public void ballShowsAfterLoginItsBubbleOpensTheUserCentreAndItFollowsPauseAndResume() throws Exception {
        // The reset comes first so the event counts below cover only this test.
        LdAnalyticsSdkMgr.getInstance().reset();
        JsonObject bubble = new JsonObject();
        bubble.addProperty("type", "11");
        bubble.addProperty("frequency", 0);
        bubble.addProperty("bubbleId", 7);
        bubble.addProperty("content", "您有一张优惠券待领取");
        signIn.setBubble(bubble);
        initSdk();
        login("player01", "abc12345");

        BallImageView ball = find(game.getWindow().getDecorView(), BallImageView.class);
        // The red dot is the second child of the ball's parent and the tip is the first TextView
        // under the grandparent; both lookups depend on that layout.
        View redDot = ((ViewGroup) ball.getParent()).getChildAt(1);
        TextView tip = find((View) ball.getParent().getParent(), TextView.class);
        waitFor(() -> tip.isShown());
        assertTrue(ball.isShown());
        assertEquals("您有一张优惠券待领取", tip.getText().toString());

        // the user centre page asks for the red dot; opening the centre takes it away
        NewUserCenterJs page = new NewUserCenterJs(app);
        page.displayRedDot();
        waitFor(() -> redDot.isShown());

        tip.performClick();
        waitForDialog(NewUserCenter.class);
        assertFalse(ball.isShown());
        assertFalse(redDot.getVisibility() == View.VISIBLE);
        assertTrue(events("ld_game_sdk_action").toString().contains("\"悬浮窗\""));
        // Exactly one bubble click is recorded, and it carries bubbleId 7 as ld_bubble_id.
        assertEquals(1, events("sdk_bubble_click").size());
        assertTrue(events("sdk_bubble_click").get(0).contains("\"ld_bubble_id\":7"));

        page.closeWindow();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ball.isShown());
        assertFalse(tip.isShown());

        // hideFlowView and showFloatView act at once; the asserts follow without waiting.
        LdSdkManger.getInstance().hideFlowView(game);
        assertFalse(ball.isShown());
        LdSdkManger.getInstance().showFloatView(game);
        assertTrue(ball.isShown());
    }
}
