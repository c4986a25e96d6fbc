/*
 * Robolectric end-to-end tests of the mediation plug-in, driven through TestHost. Each test starts
 * a host, serves it config JSON files and ad placements, creates a source for a space, requests
 * it, and then checks the fetched materials, views, clicks, reports, alarms or utility answers.
 * idle moves the main looper forward, loadEmbedded runs the config-create-request-fetch sequence,
 * and find searches a view tree for the first view of a type. tearDown stops the host and resets
 * the static test-config switches, so state left by one test does not reach the next.
 */
package com.eldedor.android.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.HostExample.custom;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldedor.android.mediation.api.IEmbeddedMaterial;
import com.eldedor.android.mediation.api.IFunctionConfig;
import com.eldedor.android.mediation.api.IMaterial;
import com.eldedor.android.mediation.api.IMaterialSettings;
import com.eldedor.android.mediation.api.IMaterialView;
import com.eldedor.android.mediation.api.IMaterialViewStyle;
import com.eldedor.android.mediation.api.IMediationManager;
import com.eldedor.android.mediation.api.INotificationMaterial;
import com.eldedor.android.mediation.api.ITestMediationConfig;
import com.eldedor.android.mediation.api.MaterialViewElement;
import com.eldedor.android.mediation.api.StripSize;
import com.eldedor.android.mediation.api.TestRefreshConfig;
import com.eldedor.android.mediation.core.EmbeddedPopupMaterial;
import com.eldedor.android.mediation.core.IncentiveMaterial;
import com.eldedor.android.mediation.core.MaterialMediaView;
import com.eldedor.android.mediation.core.StripEmbeddedMaterial;
import com.eldedor.android.mediation.sdk.MediationManager;
import com.eldedor.android.mediation.utility.MaterialSettings;
import com.eldedor.android.mediation.utility.TPInstallReferrer;
import com.eldedor.android.mediation.utility.TestMediationConfig;
import com.eldedor.android.mediation.utility.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    /**
     * Assigned at the start of each test. It stays null if construction fails, and tearDown allows
     * for that.
     */
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        // These are static, so a value set by one test would otherwise carry into every later test
        // in the same JVM.
        TestMediationConfig.skipConfigUpdating(false);
        TestMediationConfig.sSupportMultiClickRegion = false;
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task posted to fall due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Loads one material into a new space of the given type and fetches it. */
    private IEmbeddedMaterial loadEmbedded(int space, String loader) throws Exception {
        // The file name must match advertise_config_<space>.json. Example: space 141 with loader
        // "standin_embedded" serves "standin_embedded:p141". Each caller registers the placement
        // with host.ads first.
        host.file("advertise_config_" + space + ".json", TestHost.config(0, loader + ":p" + space));
        host.mediation.getMediationManager().createEmbeddedSource(space, 1);
        assertEquals("finished", host.request(space, 0));
        // get(0) throws if the request left no material.
        return host.mediation.getMediationManager().fetchEmbeddedMaterial(space).get(0);
    }

    /**
     * Depth-first and pre-order: the view itself is checked before its children, children in index
     * order, and null means no match anywhere in the tree.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void requestFetchShowAndClickAnEmbeddedMaterial() throws Exception {
        host = new TestHost().init();
        host.file("advertise_config_101.json", TestHost.config(0, "standin_embedded:p101")).ads("p101");
        IMediationManager manager = host.mediation.getMediationManager();
        manager.createEmbeddedSource(101, 1);

        // host.request reports the outcome as text, "finished" or "failed".
        assertEquals("finished", host.request(101, 0));
        List<IEmbeddedMaterial> materials = manager.fetchEmbeddedMaterial(101);
        assertEquals(1, materials.size());

        // A one-element array, so the listener lambda can change the count.
        final int[] clicks = {0};
        materials.get(0).setOnMaterialClickListener(() -> clicks[0]++);
        IMaterialView view = host.mediation.createMaterialView(null);
        view.setEmbeddedMaterial(materials.get(0));
        // The served title is "Title " followed by the placement; find returns the first TextView,
        // which is the title here.
        assertEquals("Title p101", find(view.getView(), TextView.class).getText().toString());

        find(view.getView(), Button.class).performClick();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void initStoresSettingsThroughTheProviderAndMovesTheVersionCode() throws Exception {
        host = new TestHost().init();
        assertTrue(MediationManager.sSettings instanceof MaterialSettings);
        // The first init writes version code 7 into the "tark_ads" preferences.
        assertEquals("7", host.app.getSharedPreferences("tark_ads", Context.MODE_PRIVATE).getString("CURRENT_APP_VERSION_CODE", null));

        IMaterialSettings settings = new MaterialSettings(host.app);
        // Raising the code to 8 and initialising again with explicit settings makes that object
        // the shared settings, with 7 as the last code and 8 as the current one.
        host.versionCode = 8;
        host.init(settings);
        assertSame(settings, MediationManager.sSettings);
        assertEquals("7", settings.getLastVersionCode());
        assertEquals("8", settings.getCurrentVersionCode());
        assertTrue(MediationManager.sInitialized);
    }

    @Test
    public void requestAsksTheServerForTheSpaceAndFailsForAnUnknownSpace() throws Exception {
        host = new TestHost().init();
        host.file("advertise_config_102.json", TestHost.config(0, "standin_embedded:p102")).ads("p102");
        host.mediation.getMediationManager().createEmbeddedSource(102, 1);

        assertEquals("finished", host.request(102, 0));
        String configRequest = host.requests("advertise_config").get(0);
        // The config request carries the space id and the loader type name in its query.
        assertTrue(configRequest, configRequest.contains("ad_space_id=102"));
        assertTrue(configRequest, configRequest.contains("standin_embedded"));
        assertTrue(host.mediation.getMediationManager().hasCache(102));
        assertEquals(true, host.recorded("AD_REQUEST").get(0).get("REQUEST_SUCCESS"));

        // Space 999 has no source and no config, so its request fails.
        assertEquals("failed", host.request(999, 0));
    }

    @Test
    public void fetchGivesEachSourceTypeItsMaterial() throws Exception {
        host = new TestHost().init();
        IMediationManager manager = host.mediation.getMediationManager();
        host.file("advertise_config_131.json", TestHost.config(0, "standin_strip:p131"));
        host.file("advertise_config_132.json", TestHost.config(0, "standin_embedded:p132"));
        host.file("advertise_config_133.json", TestHost.config(0, "standin_strip:p133"));
        host.file("advertise_config_134.json", TestHost.config(0, "standin_incentive:p134"));
        host.file("advertise_config_135.json", TestHost.config(0, "standin_notification:p135"));
        host.ads("p131", "p132", "p133", "p134", "p135");
        manager.createEmbeddedSource(131, 1);
        manager.createPopupSource(132);
        manager.createStripSource(133, StripSize.BANNER_320_50);
        manager.createIncentiveSource(134);
        manager.createNotificationSource(135);
        for (int space = 131; space <= 135; space++) {
            assertEquals("finished", host.request(space, 0));
        }

        // A strip loader inside an embedded source yields a StripEmbeddedMaterial; each create
        // method pairs with its own fetch method.
        assertTrue(manager.fetchEmbeddedMaterial(131).get(0) instanceof StripEmbeddedMaterial);
        assertTrue(manager.fetchPopupMaterial(132) instanceof EmbeddedPopupMaterial);
        assertTrue(manager.fetchStripMaterial(133) instanceof StripEmbeddedMaterial);
        assertTrue(manager.fetchIncentiveMaterial(134) instanceof IncentiveMaterial);
        assertNotNull(manager.fetchNotificationMaterial(135));
        // The popup source held one material, already taken by the previous fetch, so a second
        // fetch gives null.
        assertNull(manager.fetchPopupMaterial(132));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsMaterialsInEveryViewAndReportsTheImpression() throws Exception {
        host = new TestHost().init();
        host.ads("p141", "p142", "p143");
        IEmbeddedMaterial embedded = loadEmbedded(141, "standin_embedded");

        IMaterialView materialView = host.mediation.createMaterialView(new IMaterialViewStyle() {
            public int getBackgroundColor() {
                return Color.BLACK;
            }

            public int getTitleColor() {
                return Color.YELLOW;
            }

            public int getDescriptionColor() {
                return Color.GRAY;
            }

            public int getCTAColor() {
                return Color.RED;
            }
        });
        materialView.setEmbeddedMaterial(embedded);
        // The style's title color reaches the first TextView of the built view.
        assertEquals(Color.YELLOW, find(materialView.getView(), TextView.class).getCurrentTextColor());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(materialView.getView());
        // Attaching the view to an activity and running 2.5 s of looper time records exactly one
        // AD_SHOWN_HADES event.
        idle(2500);
        assertEquals(1, host.recorded("AD_SHOWN_HADES").size());
        host.waitForStat(141, 3);
        // Images load off the main thread, so waitFor polls until both the loading view and the
        // image view hold a picture.
        TestHost.waitFor(() -> find(materialView.getView(), com.eldedor.android.mediation.core.AdLoadingView.class).getImageBitmap() != null);
        TestHost.waitFor(() -> find(materialView.getView(), android.widget.ImageView.class).getDrawable() != null);

        host.file("advertise_config_142.json", TestHost.config(0, "standin_embedded:p142"));
        host.mediation.getMediationManager().createPopupSource(142);
        assertEquals("finished", host.request(142, 0));
        IEmbeddedMaterial popup = (IEmbeddedMaterial) host.mediation.getMediationManager().fetchPopupMaterial(142);
        TextView title = new TextView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.addView(title);
        // The custom layout comes back wrapped in a different view, while its title view is filled
        // in place.
        View shown = host.mediation.registerCustomMaterialView(custom(root, null, null, title, null), popup);
        assertNotSame(root, shown);
        assertEquals("Title p142", title.getText().toString());
        activity.setContentView(shown);
        idle(2500);
        // The popup space's report carries edtype=0.
        assertTrue(host.waitForStat(142, 3).contains("edtype=0"));

        host.file("advertise_config_143.json", TestHost.config(0, "standin_strip:p143"));
        host.mediation.getMediationManager().createStripSource(143, StripSize.BANNER_320_50);
        assertEquals("finished", host.request(143, 0));
        FrameLayout holder = new FrameLayout(activity);
        // For a strip material the holder itself is returned, with the strip text put into it as
        // its first child.
        assertSame(holder, host.mediation.registerCustomMaterialView(custom(holder, null, null, null, null),
                host.mediation.getMediationManager().fetchStripMaterial(143)));
        assertEquals("Title p143 - Install", ((TextView) holder.getChildAt(0)).getText().toString());

        View media = host.mediation.createMaterialMediaView().getView();
        ((com.eldedor.android.mediation.api.IMaterialMediaView) media).setEmbeddedMaterial(embedded);
        assertEquals(3, ((ViewGroup) media).getChildCount());
        MaterialMediaView rounded = (MaterialMediaView) media;
        rounded.setCorners(4, true, true, true, true);
        rounded.setBackgroundColor(Color.BLUE);
        Bitmap drawn = null;
        // Lays out at 40x20 and then at 80x40, so the checks run on the bitmap drawn after a size
        // change.
        for (int width : new int[] {40, 80}) {
            rounded.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(width / 2, View.MeasureSpec.EXACTLY));
            rounded.layout(0, 0, width, width / 2);
            drawn = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888);
            rounded.draw(new Canvas(drawn));
        }
        // (60,30) lies well inside the 80x40 view and is covered by the opaque blue background.
        assertEquals(255, Color.alpha(drawn.getPixel(60, 30)));
        // (79,39) is the bottom-right pixel, cut away by the 4-pixel rounded corner, so it is
        // transparent.
        assertEquals(0, Color.alpha(drawn.getPixel(79, 39)));

        // Both the blur view and the image view accept an 8x8 bitmap and keep a drawable.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        android.widget.ImageView blur = (android.widget.ImageView) host.mediation.createBlurImageView().getView();
        blur.setImageBitmap(bitmap);
        assertNotNull(blur.getDrawable());
        android.widget.ImageView image = (android.widget.ImageView) host.mediation.createMaterialImageView().getView();
        image.setImageBitmap(bitmap);
        assertNotNull(image.getDrawable());
    }

    @Test
    public void clickReachesTheListenerTheServiceAndTheLandingPage() throws Exception {
        host = new TestHost().init();
        host.ads("p144", "p145");
        // Sends every logged event into host.events, so the CTA click event can be checked.
        MediationManager.sFBEventLogger = event -> host.events.add(event);
        IEmbeddedMaterial material = loadEmbedded(144, "standin_embedded");
        final int[] clicks = {0};
        material.setOnMaterialClickListener(() -> clicks[0]++);
        Button cta = new Button(host.app);
        LinearLayout root = new LinearLayout(host.app);
        root.addView(cta);
        host.mediation.registerCustomMaterialView(custom(root, null, null, null, cta), material);
        cta.performClick();
        cta.performClick();

        // Both clicks reach the listener, but only one AD_CLICKED_HADES event is recorded.
        assertEquals(2, clicks[0]);
        assertEquals(1, host.recorded("AD_CLICKED_HADES").size());
        assertTrue(host.events.contains("APP_EVENT_AD_CLICK"));
        host.waitForStat(144, 4);
        Intent landing = shadowOf(host.app).getNextStartedActivity();
        // The landing page opens as an activity whose data URI is built from the placement.
        assertEquals(Uri.parse("https://example.com/p144"), landing.getData());

        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        // Installing a package named com.android.chrome lets space 145, with its CTA browser
        // change on, open the landing page in that package.
        shadowOf(host.app.getPackageManager()).installPackage(chrome);
        host.mediation.getMediationManager().setChangeCTABrowser(145, true);
        IEmbeddedMaterial redirected = loadEmbedded(145, "standin_embedded");
        Button redirectCta = new Button(host.app);
        host.mediation.registerCustomMaterialView(custom(redirectCta, null, null, null, redirectCta), redirected);
        redirectCta.performClick();
        assertEquals("com.android.chrome", shadowOf(host.app).getNextStartedActivity().getPackage());
        // Tells the plug-in that the same browser package was removed.
        host.mediation.onPackageRemoved(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.chrome")));
    }

    @Test
    public void notificationMaterialIsPostedAndReported() throws Exception {
        host = new TestHost().init();
        // The id supplied here comes back as gaid=gaid-1 in the notification's report.
        host.mediation.setGoogleIdProvider(() -> "gaid-1");
        host.file("advertise_config_151.json", TestHost.config(0, "standin_notification:p151")).ads("p151");
        host.mediation.getMediationManager().createNotificationSource(151);
        assertTrue(host.mediation.supportMaterialNotification());
        assertEquals("finished", host.request(151, 0));

        host.mediation.getMediationManager().fetchNotificationMaterial(151).showAsNotification();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // showAsNotification posts one notification, whose title extra is the material title.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Title p151", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        idle(2500);
        assertEquals(1, host.recorded("AD_SHOWN_HADES").size());
        assertTrue(host.waitForStat(151, 3).contains("gaid=gaid-1"));
        // Cleared after use so the provider does not outlive this test's checks.
        host.mediation.setGoogleIdProvider(null);
    }

    @Test
    public void functionConfigComesFromTheServerOnceAnInterval() throws Exception {
        host = new TestHost().init();
        // The served reply nests escaped JSON in trans_back, which holds the referrer, and asks
        // for the next request after 3600 s.
        host.file("function_config_161.json", "{\"info_list\":[{\"key\":\"value\"}],"
                + "\"trans_back\":\"{\\\"referrer\\\":\\\"ref\\\"}\",\"next_request_interval\":3600}");
        IFunctionConfig config = host.mediation.getMediationManager().getFunctionConfig(161);
        // info_list comes back as JSON text, and the referrer comes from the parsed trans_back.
        assertEquals("[{\"key\":\"value\"}]", config.getFunctionConfig());
        assertEquals("ref", config.getReferrer());

        assertEquals("[{\"key\":\"value\"}]", host.mediation.getMediationManager().getFunctionConfig(161).getFunctionConfig());
        // The second call falls inside the 3600 s interval and is answered without another
        // request.
        assertEquals(1, host.requests("function_config").size());
    }

    @Test
    public void registeredSwitchesHearTheServer() throws Exception {
        host = new TestHost().init();
        host.file("switch_config.json", "{\"switch_list\":[{\"switch_id\":171,\"status\":true},"
                + "{\"switch_id\":172,\"status\":false}],\"trans_back\":\"tb\"}");
        final List<String> heard = host.switchCalls;
        // Both switches share one listener; the server marks 171 on and 172 off.
        host.mediation.getMediationManager().registerSwitch(171, host.switchListener);
        host.mediation.getMediationManager().registerSwitch(172, host.switchListener);
        // Callbacks arrive asynchronously and in no fixed order, so the test waits for two and
        // then checks membership.
        TestHost.waitFor(() -> heard.size() == 2);
        assertTrue(heard.contains("on 171"));
        assertTrue(heard.contains("off 172"));
        assertEquals("tb", MediationManager.sSettings.getSwitchTransBack());
    }

    @Test
    public void autoCacheFillsASpaceAndStops() throws Exception {
        host = new TestHost().init();
        // replace only works while the template still contains "auto_cache":false; otherwise auto
        // cache stays off.
        host.file("advertise_config_181.json", TestHost.config(0, "standin_embedded:p181").replace("\"auto_cache\":false", "\"auto_cache\":true"));
        host.ads("p181");
        IMediationManager manager = host.mediation.getMediationManager();
        manager.createEmbeddedSource(181, 1);
        manager.startAutoCache(181);
        TestHost.waitFor(() -> manager.hasCache(181));
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        TestHost.waitFor(() -> alarms.getNextScheduledAlarm() != null);

        manager.stopAutoCache(181);
        // Stopping auto cache cancels the alarm it scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void cachedMaterialIsRefreshedInsideItsWindow() throws Exception {
        host = new TestHost().init();
        // Noon falls inside the 00:00-24:00 window served below.
        TestHost.setTime(12, 0);
        // Refresh settings added after platform_id: start at 0 s, repeat every 600 s, at most 3
        // times.
        host.file("advertise_config_191.json", TestHost.config(0, "standin_embedded:p191").replace("\"platform_id\":\"p191\"",
                "\"platform_id\":\"p191\",\"fresh\":true,\"fresh_enable_time\":\"00:00-24:00\",\"fresh_start_time\":0,"
                        + "\"fresh_interval\":600,\"fresh_limit\":3"));
        host.ads("p191");
        host.mediation.getMediationManager().createEmbeddedSource(191, 1);
        assertEquals("finished", host.request(191, 0));
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
        TestHost.waitFor(() -> (alarm[0] = alarms.getNextScheduledAlarm()) != null);

        // Firing the alarm by hand starts a refresh without waiting for its trigger time.
        alarm[0].operation.send();
        // Waits until a refresh is stored under key 191_standin_embedded_p191.
        TestHost.waitFor(() -> MediationManager.sRefreshController.getLastRefreshTime(191, "standin_embedded", "p191") > 0);
        long refreshed = MediationManager.sRefreshController.getLastRefreshTime(191, "standin_embedded", "p191");
        // The next alarm must fall at least 600 s (600,000 ms) after the recorded refresh.
        TestHost.waitFor(() -> (alarm[0] = alarms.getNextScheduledAlarm()) != null && alarm[0].getTriggerAtMs() >= refreshed + 600000);
    }

    @Test
    public void testConfigModeRunsWithoutTheServer() throws Exception {
        host = new TestHost().init();
        host.ads("p1101");
        ITestMediationConfig testConfig = host.mediation.getTestMediationConfig();
        // With config updating skipped, no advertise_config request is made, as checked below.
        testConfig.skipConfigUpdating(true);
        testConfig.setDefaultPlacement("standin_embedded", "p1101");
        testConfig.addGroup(1101, new String[]{"standin_embedded"}, 5, false, true, false);
        // Only the CTA takes clicks in this mode, so the title click below is not counted.
        testConfig.supportMultiClickRegion(Collections.singletonList(MaterialViewElement.CTA));
        testConfig.enableImagePreload(1101, true);
        testConfig.enableAutoCache(1101, true);
        // A local refresh rule: 00:00 to 24:00, no delay, every 600 s, at most 2 times.
        testConfig.setRefreshConfig("standin_embedded", Collections.singletonList(new TestRefreshConfig("00:00", "24:00", 0, 600, 2)));
        IMediationManager manager = host.mediation.getMediationManager();
        manager.createEmbeddedSource(1101, 1);
        assertEquals("finished", host.request(1101, 0));
        manager.startAutoCache(1101);
        assertEquals("finished", host.request(1101, 0));
        assertTrue(host.requests("advertise_config").isEmpty());
        // Image preload for the space fetches the served banner.png.
        TestHost.waitFor(() -> !host.requests("banner.png").isEmpty());
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // Waits until exactly two alarms are scheduled.
        TestHost.waitFor(() -> alarms.getScheduledAlarms().size() == 2);

        IEmbeddedMaterial material = manager.fetchEmbeddedMaterial(1101).get(0);
        final int[] clicks = {0};
        material.setOnMaterialClickListener(() -> clicks[0]++);
        TextView title = new TextView(host.app);
        Button cta = new Button(host.app);
        LinearLayout root = new LinearLayout(host.app);
        root.addView(title);
        root.addView(cta);
        host.mediation.registerCustomMaterialView(custom(root, null, null, title, cta), material);
        title.performClick();
        assertEquals(0, clicks[0]);
        cta.performClick();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void hostCallsReachThePlugin() throws Exception {
        host = new TestHost().init();
        host.file("advertise_config_1111.json", TestHost.config(0, "standin_notification:p1111")).ads("p1111");
        host.mediation.getMediationManager().createNotificationSource(1111);
        assertEquals("finished", host.request(1111, 0));
        assertTrue(host.mediation.getMediationManager().hasCache(1111));
        // onLowMemory reports how many entries it released, at least one, and the space's cache is
        // then empty.
        assertTrue(host.mediation.getMediationManager().onLowMemory() >= 1);
        assertFalse(host.mediation.getMediationManager().hasCache(1111));

        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.UCMobile.intl";
        shadowOf(host.app.getPackageManager()).installPackage(browser);
        // The installed browser package is the one Utility reports.
        assertEquals("com.UCMobile.intl", Utility.getBrowserPackage());
        shadowOf(host.app.getPackageManager()).deletePackage("com.UCMobile.intl");
        host.mediation.onPackageRemoved(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.UCMobile.intl")));
        // Once the package is deleted and its removal intent delivered, no browser is reported.
        assertNull(Utility.getBrowserPackage());
    }

    @Test
    @Config(instrumentedPackages = "com.eldedor.android.mediation.utility")
    public void utilityAnswersAdapters() throws Exception {
        host = new TestHost().init();
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        HashMap<String, Object> params = new HashMap<>();
        Utility.appendDevPatternParams(host.app, params);
        assertTrue(params.containsKey("ts"));
        // AUTO_TIME 0 is reported as "at" 0 and ADB_ENABLED 1 as "ae" 1, alongside a "ts" entry.
        assertEquals(0, params.get("at"));
        assertEquals(1, params.get("ae"));
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", Utility.getNetworkClassName(host.app));
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With an active Wi-Fi connection the answer becomes "WIFI", in place of the LTE "4G".
        assertEquals("WIFI", Utility.getNetworkClassName(host.app));
        assertEquals("en-us", Utility.getLocale(host.app));
        assertTrue(Utility.checkWebView(host.app));
        SharedPreferences crashRecord = host.app.getSharedPreferences("drocer_tniopkaerb_hsarc", Context.MODE_PRIVATE);
        long fourDays = Duration.ofDays(4).toMillis();
        // A record of before 3 and after 0 makes the next WebView check return false.
        crashRecord.edit().putInt("bp_crash_check_webview_before", 3).putInt("bp_crash_check_webview_after", 0).commit();
        assertFalse(Utility.checkWebView(host.app));
        // Four days on, the first check still returns false and the following one returns true.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + fourDays);
        assertFalse(Utility.checkWebView(host.app));
        assertTrue(Utility.checkWebView(host.app));
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + fourDays);
        // Four more days on, the same record is written again, and two checks in a row then return
        // false.
        crashRecord.edit().putInt("bp_crash_check_webview_before", 3).putInt("bp_crash_check_webview_after", 0).commit();
        assertFalse(Utility.checkWebView(host.app));
        assertFalse(Utility.checkWebView(host.app));

        Intent referrer = new Intent("com.eldedor.android.mediation.action.TP_MD_INSTALL_REFERRER");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.referrer";
        // The referrer action resolves to com.example.referrer, which is installed with version
        // 1.0, so it comes first in the installed list.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(referrer, info);
        PackageInfo referrerPackage = new PackageInfo();
        referrerPackage.packageName = "com.example.referrer";
        referrerPackage.versionName = "1.0";
        shadowOf(host.app.getPackageManager()).installPackage(referrerPackage);
        assertEquals("com.example.referrer", TPInstallReferrer.getInstalledList(host.app).getJSONObject(0).getString("pkg"));
    }
}
