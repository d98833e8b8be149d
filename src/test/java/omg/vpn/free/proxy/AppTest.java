/*
 * Runs the app under Robolectric against a real ss-server and the local API server, both set up
 * once by AppHost. Ads are checked by counting log lines under the Ads tag. Each test starts from
 * AppHost's reset values, with VPN consent granted and an empty log. Tests wait for asynchronous
 * work with AppHost.runUntil. An always-false condition makes runUntil just advance time for a
 * fixed span, so that anything arriving late has a chance to appear before the check.
 */
package omg.vpn.free.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;
import java.util.ArrayList;
import java.util.List;
import omg.vpn.free.proxy.constants.ConstantsKt;
import omg.vpn.free.proxy.extensions.CountryExtensionsKt;
import omg.vpn.free.proxy.util.DeviceID;
import omg.vpn.free.proxy.util.sharedpr.SharedSettings;
import omg.vpn.free.proxy.view.activity.ActivityConnectedSuccess;
import omg.vpn.free.proxy.vpn.VpnOmgService;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Ads for non-VIP users, the app's foreground tracking, the VPN service's broadcasts and the device id. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The exact Ads-tag log lines for the open, connect and disconnect interstitials. Each ends
     * with its own ad unit id.
     */
    private static final String OPEN_AD = "InterstitialAd shown: ca-app-pub-3940256099942544/1033173712";
    private static final String CONNECT_AD = "InterstitialAd shown: ca-app-pub-3940256099942544/8691691433";
    private static final String DISCONNECT_AD = "InterstitialAd shown: ca-app-pub-3940256099942544/5135589807";

    @Before
    public void setUp() throws Exception {
        AppHost.startServers();
        AppHost.resetStandIns();
        AppHost.grantVpn();
        // Clearing the log means shown() counts only this test's ads.
        ShadowLog.clear();
    }

    /**
     * Counts exact matches only, so a line for another ad unit never adds to this count.
     */
    private static long shown(String ad) {
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals(ad)).count();
    }

    @Test
    public void theMainScreenShowsTheOpenAdOnceForANonVipUser() {
        // Registers the service binder first, so the screen's bindService call reaches
        // VpnOmgService.
        AppHost.bindableService();
        Robolectric.buildActivity(ActivityConnectedSuccess.class).setup();
        assertTrue(AppHost.runUntil(() -> shown(OPEN_AD) == 1, 10000));
        // Five more seconds of idling show that the open ad is not repeated while the app stays in
        // the foreground.
        AppHost.runUntil(() -> false, 5000);
        assertEquals(1, shown(OPEN_AD));
        // Only the ad's onAdClosed sets this flag, so the assertion proves the listener got that
        // far.
        assertTrue(MyVPNApp.Companion.getInstance().isOpenInterstitialAdClosed());
    }

    @Test
    public void aPremiumUserGetsNoAdsAndNoBanner() {
        AppHost.bindableService();
        // Sets both marks of a paying user: the no-VIP setting false and a premium entitlement.
        SharedSettings.Companion.setBoolean("IS_NO_VIP_PREFERECES_KEY", false);
        Purchases.getSharedInstance().setEntitlementForTesting(new EntitlementInfo("premium", true, true, null));
        ActivityConnectedSuccess main = Robolectric.buildActivity(ActivityConnectedSuccess.class).setup().get();
        // Idles six seconds so that any ad that were going to show would be logged before the log
        // is checked to be empty.
        AppHost.runUntil(() -> false, 6000);
        assertEquals(0, ShadowLog.getLogsForTag("Ads").size());
        assertEquals(View.GONE, main.findViewById(R.id.adsBanner).getVisibility());
    }

    @Test
    public void interstitialsFollowAConnectAndADisconnect() throws Exception {
        AppHost.bindableService();
        // The one served server points at loopback, where AppHost's ss-server listens, so the
        // connect can go through.
        ConnectTest.serve("us", ConnectTest.server(1, "1 Germany", "127.0.0.1", "", "de"));
        ActivityConnectedSuccess main = Robolectric.buildActivity(ActivityConnectedSuccess.class).setup().get();
        assertTrue(AppHost.runUntil(() -> shown(OPEN_AD) == 1, 10000));
        main.findViewById(R.id.startConnection).performClick();
        // The longer wait allows for the reachability check and the tunnel setup before the
        // connect ad is logged.
        assertTrue(AppHost.runUntil(() -> shown(CONNECT_AD) == 1, 20000));
        main.findViewById(R.id.endConnection).performClick();
        // Disconnecting goes through a confirmation dialog, and its disconnect button triggers the
        // stop.
        ShadowDialog.getLatestDialog().findViewById(R.id.disconnect).performClick();
        assertTrue(AppHost.runUntil(() -> shown(DISCONNECT_AD) == 1, 10000));
    }

    @Test
    public void anAppInTheBackgroundShowsNoAdAndTheOpenAdGreetsItsReturn() {
        AppHost.bindableService();
        // Without the lifecycle provider, AppOpenManager would get no start or stop events and
        // appWasStopped would never change.
        AppHost.startProcessLifecycle();
        MyVPNApp app = MyVPNApp.Companion.getInstance();
        // Counts this app's open ad only: earlier tests' apps stay observers of the one process lifecycle.
        InterstitialAd openAd = app.getOpenInterstitialAd();
        AdListener appListener = openAd.getAdListener();
        int[] opened = {0};
        // Wraps the app's listener so every open is counted while the app's own flags are still
        // updated through it.
        openAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                opened[0]++;
                appListener.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                appListener.onAdClosed();
            }
        });
        ActivityController<ActivityConnectedSuccess> main = Robolectric.buildActivity(ActivityConnectedSuccess.class).setup();
        // The first open comes from the main screen's own start, as in the first test.
        assertTrue(AppHost.runUntil(() -> opened[0] == 1, 10000));
        // Stopping the only activity stops the process lifecycle, but ProcessLifecycleOwner
        // reports the stop after a delay, so the flag is awaited with runUntil.
        main.pause().stop();
        assertTrue(AppHost.runUntil(app::appWasStopped, 3000));
        // Five more seconds in the background must bring no further open ad and no connect ad.
        AppHost.runUntil(() -> false, 5000);
        assertEquals(1, opened[0]);
        assertEquals(0, shown(CONNECT_AD));

        // onStart calls show directly when it sees the earlier stop, so the count is checked
        // without waiting.
        main.start();
        assertFalse(app.appWasStopped());
        assertEquals(2, opened[0]);
    }

    /**
     * Registers a receiver for START and STOP on the app's local broadcast manager and returns the
     * list it fills. Delivery is posted to the main looper, so tests read the list only after
     * runUntil has idled it.
     */
    private static List<Intent> broadcasts() {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(OutlinesPlugin.StatusAction.START.getValue());
        filter.addAction(OutlinesPlugin.StatusAction.STOP.getValue());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * A config for AppHost's ss-server port and cipher. Only the host and password vary between
     * tests.
     */
    private static JSONObject config(String host, String password) throws Exception {
        return new JSONObject().put("host", host).put("port", AppHost.SS_PORT).put("password", password).put("method", "aes-256-cfb");
    }

    /**
     * Reads the extra whatever its type, so the Int error code compares as text, such as "0" for
     * NO_ERROR.
     */
    private static String extra(Intent intent, String key) {
        return String.valueOf(intent.getExtras().get(key));
    }

    @Test
    public void theVpnServiceBroadcastsStartAndStopOfOneConnection() throws Exception {
        // Uses the service directly, without binding, because the test calls its methods itself.
        VpnOmgService service = Robolectric.setupService(VpnOmgService.class);
        List<Intent> received = broadcasts();
        service.startConnection("id-1", config("127.0.0.1", "omg-vpn-password"));
        assertTrue(AppHost.runUntil(() -> received.size() == 1, 2000));
        assertEquals("start", received.get(0).getAction());
        assertEquals("id-1", extra(received.get(0), "connectionId"));
        assertEquals("0", extra(received.get(0), "errorCode"));
        assertTrue(service.isConnectionActive("id-1"));
        // Another id does not match even while a tunnel is up.
        assertFalse(service.isConnectionActive("id-2"));

        service.stopConnection("id-1");
        assertTrue(AppHost.runUntil(() -> received.size() == 2, 2000));
        assertEquals("stop", received.get(1).getAction());
        assertFalse(service.isConnectionActive("id-1"));
    }

    @Test
    public void theVpnServiceReportsAnUnreachableServerAndRejectsAnIllegalConfig() throws Exception {
        VpnOmgService service = Robolectric.setupService(VpnOmgService.class);
        List<Intent> received = broadcasts();
        service.startConnection("id-1", config("127.0.0.2", "omg-vpn-password"));
        assertTrue(AppHost.runUntil(() -> received.size() == 1, 2000));
        assertEquals(String.valueOf(OutlinesPlugin.ErrorCode.SERVER_UNREACHABLE.getValue()), extra(received.get(0), "errorCode"));
        assertFalse(service.isConnectionActive("id-1"));
        try {
            // An empty password fails the service's require, which throws before any teardown or
            // broadcast.
            service.startConnection("id-2", config("127.0.0.1", ""));
            throw new AssertionError("an illegal config was accepted");
        } catch (IllegalArgumentException expected) {
            assertFalse(service.isConnectionActive("id-2"));
        }
    }

    @Test
    public void connectionTimeAndCountryCodesAreFormattedForTheMainScreen() {
        assertEquals("01:02:05", ConstantsKt.formatSecondsToConnectionTime(3725L));
        // Matching uses Locale's English display names, so the input must be spelled the way
        // Locale spells the country.
        assertEquals("GB", CountryExtensionsKt.getCodeByCountryName("United Kingdom"));
        assertEquals("Atlantis", CountryExtensionsKt.getCodeByCountryName("Atlantis"));
    }

    @Test
    public void theDeviceIdIs32HexDigitsAndStable() {
        // Two separate objects must agree, so the id must not change from one instance to the
        // next.
        String id = new DeviceID().getDeviceId();
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, new DeviceID().getDeviceId());
    }
}
