/*
 * Tests the plug-in's time and count limits: impressions per day and per interval, refresh windows
 * and counts, and how often the auto cache retries an empty space. Each test gets a freshly
 * initialised TestHost, and stop runs afterwards. Times are frozen with TestHost.setTime, so every
 * rule is checked at an exact instant.
 */
package com.eldedor.android.mediation.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.eldedor.android.mediation.TestHost;
import com.eldedor.android.mediation.api.IEmbeddedMaterial;
import com.eldedor.android.mediation.api.IMediationManager;
import com.eldedor.android.mediation.sdk.impression.MediationImpressionController;
import com.eldedor.android.mediation.sdk.refresh.RefreshConfig;
import com.eldedor.android.mediation.sdk.refresh.RefreshController;
import com.eldedor.android.mediation.loader.MaterialLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;

import host.HostExample;

/** Impression limits, refresh windows and counts, and the auto cache's refill attempts. */
@RunWith(RobolectricTestRunner.class)
public class LimitRulesTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost().init();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void impressionsAreLimitedByCountADayAndByInterval() {
        MediationImpressionController controller = MediationManager.sImpressionController;
        long morning = TestHost.setTime(10, 0);
        // With a daily limit of 2, two recorded impressions block a third for this placement only;
        // another placement keeps its own count.
        assertTrue(controller.impressionAllowed("601_0", "net", "p", 2, 0));
        controller.recordImpression("601_0", "net", "p");
        controller.recordImpression("601_0", "net", "p");
        assertFalse(controller.impressionAllowed("601_0", "net", "p", 2, 0));
        assertTrue(controller.impressionAllowed("601_0", "net", "other", 2, 0));
        // At 23:59 of the same day the count still holds; exactly 24 hours after 10:00 it no
        // longer blocks.
        TestHost.setTime(23, 59);
        assertFalse(controller.impressionAllowed("601_0", "net", "p", 2, 0));
        TestHost.setTime(morning + 24 * 3600 * 1000L);
        assertTrue(controller.impressionAllowed("601_0", "net", "p", 2, 0));

