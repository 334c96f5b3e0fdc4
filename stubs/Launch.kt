// The start command's stand-in for Android and for the user: it launches the manifest's launcher
// activity from a fresh state, serves -Dlists=FOLDER with ListServer, taps the switch on and grants
// the VPN consent, starts the service that was asked for, gives the network with a Resolver for
// -Dresolve=name=address,..., types each of -Dblock=... and -Dallow=... into the rules field, sends
// each of -Dnames=... through the tunnel as an A lookup, and prints the answers and the home
// screen. Run it with mvn -q test -Dtest=Launch; the normal test run leaves it out.
package stubs

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.dorlarex.adblock.Blocker
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launch {

    private fun arg(key: String) = System.getProperty(key, "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val lists = System.getProperty("lists")?.let { ListServer(File(it)) }
        val resolver = Resolver(arg("resolve").associate { it.substringBefore('=') to it.substringAfter('=') })
        try {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(launch.component!!.className) as Class<Activity>
            val home = Robolectric.buildActivity(cls, launch).setup().get()

            TunVpn.consent = Intent("android.net.vpn.CONSENT")
            Screen.tap(home, "Blocking")
            val ask = shadowOf(home).nextStartedActivityForResult
            TunVpn.consent = null  // the user taps OK
            shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, null)
            Screen.idle()
            Tunnel.deliver(app)
            resolver.network(app)
            // The first start fetches the lists: wait for its first try.
            val until = System.currentTimeMillis() + 30_000
            while (Blocker.listUpdated == 0L && Blocker.listProblem.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)

            val field = Screen.views(home).filterIsInstance<EditText>().first()
            for ((key, button) in listOf("block" to "Block", "allow" to "Allow")) for (name in arg(key)) {
                field.error = null
                Screen.type(home, name)
                Screen.tap(home, button)
                field.error?.let { println("$button $name: $it") }
            }
            for (name in arg("names")) println("$name -> ${Tunnel.words(Tunnel.lookup(name))}")

            Blocker.changed()
            Screen.idle()
            println("\n${home.title}\n${Screen.text(home)}")
        } finally {
            Tunnel.running?.onDestroy()
            resolver.close()
            lists?.close()
        }
    }
}
