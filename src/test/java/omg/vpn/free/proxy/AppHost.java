/*
 * Prepares what the tests need from outside the app. That means an ss-server process and a local
 * API server, each started once per JVM, and a temporary data file that the API server reads and
 * that tests can overwrite. It also covers Robolectric setup for VPN consent, the service binding
 * and the process lifecycle. Further helpers drive the main looper in real time while waiting for
 * asynchronous results, open the activity a screen has launched, and collect the texts a screen
 * shows. startServers must run before useData and useDataText, because they write to the file
 * named by a system property that only startServers sets.
 */
package omg.vpn.free.proxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import com.facebook.applinks.AppLinkData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.revenuecat.purchases.Purchases;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import omg.vpn.free.proxy.vpn.VpnOmgService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;
import vpnapi.VpnApiServer;

/**
 * Does the host's part around the app: the API stand-in and ss-server on loopback, the VPN
 * consent, the service binding and the process lifecycle that Android would give it.
 */
public final class AppHost {
    /**
     * The system property that holds the API server's URL. Once it is set, startServers treats the
     * server as already running.
     */
    public static final String API_URL = "omg.vpn.free.proxy.api_url";
    /**
     * The system property that names the temporary file the API server reads.
     */
    private static final String DATA_FILE = "omg.vpn.free.proxy.api_data";
    /**
     * The loopback port where startServers expects or starts ss-server. Tests put the same port in
     * their VPN configs.
     */
    public static final int SS_PORT = 8388;

    private AppHost() {}

    /** Starts ss-server and the API stand-in once per test run, serving a copy of the data file. */
    public static synchronized void startServers() throws IOException, InterruptedException {
        // A server already answering on the port, such as one started by an earlier test class in
        // this JVM, is reused rather than started twice.
        if (!answers("127.0.0.1", SS_PORT)) {
            Process server = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", String.valueOf(SS_PORT),
                    "-k", "omg-vpn-password", "-m", "aes-256-cfb").inheritIO().start();
            // The shutdown hook kills the child process when the JVM exits, so it does not outlive
            // the test run.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls every 50 ms, at most 100 times, until the port accepts connections, and then
            // goes on either way.
            for (int i = 0; i < 100 && !answers("127.0.0.1", SS_PORT); i++) Thread.sleep(50);
        }
        if (System.getProperty(API_URL) == null) {
            // The API server gets a temporary copy rather than the source file, so useData can
            // overwrite it without touching stubs/vpnapi/servers.json.
            File data = File.createTempFile("servers", ".json");
            data.deleteOnExit();
            System.setProperty(DATA_FILE, data.getPath());
            useData(Paths.get("stubs/vpnapi/servers.json"));
            // Port 0 lets the system pick a free port. The resulting URL is published through the
            // API_URL property.
            System.setProperty(API_URL, new VpnApiServer(data, 0).start().getUrl());
        }
    }

    /** Puts the shared stand-ins back as a new user finds them. */
    public static void resetStandIns() throws IOException {
        // Each step undoes what an earlier test may have set: the entitlement, the paywall keys'
        // remote config defaults, a fetch failure, a deferred app link and the server data.
        Purchases.getSharedInstance().setEntitlementForTesting(null);
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Map<String, Object> none = new HashMap<>();
        for (String key : new String[] {"paywall_grey_enabled", "paywall_white_enabled", "white_paywall_subscription_id",
                "grey_paywall_subscription_id", "grey_paywall_button_text"}) {
            none.put(key, "");
        }
        config.setDefaultsAsync(none);
        config.setFetchFailureForTesting(null);
        AppLinkData.setDeferredTargetUriForTesting(null);
        useData(Paths.get("stubs/vpnapi/servers.json"));
    }

    /** Makes the API stand-in serve this data from now on. */
    public static void useData(Path source) throws IOException {
        // Overwrites the whole file, so data from an earlier call never mixes in.
        Files.write(Paths.get(System.getProperty(DATA_FILE)), Files.readAllBytes(source));
    }

    public static void useDataText(String json) throws IOException {
        // Same as useData but from text, encoded with the platform's default charset.
        Files.write(Paths.get(System.getProperty(DATA_FILE)), json.getBytes());
    }

    /**
     * True when a TCP connection succeeds within 500 ms. Refusal, timeout and any other
     * IOException give false.
     */
    public static boolean answers(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The user has granted the VPN permission before. */
    public static void grantVpn() {
        // VpnService.prepare then returns null, which the platform uses to mean no consent dialog
        // is needed.
        ShadowVpnService.setPrepareResult(null);
    }

    /** Creates VpnOmgService and hands its binder to whoever binds it, as Android does. */
    public static VpnOmgService bindableService() {
        // Runs the service through onCreate. Its onBind answers an intent without the VpnService
        // action with LocalBinder, and that binder is registered below.
        VpnOmgService service = Robolectric.setupService(VpnOmgService.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VpnOmgService.class);
        // Robolectric then hands this same binder to any bindService call with a matching intent
        // instead of creating a second service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), VpnOmgService.class),
                service.onBind(intent));
        return service;
    }

    /** Starts the process lifecycle, as the manifest's provider does. */
    public static void startProcessLifecycle() {
        // Installing the provider initialises ProcessLifecycleOwner, whose lifecycle then follows
        // the activities that tests start and stop, so AppOpenManager receives its events.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "omg.vpn.free.proxy.lifecycle-process");
    }

    /** Runs the main thread, its clock moving on, until the condition holds or time runs out. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time, while each pass moves the main looper's clock on by 100
        // ms. Because each pass also sleeps at least 10 ms, a 2000 ms timeout allows at most about
        // 200 passes and moves the looper clock by up to about 20 s.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                // The short real sleep gives work on other threads time to progress between
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it, and stops waiting.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // A final check catches a condition that became true during the last sleep. Passing an
        // always-false condition simply idles for the whole timeout.
        return condition.getAsBoolean();
    }

    /** The screen that the activity asked Android to open next, opened as Android would. */
    public static ActivityController<? extends Activity> openNext(Activity from, long timeoutMs) throws ClassNotFoundException {
        // A one-element array lets the lambda hand the found intent out.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so polling stops at the first one.
        // The method returns null when no start happens in time.
        if (!runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs)) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible, with this intent as
        // its own.
        return Robolectric.buildActivity(type, next[0]).setup();
    }

    /** The texts that the screen shows. */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also checks the ancestors, so a hidden view and its whole subtree are skipped.
        if (!view.isShown()) return;
        // Empty texts are left out. The texts come in depth-first order of the view tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
