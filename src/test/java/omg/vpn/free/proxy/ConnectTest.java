/*
 * Drives the main connection screen end to end under Robolectric: each test writes a server list
 * with serve, whose entries are built by server, opens ActivityConnectedSuccess with open, taps
 * its buttons and then polls with AppHost.runUntil until a text view, a toast or a started
 * activity changes. setUp must run before every test so the servers are up, AppHost state is
 * reset, VPN consent is granted and the bound VpnOmgService is held in service. The assertions ask
 * that service whether the connection id stored under key_id_connection is active. The helpers
 * text, connected and connect all read whichever activity the screen field holds at the time.
 */
package omg.vpn.free.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;
import java.util.Collections;
import omg.vpn.free.proxy.model.serversentity.ServerEntity;
import omg.vpn.free.proxy.util.sharedpr.SharedSettings;
import omg.vpn.free.proxy.view.activity.ActivityConnectedSuccess;
import omg.vpn.free.proxy.view.activity.ActivityServerSelection;
import omg.vpn.free.proxy.view.activity.ActivitySubscribing;
import omg.vpn.free.proxy.vpn.VpnOmgService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Connect, disconnect and change location on the main screen, through VpnOmgService and ss-server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Captured once in setUp; the tests only query it with the connection id read from
     * SharedSettings, so it must be the instance the screen binds to.
     */
    private VpnOmgService service;
    /**
     * Reassigned by open and again by reopeningTheScreenWhileConnectedShowsItConnected, so the
     * helpers below always act on the newest activity.
     */
    private ActivityConnectedSuccess screen;

    /**
     * Consent is granted here for every test, so a test that needs the consent prompt must undo it
     * first, as deniedVpnPermissionEndsAsAFailedStart does with ShadowVpnService.reset.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.startServers();
        AppHost.resetStandIns();
        AppHost.grantVpn();
        service = AppHost.bindableService();
    }

    static String server(int id, String title, String ip, String backups, String country) {
        return "{\"id\": " + id + ", \"title\": \"" + title + "\", \"ip\": \"" + ip + "\", \"port\": " + AppHost.SS_PORT
                + ", \"password\": \"omg-vpn-password\", \"backup\": [" + backups + "], \"country_code\": \"" + country + "\"}";
    }

    static void serve(String clientCountry, String... free) throws Exception {
        AppHost.useDataText("{\"countries\": [{\"from\": \"127.0.0.0\", \"to\": \"127.255.255.255\", \"country\": \""
                + clientCountry + "\"}], \"free\": [" + String.join(",", free) + "], \"premium\": []}");
    }

    private void open() {
        screen = Robolectric.buildActivity(ActivityConnectedSuccess.class).setup().get();
        // The condition is never true, so this call only waits the full 300 ms before the test
        // starts tapping.
        AppHost.runUntil(() -> false, 300);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Polls for up to 20 s and returns false on timeout instead of throwing, so each caller
     * decides what to assert.
     */
    private boolean connected() {
        return AppHost.runUntil(() -> "Connected".equals(text(R.id.connectedTextView)), 20000);
    }

    private void connect() {
        screen.findViewById(R.id.startConnection).performClick();
        assertTrue(connected());
    }

    /**
     * The user is in us, so the us server is skipped, and cn is skipped as well, which leaves only
     * de for the indicator to show.
     */
    @Test
    public void connectPicksTheFastestServerOutsideTheUsersCountryAndCn() throws Exception {
        serve("us", server(1, "1 United States", "127.0.0.1", "", "us"), server(2, "2 China", "127.0.0.1", "", "cn"),
                server(3, "3 Germany", "127.0.0.1", "", "de"));
        open();
        connect();
        assertEquals("DE", text(R.id.countryServerIndicator));
        assertTrue(service.isConnectionActive(SharedSettings.Companion.getString("key_id_connection")));
        // The elapsed-time text is read, then read again 1.5 s later, and the two must differ,
        // which shows the connected timer keeps ticking.
        String time = text(R.id.connectedTime);
        AppHost.runUntil(() -> false, 1500);
        assertNotEquals(time, text(R.id.connectedTime));
    }

    /**
     * For a user in cn, the cn server is chosen even though the de server comes first in the list.
     */
    @Test
    public void usersInCnGetTheFirstCnServer() throws Exception {
        serve("cn", server(1, "1 Germany", "127.0.0.1", "", "de"), server(2, "2 China", "127.0.0.1", "", "cn"));
        open();
        connect();
        assertEquals("CN", text(R.id.countryServerIndicator));
    }

    /**
     * A cn user with only a de server has nothing to try, and an empty list fails the same way.
     * The final serve and connect show that neither failed tap leaves the button unusable, and
     * that the new list is read on the next tap.
     */
    @Test
    public void noServerToTryEndsDisconnectedAndTheNextTapConnects() throws Exception {
        serve("cn", server(1, "1 Germany", "127.0.0.1", "", "de"));
        open();
        screen.findViewById(R.id.startConnection).performClick();
        AppHost.runUntil(() -> false, 3000);
        assertEquals("Disconnected", text(R.id.connectedTextView));
        serve("us");
        screen.findViewById(R.id.startConnection).performClick();
        AppHost.runUntil(() -> false, 3000);
        assertEquals("Disconnected", text(R.id.connectedTextView));
        serve("us", server(1, "1 Germany", "127.0.0.1", "", "de"));
        connect();
    }

    @Test
    public void aMainHostThatIsDownIsReplacedByItsBackups() throws Exception {
        serve("us", server(1, "1 Germany", "127.0.0.2", "\"127.0.0.3\", \"127.0.0.1\"", "de"));
        open();
        connect();
    }

    /**
     * With the main host and its only backup both unreachable, the attempt ends in the Connect
     * error toast and the status returns to Disconnected.
     */
    @Test
    public void everyHostDownEndsInConnectError() throws Exception {
        serve("us", server(1, "1 Germany", "127.0.0.2", "\"127.0.0.3\"", "de"));
        open();
        screen.findViewById(R.id.startConnection).performClick();
        assertTrue(AppHost.runUntil(() -> "Connect error".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals("Disconnected", text(R.id.connectedTextView));
    }

    @Test
    public void deniedVpnPermissionEndsAsAFailedStart() throws Exception {
        org.robolectric.shadows.ShadowVpnService.reset();
        serve("us", server(1, "1 Germany", "127.0.0.1", "\"127.0.0.1\"", "de"));
        open();
        screen.findViewById(R.id.startConnection).performClick();
        // Consent is asked for twice before the start is given up: each pass waits for the next
        // consent activity and answers it with RESULT_CANCELED.
        for (int i = 0; i < 2; i++) {
            Intent[] consent = new Intent[1];
            assertTrue(AppHost.runUntil(() -> (consent[0] = shadowOf(screen).getNextStartedActivity()) != null, 20000));
            shadowOf(screen).receiveResult(consent[0], Activity.RESULT_CANCELED, null);
        }
        assertTrue(AppHost.runUntil(() -> "Connect error".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(service.isConnectionActive(SharedSettings.Companion.getString("key_id_connection")));
    }

    @Test
    public void anUnboundServiceEndsAsAFailedStart() throws Exception {
        // Binding to VpnOmgService now fails, so the start must end in the same error toast as a
        // denied consent.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), VpnOmgService.class));
        serve("us", server(1, "1 Germany", "127.0.0.1", "\"127.0.0.1\"", "de"));
        open();
        screen.findViewById(R.id.startConnection).performClick();
        assertTrue(AppHost.runUntil(() -> "Connect error".equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void disconnectAfterConfirmingAndCancelKeepsTheConnection() throws Exception {
        serve("us", server(1, "1 Germany", "127.0.0.1", "", "de"));
        open();
        connect();
        screen.findViewById(R.id.endConnection).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel must leave the connection up; the 3 s wait gives a wrongly started disconnect
        // time to show.
        dialog.findViewById(R.id.cancel).performClick();
        AppHost.runUntil(() -> false, 3000);
        assertEquals("Connected", text(R.id.connectedTextView));

        screen.findViewById(R.id.endConnection).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.disconnect).performClick();
        assertTrue(AppHost.runUntil(() -> "Disconnected".equals(text(R.id.connectedTextView)), 20000));
        // A real disconnect also resets the timer text to zeros and leaves the service with no
        // active connection.
        assertEquals("00:00:00", text(R.id.connectedTime));
        assertFalse(service.isConnectionActive(SharedSettings.Companion.getString("key_id_connection")));
    }

    @Test
    public void changeLocationReconnectsToThePickedServerAndOffersASubscription() throws Exception {
        serve("us", server(1, "1 Germany", "127.0.0.1", "", "de"));
        open();
        connect();
        // Change location starts ActivityServerSelection, and the test answers it as that screen
        // would, with the picked ServerEntity under extra_server.
        screen.findViewById(R.id.changeLocation).performClick();
        Intent selection = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityServerSelection.class.getName(), selection.getComponent().getClassName());

        ServerEntity japan = new ServerEntity(11, "11 Japan", "127.0.0.1", AppHost.SS_PORT, "omg-vpn-password",
                Collections.emptyList(), "jp");
        shadowOf(screen).receiveResult(selection, Activity.RESULT_OK, new Intent().putExtra("extra_server", japan));
        // Handling the picked server first starts ActivitySubscribing, and the switch to the JP
        // server then continues without further input.
        assertEquals(ActivitySubscribing.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppHost.runUntil(() -> "JP".equals(text(R.id.countryServerIndicator)) && "Connected".equals(text(R.id.connectedTextView)), 20000));
    }

    @Test
    public void reopeningTheScreenWhileConnectedShowsItConnected() throws Exception {
        serve("us", server(1, "1 Germany", "127.0.0.1", "", "de"));
        open();
        connect();
        // The controller is built before finish, and the new instance has to show Connected from
        // the state the service still holds, without a new tap.
        ActivityController<ActivityConnectedSuccess> again = Robolectric.buildActivity(ActivityConnectedSuccess.class);
        screen.finish();
        screen = again.setup().get();
        assertTrue(connected());
    }
}
