/*
 * Checks how a mediation request walks a space's config: the order of loaders within a group,
 * moving to the next group when one times out, and falling back to backup groups. It also checks
 * how a config is read from stored backup text, from Base64 payloads and from malformed JSON. Each
 * case serves its config through the host for its own space id, so records and files from
 * different cases never mix. The request helper asserts the outcome and hands back the newest
 * AD_REQUEST usage record for the test to inspect.
 */
package com.eldedor.android.mediation.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.eldedor.android.mediation.TestHost;
import com.eldedor.android.mediation.api.IMediationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** How a request walks the groups of a config, and how a stored config is read. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {
    private TestHost host;
    private IMediationManager manager;

    @Before
    public void setUp() throws Exception {
        host = new TestHost().init();
        // Each test relies on these placements differing in speed: "fast" answers at once, "slow"
        // answers later, and "held" gives no answer within a 300 ms interrupt. "none" is never set
        // up, so a group of it gets no fill.
        host.ads("fast", "slow@3000", "held@60000");
        manager = host.mediation.getMediationManager();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * For example, group(true, 10, "a", "b") gives
     * {"follow_priority":true,"auto_refill":false,"timeout":10,"platform_list":[{"platform":"standin_embedded","platform_id":"a"},{...,"platform_id":"b"}]}.
     * Placements are appended raw, so they must contain no quote or backslash.
     */
    private static String group(boolean followPriority, int timeout, String... placements) {
        StringBuilder sb = new StringBuilder("{\"follow_priority\":" + followPriority + ",\"auto_refill\":false,\"timeout\":" + timeout + ",\"platform_list\":[");
        for (int i = 0; i < placements.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"platform\":\"standin_embedded\",\"platform_id\":\"").append(placements[i]).append("\"}");
        }
        return sb.append("]}").toString();
    }

    /** Serves the config and requests the space; returns the request's usage record. */
    private Map<String, Object> request(int space, String config, long interruptTime, String expected) throws Exception {
        host.file("advertise_config_" + space + ".json", config);
        manager.createEmbeddedSource(space, 1);
        assertEquals(expected, host.request(space, interruptTime));
        List<Map<String, Object>> usage = host.recorded("AD_REQUEST");
        // Takes the last record because this request is the newest one logged. It throws if no
        // AD_REQUEST record was logged.
        return usage.get(usage.size() - 1);
    }

    private List<Object> configStatuses(int space) {
        List<Object> ret = new ArrayList<>();
        for (Map<String, Object> status : host.recorded("AD_CONFIG_STATUS")) {
            // equals compares against a boxed Integer, so a record that stores the space as a Long
            // or another type never matches. A record without ad_space throws here.
            if (status.get("ad_space").equals(space)) {
                ret.add(status.get("config_status"));
            }
        }
        return ret;
    }

    @Test
    public void priorityWaitsForTheFirstLoaderUnlessInterrupted() throws Exception {
        String config = "{\"auto_cache\":false,\"info_list\":[" + group(true, 10, "slow", "fast") + "]}";
        // With priority on, the request waits for slow at index 0 even though fast, at index 1,
        // answers first.
        Map<String, Object> waited = request(301, config, 0, "finished");
        assertEquals(0, waited.get("m_ld_loader_idx"));
        assertEquals(false, waited.get("m_ld_interrupt"));

        // A 300 ms interrupt stops the wait for held, so the answer comes from fast at index 1 and
        // the record flags the interrupt.
        Map<String, Object> interrupted = request(302, "{\"auto_cache\":false,\"info_list\":[" + group(true, 10, "held", "fast") + "]}", 300, "finished");
        assertEquals(1, interrupted.get("m_ld_loader_idx"));
        assertEquals(true, interrupted.get("m_ld_interrupt"));

        // With priority off, the first loader to answer wins, which is fast at index 1.
        Map<String, Object> free = request(303, "{\"auto_cache\":false,\"info_list\":[" + group(false, 10, "slow", "fast") + "]}", 0, "finished");
        assertEquals(1, free.get("m_ld_loader_idx"));
    }

    @Test
    public void aTimedOutGroupHandsTheRequestToTheNextAndBackupGroupsCatchFailures() throws Exception {
        // The first group holds only held and has timeout 1, so it runs out and the request moves
        // to group index 1. The record counts both groups as requested.
        Map<String, Object> next = request(311, "{\"auto_cache\":false,\"info_list\":[" + group(true, 1, "held") + ","
                + group(true, 10, "fast") + "]}", 0, "finished");
        assertEquals(1, next.get("m_ld_group_idx"));
        assertEquals(2, next.get("REQ_GRP_COUNT"));

        // The only info_list group fails because none gets no fill, so fast in backup_info_list
        // serves the request.
        Map<String, Object> backup = request(312, "{\"auto_cache\":false,\"info_list\":[" + group(true, 10, "none") + "],"
                + "\"backup_info_list\":[" + group(true, 10, "fast") + "]}", 0, "finished");
        assertEquals(true, backup.get("m_ld_backup"));

        // With two failing groups and no backup list, the request ends as failed.
        request(313, "{\"auto_cache\":false,\"info_list\":[" + group(true, 10, "none") + "," + group(true, 10, "none") + "]}", 0, "failed");
    }

    @Test
    public void storedConfigsAreReadOrRejected() throws Exception {
        String valid = "{\"auto_cache\":false,\"ad_config_id\":4,\"info_list\":[" + group(true, 10, "fast", "fast") + "]}";
        MediationManager.sSettings.setBackupMediationConfig(321, valid);
        // The served config is empty, so the request uses the stored backup. The record reports
        // one loader even though the group lists fast twice.
        assertEquals(1, request(321, "", 0, "finished").get("m_ld_loader_count"));
        assertEquals("backup_mediation_config", configStatuses(321).get(0));

        // NO_WRAP keeps newlines out of the Base64 text, which is placed inside a JSON string.
        String encoded = Base64.encodeToString(valid.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        request(322, "{\"enc\":true,\"data\":\"" + encoded + "\"}", 0, "finished");
        assertTrue(configStatuses(322).contains("valid_config"));

        // A config with no info_list is reported as empty. An info_list that is not an array is
        // reported as a JSON error.
        request(323, "{\"auto_cache\":false}", 0, "failed");
        assertTrue(configStatuses(323).contains("empty_config"));
        request(324, "{\"auto_cache\":false,\"info_list\":5}", 0, "failed");
        assertTrue(configStatuses(324).contains("json_exception"));
    }

    @Test
    public void materialsOfAnOutdatedConfigAreNotHandedOut() throws Exception {
        request(331, "{\"auto_cache\":false,\"ad_config_id\":5,\"info_list\":[" + group(true, 10, "fast") + "]}", 0, "finished");
        // The function config now names id 6, while the loaded materials came from config 5.
        MediationManager.sSettings.setFunctionConfig(331, "{\"ad_config_id\":6}");
        assertTrue(manager.fetchEmbeddedMaterial(331).isEmpty());
        List<String> events = host.events;
        assertTrue(events.contains("AD_CONFIG_ID_UNMATCH"));
        // host.values is read at the event's index, so the two lists run in step. lastIndexOf
        // picks the newest mismatch event.
        assertEquals(true, host.values.get(events.lastIndexOf("AD_CONFIG_ID_UNMATCH")));

        MediationManager.sSettings.setFunctionConfig(331, "{\"ad_config_id\":5}");
        // Once the ids agree again, the one cached material from fast is handed out.
        assertEquals(1, manager.fetchEmbeddedMaterial(331).size());
    }
}
