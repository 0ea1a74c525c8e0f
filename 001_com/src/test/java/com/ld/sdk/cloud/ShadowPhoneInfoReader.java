/*
 * Tests fill a static map through setFile, and Robolectric routes PhoneInfoReader's two file calls
 * to it; the map is shared until reset.
 */
package com.ld.sdk.cloud;

import com.ld.sdk.common.util.PhoneInfoReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * The cloud phone's phoneinfo file for tests. PhoneInfoReader reads it at a fixed device path
 * (/data/.phoneinfo_file) that a test cannot write, through two methods only: isFileAccessible and
 * readFieldValue. This shadow answers those two from the fields a test sets; with none set there is
 * no file, as on an ordinary phone.
 */
@Implements(PhoneInfoReader.class)
public class ShadowPhoneInfoReader {
    private static Map<String, String> fields;

    /** A phoneinfo file with these name/value pairs, e.g. "pool", "0", "initParam", "game". */
    public static void setFile(String... nameValues) {
        fields = new HashMap<>();
        // Names sit at even indexes, each followed by its value, so the arguments must come in
        // pairs.
        for (int i = 0; i < nameValues.length; i += 2) {
            fields.put(nameValues[i], nameValues[i + 1]);
        }
        // The reader's cache is dropped so the next read sees these fields rather than earlier
        // ones.
        PhoneInfoReader.clearCache();
    }

    @Implementation
    protected static boolean isFileAccessible() {
        return fields != null;
    }

    @Implementation
    protected static String readFieldValue(String fieldName) {
        return fields == null ? null : fields.get(fieldName);
    }

    /**
     * Robolectric runs this between tests, so a test that sets no file sees an ordinary phone.
     */
    @Resetter
    public static void reset() {
        fields = null;
        PhoneInfoReader.clearCache();
    }
}
