/*
 * A DNS-only VPN service that answers queries for listed names itself and forwards all other
 * queries to a real resolver. onStartCommand calls start(), which opens a tunnel routing just one
 * DNS address, watches networks, may launch a list-fetch thread, and starts a reader thread. The
 * reader polls the tunnel and a stop pipe, parses each packet and hands the query to a worker
 * pool, where answer() builds a reply and writes it back under a shared lock. Connectivity
 * callbacks keep the chosen network and its resolvers current for the workers. shutdown() closes
 * the stop pipe first, which wakes the reader, then stops the pool and fetcher and closes the
 * tunnel.
 */
package com.dorlarex.adblock

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log
import com.dorlarex.adblock.core.DnsPacket
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class FilterService : VpnService() {

    /**
     * A non-null tun means the filter is up: onStartCommand skips start() and the fetch loop keeps
     * going only while it is set.
     */
    private var tun: ParcelFileDescriptor? = null
    private var pool: ThreadPoolExecutor? = null
    /**
     * Write end of the stop pipe; closing it in shutdown wakes the reader's poll, which then
     * returns.
     */
    private var stopWrite: FileDescriptor? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    @Volatile private var fetcher: Thread? = null

    // Underlying network and its upstream resolvers, maintained
    // event-driven by the connectivity callback. Read/written on
    // the callbacks' binder threads, read on workers.
    @Volatile private var network: Network? = null
    @Volatile private var upstreams: List<InetAddress> = emptyList()
    /**
     * Last validated flag seen per network, so onCapabilitiesChanged re-ranks only when that flag
     * flips.
     */
    private val validated = ConcurrentHashMap<Network, Boolean>()
    /**
     * Networks reported by onLost; refresh() never picks a network in this set.
     */
    private val lostNets = Collections.newSetFromMap(ConcurrentHashMap<Network, Boolean>())

    /**
     * Blocker.init runs on every command, including the stop action, before Blocker state is
     * touched.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Blocker.init(this)
        when (intent?.action) {
            ACTION_STOP -> {
                shutdown()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // A repeated start while the tunnel is up does not rebuild it; it only reports the change.
        if (tun == null && !start()) {
            stopSelf()
            return START_NOT_STICKY
        }
        Blocker.changed()
        return START_STICKY
    }

    /**
     * On failure this sets Blocker.wanted to false and leaves a reason in offWhy, then returns
     * false so the caller stops the service.
     */
    private fun start(): Boolean {
        // Not yet permitted (revoked, or consent never obtained): report and stop
        if (prepare(this) != null) {
            Blocker.wanted = false
            Blocker.offWhy = "Android needs your OK first: turn it on again."
            return false
        }
        // With a single /32 route to DNS_ADDR, only traffic sent to that address enters the
        // tunnel. This app is excluded from the tunnel. Allowing AF_INET6 keeps IPv6 traffic from
        // being blocked by a tunnel that has no IPv6 route. Non-blocking mode is why readLoop
        // polls and tolerates EAGAIN.
        val builder = Builder()
            .setSession("Blocker")
            .addAddress(TUN_ADDR, 32)
            .addDnsServer(DNS_ADDR)
            .addRoute(DNS_ADDR, 32) // DNS only; the rest of the device is untouched
            .addDisallowedApplication(packageName)
            .allowFamily(OsConstants.AF_INET6)
            .setBlocking(false)
            .setMtu(1500)
            .setConfigureIntent(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .setMetered(false)
        // A failed or refused establish counts as no tunnel
        val descriptor = try {
            builder.establish()
        } catch (e: Exception) {
            Log.e(TAG, "establish failed", e)
            null
        }
        if (descriptor == null) {
            Blocker.wanted = false
            Blocker.offWhy = "Android did not let the blocker start. Try again."
            return false
        }
        // tun is set before the fetcher starts, because its loop ends as soon as tun is null.
        tun = descriptor
        Blocker.running = true
        watchNetwork()
        // A first run needs a list before anything resolves; keep trying
        // on timed backoff until one arrives or the block comes off
        if (Blocker.downloadedSize == 0 && Blocker.chosenSources.isNotEmpty()) {
            fetchUntilListed()
        }

        // Up to 16 workers plus 128 queued tasks; beyond that, DiscardPolicy silently drops the
        // query, so the app that sent it gets no reply. Idle threads, core ones included, end
        // after 30 seconds.
        val p = ThreadPoolExecutor(
            4, 16, 30, TimeUnit.SECONDS,
            ArrayBlockingQueue(128),
            ThreadPoolExecutor.DiscardPolicy(),
        )
        p.allowCoreThreadTimeOut(true)
        pool = p

        // The reader polls pipe[0]; pipe[1] is kept only so that shutdown can close it.
        val pipe = Os.pipe()
        stopWrite = pipe[1]
        val read = Thread({ readLoop(descriptor, pipe[0]) }, "dns-tun")
        read.isDaemon = true
        read.start()
        Log.i(TAG, "filter on: ${Blocker.list.size} names")
        return true
    }

    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java)
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // Every event re-ranks all networks through refresh() instead of trusting only the network
        // named in the event.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) = refresh(cm)
            override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) {
                val ok = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // put returns the previous flag, so the first report for a network (null) always
                // triggers a refresh, and a repeated identical flag does not.
                if (validated.put(n, ok) != ok) refresh(cm)
            }
            override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) = refresh(cm)
            override fun onLost(n: Network) {
                validated.remove(n)
                lostNets.add(n)
                refresh(cm)
            }
        }
        callback = cb
        cm.registerNetworkCallback(req, cb)
    }

    // Picks what forwarded queries leave through, and tracks Private DNS.
    // Validated networks rank above unvalidated ones, then Wi-Fi/Ethernet
    // above the rest. Our own DNS address is never used as an upstream.
    private fun refresh(cm: ConnectivityManager) {
        // Score is Wi-Fi/Ethernet 1 plus validated 2: validated Wi-Fi 3, validated cellular 2,
        // unvalidated Wi-Fi 1, unvalidated cellular 0. On a tie maxByOrNull keeps the first. With
        // no candidate, network becomes null and upstreams empty, so ask() uses only FALLBACK,
        // unbound.
        val pick = cm.allNetworks.filter { it !in lostNets }
            .mapNotNull { n ->
                val c = cm.getNetworkCapabilities(n) ?: return@mapNotNull null
                if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return@mapNotNull null
                val transport = when {
                    c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
                    else -> 0
                }
                val valid = if (c.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 2 else 0
                n to (transport + valid)
            }
            .maxByOrNull { it.second }
            ?.first
        network = pick
        val lp = pick?.let { cm.getLinkProperties(it) }
        upstreams = lp?.dnsServers
            ?.filter { it.hostAddress != DNS_ADDR }
            ?: emptyList()
        // The name is kept only while Private DNS is active, and Blocker is notified only when it
        // changes.
        val pdns = lp?.takeIf { it.isPrivateDnsActive }?.privateDnsServerName
        if (pdns != Blocker.privateDns) {
            Blocker.privateDns = pdns
            Blocker.changed()
        }
    }

    // Any Exception inside the packet loop shuts the tunnel down; a byte
    // on the stop pipe ends the loop quietly.
    private fun readLoop(fd: ParcelFileDescriptor, stop: FileDescriptor) {
        // One reused read buffer, which is why each packet is copied before it is handed to a
        // worker.
        val pkt = ByteArray(32767)
        val fds = arrayOf(
            StructPollfd().apply { this.fd = fd.fileDescriptor; events = OsConstants.POLLIN.toShort() },
            StructPollfd().apply { this.fd = stop; events = OsConstants.POLLIN.toShort() },
        )
        try {
            while (true) {
                try {
                    // A timeout of -1 waits with no limit; only tunnel data or the stop pipe wake
                    // it.
                    Os.poll(fds, -1)
                } catch (e: ErrnoException) {
                    if (e.errno == OsConstants.EINTR) continue
                    throw e
                }
                // After the write end is closed, the read end reports a hang-up, so any event here
                // ends the loop without calling shutdown.
                if (fds[1].revents.toInt() != 0) return

                if ((fds[0].revents.toInt() and OsConstants.POLLIN) != 0) {
                    val n = try {
                        Os.read(fd.fileDescriptor, pkt, 0, pkt.size)
                    } catch (e: ErrnoException) {
                        if (e.errno == OsConstants.EAGAIN || e.errno == OsConstants.EINTR) continue
                        throw e
                    }
                    // Empty reads are skipped.
                    if (n <= 0) continue
                    val dup = pkt.copyOf(n)
                    // Packets that DnsPacket.parse rejects are dropped without a reply.
                    val q = DnsPacket.parse(dup, n) ?: continue
                    // After shutdown, pool is null and the query is dropped.
                    pool?.execute {
                        try {
                            answer(fd, dup, q)
                        } catch (e: Throwable) {
                            Log.w(TAG, "query failed: $e")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "tunnel ended", e)
            shutdown()
            stopSelf()
        } finally {
            try { Os.close(stop) } catch (_: Throwable) {}
        }
    }

    /**
     * Only the DNS payload is forwarded upstream. The upstream answer, or a blocked or failure
     * reply built from the full packet, is then wrapped back into a tunnel packet. During a pause
     * every query is forwarded, with no list check and nothing recorded.
     */
    private fun answer(fd: ParcelFileDescriptor, p: ByteArray, q: DnsPacket.Query) {
        val raw = p.copyOfRange(q.dnsOffset, q.dnsOffset + q.dnsLength)
        val reply = when {
            Blocker.pausedUntil > System.currentTimeMillis() ->
                ask(raw) ?: DnsPacket.failReply(p, q)
            q.name in Blocker.list -> {
                Blocker.recordBlocked(q.name)
                DnsPacket.blockedReply(p, q)
            }
            else -> {
                Blocker.recordAllowed(q.name)
                ask(raw) ?: DnsPacket.failReply(p, q)
            }
        }
        val out = DnsPacket.wrap(q, reply)
        // Several workers share one tunnel descriptor, so writes are serialized to keep packets
        // whole.
        synchronized(writeLock) { Os.write(fd.fileDescriptor, out, 0, out.size) }
    }

    private val writeLock = Any()

    /**
     * Servers are tried in order, network resolvers first, and the first matching answer wins.
     * Each try can wait up to 2.5 s, so two upstreams plus two fallbacks can take 10 s before
     * null.
     */
    private fun ask(query: ByteArray): ByteArray? {
        for (server in upstreams + FALLBACK) {
            try {
                DatagramSocket().use { s ->
                    protect(s)
                    network?.bindSocket(s)
                    s.soTimeout = 2500
                    s.send(DatagramPacket(query, query.size, server, 53))
                    val buf = ByteArray(4096)
                    val r = DatagramPacket(buf, buf.size)
                    s.receive(r)
                    // Only accept what is plausibly the reply to this query
                    if (r.length >= 12 && buf[0] == query[0] && buf[1] == query[1]) {
                        return buf.copyOf(r.length)
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "upstream $server: $e")
            }
        }
        return null
    }

    /**
     * Only one fetcher runs at a time. The wait doubles from 15 s (30 s, 60 s, …) up to a
     * 15-minute cap. The loop ends when the tunnel goes, a list arrives, sources are cleared, or
     * the thread is interrupted.
     */
    private fun fetchUntilListed() {
        if (fetcher?.isAlive == true) return
        val t = Thread({
            var delay = 15_000L
            while (tun != null && Blocker.downloadedSize == 0 &&
                Blocker.chosenSources.isNotEmpty()) {
                if (!Blocker.syncing) runCatching { Blocker.sync() }
                if (Blocker.downloadedSize > 0) break
                try { Thread.sleep(delay) } catch (_: InterruptedException) { break }
                delay = (delay * 2).coerceAtMost(15 * 60_000L)
            }
        }, "list-fetch")
        t.isDaemon = true
        t.start()
        fetcher = t
    }

    /**
     * Each resource is released only if its field is set and the field is then cleared, so a
     * second call just saves and reports state again. It also runs on the reader thread when the
     * loop fails.
     */
    private fun shutdown() {
        callback?.let {
            runCatching {
                getSystemService(ConnectivityManager::class.java)
                    .unregisterNetworkCallback(it)
            }
        }
        callback = null
        stopWrite?.let { runCatching { Os.close(it) } }
        stopWrite = null
        pool?.shutdownNow()
        pool = null
        fetcher?.interrupt()
        fetcher = null
        runCatching { tun?.close() }
        tun = null
        Blocker.running = false
        Blocker.privateDns = null
        Blocker.save()
        Blocker.changed()
    }

    /**
     * Unlike onDestroy, this clears wanted, so the filter is not treated as meant to run.
     */
    override fun onRevoke() {
        // The tunnel was taken away: stand down and say why
        Blocker.wanted = false
        Blocker.offWhy = "Another VPN took over. Only one VPN can run at a time."
        shutdown()
        stopSelf()
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_STOP = "com.dorlarex.adblock.STOP"
        /**
         * The tunnel's own address, and the DNS address it advertises and routes.
         */
        private const val TUN_ADDR = "10.215.173.1"
        private const val DNS_ADDR = "10.215.173.2"
        private const val TAG = "AdBlockFilter"

        // Public resolvers tried after the network's own
        private val FALLBACK: List<InetAddress> by lazy {
            listOf(
                InetAddress.getByAddress(byteArrayOf(1, 1, 1, 1)),
                InetAddress.getByAddress(byteArrayOf(8, 8, 8, 8)),
            )
        }

        /**
         * A refused start is only logged.
         */
        fun start(ctx: Context) {
            try {
                ctx.startService(Intent(ctx, FilterService::class.java))
            } catch (e: Throwable) {
                Log.w(TAG, "start refused: $e")
            }
        }

        /**
         * This goes through onStartCommand's ACTION_STOP branch, and any error is ignored.
         */
        fun stop(ctx: Context) {
            try {
                ctx.startService(
                    Intent(ctx, FilterService::class.java).setAction(ACTION_STOP)
                )
            } catch (_: Throwable) {}
        }
    }
}
