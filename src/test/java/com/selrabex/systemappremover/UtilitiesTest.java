/*
 * Checks Utilities helpers under Robolectric: byte-size formatting, the check-state helpers, the
 * shell command runner, and root detection from the build tags.
 */
package com.selrabex.systemappremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.SparseBooleanArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void formatSizePicksTheUnitAndGivesNothingFromATerabyte() {
        // 1536 / 1024 = 1.50 KB, and 1572864 / 1048576 = 1.50 MB.
        assertEquals("1.50 KB", Utilities.formatSize(1536L));
        assertEquals("1.50 MB", Utilities.formatSize(1572864L));
        assertEquals("2.00 GB", Utilities.formatSize(2L * 1024 * 1024 * 1024));
        // 1024^4 bytes is one terabyte, which yields an empty string.
        assertEquals("", Utilities.formatSize(1024L * 1024 * 1024 * 1024));
    }

    @Test
    public void checkedItemsPairTheIthStateWithRowI() {
        SparseBooleanArray states = new SparseBooleanArray();
        ArrayList<AppInfo> apps = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            apps.add(new AppInfo());
            states.put(i, false);
        }
        assertFalse(Utilities.hasCheckedItems(states));
        assertFalse(Utilities.hasCheckedItems(new SparseBooleanArray()));

        // Only index 2 is true, so only apps.get(2) comes back; an array of all-false or no states
        // counts as nothing checked.
        states.put(2, true);
        assertTrue(Utilities.hasCheckedItems(states));
        assertEquals(Arrays.asList(apps.get(2)), Utilities.getCheckedItems(apps, states));
    }

    @Test(timeout = 20000)
    public void execCommandGivesStdoutOnSuccessAndStderrOnFailure() {
        ArrayList<String> out = new ArrayList<>();
        // On success only stdout lines reach the list, and stderr is dropped.
        assertTrue(Utilities.execCommand("echo done; echo hidden >&2", out));
        assertEquals(Arrays.asList("done"), out);

        out.clear();
        // A non-zero exit returns false and fills the list with stderr lines only.
        assertFalse(Utilities.execCommand("echo hidden; echo broken >&2; exit 3", out));
        assertEquals(Arrays.asList("broken"), out);

        // More lines than a pipe holds, on either stream.
        out.clear();
        // 100000 lines overflow a pipe's buffer, and the timeout bounds the test if reading
        // stalls.
        assertTrue(Utilities.execCommand("seq 100000", out));
        assertEquals(100000, out.size());
        out.clear();
        assertFalse(Utilities.execCommand("seq 100000 >&2; exit 1", out));
        assertEquals("100000", out.get(99999));
    }

    @Test
    public void testKeysBuildTagsCountAsRooted() {
        // Build.TAGS is saved and restored in finally so that later tests see the real value.
        String tags = Build.TAGS;
        try {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
            assertFalse(Utilities.isRooted());
            // A "test-keys" entry anywhere in the tags counts as rooted.
            ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
            assertTrue(Utilities.isRooted());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
        }
    }
}
