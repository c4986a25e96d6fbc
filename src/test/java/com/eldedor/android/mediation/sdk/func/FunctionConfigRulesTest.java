/*
 * Checks when a space's function config is fetched again and what a failed or unchanged answer
 * leaves in the settings. Back-off is read from two stored values, the failure count and the last
 * request time. An error_code answer counts as a failure. An unchanged answer keeps the saved
 * config and clears the failure count. A USER_PRESENT broadcast makes the auto-updater fetch a
 * config for a space that has none.
 */
package com.eldedor.android.mediation.sdk.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.eldedor.android.mediation.TestHost;
import com.eldedor.android.mediation.api.IMaterialSettings;
import com.eldedor.android.mediation.sdk.MediationManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** When a function config is asked for again, and what a failed or unchanged answer leaves. */
@RunWith(RobolectricTestRunner.class)
public class FunctionConfigRulesTest {
    private TestHost host;
    private IMaterialSettings settings;

    @Before
    public void setUp() throws Exception {
        host = new TestHost().init();
        settings = MediationManager.sSettings;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void failedRequestsBackOffFiveMinutesTwentyMinutesAndAnHour() {
        long now = TestHost.setTime(12, 0);
        FunctionConfigUpdateHelper helper = new FunctionConfigUpdateHelper(settings);
        // Each pair is {failures, minutes}. For 1 failure, a last request at now - 300000 + 1 ms
        // is one millisecond too recent, and at now - 300000 it is due.
        long[][] cases = {{1, 5}, {4, 20}, {7, 60}};
        for (long[] c : cases) {
            settings.setFunctionConfigRequestTimes(401, (int) c[0]);
            settings.setFunctionConfigLastRequestTime(401, now - c[1] * 60000 + 1);
            // The same helper is reused after each settings change, so needUpdate must read the
            // count and time afresh on each call.
            assertEquals("after " + c[0] + " failures", false, helper.needUpdate(401));
            settings.setFunctionConfigLastRequestTime(401, now - c[1] * 60000);
            assertEquals("after " + c[0] + " failures", true, helper.needUpdate(401));
        }
    }

    @Test
    public void anErrorCodeCountsAsAFailureAndIsNotStored() throws Exception {
        host.file("function_config_411.json", "{\"error_code\":5,\"info_list\":[1]}");
        // The answer carries an error_code, so nothing is returned or saved, and the failure count
        // goes to 1. The recorded http_code is the error code, 5.
        assertNull(MediationManager.getInstance().getFunctionConfig(411).getFunctionConfig());
        assertNull(settings.getFunctionConfig(411));
        assertEquals(1, settings.getFunctionConfigRequestTimes(411));
        List<Map<String, Object>> records = host.recorded("CONFIG_REQUEST_HADES");
        assertEquals(5, records.get(records.size() - 1).get("http_code"));

        MediationManager.getInstance().getFunctionConfig(411);
        // Right after one failure the second call does not ask again, so the service has seen only
        // one function_config request.
        assertEquals(1, host.requests("function_config").size());
    }

    @Test
    public void notModifiedKeepsTheSavedConfigAndResetsTheFailures() throws Exception {
        // Stopped in finally so the server's port is freed even when an assertion fails.
        HttpServer server = TestHost.notModifiedServer();
        try {
            settings.setFunctionConfig(421, "{\"info_list\":[{\"k\":2}]}");
            settings.setFunctionConfigRequestTimes(421, 2);
            // The saved config is read back as its info_list array text.
            assertEquals("[{\"k\":2}]", MediationManager.getInstance().getFunctionConfig(421).getFunctionConfig());
            assertEquals(0, settings.getFunctionConfigRequestTimes(421));
            assertTrue(settings.getFunctionConfigUpdateTime(421) > 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theAutoUpdaterAsksAgainForSpacesWithoutConfig() throws Exception {
        host.file("function_config_431.json", "{\"info_list\":[{\"k\":3}]}");
        FunctionConfigUpdater updater = MediationManager.sFunctionConfigUpdater;
        // Looks the space up while it has no saved config, before the auto-updater is built.
        updater.getSavedFunctionConfig(431);
        FunctionConfigAutoUpdater autoUpdater = new FunctionConfigAutoUpdater(host.app, updater);
        autoUpdater.mLastTaskTime = 0;

        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Advancing the paused main looper by 5 seconds runs whatever the broadcast posted. The
        // fetch itself may finish on another thread, so the test then waits for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.waitFor(() -> updater.getSavedFunctionConfig(431).functionConfig != null);
        assertEquals("[{\"k\":3}]", updater.getSavedFunctionConfig(431).functionConfig);
    }
}
