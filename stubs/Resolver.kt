// Stand-in for the network's DNS resolver and for the network itself. Resolver answers A queries
// on UDP port 53 of a loopback address from the table of names it is given, and NXDOMAIN
// otherwise. network() reports a network to Robolectric's ConnectivityManager, with the resolver
// as its DNS server, and tells the callbacks registered there, as Android would.
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.dorlarex.adblock.core.DnsPacket
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class Resolver(private val names: Map<String, String>, val address: String = "127.0.0.1") : AutoCloseable {

    private val socket = DatagramSocket(53, InetAddress.getByName(address))

    init { Thread(::serve, "resolver").apply { isDaemon = true }.start() }

    private fun serve() {
        val buf = ByteArray(512)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            try { socket.receive(p) } catch (e: IOException) { return }
            val r = answer(buf.copyOf(p.length)) ?: continue
            socket.send(DatagramPacket(r, r.size, p.socketAddress))
        }
    }

    private fun answer(dns: ByteArray): ByteArray? {
        val pkt = Tunnel.packet(dns)
        val q = DnsPacket.parse(pkt, pkt.size) ?: return null
        val addr = names[q.name]?.takeIf { q.qtype == DnsPacket.TYPE_A }
            ?: return DnsPacket.failReply(pkt, q).also { it[3] = 0x83.toByte() }  // NXDOMAIN
        // The blocked reply's one A record, with the name's address in place of 0.0.0.0.
        return DnsPacket.blockedReply(pkt, q).also { InetAddress.getByName(addr).address.copyInto(it, it.size - 4) }
    }

    override fun close() = socket.close()

    /** Reports a validated network with this resolver as its DNS server, and tells the callbacks. */
    fun network(ctx: Context, id: Int = 100, wifi: Boolean = true, privateDns: String? = null): Network {
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        val n = ShadowNetwork.newInstance(id)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED)) shadowOf(caps).addCapability(c)
        val lp = LinkProperties()
        lp.setDnsServers(listOf(InetAddress.getByName(address)))
        if (privateDns != null) { lp.setUsePrivateDns(true); lp.setPrivateDnsServerName(privateDns) }
        cm.addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(n, caps)
        cm.setLinkProperties(n, lp)
        for (cb in cm.networkCallbacks) { cb.onAvailable(n); cb.onCapabilitiesChanged(n, caps); cb.onLinkPropertiesChanged(n, lp) }
        return n
    }
}
