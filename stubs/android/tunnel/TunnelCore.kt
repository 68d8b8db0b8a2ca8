// Device stand-in: the native tunnel cores of a real build (the V2Ray core under V2rayController, the OpenVPN
// process under VPNHelper) are not built here. This one opens a TCP connection to the server's address, keeps it,
// exchanges small packets with the server (the backend stand-in's server ports echo them back) and counts the bytes
// really exchanged. No device tunnel is created and no app traffic is routed.
package tunnel

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class TunnelCore(host: String, port: Int) {
    private val socket = Socket()
    private val sent = AtomicLong()
    private val received = AtomicLong()

    val bytesOut: Long get() = sent.get()
    val bytesIn: Long get() = received.get()

    @Volatile
    var isOpen = false
        private set

    init {
        // An unreachable address throws here
        socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        socket.soTimeout = CONNECT_TIMEOUT_MS
        isOpen = true
        thread(isDaemon = true, name = "tunnel-$host:$port") { exchange() }
    }

    private fun exchange() {
        val packet = ByteArray(PACKET_SIZE) { it.toByte() }
        val buffer = ByteArray(PACKET_SIZE)
        try {
            val output = socket.getOutputStream()
            val input = socket.getInputStream()
            while (isOpen) {
                output.write(packet)
                output.flush()
                sent.addAndGet(packet.size.toLong())
                var got = 0
                while (got < packet.size) {
                    val n = input.read(buffer, 0, packet.size - got)
                    if (n < 0) throw IOException("Connection closed by server")
                    got += n
                    received.addAndGet(n.toLong())
                }
                Thread.sleep(INTERVAL_MS)
            }
        } catch (e: Exception) {
            // Closed by close() or lost
        } finally {
            close()
        }
    }

    fun close() {
        isOpen = false
        try {
            socket.close()
        } catch (_: IOException) {
        }
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 3000
        private const val PACKET_SIZE = 512
        private const val INTERVAL_MS = 250L
    }
}
