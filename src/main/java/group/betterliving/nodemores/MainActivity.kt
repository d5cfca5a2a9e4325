package group.betterliving.nodemores

import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// SKELETON: the wiring the pages hang on; [Start] writes the rest.
class MainActivity : ComponentActivity() {
    lateinit var ui: Ui
        private set
    /** Per-page rebuild ticks, in [Polaris.TABS] order. */
    private val revisions = mutableStateListOf(0, 0, 0)
    private var page = 0
    private var pageRequest by mutableIntStateOf(0)
    private lateinit var groups: GroupsPage
    private lateinit var more: MorePage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        groups = GroupsPage(this) { rebuild(1) }
        more = MorePage(this) { rebuild(0, 1, 2) }
        setContent {
            Polaris.Shell(Polaris.Model(
                ui, revisions.toList(), page, pageRequest, emptyList(),
                ::buildPhone, groups::build, more::build,
                onPage = { page = it }, onKeypad = null, action = groups.action(),
            ))
        }
    }

    /** Rebuilds the given pages (0 Phone, 1 Groups, 2 More) on the next frame. */
    fun rebuild(vararg pages: Int) { pages.forEach { revisions[it]++ } }

    /** Moves the pager to this page. */
    fun showPage(p: Int) { pageRequest = p }

    private fun buildPhone(root: LinearLayout) {}
}
