package group.betterliving.nodemores

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command, not a test: its name keeps it out of the normal test run. It starts the app
 * in Robolectric and, for each page, prints the texts on screen and saves target/page-N-name.png.
 * Run it with `mvn -B -o test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        StubServer.pointAt(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val decor = activity.window.decorView
        val screen = Rect(0, 0, decor.width, decor.height)
        Polaris.TABS.forEachIndexed { i, name ->
            activity.showPage(i)
            idle()
            println("==== $name ====")
            // The pager keeps the next page built beside this one: print what is on screen only.
            val root = views(decor).first { it is RootForTest } as RootForTest
            nodes(root.semanticsOwner.unmergedRootSemanticsNode)
                .filter { Rect.intersects(screen, it.boundsInRoot.let { b -> Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()) }) }
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println(it.text) }
            views(decor).filterIsInstance<TextView>()
                .filter { v -> v.isShown && IntArray(2).also { v.getLocationOnScreen(it) }[0] in 0 until decor.width }
                .forEach { println(it.text) }
            val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bmp))
            val out = File("target/page-$i-${name.lowercase()}.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(screen: ${out.absolutePath})")
        }
    }
}