        // Recorded at the clock set just above; with an interval of 60 a check 59999 ms later
        // fails and one at 60000 ms passes, while a count limit of 0 blocks nothing.
        controller.recordImpression("602_0", "net");
        TestHost.setTime(morning + 24 * 3600 * 1000L + 59999);
        assertFalse(controller.impressionAllowed("602_0", "net", 0, 60));
        TestHost.setTime(morning + 24 * 3600 * 1000L + 60000);
        assertTrue(controller.impressionAllowed("602_0", "net", 0, 60));
    }

    @Test
    public void aShownMaterialCountsAgainstItsLoadersDailyLimit() throws Exception {
        host.ads("p641");
        // Adds "frequency":1 to the loader's entry, giving it a daily limit of one impression.
        host.file("advertise_config_641.json", TestHost.config(3, "standin_embedded:p641").replace("\"platform_id\":\"p641\"",
                "\"platform_id\":\"p641\",\"frequency\":1"));
        IMediationManager manager = host.mediation.getMediationManager();
        manager.createEmbeddedSource(641, 1);
        assertEquals("finished", host.request(641, 0));
        IEmbeddedMaterial material = manager.fetchEmbeddedMaterial(641).get(0);
        View shown = host.mediation.registerCustomMaterialView(HostExample.custom(new FrameLayout(host.app), null, null, null, null), material);
        // Attaching the view to a running activity lets the impression be counted; the wait then
        // lasts until the controller refuses a second one.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        TestHost.waitFor(() -> !MediationManager.sImpressionController.impressionAllowed("641_3", "standin_embedded", "p641", 1, 0));

        // The loader has used its one impression for today, so the next load for the space fails.
        assertEquals("failed", host.request(641, 0));
    }

    @Test
    public void refreshWindowsAreDailyAndRefreshesAreCountedInside() {
        // The assertions show the seconds given as start delay and interval come back in
        // milliseconds: 5 becomes 5000 and 600 becomes 600000.
        RefreshConfig config = new RefreshConfig("12:00", "13:00", 5, 600, 2);
        assertEquals(600000, config.interval);
        assertEquals(5000, config.startDelay);
        TestHost.setTime(12, 30);
        assertTrue(config.matchStartEndTime());
        TestHost.setTime(13, 30);
        assertFalse(config.matchStartEndTime());
        for (String bad : new String[]{"25:00", "12-00", "ab:cd"}) {
            try {
                new RefreshConfig(bad, "13:00", 0, 0, 0);
                throw new AssertionError(bad);
            } catch (IllegalArgumentException expected) {
                // a window the server got wrong is dropped
            }
        }

        RefreshController controller = MediationManager.sRefreshController;
        long refreshed = TestHost.setTime(12, 10);
        // At 12:10, inside the 12:00 to 13:00 window; the second refresh at 13:30 is outside it.
        controller.recordRefresh(611, "net", "p");
        TestHost.setTime(13, 30);
        controller.recordRefresh(611, "net", "p");
        long[] window = config.getStartEndTime();
        // Only the 12:10 refresh falls in the window, and the count is kept per placement.
        assertEquals(1, controller.getRefreshTimes(611, "net", "p", window[0], window[1]));
        assertEquals(0, controller.getRefreshTimes(611, "net", "other", window[0], window[1]));
        // The last refresh time is the 13:30 one, later than 12:10.
        assertTrue(controller.getLastRefreshTime(611, "net", "p") > refreshed);
    }

    /** Waits for the refresh tasks queued so far: the loaders run them one at a time on one executor. */
    private static void refreshTasksDone() throws Exception {
        ((ExecutorService) ReflectionHelpers.getStaticField(MaterialLoader.class, "sRefreshExecutor")).submit(() -> { }).get();
    }

    @Test
    public void aRefreshStopsAtItsMaximumAndOutsideItsWindows() throws Exception {
        final int[] scheduleChecks = {0};
        // Counts calls to getRefreshTimes, which the loader makes when it decides whether to
        // refresh, so the test knows when each check has run.
        MediationManager.sRefreshController = new RefreshController(host.app) {
            @Override
            public int getRefreshTimes(int space, String loaderName, String placement, long start, long end) {
                scheduleChecks[0]++;
                return super.getRefreshTimes(space, loaderName, placement, start, end);
            }
        };
        TestHost.setTime(12, 0);
        host.ads("p621");
        host.file("advertise_config_621.json", TestHost.config(0, "standin_embedded:p621").replace("\"platform_id\":\"p621\"",
                "\"platform_id\":\"p621\",\"fresh\":true,\"fresh_enable_time\":\"01:00-02:00,bad,11:00-12:30\",\"fresh_start_time\":0,"
                        + "\"fresh_interval\":60,\"fresh_limit\":1"));
        host.mediation.getMediationManager().createEmbeddedSource(621, 1);
        assertEquals("finished", host.request(621, 0));
        AlarmManager alarmManager = host.app.getSystemService(AlarmManager.class);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
        TestHost.waitFor(() -> (alarm[0] = alarms.getNextScheduledAlarm()) != null);

        // Cancelling before firing by hand empties the shadow's queue, so the null check below
        // sees only alarms scheduled after this refresh.
        alarmManager.cancel(alarm[0].operation);
        alarm[0].operation.send();
        TestHost.waitFor(() -> scheduleChecks[0] == 2);
        refreshTasksDone();
        // The one allowed refresh has happened, so no further alarm is set.
        assertNull(alarms.getNextScheduledAlarm());

        // 12:45 lies outside every window, so firing again must not add a refresh; the count over
        // all time stays 1.
        TestHost.setTime(12, 45);
        alarm[0].operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        refreshTasksDone();
        assertEquals(1, MediationManager.sRefreshController.getRefreshTimes(621, "standin_embedded", "p621", 0, Long.MAX_VALUE));
    }

    @Test
    public void anEmptySpaceIsRefilledThreeTimesThenCheckedHourly() throws Exception {
        long now = TestHost.setTime(12, 0);
        // The placement "none" is given no ad, so the space stays empty and the cache checker
        // keeps rescheduling.
        host.file("advertise_config_631.json", TestHost.config(0, "standin_embedded:none"));
        host.mediation.getMediationManager().createEmbeddedSource(631, 1);
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));

        AutoCache.getInstance().startCacheChecker(host.app, 631);
        for (int attempt = 1; attempt <= 4; attempt++) {
            if (attempt > 1) {
                AutoCache.getInstance().checkCache(host.app, 631);
            }
            // With the clock frozen at 12:00, attempts one to three are due at now plus the cache
            // check interval; the fourth is due at 13:00, one hour later.
            long delay = attempt <= 3 ? AutoCache.CACHE_CHECK_INTERVAL : 3600 * 1000L;
            assertEquals(now + delay, alarms.getNextScheduledAlarm().getTriggerAtMs());
        }
    }
}
