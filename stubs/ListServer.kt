// Stand-in for the block-list servers: an HTTPS server on 127.0.0.1:443 that serves, for each
// request's host and path, the file root/host/path, and 404 otherwise. The URLs in Sources stay as
// they are: surefire's JVM settings point their hosts here (stubs/hosts) and trust this server's
// certificate (stubs/lists.p12, made once with keytool), which it serves with.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ListServer(val root: File) : AutoCloseable {

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)

    init {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { ks.load(it, pass) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { ex ->
            val f = File(root, ex.requestHeaders.getFirst("Host").substringBefore(':') + ex.requestURI.path)
            if (f.isFile) {
                ex.sendResponseHeaders(200, f.length())
                ex.responseBody.use { o -> f.inputStream().use { it.copyTo(o) } }
            } else {
                ex.sendResponseHeaders(404, -1)
            }
            ex.close()
        }
        server.start()
    }

    /** Where the file for [url] goes. */
    fun fileFor(url: String): File = URL(url).let { File(root, it.host + it.path) }.also { it.parentFile.mkdirs() }

    override fun close() = server.stop(0)
}
