package group.betterliving.nodemores

import androidx.compose.foundation.pager.PagerState

/** Animates to a page. */
internal suspend fun animateToPage(pager: PagerState, i: Int) {
    // Suspends until the animation ends; cancelling the caller stops it partway.
    pager.animateScrollToPage(i)
}
