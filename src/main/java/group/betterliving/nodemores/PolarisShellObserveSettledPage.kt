package group.betterliving.nodemores

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import group.betterliving.nodemores.Polaris.Model

/** Feeds the settled page back into the model. */
internal suspend fun observeSettledPage(pager: PagerState, m: Model) {
    // settledPage changes only once a scroll stops, so mid-swipe pages never reach the model;
    // collect suspends until the caller is cancelled.
    snapshotFlow { pager.settledPage }.collect(PolarisShellSettledPageCollector(m))
}
