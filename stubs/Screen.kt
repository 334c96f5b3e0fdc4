// Stand-in for the user's eyes and fingers on a screen under Robolectric: views are found by the
// text they show, as a person finds them, and taps run what the main thread then has to do.
package stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

object Screen {

    /** Every view of the activity's content, top to bottom. */
    fun views(a: Activity): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) { out += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(a.findViewById(android.R.id.content))
        return out
    }

    /** The screen's words, a line a view. */
    fun text(a: Activity): String = views(a).filterIsInstance<TextView>()
        .joinToString("\n") {
            when (it) {
                is EditText -> "[${it.text}]"
                is CompoundButton -> (if (it.isChecked) "[x] " else "[ ] ") + it.text
                else -> it.text.toString()
            }
        }

    fun find(a: Activity, text: String): TextView =
        views(a).filterIsInstance<TextView>().first { it.text.toString() == text }

    /** The button [action] on the row whose words start with [label]. */
    fun beside(a: Activity, label: String, action: String): Button {
        val row = views(a).first { it is TextView && it.text.startsWith(label) }.parent as ViewGroup
        return (0 until row.childCount).map { row.getChildAt(it) }.first { it is Button && it.text == action } as Button
    }

    fun tap(v: View) { v.performClick(); idle() }
    fun tap(a: Activity, text: String) = tap(find(a, text))

    fun type(a: Activity, s: String) = views(a).filterIsInstance<EditText>().first().setText(s)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
