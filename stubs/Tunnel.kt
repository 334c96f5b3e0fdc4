// Stand-in for the VPN tunnel device, which a device's kernel provides and the JVM lacks.
// Robolectric shadows let FilterService's own code run unchanged: VpnService.Builder accepts its
// settings and establishes an in-memory tun device; android.system.Os reads, writes and polls
// in-memory packet queues (the tun and the stop pipe). The tun's other side is Android's network
// stack: lookup() writes an app's query into it and reads back the reply.
package stubs

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import com.dorlarex.adblock.FilterService
import com.dorlarex.adblock.core.DnsPacket
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowService

object Tunnel {

    /** Packets waiting to be read from one file descriptor; closed once its writer is. */
    class Queue { val packets = ArrayDeque<ByteArray>(); var closed = false }
    /** What reading a descriptor takes from, and what writing it adds to. */
    class Chan(val input: Queue?, val output: Queue?)

    val lock = Object()
    val chans = ConcurrentHashMap<FileDescriptor, Chan>()
    /** The established tun, from the service's side. */
    @Volatile var device: Chan? = null

    private var service: ServiceController<FilterService>? = null
    private var startId = 0

    /** Android's part: each intent that startService was asked for reaches the one FilterService. */
    fun deliver(app: Application) {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return
            val s = service ?: Robolectric.buildService(FilterService::class.java, i).create().also { service = it }
            s.withIntent(i).startCommand(0, ++startId)
        }
    }

    /** A fresh device, as after a reboot: no service, no tun. */
    fun reset() { service = null; device = null; TunVpn.consent = null }

    val running: FilterService? get() = service?.get()

    fun establish(): ParcelFileDescriptor {
        val f = File.createTempFile("tun", null).apply { deleteOnExit() }
        val pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE)
        val dev = Chan(Queue(), Queue())
        chans[pfd.fileDescriptor] = dev
        device = dev
        return pfd
    }

    /** An app's lookup of [name]: the reply packet from the tunnel, or null after 10 s. */
    fun lookup(name: String, type: Int = DnsPacket.TYPE_A): ByteArray? = synchronized(lock) {
        val dev = device ?: return null
        dev.input!!.packets.add(packet(dns(name, type)))
        lock.notifyAll()
        val until = System.currentTimeMillis() + 10_000
        while (dev.output!!.packets.isEmpty() && System.currentTimeMillis() < until) lock.wait(50)
        dev.output.packets.removeFirstOrNull()
    }

    /** A reply in words: "blocked 0.0.0.0", the address, "no records", "NXDOMAIN" or "SERVFAIL". */
    fun words(reply: ByteArray?): String {
        if (reply == null) return "no reply"
        val rcode = reply[31].toInt() and 0xF
        val count = reply[35].toInt()
        val addr = InetAddress.getByAddress(reply.copyOfRange(reply.size - 4, reply.size)).hostAddress
        return when {
            rcode == 3 -> "NXDOMAIN"
            rcode == 2 -> "SERVFAIL"
            count == 0 -> "no records"
            addr == "0.0.0.0" -> "blocked 0.0.0.0"
            else -> addr
        }
    }

    /** A DNS query message for [name] and [type], recursion desired. */
    fun dns(name: String, type: Int, id: Int = 0x1234): ByteArray {
        val o = ByteArrayOutputStream()
        o.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        for (l in name.split('.')) { o.write(l.length); o.write(l.toByteArray()) }
        o.write(byteArrayOf(0, (type shr 8).toByte(), type.toByte(), 0, 1))
        return o.toByteArray()
    }

    /** [dns] in an IPv4/UDP packet from an app (10.215.173.1:40000) to the tunnel's resolver. */
    fun packet(dns: ByteArray): ByteArray {
        // wrap answers a query, so it is handed one from the resolver to the app.
        val from = DnsPacket.Query(byteArrayOf(10, -41, -83, 2), byteArrayOf(10, -41, -83, 1), 53, 40000, 0, 0, "", 0, 0)
        return DnsPacket.wrap(from, dns)
    }
}

/** VpnService.Builder: the framework's versions of these need Android-only InetAddress methods or a package manager. */
@Implements(VpnService.Builder::class)
class TunBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    @Implementation fun addAddress(a: String, prefix: Int) = real
    @Implementation fun addDnsServer(a: String) = real
    @Implementation fun addRoute(a: String, prefix: Int) = real
    @Implementation fun addDisallowedApplication(p: String) = real
    @Implementation fun establish(): ParcelFileDescriptor = Tunnel.establish()
}

/** VpnService: protect(DatagramSocket) reads an Android-only DatagramSocket method. */
@Implements(VpnService::class)
class TunVpn : ShadowService() {
    @Implementation fun protect(s: DatagramSocket) = true

    companion object {
        /** What prepare answers: an intent while the user's consent is still needed. */
        var consent: Intent? = null

        @JvmStatic @Implementation fun prepare(ctx: Context): Intent? = consent
    }
}

/** android.system.Os, for the calls FilterService makes, over Tunnel's packet queues. */
@Implements(Os::class)
class TunOs {
    companion object {
        private val lock get() = Tunnel.lock

        @JvmStatic @Implementation
        fun pipe(): Array<FileDescriptor> {
            val q = Tunnel.Queue()
            val r = FileDescriptor()
            val w = FileDescriptor()
            Tunnel.chans[r] = Tunnel.Chan(q, null)
            Tunnel.chans[w] = Tunnel.Chan(null, q)
            return arrayOf(r, w)
        }

        /** Waits, as the kernel does, until a descriptor has a packet or its writer has closed. */
        @JvmStatic @Implementation
        fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
            val until = if (timeoutMs < 0) Long.MAX_VALUE else System.currentTimeMillis() + timeoutMs
            synchronized(lock) {
                while (true) {
                    var n = 0
                    for (p in fds) {
                        val q = Tunnel.chans[p.fd]?.input
                        p.revents = when {
                            q == null -> OsConstants.POLLNVAL
                            q.packets.isNotEmpty() -> OsConstants.POLLIN
                            q.closed -> OsConstants.POLLHUP
                            else -> 0
                        }.toShort()
                        if (p.revents.toInt() != 0) n++
                    }
                    if (n > 0 || System.currentTimeMillis() >= until) return n
                    lock.wait(50)
                }
            }
        }

        @JvmStatic @Implementation
        fun read(fd: FileDescriptor, buf: ByteArray, off: Int, len: Int): Int = synchronized(lock) {
            val p = Tunnel.chans[fd]?.input?.packets?.removeFirstOrNull()
                ?: throw ErrnoException("read", OsConstants.EAGAIN)
            p.copyInto(buf, off, 0, minOf(len, p.size))
            minOf(len, p.size)
        }

        @JvmStatic @Implementation
        fun write(fd: FileDescriptor, buf: ByteArray, off: Int, len: Int): Int = synchronized(lock) {
            val q = Tunnel.chans[fd]?.output ?: throw ErrnoException("write", OsConstants.EBADF)
            q.packets.add(buf.copyOfRange(off, off + len))
            lock.notifyAll()
            len
        }

        @JvmStatic @Implementation
        fun close(fd: FileDescriptor) = synchronized(lock) {
            Tunnel.chans.remove(fd)?.output?.closed = true
            lock.notifyAll()
        }
    }
}
