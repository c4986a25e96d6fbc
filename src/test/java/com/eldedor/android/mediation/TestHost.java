package com.eldedor.android.mediation;

import android.app.Application;

import com.eldedor.android.mediation.api.IMaterialSettings;
import com.eldedor.android.mediation.api.IMediationDataCollector;
import com.eldedor.android.mediation.api.ISwitchListener;
import com.eldedor.android.mediation.api.IUtility;
import com.eldedor.android.mediation.api.LoadMaterialCallBack;
import com.eldedor.android.mediation.impl.IPlatform;
import com.eldedor.android.mediation.sdk.Mediation;
import com.eldedor.android.mediation.sdk.MediationManager;
import com.eldedor.android.mediation.utility.SharedPreferenceContentProvider;
import com.eldedor.android.mediation.utility.TimeUtility;
import com.eldedor.android.mediation.utility.Utility;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import host.HostExample;
import standin.AdService;
import standin.StandInPlatform;

/** The host's part for tests: a data folder, the stand-in ad service and platform, an initialised plug-in. */
public class TestHost implements IMediationDataCollector, IUtility {
    public final File dir;
    public final AdService service;
    public final Mediation mediation = new Mediation();
    public final StandInPlatform platform;
    /**
     * Parallel with values: recordData appends the key here and its value there, so index i of
     * each list belongs to the same record.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<Object> values = Collections.synchronizedList(new ArrayList<>());
    public final Application app = RuntimeEnvironment.getApplication();
    /** What the switch listener heard: "on <id>" or "off <id>". */
    public final List<String> switchCalls = Collections.synchronizedList(new ArrayList<>());
    public final ISwitchListener switchListener = new ISwitchListener() {
        @Override
        public void onSwitchOn(int switchId) {
            switchCalls.add("on " + switchId);
        }

        @Override
        public void onSwitchOff(int switchId) {
            switchCalls.add("off " + switchId);
        }
    };

    public TestHost() throws Exception {
        // The service is built before the platform because the platform is given the service's
        // URL.
        dir = Files.createTempDirectory("mediation").toFile();
        service = new AdService(dir);
        platform = new StandInPlatform(dir, service.getUrl());
        // The plug-in reads its server address from this system property; stop clears it again.
        System.setProperty("mediation.server", service.getUrl());
        Robolectric.setupContentProvider(SharedPreferenceContentProvider.class, "com.eldedor.android.mediation");
        // Blank PNGs that every ads.json entry written by ads names as its icon and banner.
        image("icon.png", 8, 8);
        image("banner.png", 40, 20);
    }

    /**
     * Read on each getVersionCode call, so a test can change it before the plug-in asks.
     */
    public int versionCode = 7;

    /** Stops the ad service and undoes the static state a test may leave to the next one in this JVM. */
    public void stop() {
        // Besides the service, each static reset below clears something a test or the plug-in may
        // have set: the frozen clock from setTime, the debug and logger fields, the selected
        // browser and the manager singleton, so the next test's init starts fresh.
        service.stop();
        System.clearProperty("mediation.server");
        TimeUtility.setImpl(null);
        MediationManager.sDebugMode = false;
        MediationManager.sFBEventLogger = null;
        ReflectionHelpers.setStaticField(Utility.class, "sSelectedBrowser", null);
        ReflectionHelpers.setStaticField(MediationManager.class, "sInstance", null);
    }

    public TestHost init() {
        return init(null);
    }

    /** The five-argument form without settings, the six-argument form with them. */
    public TestHost init(IMaterialSettings settings) {
        List<IPlatform> platforms = new ArrayList<>();
        platforms.add(platform);
        if (settings == null) {
            mediation.initMediationManager(app, app, platforms, this, this);
        } else {
            mediation.initMediationManager(app, app, platforms, settings, this, this);
        }
        return this;
    }

    public TestHost file(String name, String text) throws Exception {
        // Files.write replaces an existing file of the same name, so a second call to ads
        // overwrites the first set of ads.
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    private void image(String name, int w, int h) throws Exception {
        // The image is all black since no pixels are set; only its size differs.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
    }

    /** A config with one group per list of "loader:placement" entries. */
    public static String config(int configId, String... groups) {
        StringBuilder sb = new StringBuilder("{\"auto_cache\":false,\"ad_config_id\":" + configId + ",\"info_list\":[");
        for (int g = 0; g < groups.length; g++) {
            sb.append(g > 0 ? "," : "").append("{\"follow_priority\":true,\"auto_refill\":false,\"timeout\":5,\"platform_list\":[");
            String[] loaders = groups[g].split(",");
            for (int i = 0; i < loaders.length; i++) {
                String[] parts = loaders[i].split(":");
                sb.append(i > 0 ? "," : "").append("{\"platform\":\"").append(parts[0]).append("\",\"platform_id\":\"").append(parts[1]).append("\"}");
            }
            sb.append("]}");
        }
        return sb.append("]}").toString();
    }

    /** One ad for each placement; "p@500" answers after 500 ms. */
    public TestHost ads(String... placements) throws Exception {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < placements.length; i++) {
            String[] parts = placements[i].split("@");
            sb.append(i > 0 ? "," : "").append('"').append(parts[0]).append("\":[{\"delay\":").append(parts.length > 1 ? parts[1] : "0")
                    .append(",\"title\":\"Title ").append(parts[0])
                    .append("\",\"description\":\"Desc\",\"cta\":\"Install\",\"icon\":\"icon.png\",\"banner\":\"banner.png\",\"url\":\"https://example.com/")
                    .append(parts[0]).append("\"}]");
        }
        return file("ads.json", sb.append("}").toString());
    }

