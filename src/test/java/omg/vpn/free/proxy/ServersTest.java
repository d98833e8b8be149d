/*
 * Checks the backend calls on Requester and then the ActivityServerSelection screen, using the
 * default data set by resetStandIns. In that data the free list starts with 1 Germany and 2
 * Netherlands, the premium list has 11 Japan and 12 United Kingdom, and the client country is us.
 * The selection screen is opened in non-VIP or VIP mode through newIntent. A non-VIP row pick
 * sends the user to ActivitySubscribing, while a VIP pick or the optimal choice finishes the
 * screen with the ServerEntity under extra_server, which result reads back. Ping results are
 * checked as row text, and the PingCheckHelper threads are counted to show they are started and
 * stopped with the screen.
 */
package omg.vpn.free.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import omg.vpn.free.proxy.view.views.CustomCheck;
import omg.vpn.free.proxy.model.serversentity.ServerEntity;
import omg.vpn.free.proxy.server.Requester;
import omg.vpn.free.proxy.view.activity.ActivityServerSelection;
import omg.vpn.free.proxy.view.activity.ActivitySubscribing;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The backend API through the stand-in, and the server selection screen with its pings. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {

    /**
     * No VPN consent or bound service is set up, because these tests never start a connection.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.startServers();
        AppHost.resetStandIns();
    }

    @Test
    public void backendGivesFreeAndPremiumListsAndTheClientCountry() {
        // The three requests can answer in any order, so only the set of answers is checked.
        List<String> answers = new ArrayList<>();
        Requester.Companion.getINSTANCE().getBasicServer().subscribe(list -> answers.add(list.getServers().get(0).getTitle()));
        Requester.Companion.getINSTANCE().getPremiumSever().subscribe(list -> answers.add(list.getServers().get(0).getTitle()));
        Requester.Companion.getINSTANCE().getCountry().subscribe(body -> answers.add(body.string()));
        assertTrue(AppHost.runUntil(() -> answers.size() == 3, 10000));
        assertTrue(answers.containsAll(List.of("1 Germany", "11 Japan", "us")));
    }

    /**
     * Fails the test unless the list shows three rows within 10 s, which both the free and the VIP
     * data give here.
     */
    private static ActivityServerSelection selection(boolean notPremium) {
        ActivityServerSelection screen = Robolectric.buildActivity(ActivityServerSelection.class,
                ActivityServerSelection.Companion.newIntent(RuntimeEnvironment.getApplication(), notPremium)).setup().get();
        RecyclerView list = screen.findViewById(R.id.serversView);
        assertTrue(AppHost.runUntil(() -> list.getChildCount() == 3, 10000));
        return screen;
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Waits up to 2 s for the screen to finish and returns the server it sent back under
     * extra_server, the same key ConnectTest uses to answer the main screen.
     */
    private static ServerEntity result(Activity screen) {
        assertTrue(AppHost.runUntil(screen::isFinishing, 2000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return (ServerEntity) shadowOf(screen).getResultIntent().getSerializableExtra("extra_server");
    }

    @Test
    public void freeListShowsServersWithPingsAndTheOptimalChoiceReturnsTheFirstServer() {
        ActivityServerSelection screen = selection(true);
        RecyclerView list = screen.findViewById(R.id.serversView);
        assertEquals("2 Netherlands", text(list.getChildAt(1), R.id.countryServerIndicator));
        // Each ping is shown as a number followed by " ms", and the first row and the optimal
        // choice are both checked before the tap.
        assertTrue(AppHost.runUntil(() -> text(list.getChildAt(0), R.id.serverPing).endsWith(" ms")
                && text(screen.findViewById(R.id.fastest_server_root), R.id.serverPing).endsWith(" ms"), 15000));
        screen.findViewById(R.id.fastest_server_root).performClick();
        assertEquals("1 Germany", result(screen).getTitle());
    }

    @Test
    public void aNonVipRowPickOpensTheSubscriptionScreenWhoseCloseClosesTheSelection() {
        ActivityServerSelection screen = selection(true);
        ((RecyclerView) screen.findViewById(R.id.serversView)).getChildAt(1).performClick();
        Intent subscribing = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivitySubscribing.class.getName(), subscribing.getComponent().getClassName());
        shadowOf(screen).receiveResult(subscribing, Activity.RESULT_OK, new Intent().putExtra("close", true));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aVipRowPickReturnsThatServer() {
        ActivityServerSelection screen = selection(false);
        ((RecyclerView) screen.findViewById(R.id.serversView)).getChildAt(1).performClick();
        assertEquals("12 United Kingdom", result(screen).getTitle());
    }

    @Test
    public void aSecondVipPickMovesTheCheckFromTheFirst() {
        ActivityServerSelection screen = selection(false);
        RecyclerView list = screen.findViewById(R.id.serversView);
        // Both picks set a result and the last one wins, while the check moves from the first row
        // to the second.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        assertEquals(List.of(false, true), List.of(((CustomCheck) list.getChildAt(0).findViewById(R.id.selectOptimalServer)).isChecked(),
                ((CustomCheck) list.getChildAt(1).findViewById(R.id.selectOptimalServer)).isChecked()));
        assertEquals("12 United Kingdom", result(screen).getTitle());
    }

    /**
     * Counts every live thread with this name in the JVM, so callers compare against a baseline
     * taken before the screen opens.
     */
    private static long pingThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("PingCheckHelper")).count();
    }

    @Test
    public void theScreenKeepsOnePingThreadForTheSelectedServerAndEndsBothWhenClosed() {
        long before = pingThreads();
        // Built without an intent, so the screen opens in its default mode.
        ActivityController<ActivityServerSelection> controller = Robolectric.buildActivity(ActivityServerSelection.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.serversView);
        assertTrue(AppHost.runUntil(() -> list.getChildCount() == 3, 10000));
        controller.get().findViewById(R.id.fastest_server_root).performClick();
        // Choosing the optimal server leaves exactly two ping threads more than before, and
        // destroying the screen must bring the count back to the baseline within 2 s.
        assertEquals(2, pingThreads() - before);
        controller.pause().stop().destroy();
        assertTrue(AppHost.runUntil(() -> pingThreads() == before, 2000));
    }

    @Test
    public void anEmptyListWarnsOnTheOptimalChoice() throws Exception {
        // Empty lists and no country ranges, so the optimal choice has nothing to pick.
        AppHost.useDataText("{\"countries\": [], \"free\": [], \"premium\": []}");
        List<Throwable> crashes = new ArrayList<>();
        // Robolectric runs the main looper on the test thread, so an exception thrown while
        // handling the tap is collected here and the test checks that there were none.
        Thread.currentThread().setUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        ActivityServerSelection screen = Robolectric.buildActivity(ActivityServerSelection.class).setup().get();
        AppHost.runUntil(() -> false, 1000);
        screen.findViewById(R.id.fastest_server_root).performClick();
        assertEquals("No servers are available right now", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), crashes);
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
    }
}
