// Stand-in for the device side of the VPN tunnel: what an app's lookup looks like when Android's
// network stack writes it into the tun device (an IPv4/UDP packet to the tunnel's DNS address).
package stubs

import com.dorlarex.adblock.core.DnsPacket
import java.io.ByteArrayOutputStream

object Tunnel {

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
