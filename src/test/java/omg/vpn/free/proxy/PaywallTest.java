/*
 * Exercises the three purchase screens and the dialogs shown on the main screen against the
 * Purchases shared instance, whose entitlement premium() sets per test. With no entitlement set, a
 * purchase ends in the UNPAID toast and IS_NO_VIP_PREFERECES_KEY stays true. An active entitlement
 * clears that flag and closes the purchase screen. The white paywall is ActivityMain and its price
 * line is chosen by the white_paywall_subscription_id remote default. The grey paywall is
 * ActivityTwoStart with its button text from remote config. The premium and rate prompts on
 * ActivityConnectedSuccess are timed by the stored key_count_show and KEY_COUNT_START_APP_TAGGER
 * counters, which the tests preset to just below the resume they target. Hold, restored and alert
 * dialogs come from the entitlement state and from the ALERT paywall type.
 */
package omg.vpn.free.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;
import java.util.Collections;
import java.util.Date;
import omg.vpn.free.proxy.util.sharedpr.SharedSettings;
import omg.vpn.free.proxy.view.activity.ActivityConnectedSuccess;
import omg.vpn.free.proxy.view.activity.ActivityMain;
import omg.vpn.free.proxy.view.activity.ActivitySubscribing;
import omg.vpn.free.proxy.view.activity.ActivityTwoStart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The paywalls, the subscription screen, premium status and the prompts, through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    /**
     * The toast every purchase ends in when no active entitlement has been set, which lets a test
     * see that a buy button really started a purchase.
     */
    private static final String UNPAID = "The purchase was not paid: billing is not available";

    @Before
    public void setUp() throws Exception {
        AppHost.startServers();
        AppHost.resetStandIns();
        AppHost.bindableService();
    }

    /**
     * The tests use three combinations: active and renewing for premium, inactive but renewing for
     * a subscription on hold, and inactive and not renewing for a lapsed one. No test passes a
     * billing issue date.
     */
    private static void premium(boolean active, boolean willRenew, Date billingIssue) {
        Purchases.getSharedInstance().setEntitlementForTesting(new EntitlementInfo("premium", active, willRenew, billingIssue));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True means the user is treated as non-VIP; a paid purchase or a restored entitlement sets it
     * to false.
     */
    private static boolean noVip() {
        return SharedSettings.Companion.getBoolean("IS_NO_VIP_PREFERECES_KEY");
    }

    /**
     * The trial line becomes visible only once the price line has been filled, so waiting for it
     * means the text is ready to compare. The test fails if that takes longer than 5 s.
     */
    private static ActivityMain whitePaywall(String subscription) {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("white_paywall_subscription_id", subscription));
        ActivityMain paywall = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(AppHost.runUntil(() -> paywall.findViewById(R.id.trialText).getVisibility() == View.VISIBLE, 5000));
        return paywall;
    }

    @Test
    public void whitePaywallShowsThePriceLineAnswersUnpaidAndLaterOpensTheMainScreen() throws Exception {
        ActivityMain paywall = whitePaywall("month_trial");
        // A subscription id of month_trial gives the monthly price in the line, and buttonStart
        // without an entitlement gives the unpaid toast and leaves the user non-VIP.
        assertEquals("then 9.99 USD / month (if not canceled)", text(paywall, R.id.trialText));
        paywall.findViewById(R.id.buttonStart).performClick();
        assertTrue(AppHost.runUntil(() -> UNPAID.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(noVip());
        // Later opens the main screen and finishes the paywall, so going back does not return to
        // it.
        paywall.findViewById(R.id.buttonLater).performClick();
        assertEquals(ActivityConnectedSuccess.class, AppHost.openNext(paywall, 1000).get().getClass());
        assertTrue(paywall.isFinishing());
    }

    @Test
    public void whitePaywallPeriodFollowsTheSubscriptionWithWeeklyAsDefault() {
        // The price line follows the subscription id: 1_year_ gives the yearly price, and an empty
        // id falls back to the weekly price.
        assertEquals("then 49.99 USD / year (if not canceled)", text(whitePaywall("1_year_"), R.id.trialText));
        assertEquals("then 4.99 USD / week (if not canceled)", text(whitePaywall(""), R.id.trialText));
    }

    @Test
    public void aPaidPurchaseClearsNoVipAndLeavesThePaywall() throws Exception {
        // The entitlement is active before the tap, so the purchase succeeds, leaves the paywall
        // for the main screen and clears the non-VIP flag.
        premium(true, true, null);
        ActivityMain paywall = whitePaywall("1_week_");
        paywall.findViewById(R.id.buttonStart).performClick();
        assertEquals(ActivityConnectedSuccess.class, AppHost.openNext(paywall, 5000).get().getClass());
        assertFalse(noVip());
        assertTrue(paywall.isFinishing());
    }

    @Test
    public void greyPaywallShowsTheRemoteButtonTextBuysAndBackClosesTheApp() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("grey_paywall_button_text", "Try premium"));
        ActivityTwoStart paywall = Robolectric.buildActivity(ActivityTwoStart.class).setup().get();
        // The condition never holds, so this is a fixed 500 ms wait for the remote text to be
        // applied to the button.
        AppHost.runUntil(() -> false, 500);
        assertEquals("Try premium", text(paywall, R.id.buttonStart));
        paywall.findViewById(R.id.buttonStart).performClick();
        assertTrue(AppHost.runUntil(() -> UNPAID.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Back does not return to an earlier screen; the paywall itself finishes.
        paywall.onBackPressed();
        assertTrue(AppHost.runUntil(paywall::isFinishing, 3000));
    }

    @Test
    public void subscriptionScreenShowsPricesRestoresManagesAndCloses() {
        ActivitySubscribing screen = Robolectric.buildActivity(ActivitySubscribing.class).setup().get();
        // The yearly total is compared last among the prices, so once it is filled every price is
        // read. Each period shows its total and a second figure, and the test fixes both strings.
        assertTrue(AppHost.runUntil(() -> !text(screen, R.id.total_price_year).isEmpty(), 5000));
        assertEquals("4.99 USD", text(screen, R.id.total_price_week));
        assertEquals("4.99 USD", text(screen, R.id.premiumOneWeekPrice));
        assertEquals("9.99 USD", text(screen, R.id.total_price_month));
        assertEquals("2.49 USD", text(screen, R.id.premiumOneMonthPrice));
        assertEquals("49.99 USD", text(screen, R.id.total_price_year));
        assertEquals("0.99 USD", text(screen, R.id.premiumOneYearPrice));

        screen.findViewById(R.id.iv_premiumOneYear).performClick();
        assertTrue(AppHost.runUntil(() -> UNPAID.equals(ShadowToast.getTextOfLatestToast()), 5000));

        // Restore shows Loading at once, and the label is restored when the request ends. Without
        // an entitlement the screen stays open.
        screen.findViewById(R.id.restorePurchases).performClick();
        assertEquals("Loading", text(screen, R.id.restorePurchases_text));
        assertTrue(AppHost.runUntil(() -> "Restore purchases".equals(text(screen, R.id.restorePurchases_text)), 5000));
        assertFalse(screen.isFinishing());

        // The manage button opens the store's subscription management page, compared here by its
        // exact address.
        screen.findViewById(R.id.marketPurchasesButton).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions",
                shadowOf(screen).getNextStartedActivity().getData().toString());

        // Close returns RESULT_OK with close set to true. ServersTest relies on this flag to close
        // the server selection behind this screen.
        screen.findViewById(R.id.close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("close", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withPremiumActiveTrialBuysAndRestoreCloses() {
        // With an active entitlement, the trial purchase finishes the screen and clears the
        // non-VIP flag, and Restore on a fresh screen also finishes it.
        premium(true, true, null);
        ActivitySubscribing screen = Robolectric.buildActivity(ActivitySubscribing.class).setup().get();
        assertTrue(AppHost.runUntil(() -> !text(screen, R.id.total_price_month).isEmpty(), 5000));
        screen.findViewById(R.id.trial).performClick();
        assertTrue(AppHost.runUntil(screen::isFinishing, 5000));
        assertFalse(noVip());

        ActivitySubscribing again = Robolectric.buildActivity(ActivitySubscribing.class).setup().get();
        again.findViewById(R.id.restorePurchases).performClick();
        assertTrue(AppHost.runUntil(again::isFinishing, 5000));
    }

    /**
     * Casts the newest dialog, so it must only be called when an AlertDialog was the last one
     * shown; another dialog type would throw.
     */
    private static AlertDialog shownDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void heldEntitlementShowsTheHoldDialogOnceAndTheRestoredDialogOnceAfterIt() {
        // The entitlement is inactive but renewing, so the hold dialog appears. Its positive
        // button opens subscription management.
        premium(false, true, null);
        ActivityController<ActivityConnectedSuccess> main = Robolectric.buildActivity(ActivityConnectedSuccess.class).setup();
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        AlertDialog hold = shownDialog();
        assertEquals("Your subscription is on hold: fix your payment method to keep premium.", message(hold));
        hold.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> false, 100);
        assertEquals("https://play.google.com/store/account/subscriptions",
                shadowOf(main.get()).getNextStartedActivity().getData().toString());
        // The same dialog instance is still the latest after a resume, which proves the hold
        // prompt is shown only once, and the user stays non-VIP.
        main.pause().resume();
        AppHost.runUntil(() -> false, 500);
        assertEquals(hold, shownDialog());
        assertTrue(noVip());

        // Once the entitlement is active again, the next resume shows the restored dialog.
        // Dismissing it clears the non-VIP flag and hides the ads banner, and a further resume
        // shows no new dialog.
        premium(true, true, null);
        main.pause().resume();
        assertTrue(AppHost.runUntil(() -> shownDialog() != hold, 5000));
        AlertDialog restored = shownDialog();
        assertEquals("Your subscription is active again.", message(restored));
        restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> false, 100);
        assertFalse(restored.isShowing());
        assertFalse(noVip());
        assertEquals(View.GONE, main.get().findViewById(R.id.adsBanner).getVisibility());
        main.pause().resume();
        AppHost.runUntil(() -> false, 500);
        assertEquals(restored, shownDialog());
    }

    @Test
    public void aLapsedEntitlementKeepsAdsAndShowsNoDialog() {
        // An inactive, non-renewing entitlement is treated as plain non-premium: no dialog
        // appears, the user stays non-VIP and ads stay visible.
        premium(false, false, null);
        ActivityConnectedSuccess main = Robolectric.buildActivity(ActivityConnectedSuccess.class).setup().get();
        AppHost.runUntil(() -> false, 1000);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(noVip());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adsBanner).getVisibility());
    }

    @Test
    public void premiumDialogOnTheSixthResumeAndRateDialogOnTheTenthAfterFourStarts() {
        // The stored count is one below the resume the test aims at, since setup resumes once.
        // Here that resume brings up the premium dialog, whose start button opens
        // ActivitySubscribing.
        SharedSettings.Companion.setInt("key_count_show", 5);
        ActivityController<ActivityConnectedSuccess> main = Robolectric.buildActivity(ActivityConnectedSuccess.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.start).performClick();
        assertEquals(ActivitySubscribing.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // With only three starts recorded, the resume aimed at the rate dialog shows no dialog
        // with stars.
        SharedSettings.Companion.setInt("key_count_show", 9);
        SharedSettings.Companion.setInt("KEY_COUNT_START_APP_TAGGER", 3);
        main.pause().resume();
        assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.star_1));

        // With four starts recorded, the rate dialog appears, and its rate button opens the store
        // app's details page for this package.
        SharedSettings.Companion.setInt("key_count_show", 19);
        SharedSettings.Companion.setInt("KEY_COUNT_START_APP_TAGGER", 4);
        main.pause().resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=omg.vpn.free.proxy",
                shadowOf(main.get()).getNextStartedActivity().getData().toString());
    }

    /**
     * Reads the top-left pixel of the star's bitmap. The 0 returned for other drawables matches
     * neither star colour, so the runUntil polls below simply keep waiting.
     */
    private static int starColour(android.app.Dialog dialog, int star) {
        android.graphics.drawable.Drawable drawable = ((android.widget.ImageView) dialog.findViewById(star)).getDrawable();
        // Glide clears the view while a new load is under way, so the drawable can be null.
        return drawable instanceof android.graphics.drawable.BitmapDrawable
                ? ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap().getPixel(0, 0) : 0;
    }

    @Test
    public void starsLightUpToTheOneTappedAndEveryPromptCloses() {
        // A count of 29 with four starts brings up both prompts on the same resume; the premium
        // dialog is the one shown just before the rate dialog.
        SharedSettings.Companion.setInt("key_count_show", 29);
        SharedSettings.Companion.setInt("KEY_COUNT_START_APP_TAGGER", 4);
        ActivityController<ActivityConnectedSuccess> main = Robolectric.buildActivity(ActivityConnectedSuccess.class).setup();
        android.app.Dialog rate = ShadowDialog.getLatestDialog();
        android.app.Dialog premium = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        // Tapping a star lights every star up to it and leaves the rest unlit. Tapping star_1
        // afterwards turns star_2 and star_4 back to the unlit colour.
        rate.findViewById(R.id.star_4).performClick();
        assertTrue(AppHost.runUntil(() -> starColour(rate, R.id.star_4) == 0xFFFFC107 && starColour(rate, R.id.star_5) == 0xFF9E9E9E, 5000));
        rate.findViewById(R.id.star_1).performClick();
        assertTrue(AppHost.runUntil(() -> starColour(rate, R.id.star_2) == 0xFF9E9E9E && starColour(rate, R.id.star_4) == 0xFF9E9E9E, 5000));
        rate.findViewById(R.id.cancel).performClick();
        premium.findViewById(R.id.cancel).performClick();
        assertFalse(rate.isShowing() || premium.isShowing());

        // The ALERT paywall combined with a held entitlement first shows the hold dialog. After
        // its negative button, the connect tap shows the premium alert instead of connecting, and
        // that alert's negative button dismisses it.
        SharedSettings.Companion.setString("KEY_TYPE_OF_PAYWALL", "ALERT");
        Purchases.getSharedInstance().setEntitlementForTesting(new EntitlementInfo("premium", false, true, null));
        ActivityConnectedSuccess alerting = Robolectric.buildActivity(ActivityConnectedSuccess.class).setup().get();
        assertTrue(AppHost.runUntil(() -> shownDialog().isShowing() && message(shownDialog()).contains("on hold"), 5000));
        AlertDialog hold = shownDialog();
        hold.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        alerting.findViewById(R.id.startConnection).performClick();
        AlertDialog alert = shownDialog();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.runUntil(() -> false, 100);
        assertFalse(hold.isShowing() || alert.isShowing());
    }

    @Test
    public void rateFallsBackToTheWebListingWithoutAStoreApp() {
        SharedSettings.Companion.setInt("key_count_show", 9);
        SharedSettings.Companion.setInt("KEY_COUNT_START_APP_TAGGER", 4);
        ActivityConnectedSuccess main = Robolectric.buildActivity(ActivityConnectedSuccess.class).setup().get();
        // With activity checking on, only intents that resolve can start, and only the web listing
        // is given a resolving activity, so the store-app intent fails and the rate button falls
        // back to the web address.
        shadowOf(main.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=omg.vpn.free.proxy"));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        ShadowDialog.getLatestDialog().findViewById(R.id.rate).performClick();
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void vipAlertForTheAlertPaywallBuysTheWeeklyPackage() {
        // On the ALERT paywall, a non-premium connect tap shows the premium alert. Its positive
        // button starts the weekly purchase, which ends unpaid here.
        SharedSettings.Companion.setString("KEY_TYPE_OF_PAYWALL", "ALERT");
        ActivityConnectedSuccess main = Robolectric.buildActivity(ActivityConnectedSuccess.class).setup().get();
        AppHost.runUntil(() -> false, 500);
        main.findViewById(R.id.startConnection).performClick();
        AlertDialog alert = shownDialog();
        assertEquals("Get premium to connect: unlimited servers and no ads.", message(alert));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> UNPAID.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
