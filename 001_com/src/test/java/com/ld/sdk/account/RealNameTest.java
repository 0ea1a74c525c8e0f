/*
 * Exercises real-name verification through AccountApiImpl after a registered login, using
 * 18-character ID card numbers whose last character is computed from the first 17. verify fills an
 * AccountInfo and can swap in a wrong final character. playTime turns the asynchronous getPlayTime
 * callback into a plain return value. An adult card gives -1 remaining time, while a card dated
 * twelve years back gives 90, which shrinks as signIn's clock is advanced.
 */
package com.ld.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.entry.info.Session;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealNameTest extends AccountTestBase {

    @Test
    public void idCardCheckUpdatesTheSessionAndAnAdultPlaysUnlimited() {
        init(SECRET);
        registerAndLogin("player05", "abc12345");
        // The broken card fails with code 3 and leaves realName unset, so only the later
        // successful check fills the session.
        Result bad = verify("张三", withCheckDigit("11010519900307123"), true);
        assertEquals(3, bad.code);
        assertNull(AccountApiImpl.getInstance().getCurSession().realName);

        assertEquals(1, verify("张三", withCheckDigit("11010519900307123"), false).code);
        Session session = AccountApiImpl.getInstance().getCurSession();
        assertTrue(session.isAdult);
        assertEquals("张三", session.realName);
        assertEquals(-1, playTime());
    }

    @Test
    public void minorPlayTimeCountsDown() {
        init(SECRET);
        registerAndLogin("player06", "abc12345");
        // LocalDate prints as yyyy-MM-dd, so removing the dashes leaves eight digits; 6 + 8 + 3
        // gives the 17 digits withCheckDigit expects.
        String birth = LocalDate.now().minusYears(12).toString().replace("-", "");
        assertEquals(1, verify("李四", withCheckDigit("110105" + birth + "123"), false).code);
        assertFalse(AccountApiImpl.getInstance().getCurSession().isAdult);

        assertEquals(90, playTime());
        signIn.advanceMinutes(88);
        assertEquals(2, playTime());
    }

    private Result verify(String name, String card, boolean breakCheckDigit) {
        AccountInfo info = new AccountInfo();
        info.realName = name;
        // Only the last character changes: '0' becomes '1' and anything else becomes '0', so the
        // result always differs from the computed check character.
        info.card = breakCheckDigit ? card.substring(0, 17) + (card.charAt(17) == '0' ? '1' : '0') : card;
        return request(l -> AccountApiImpl.getInstance().verifyIdCard(info, l));
    }

    private int playTime() {
        // Integer.MIN_VALUE marks that no answer has come yet; any real value, including -1,
        // replaces it and ends the wait.
        AtomicInteger remain = new AtomicInteger(Integer.MIN_VALUE);
        AccountApiImpl.getInstance().getPlayTime(remain::set);
        waitFor(() -> remain.get() != Integer.MIN_VALUE);
        return remain.get();
    }

    private static String withCheckDigit(String first17) {
        // Each of the 17 digits is multiplied by its weight and summed; sum % 11 picks the final
        // character. For "11010519900307123" the sum is 190, 190 % 11 = 3, and index 3 is '9',
        // giving "110105199003071239".
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (first17.charAt(i) - '0') * weights[i];
        }
        return first17 + "10X98765432".charAt(sum % 11);
    }
}
