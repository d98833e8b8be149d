/*
 * Runs one ping per call as a child process and reads the round trip out of its text output.
 * getPingByServer turns every failure into the largest Double, so a comparison by round trip
 * always ranks a silent server behind any that answers.
 */
package omg.vpn.free.proxy.ping

import java.io.IOException
import omg.vpn.free.proxy.model.serversentity.ServerEntity

/**
 * Measures round trips with the system's ping command.
 */
object PingHelper {

    /**
     * Matches both "time=12.3 ms" and "time<1ms", so a reply under a millisecond reads as 1.
     */
    private val ROUND_TRIP = Regex("time[=<]([0-9.]+) ?ms")

    /**
     * The round trip to the address in milliseconds. An address that does not answer throws.
     */
    fun getPingByArgPing(address: String): Double {
        // Sends one echo and waits two seconds for the reply. Stderr is merged into the output, so
        // a single read collects everything and the child cannot block on a full error pipe.
        val process = ProcessBuilder("ping", "-c", "1", "-W", "2", address)
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        process.waitFor()
        return ROUND_TRIP.find(output)?.groupValues?.get(1)?.toDouble()
            ?: throw IOException("No answer from $address")
    }

    /**
     * The server's round trip, or Double.MAX_VALUE when it does not answer, so it is never the
     * fastest.
     */
    fun getPingByServer(server: ServerEntity): Double =
        try {
            getPingByArgPing(server.ip)
        } catch (e: IOException) {
            Double.MAX_VALUE
        }
}
