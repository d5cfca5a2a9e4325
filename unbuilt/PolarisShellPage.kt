package group.betterliving.nodemores

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import group.betterliving.nodemores.Polaris.Model

/** One swipe page: the home page first, then the view-backed pages. Nested-tab
 *  swipes are passed on only while sub-tabs are open, and never on settings. */
@Composable
internal fun PagerScope.PolarisShellPage(i: Int, m: Model) {
    // Indices 0 to 3 are fixed pages; any other index falls to the special page.
    when (i) {
        0 -> Polaris.HomePage(m)
        1 -> Polaris.ViewPage(m.revision, m.buildPhone, if (m.subTabsOpen) m.onSubSwipe else null)
        2 -> Polaris.ViewPage(m.revision, m.buildGroups, if (m.subTabsOpen) m.onSubSwipe else null)
        // Settings always gets null, so nested swipes are never passed on here.
        3 -> Polaris.ViewPage(m.revision, m.buildSettings, null)
        else -> Polaris.ViewPage(m.revision, m.buildSpecial, if (m.subTabsOpen) m.onSubSwipe else null)
    }
}
