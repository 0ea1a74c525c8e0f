/*
 * Pins down LdUtils helpers under Robolectric: the password and whole-number rules, the birthday
 * taken from an ID card number, phone masking, click throttling against the shadow clock, day
 * numbering, the installed store app's version, and the browser and installer intents. isFastClick
 * keeps its last accepted time between calls, so its test moves the clock forward before the first
 * call.
 */
package com.ld.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LdUtilsTest {

    /** RegisterView's rule: all digits, no digit, no letter or under 8 characters is refused. */
    private static boolean refusedAtRegistration(String password) {
        // Example: "a1b2c3" has digits and letters but only 6 characters, so it is refused;
        // "abc12345" has both and 8 characters, so it passes.
        return LdUtils.isInteger(password) || !LdUtils.containsNumber(password)
                || !LdUtils.containsLetter(password) || password.length() < 8;
    }

    @Test
    public void registrationAndPayRules() {
        assertTrue(refusedAtRegistration("12345678"));
        assertTrue(refusedAtRegistration("abcdefgh"));
        assertTrue(refusedAtRegistration("a1b2c3"));
        assertFalse(refusedAtRegistration("abc12345"));
        // the generated quick-account names and passwords must pass the same rule
        for (int i = 0; i < 50; i++) {
            // The values are generated, so 50 rounds are run to catch an unlucky draw.
            assertFalse(refusedAtRegistration(LdUtils.getRandomUserNameOrPassword()));
            assertFalse(refusedAtRegistration(LdUtils.getPassword()));
        }
        // pay amounts are whole numbers
        assertTrue(LdUtils.isInteger("600"));
        assertFalse(LdUtils.isInteger("6.00"));
        // Empty and null are both not integers, not errors.
        assertFalse(LdUtils.isInteger(""));
        assertFalse(LdUtils.isInteger(null));
    }

    @Test
    public void idCardBirthdayAndHiddenPhone() {
        // The 18-digit form holds the birthday in characters 7 to 14 (19900307). The 15-digit form
        // holds a two-digit year (900307) and still yields 1990.
        assertEquals("1990-03-07", LdUtils.getIdCordDate("11010519900307123X"));
        assertEquals("1990-03-07", LdUtils.getIdCordDate("110105900307123"));
        // A number too short for either form yields an empty string.
        assertEquals("", LdUtils.getIdCordDate("1101051990"));
        // The first three and the last four digits stay visible.
        assertEquals("138****5678", LdUtils.getHidePhone("13812345678"));
    }

    @Test
    public void fastClickAllowsOneClickASecond() {
        // Moving the clock 2 seconds first keeps any earlier accepted click more than a second in
        // the past.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(LdUtils.isFastClick());
        assertFalse(LdUtils.isFastClick());
        // Exactly 1000 ms after the accepted click, a click counts again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertTrue(LdUtils.isFastClick());
    }

    @Test
    public void dayNumberChangesOnlyWithTheDay() {
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 7, 0, 1);
        long morning = LdUtils.getDate(day.getTimeInMillis());
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        // 00:01 and 23:59 on the same day give the same number.
        assertEquals(morning, LdUtils.getDate(day.getTimeInMillis()));
        // Two minutes later it is 00:01 on the next day, and the number goes up by one.
        day.add(Calendar.MINUTE, 2);
        assertEquals(morning + 1, LdUtils.getDate(day.getTimeInMillis()));
    }

    @Test
    public void ldqVersionIsTheInstalledStoreApps() {
        Application app = RuntimeEnvironment.getApplication();
        // 0 while the store package is not installed.
        assertEquals(0, LdUtils.getLDQVersion(app));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.ld.phonestore";
        info.versionCode = 50;
        // Installs a shadow package with version code 50 for LdUtils to find.
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals(50, LdUtils.getLDQVersion(app));
        assertEquals(50, LdUtils.getVersionCode(app));
    }

    @Test
    public void browserAndInstallerIntents() {
        Application app = RuntimeEnvironment.getApplication();
        LdUtils.intentBrowser(app, "2", "http://127.0.0.1/feedback");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/feedback"), browser.getData());

        LdUtils.installApk(app, "/cache/ld_update_apk.apk");
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer intent carries the given path as its data.
        assertEquals("/cache/ld_update_apk.apk", installer.getData().getPath());
    }
}
