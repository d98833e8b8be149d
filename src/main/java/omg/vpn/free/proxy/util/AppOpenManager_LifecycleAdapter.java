/*
 * Routes lifecycle events of an observed owner to the AppOpenManager receiver, so that ON_START
 * calls its onStart and ON_STOP its onStop, each only when any given logger approves the call.
 */
package omg.vpn.free.proxy.util;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenManager mReceiver;

    AppOpenManager_LifecycleAdapter(AppOpenManager appOpenManager) {
        this.mReceiver = appOpenManager;
    }

    @Override // androidx.lifecycle.GeneratedAdapter
    public void callMethods(LifecycleOwner lifecycleOwner, Lifecycle.Event event, boolean onAny, MethodCallsLogger methodCallsLogger) {
        // Without a logger every call is approved
        boolean hasLogger = methodCallsLogger != null;
        // The receiver has no handlers for the any-event pass, so that pass does nothing.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || methodCallsLogger.approveCall("onStart", 1)) {
                this.mReceiver.onStart();
                return;
            }
            return;
        }
        // Events other than start or stop, such as ON_RESUME, end here and are ignored.
        if (event != Lifecycle.Event.ON_STOP || (hasLogger && !methodCallsLogger.approveCall("onStop", 1))) {
            return;
        }
        this.mReceiver.onStop();
    }
}
