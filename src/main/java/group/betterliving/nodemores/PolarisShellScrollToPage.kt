package group.betterliving.nodemores

import androidx.compose.foundation.pager.PagerState
import group.betterliving.nodemores.Polaris.Model

/** Snaps to the model page without animating. */
internal suspend fun scrollToModelPage(pager: PagerState, m: Model) {
    // The guard skips a redundant jump when the pager already shows the model page, as happens
    // right after a swipe settles.
    if (pager.currentPage != m.page) pager.scrollToPage(m.page)
}
