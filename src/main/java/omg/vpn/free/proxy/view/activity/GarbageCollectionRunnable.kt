/*
 * Runnable singleton that asks the JVM for a garbage collection, which is only a hint, and
 * swallows any Exception thrown.
 */
package omg.vpn.free.proxy.view.activity

internal object GarbageCollectionRunnable : Runnable {
    override fun run() {
        try {
            System.gc()
        } catch (_: Exception) {
        }
    }
}