    /** Requests a space and waits for its callback: "finished" or "failed". */
    public String request(int space, long interruptTime) {
        // Blocks by spinning the main looper until one of the two callbacks has written the slot.
        String[] result = requestAsync(space, interruptTime);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Requests a space; the callback's answer arrives in the array. */
    public String[] requestAsync(int space, long interruptTime) {
        // A one-slot array lets the anonymous callback write a result the caller can poll; if both
        // callbacks ran, the later one's word would stay.
        final String[] result = new String[1];
        mediation.getMediationManager().requestMaterial(space, new LoadMaterialCallBack() {
            @Override
            public void onFinished() {
                result[0] = "finished";
            }

            @Override
            public void onFailed() {
                result[0] = "failed";
            }
        }, interruptTime);
        return result;
    }

    /** The values recorded under an event name, oldest first. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> recorded(String event) {
        List<Map<String, Object>> ret = new ArrayList<>();
        // Holding the events list's own lock stops recordData from adding a key mid-scan; the
        // unchecked cast does not reject values that are not maps.
        synchronized (events) {
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).equals(event)) {
                    ret.add((Map<String, Object>) values.get(i));
                }
            }
        }
        return ret;
    }

    /** The requests the ad service received on a path. */
    public List<String> requests(String path) {
        List<String> ret = new ArrayList<>();
        for (String request : service.getRequests()) {
            // Appending "?" means requests("ssp_stat") matches "ssp_stat?tu=1" but neither a bare
            // "ssp_stat" nor a longer path starting with the same letters.
            if (request.startsWith(path + "?")) {
                ret.add(request);
            }
        }
        return ret;
    }

    /** Waits for the SSP statistic of a space and type and returns its query. */
    public String waitForStat(int space, int type) {
        final String[] found = new String[1];
        waitFor(() -> {
            for (String request : requests("ssp_stat")) {
                // The tu parameter must be followed by "&", so space 601 does not match tu=6011;
                // type may also end the query. If several requests match, the last one in the list
                // is kept.
                if (request.matches(".*[?&]tu=" + space + "&.*") && request.matches(".*[?&]type=" + type + "(&.*|$)")) {
                    found[0] = request;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Stops the plug-in's clock at the given time of today. */
    public static long setTime(int hour, int minute) {
        // The calendar uses the real clock, so only hour and minute are fixed; seconds and
        // milliseconds come from the moment of the call.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return setTime(calendar.getTimeInMillis());
    }

    /** Stops the plug-in's clock at the given time. */
    public static long setTime(final long time) {
        // The plug-in's clock stays at this instant until the next setTime or stop resets the
        // implementation.
        TimeUtility.setImpl(new TimeUtilityImpl() {
            @Override
            public long currentTimeMillis() {
                return time;
            }
        });
        return time;
    }

    /** Points the plug-in at a server that answers every request with 304 Not Modified. */
    public static HttpServer notModifiedServer() throws IOException {
        // Port 0 lets the system pick a free loopback port; the caller owns the returned server
        // and must stop it, as stop does not.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
        });
        server.start();
        // Overwrites the address the constructor set, so later plug-in requests go to this server
        // instead of the ad service.
        System.setProperty("mediation.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Runs the main looper until the condition holds, as the example does. */
    public static void waitFor(BooleanSupplier condition) {
        HostExample.waitFor(condition);
    }

    @Override
    public void recordData(String key, Object value) {
        events.add(key);
        values.add(value);
    }

    @Override
    public void recordInternalData(String key, Object value) {
        // Internal data lands in the same two lists, so recorded cannot tell the two kinds apart.
        recordData(key, value);
    }

    @Override
    public String getToken() {
        // Fixed identity values that the plug-in gets from the host; only the version code can be
        // changed.
        return "token";
    }

    @Override
    public String getAppId() {
        return "app";
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public int getHadesVersionCode() {
        return 3;
    }
}
