/*
 * Tests DefaultChannelUtil under Robolectric. It checks the marker file the util writes and the
 * expiry it stores for it, and how a marker found in another app's cache folder names that app as
 * the source and is then remembered. It also checks the null answers for missing input or
 * unmounted storage, and the once-per-instance cleanup of expired markers. Another app's folder is
 * reached by rewriting this app's external cache path.
 */
package app.channel;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultChannelUtilTest {
    /**
     * The candidate whose folder the tests fill; the second candidate never gets a folder.
     */
    private static final String OTHER = "com.acmekids.other";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with storage mounted; one test unmounts it and then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A new instance, as a new process has. */
    private static ChannelApi freshUtil() throws Exception {
        // Makes the private constructor accessible, so each call builds a separate instance.
        Constructor<DefaultChannelUtil> c = DefaultChannelUtil.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static String dated(String name, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Calendar.MONTH starts at 0, so 1 is added. Parts are not padded: month 3, day 5 of year
        // Y gives name_Y35.
        return name + "_" + c.get(Calendar.YEAR) + (c.get(Calendar.MONTH) + 1) + c.get(Calendar.DATE);
    }

    private File channelsDir(String pkg) {
        // Replaces this package's name in the app's external cache path with pkg, then adds
        // "channels"; with this app's own package it gives the app's own folder.
        return new File(app.getExternalCacheDir().getPath().replace(app.getPackageName(), pkg), "channels");
    }

    private List<String> candidates() {
        // A new modifiable list on every call.
        return new ArrayList<>(Arrays.asList(OTHER, "org.unrelated.app"));
    }

    @Test
    public void markerOfAnotherAppGivesItsSourceAndIsRemembered() throws Exception {
        ChannelApi util = DefaultChannelUtil.getInstance();
        // Taken before the marker is made, so it is the lower bound for the expiry.
        long before = System.currentTimeMillis();
        util.createChannelFile(app, app.getPackageName());
        // The marker is named after this package and the date three days ahead, and sits in this
        // app's own channels folder.
        File marker = new File(channelsDir(app.getPackageName()), dated(app.getPackageName(), 3));
        assertTrue(marker.isFile());
        long expiry = app.getSharedPreferences("channelFlow", 0).getLong(marker.getName(), 0);
        // The expiry is stored in milliseconds and must lie three days (3 × 86,400,000 ms) after
        // some moment inside the call.
        assertTrue(expiry >= before + 3 * 86400000L && expiry <= System.currentTimeMillis() + 3 * 86400000L);

        // The other app made that marker in its own cache folder.
        assertEquals("", util.getChannel(app, candidates()));
        // Before the move no candidate folder holds a marker, and the answer is an empty string,
        // not null. The parent folders are created so that renameTo has somewhere to move the
        // folder.
        channelsDir(OTHER).getParentFile().mkdirs();
        assertTrue(marker.getParentFile().renameTo(channelsDir(OTHER)));
        // The other app's folder now holds a marker named after this app, so that candidate is the
        // answer.
        assertEquals(OTHER, util.getChannel(app, candidates()));
        assertTrue(new File(channelsDir(OTHER), marker.getName()).delete());
        // With the marker deleted the same answer still comes back, so the found source is
        // remembered and the file is not checked again.
        assertEquals(OTHER, util.getChannel(app, candidates()));
    }

    @Test
    public void missingInputAndUnmountedStorageGiveNullAndNothingIsRemembered() throws Exception {
        // A separate instance, so nothing found by another test is remembered here.
        ChannelApi util = freshUtil();
        assertNull(util.getChannel(app, null));
        assertNull(util.getChannel(app, new ArrayList<>()));
        // A null or empty candidate list, or a null context, each give null, unlike the empty
        // string for "nothing found".
        assertNull(util.getChannel(null, candidates()));

        // A marker dated today in the other app's folder, ready to be found.
        File marker = new File(channelsDir(OTHER), dated(app.getPackageName(), 0));
        marker.getParentFile().mkdirs();
        assertTrue(marker.createNewFile());
        // With storage removed the answer is null; that null is not remembered, since once storage
        // is mounted again the marker is found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(util.getChannel(app, candidates()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(OTHER, util.getChannel(app, candidates()));
    }

    @Test
    public void expiredMarkersAreDeletedOncePerProcess() throws Exception {
        // The names carry no real date; what decides deletion is the expiry stored under each name
        // in channelFlow.
        File dir = channelsDir(app.getPackageName());
        dir.mkdirs();
        File expired = new File(dir, "a_1");
        File live = new File(dir, "b_1");
        File later = new File(dir, "c_1");
        assertTrue(expired.createNewFile() && live.createNewFile() && later.createNewFile());
        long now = System.currentTimeMillis();
        // a_1 expired a second ago and b_1 expires in a minute; c_1 has no expiry yet. commit
        // writes synchronously, so the util reads these values.
        app.getSharedPreferences("channelFlow", Context.MODE_PRIVATE).edit()
                .putLong("a_1", now - 1000).putLong("b_1", now + 60000).commit();

        ChannelApi util = freshUtil();
        // The first getChannel on a new instance runs the cleanup: the expired file and its pref
        // entry are removed, and the live file stays.
        util.getChannel(app, candidates());
        assertFalse(expired.exists());
        assertTrue(live.exists());
        assertFalse(app.getSharedPreferences("channelFlow", 0).contains("a_1"));

        // c_1 now has a past expiry, but this instance has already cleaned once, so the file
        // survives.
        app.getSharedPreferences("channelFlow", 0).edit().putLong("c_1", now - 1000).commit();
        util.getChannel(app, candidates());
        assertTrue(later.exists());
        // A new instance cleans again and removes c_1.
        freshUtil().getChannel(app, candidates());
        assertFalse(later.exists());
    }
}
