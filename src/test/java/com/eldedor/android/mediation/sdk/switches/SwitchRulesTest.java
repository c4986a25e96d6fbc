/*
 * Checks switch updates: after a fetch only switches whose value changed reach their listeners, an
 * id missing from the answer stays unset, and a stored trans_back is sent back on the next fetch.
 * An unchanged answer still records an update time.
 */
package com.eldedor.android.mediation.sdk.switches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldedor.android.mediation.TestHost;
import com.eldedor.android.mediation.sdk.MediationManager;
import com.eldedor.android.mediation.utility.MaterialSettings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Only changed switches reach their listeners; ids the server leaves out become unset. */
@RunWith(RobolectricTestRunner.class)
public class SwitchRulesTest {

    @Test
    public void listenersHearChangesOnlyAndTheStoredTransBackGoesBack() throws Exception {
        TestHost host = new TestHost().init();
        try {
            host.file("switch_config.json", "{\"switch_list\":[{\"switch_id\":501,\"status\":true},"
                    + "{\"switch_id\":502,\"status\":false}],\"trans_back\":\"tb1\"}");
            final List<String> heard = host.switchCalls;
            for (int id = 501; id <= 503; id++) {
                MediationManager.getInstance().registerSwitch(id, host.switchListener);
            }
            // Each of the three registrations triggers a switch_config request. The listener hears
            // two calls, matching the two ids that the answer lists.
            TestHost.waitFor(() -> heard.size() == 2 && host.requests("switch_config").size() == 3);
            assertEquals(MaterialSettings.SWITCH_UNSET, MediationManager.sSettings.getSwitch(503));

            host.file("switch_config.json", "{\"switch_list\":[{\"switch_id\":501,\"status\":true},"
                    + "{\"switch_id\":502,\"status\":true}]}");
            // Debug mode and a zeroed last update time come before each SwitchUpdater.update()
            // call that the test expects to reach the service.
            MediationManager.sDebugMode = true;
            MediationManager.sSettings.setLastSwitchConfigUpdateTime(0);
            SwitchUpdater.update();
            TestHost.waitFor(() -> heard.size() == 3);
            // Only 502 changed, from off to on. 501 stays on, so no call is made for it.
            assertEquals("on 502", heard.get(2));
            List<String> requests = host.requests("switch_config");
            // The second answer had no trans_back, so tb1 here comes from the first answer.
            assertTrue(requests.get(requests.size() - 1).contains("trans_back=tb1"));

            HttpServer server = TestHost.notModifiedServer();
            try {
                MediationManager.sSettings.setLastSwitchConfigUpdateTime(0);
                SwitchUpdater.update();
                TestHost.waitFor(() -> MediationManager.sSettings.getLastSwitchConfigUpdateTime() > 0);
            } finally {
                server.stop(0);
            }
        } finally {
            host.stop();
        }
    }
}
