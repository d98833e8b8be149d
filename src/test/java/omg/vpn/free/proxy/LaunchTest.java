/*
 * Starts ActivitySplashWithAnimation with a given intent and uses AppHost.openNext to get the
 * activity it routes to, then checks that screen and the paywall type stored under
 * KEY_TYPE_OF_PAYWALL. The inputs that steer the route are Firebase Remote Config defaults and
 * fetch failures, a view link, a deferred app link, the first-run flag and the non-VIP flag. The
 * start counter KEY_COUNT_START_APP_TAGGER is also checked after a first launch. The last test
 * parses an install referrer string through InstallReferrer without starting any screen.
 */
package omg.vpn.free.proxy;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.applinks.AppLinkData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.util.Collections;
import omg.vpn.free.proxy.model.InstallReferrer;
import omg.vpn.free.proxy.util.sharedpr.SharedSettings;
import omg.vpn.free.proxy.view.activity.ActivityConnectedSuccess;
import omg.vpn.free.proxy.view.activity.ActivityMain;
import omg.vpn.free.proxy.view.activity.ActivitySplashWithAnimation;
import omg.vpn.free.proxy.view.activity.ActivityTwoStart;
import omg.vpn.free.proxy.view.activity.tutorial.ActivityTutorial;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash screen's start counter, attribution chain and routing, and the first-run tutorial. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startServers();
        AppHost.resetStandIns();
        // The service handle is not kept, because these tests look only at routing and stored
        // settings.
        AppHost.bindableService();
    }

    private static Activity launch(Intent intent) throws Exception {
        Activity splash = Robolectric.buildActivity(ActivitySplashWithAnimation.class, intent).setup().get();
        // Waits up to 10 s for the splash to start its next activity, so each call to launch
        // counts as one app start for the counters.
        return AppHost.openNext(splash, 10000).get();
    }

    private static Activity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Only the given key is set as a default, and the routing follows whichever paywall flag is
     * set.
     */
    private static void remoteConfig(String key, Object value) {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap(key, value));
    }

    private static String storedPaywall() {
        return SharedSettings.Companion.getString(ActivitySplashWithAnimation.KEY_TYPE_OF_PAYWALL);
    }

    @Test
    public void firstLaunchWithNoLinkFollowsRemoteConfigToTheTutorialAndTheWhitePaywall() throws Exception {
        // With no link, the white flag gives WHITE. The first launch shows the tutorial and leaves
        // the start counter at 1, and tutorialNext then opens ActivityMain, which is the white
        // paywall screen.
        remoteConfig("paywall_white_enabled", true);
        Activity tutorial = launch();
        assertEquals(ActivityTutorial.class, tutorial.getClass());
        assertEquals("WHITE", storedPaywall());
        assertEquals(1, SharedSettings.Companion.getInt("KEY_COUNT_START_APP_TAGGER"));
        tutorial.findViewById(R.id.tutorialNext).performClick();
        assertEquals(ActivityMain.class, AppHost.openNext(tutorial, 1000).get().getClass());
    }

    @Test
    public void remoteConfigWithNothingEnabledSkipsEveryPaywall() throws Exception {
        // Enabling only the grey flag still stores SKIP, and the launch goes straight to the main
        // screen.
        remoteConfig("paywall_grey_enabled", true);
        assertEquals(ActivityConnectedSuccess.class, launch().getClass());
        assertEquals("SKIP", storedPaywall());
    }

    @Test
    public void linkEndingInStart2vipStoresGreyAndTheTutorialOpensTheGreyPaywall() throws Exception {
        // The link's path ends in start2vip, which stores GREY, and after the tutorial
        // ActivityTwoStart opens, which is the grey paywall.
        Activity tutorial = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://omgvpn.example/promo/start2vip")));
        assertEquals(ActivityTutorial.class, tutorial.getClass());
        assertEquals("GREY", storedPaywall());
        tutorial.findViewById(R.id.tutorialNext).performClick();
        assertEquals(ActivityTwoStart.class, AppHost.openNext(tutorial, 1000).get().getClass());
    }

    @Test
    public void deferredAppLinkAlertvipStoresAlert() throws Exception {
        // A deferred link carrying paywall=alertvip stores ALERT and goes straight to the main
        // screen, with no tutorial.
        AppLinkData.setDeferredTargetUriForTesting(Uri.parse("omgvpn://paywall=alertvip"));
        assertEquals(ActivityConnectedSuccess.class, launch().getClass());
        assertEquals("ALERT", storedPaywall());
    }

    @Test
    public void offlineRemoteConfigPostponesAndTheNextLaunchAsksAgain() throws Exception {
        // A host-resolution failure stores POSTPONE_CONFIG_WHITE instead of a final type. The
        // second launch, once the fetch works, replaces it with WHITE, so a postponed value makes
        // the next start ask again.
        FirebaseRemoteConfig.getInstance().setFetchFailureForTesting("Unable to resolve host \"firebaseremoteconfig\"");
        assertEquals(ActivityConnectedSuccess.class, launch().getClass());
        assertEquals("POSTPONE_CONFIG_WHITE", storedPaywall());

        FirebaseRemoteConfig.getInstance().setFetchFailureForTesting(null);
        remoteConfig("paywall_white_enabled", true);
        launch();
        assertEquals("WHITE", storedPaywall());
    }

    @Test
    public void anyOtherRemoteConfigFailureSkips() throws Exception {
        // A failure whose message is not about resolving the host stores SKIP at once, with
        // nothing postponed.
        FirebaseRemoteConfig.getInstance().setFetchFailureForTesting("Too many requests");
        launch();
        assertEquals("SKIP", storedPaywall());
    }

    @Test
    public void laterLaunchesOfANonVipUserAlternatePaywallAndMainScreen() throws Exception {
        // These two values skip the first-run path. As long as the non-VIP flag is unset or true,
        // the launches then alternate between the main screen and the grey paywall, starting with
        // the main screen.
        SharedSettings.Companion.setString(ActivitySplashWithAnimation.KEY_TYPE_OF_PAYWALL, "GREY");
        SharedSettings.Companion.setBoolean(ActivitySplashWithAnimation.KEY_IS_FIRST_RUN, false);
        assertEquals(ActivityConnectedSuccess.class, launch().getClass());
        assertEquals(ActivityTwoStart.class, launch().getClass());
        assertEquals(ActivityConnectedSuccess.class, launch().getClass());

        // Once the user is no longer non-VIP, every launch opens the main screen.
        SharedSettings.Companion.setBoolean("IS_NO_VIP_PREFERECES_KEY", false);
        assertEquals(ActivityConnectedSuccess.class, launch().getClass());
        assertEquals(ActivityConnectedSuccess.class, launch().getClass());
    }

    @Test
    public void installReferrerIsReadFromUtmSourceAndMedium() {
        Bundle details = new Bundle();
        // The referrer is a URL query string: utm_source gives the source and utm_medium gives the
        // medium, while utm_campaign is present but not checked.
        details.putString("install_referrer", "utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale");
        InstallReferrer referrer = new InstallReferrer(new ReferrerDetails(details));
        assertEquals("google", referrer.getInstallReferrerSource());
        assertEquals("cpc", referrer.getInstallReferrerMedium());
    }
}
