/*
 * Drives the plug-in end to end under Robolectric. An AdService serves the data folder at a local
 * URL, and a StandInPlatform is the only platform. Each space in spaces.json is created by its
 * type and requested; a finished request is shown, clicked and printed. Function configs,
 * switches, auto cache, a package-removal broadcast, low memory, an optional test-config pass and
 * the service's stat log follow. The field manager is set once initMediationManager has run, and
 * every helper reads it. All waiting goes through waitFor, which keeps the main looper turning so
 * posted callbacks can fire.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldedor.android.mediation.api.ICustomMaterialView;
import com.eldedor.android.mediation.api.IEmbeddedMaterial;
import com.eldedor.android.mediation.api.IFunctionConfig;
import com.eldedor.android.mediation.api.IMaterial;
import com.eldedor.android.mediation.api.IMaterialView;
import com.eldedor.android.mediation.api.IMediationDataCollector;
import com.eldedor.android.mediation.api.IMediationManager;
import com.eldedor.android.mediation.api.INotificationMaterial;
import com.eldedor.android.mediation.api.ISwitchListener;
import com.eldedor.android.mediation.api.ITestMediationConfig;
import com.eldedor.android.mediation.api.IUtility;
import com.eldedor.android.mediation.api.LoadMaterialCallBack;
import com.eldedor.android.mediation.api.StripSize;
import com.eldedor.android.mediation.impl.IPlatform;
import com.eldedor.android.mediation.sdk.Mediation;
import com.eldedor.android.mediation.utility.SharedPreferenceContentProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AdService;
import standin.StandInPlatform;

/**
 * The host's part, run under Robolectric: starts the stand-in ad service on a data folder, loads
 * the plug-in as RePlugin's host would and drives every feature through IMediation, printing what it
 * sees. Run it with: mvn -B -q test -Dtest=HostExample -Dexample.data=example/data
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Robolectric's application serves as both the host and the plug-in context in the init call
     * below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built directly here; it has no usable manager until initMediationManager has run.
     */
    private final Mediation mediation = new Mediation();
    /**
     * Null until run has initialised mediation; request, show and the other helpers all rely on it
     * being set.
     */
    private IMediationManager manager;

    @Test
    public void run() throws Exception {
        // The folder comes from the example.data system property and falls back to example/data,
        // relative to the working directory.
        File data = new File(System.getProperty("example.data", "example/data"));
        AdService service = new AdService(data);
        // Set before initMediationManager, so any read of mediation.server during initialisation
        // already sees the local service URL.
        System.setProperty("mediation.server", service.getUrl());
        // Registers the settings content provider under this authority, so content URIs on it
        // resolve inside Robolectric.
        Robolectric.setupContentProvider(SharedPreferenceContentProvider.class, "com.eldedor.android.mediation");
        List<IPlatform> platforms = Collections.singletonList(new StandInPlatform(data, service.getUrl()));
        // The collector only prints events and marks internal ones apart; the utility answers with
        // fixed identity values.
        mediation.initMediationManager(app, app, platforms, new IMediationDataCollector() {
            @Override
            public void recordData(String key, Object value) {
                System.out.println("event " + key + " " + value);
            }

            @Override
            public void recordInternalData(String key, Object value) {
                System.out.println("internal event " + key + " " + value);
            }
        }, new IUtility() {
            @Override
            public String getToken() {
                return "example-token";
            }

            @Override
            public String getAppId() {
                return "example-host";
            }

            @Override
            public int getVersionCode() {
                return 1;
            }

            @Override
            public int getHadesVersionCode() {
                return 1;
            }
        });
        manager = mediation.getMediationManager();

        // spaces.json must hold a spaces array. The switches, auto_cache and test_config entries
        // are optional and are read with has and opt below.
        JSONObject spaces = new JSONObject(new String(Files.readAllBytes(new File(data, "spaces.json").toPath()), StandardCharsets.UTF_8));
        JSONArray list = spaces.getJSONArray("spaces");
        for (int i = 0; i < list.length(); i++) {
            JSONObject space = list.getJSONObject(i);
            int id = space.getInt("id");
            String type = space.getString("type");
            // Any type besides the four named ones falls to the default branch and becomes a
            // notification source; show uses the same default, so both switches must stay in step.
            switch (type) {
                case "embedded":
                    // count defaults to 1 when absent.
                    manager.createEmbeddedSource(id, space.optInt("count", 1));
                    break;
                case "popup":
                    manager.createPopupSource(id);
                    break;
                case "strip":
                    // size must match a StripSize constant name exactly, for example
                    // BANNER_320_50, or valueOf throws.
                    manager.createStripSource(id, StripSize.valueOf(space.getString("size")));
                    break;
                case "incentive":
                    manager.createIncentiveSource(id);
                    break;
                default:
                    manager.createNotificationSource(id);
            }
            // Only a request that ends in onFinished is shown; onFailed is just printed.
            if (request(id)) {
                show(id, type);
            }
        }

        for (int i = 0; i < list.length(); i++) {
            final int id = list.getJSONObject(i).getInt("id");
            // A one-element array lets the lambda on the other thread hand its result back.
            final IFunctionConfig[] config = new IFunctionConfig[1];
            // getFunctionConfig may block on the network, so it runs on its own thread while
            // waitFor keeps the main looper going here.
            new Thread(() -> config[0] = manager.getFunctionConfig(id)).start();
            // Fails with an AssertionError if no config arrives within ten seconds; a null return
            // from getFunctionConfig ends in the same timeout.
            waitFor(() -> config[0] != null);
            System.out.println("[" + id + "] function config " + config[0].getFunctionConfig() + ", referrer " + config[0].getReferrer());
        }

        JSONArray switches = spaces.optJSONArray("switches");
        // The null check in the loop condition makes a missing switches array run zero times.
        for (int i = 0; switches != null && i < switches.length(); i++) {
            manager.registerSwitch(switches.getInt(i), new ISwitchListener() {
                @Override
                public void onSwitchOn(int switchId) {
                    System.out.println("switch " + switchId + " on");
                }

                @Override
                public void onSwitchOff(int switchId) {
                    System.out.println("switch " + switchId + " off");
                }
            });
        }
        // Two seconds of real time, with the looper advancing, give switch callbacks a chance to
        // print.
        idle(2000);

        if (spaces.has("auto_cache")) {
            int id = spaces.getInt("auto_cache");
            manager.startAutoCache(id);
            // Auto caching gets two seconds before hasCache is checked.
            idle(2000);
            System.out.println("[" + id + "] auto cache started, has cache: " + manager.hasCache(id));
        }

        // Delivers a package-removed broadcast shaped as the system sends it, with a package: URI
        // naming the removed app.
        mediation.onPackageRemoved(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.chrome")));
        // The value onLowMemory returns is printed as the number of cached materials released.
        System.out.println("low memory released " + manager.onLowMemory() + " cached materials");

        JSONObject test = spaces.optJSONObject("test_config");
        if (test != null) {
            int id = test.getInt("space");
            ITestMediationConfig testConfig = mediation.getTestMediationConfig();
            // Config updates stay paused while the local group is in force and are resumed once
            // this space has been requested and shown.
            testConfig.skipConfigUpdating(true);
            testConfig.setDefaultPlacement(test.getString("loader"), test.getString("placement"));
            // The group holds only the test loader, with timeout 5, auto refill and
            // follow-priority on and backup off.
            testConfig.addGroup(id, new String[]{test.getString("loader")}, 5, true, true, false);
            // The source is created after the group is added, as an embedded source for one
            // material.
            manager.createEmbeddedSource(id, 1);
            System.out.println("[" + id + "] test-config mode");
            if (request(id)) {
                show(id, "embedded");
            }
            testConfig.skipConfigUpdating(false);
        }

        // Three seconds let impression and click reports reach the ad service before its request
        // log is read.
        idle(3000);
        for (String request : service.getRequests()) {
            // Only ssp_stat requests are printed; those containing type=3 are labelled
            // impressions, and all others are labelled clicks.
            if (request.startsWith("ssp_stat?")) {
                System.out.println("ad service got " + (request.contains("type=3") ? "impression " : "click ") + request);
            }
        }
        service.stop();
    }

    /**
     * Requests material for a space and blocks, with the looper running, until either callback
     * fires. Returns true only for onFinished, and times out after ten seconds through waitFor.
     */
    private boolean request(int id) {
        final String[] result = new String[1];
        manager.requestMaterial(id, new LoadMaterialCallBack() {
            @Override
            public void onFinished() {
                result[0] = "onFinished";
            }

            @Override
            public void onFailed() {
                result[0] = "onFailed";
            }
        });
        waitFor(() -> result[0] != null);
        System.out.println("[" + id + "] request " + result[0]);
        return result[0].equals("onFinished");
    }

    /**
     * Fetches the material for a space by type, hooks a click listener to it and shows and clicks
     * it. It then idles 2.5 seconds so loading, impression and click work can run.
     */
    private void show(final int id, String type) {
        switch (type) {
            case "embedded":
                // Each embedded material gets its own MaterialView with the default style (null),
                // is attached to a fresh activity, printed and clicked.
                for (IEmbeddedMaterial material : manager.fetchEmbeddedMaterial(id)) {
                    listen(id, material);
                    IMaterialView view = mediation.createMaterialView(null);
                    view.setEmbeddedMaterial(material);
                    attach(view.getView());
                    System.out.println("[" + id + "] material view shows: " + texts(view.getView()));
                    click(view.getView());
                }
                // A second fetch after the loop; if it returns anything, only the first material
                // is shown through the custom layout.
                List<IEmbeddedMaterial> more = manager.fetchEmbeddedMaterial(id);
                if (!more.isEmpty()) {
                    showCustom(id, more.get(0));
                }
                break;
            case "popup":
                IMaterial popup = manager.fetchPopupMaterial(id);
                listen(id, popup);
                showCustom(id, (IEmbeddedMaterial) popup);
                break;
            case "strip":
                IEmbeddedMaterial strip = manager.fetchStripMaterial(id);
                listen(id, strip);
                FrameLayout holder = new FrameLayout(app);
                // The strip holder serves only as root; banner, icon, title and CTA are all null.
                View shown = mediation.registerCustomMaterialView(custom(holder, null, null, null, null), strip);
                attach(shown);
                System.out.println("[" + id + "] strip shows: " + texts(shown));
                click(shown);
                break;
            case "incentive":
                IMaterial incentive = manager.fetchIncentiveMaterial(id);
                // Incentive materials are only fetched, and their class name is printed; nothing
                // is shown.
                System.out.println("[" + id + "] fetched " + incentive.getClass().getSimpleName());
                break;
            default:
                // After posting, the title extra of every active notification is printed, so
                // notifications from earlier spaces appear too.
                System.out.println("[" + id + "] notifications allowed: " + mediation.supportMaterialNotification());
                INotificationMaterial notification = manager.fetchNotificationMaterial(id);
                listen(id, notification);
                notification.showAsNotification();
                for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                    System.out.println("[" + id + "] notification posted: " + posted.getNotification().extras.getString(Notification.EXTRA_TITLE));
                }
        }
        idle(2500);
    }

    /**
     * Builds a vertical layout of icon, title, banner and CTA and registers it with no description
     * view. It then attaches and prints the result and clicks the CTA button directly.
     */
    private void showCustom(int id, IEmbeddedMaterial material) {
        LinearLayout root = new LinearLayout(app);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(app);
        TextView title = new TextView(app);
        ImageView banner = new ImageView(app);
        Button cta = new Button(app);
        root.addView(icon);
        root.addView(title);
        root.addView(banner);
        root.addView(cta);
        View shown = mediation.registerCustomMaterialView(custom(root, banner, icon, title, cta), material);
        attach(shown);
        System.out.println("[" + id + "] custom view shows: " + texts(shown));
        cta.performClick();
    }

    private void listen(final int id, IMaterial material) {
        material.setOnMaterialClickListener(() -> System.out.println("[" + id + "] click listener called"));
    }

    /**
     * Makes the view the content of a newly built, fully set-up activity, so it is attached to a
     * window; a view from wrapMaterialView reports its material shown only at that point.
     */
    private void attach(View view) {
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(view);
    }

    /**
     * Depth-first, clicks every Button and every TextView that has a click listener and does not
     * descend below them. Other views, including groups with their own listeners, are never
     * clicked.
     */
    private static void click(View view) {
        if (view instanceof Button || (view instanceof TextView && view.hasOnClickListeners())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Gathers the text of every TextView in the tree (Buttons included), each quoted and followed
     * by a space. For example, title Hi and button Go give 'Hi' 'Go' with a trailing space; other
     * views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "'" + ((TextView) view).getText() + "' ";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Wraps the given views as an ICustomMaterialView; the description view is always null, and
     * any other argument may be null too.
     */
    public static ICustomMaterialView custom(final View root, final View banner, final View icon, final View title, final View cta) {
        return new ICustomMaterialView() {
            @Override
            public View getRootView() {
                return root;
            }

            @Override
            public View getBannerView() {
                return banner;
            }

            @Override
            public View getIconView() {
                return icon;
            }

            @Override
            public View getTitleView() {
                return title;
            }

            @Override
            public View getDescriptionView() {
                return null;
            }

            @Override
            public View getCTAView() {
                return cta;
            }
        };
    }

    /**
     * Lets the given real time pass while the looper keeps running; millis must stay under
     * waitFor's ten-second limit or the call fails with a timeout.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Runs the main looper, its clock keeping pace with the real one, until the condition holds;
     * ten seconds at most.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError fails the JUnit test; an interrupt during the sleep fails it
                // the same way.
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The looper is advanced by the same 10 ms just slept, so delayed posts fire close to
            // when they would in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
