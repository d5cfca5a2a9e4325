/*
 * Draws a screen of three swipeable pages. Optional banners sit above the pages, and a bottom tab
 * row drives the same pager state. Each page holds a classic Android ScrollView, and a
 * caller-supplied builder refills its inner vertical LinearLayout only when that page's revision
 * number changes. Page selection flows both ways: the settled page is reported through onPage, and
 * a new pageRequest animates the pager to that page. The caller owns all content and state through
 * Model, which Shell only reads on each recomposition.
 */
package group.betterliving.nodemores

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

/** Three swipeable pages under a bottom navigation. Each page is a plain
 *  scrolling [LinearLayout] the existing builders fill.
 */
object Polaris {

    /** Swipeable pages, tab index = pager index. */
    val TABS = listOf("Phone", "Groups", "More")

    /** Tab icons, in [TABS] order. */
    private val ICONS = listOf(
        R.drawable.ic_t_phone_outgoing, // phone
        R.drawable.ic_t_users_group,    // groups
        R.drawable.ic_more,             // the grid
    )

    /** Packed ARGB int to a Compose [Color]. */
    private fun col(argb: Int): Color = Color(argb)

    /**
     * A full-width button under the pager. Primary uses the accent background with onAccent text;
     * otherwise it uses surface with ink text.
     */
    class Action(val label: String, val primary: Boolean, val onClick: () -> Unit)

    /**
     * Everything Shell draws in one recomposition. revisions needs an entry for each of the three
     * pages, because ViewPage indexes it directly by page number. page is read only when the pager
     * state is first remembered, so later changes to it have no effect; only pageRequest moves the
     * pager after that.
     */
    class Model(
        val ui: Ui,
        val revisions: List<Int>,       // per-page rebuild tick
        val page: Int,                  // initial page
        val pageRequest: Int,           // requested page
        val banners: List<Pair<String, Boolean>>,  // text to isError
        val buildPhone: (LinearLayout) -> Unit,
        val buildGroups: (LinearLayout) -> Unit,
        val buildMore: (LinearLayout) -> Unit,
        val onPage: (Int) -> Unit,
        val onKeypad: (() -> Unit)?,
        val runLine: () -> String? = { null },
        val onReturn: () -> Unit = {},
        val action: Action? = null,
    )

    @Composable
    fun Shell(model: Model) {
        val ui = model.ui
        // The page count comes from TABS.size, so pages run from 0 to 2, and ICONS and revisions
        // are indexed by these same numbers.
        val pager = rememberPagerState(initialPage = model.page) { TABS.size }
        // Tab taps need this scope because animateScrollToPage suspends and click handlers do not.
        val scope = rememberCoroutineScope()

        // Report the page the pager settles on.
        LaunchedEffect(pager) { snapshotFlow { pager.settledPage }.collect { model.onPage(it) } }
        // Follow page requests from outside.
        LaunchedEffect(model.pageRequest) {
            // This effect restarts only when pageRequest changes value. For example, if
            // pageRequest stays 2 while the user swipes to 0, nothing scrolls back until
            // pageRequest takes a different value.
            if (pager.settledPage != model.pageRequest) pager.animateScrollToPage(model.pageRequest)
        }

        // The background is applied before the inset padding, so the bg colour also fills the area
        // under the system bars while the content stays clear of them.
        Column(
            Modifier.fillMaxSize().background(col(ui.bg)).windowInsetsPadding(WindowInsets.safeDrawing),
            Arrangement.Top, Alignment.Start,
        ) {
            // While something runs, one tappable line leads back.
            model.runLine()?.let { line -> RunBanner(ui, line, model.onReturn) }
            // Each Pair is split into its text and error flag, and the banners are stacked in list
            // order.
            model.banners.forEach { (text, isError) ->
                Box(Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp)) {
                    Banner(ui, text, isError)
                }
            }
            // weight(1f) gives the pager all the height left after the banners, the action button
            // and the navigation bar, which keep their natural sizes.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // beyondViewportPageCount = 1 keeps the neighbouring page composed, so its built
                // views survive a swipe. clipToBounds stops pages that are sliding in or out from
                // drawing over the banners.
                HorizontalPager(pager, Modifier.fillMaxSize().clipToBounds(), beyondViewportPageCount = 1) { page ->
                    // Every page past Groups is More.
                    when (page) {
                        0 -> ViewPage(model.revisions[page], model.buildPhone)
                        1 -> ViewPage(model.revisions[page], model.buildGroups)
                        else -> ViewPage(model.revisions[page], model.buildMore)
                    }
                }
                // Keypad shortcut, on the Phone page only.
                model.onKeypad?.let { openKeypad ->
                    if (pager.currentPage == 0) {
                        // This floats over the pager's bottom-right corner. ViewPage's 88 dp
                        // bottom padding is more than this button's 16 dp margin plus its 56 dp
                        // size, so the last row can scroll above it.
                        Box(
                            Modifier.align(Alignment.BottomEnd).padding(16.dp).size(56.dp)
                                .shadow(6.dp, RoundedCornerShape(16.dp))
                                .clip(RoundedCornerShape(16.dp))
                                .background(col(ui.accent))
                                .clickable { openKeypad() }
                                .semantics { contentDescription = "Keypad" },
                            Alignment.Center,
                        ) {
                            // The description is null here because the enclosing Box already
                            // carries the "Keypad" label.
                            Image(painterResource(R.drawable.ic_dialpad), null, Modifier.size(26.dp),
                                colorFilter = ColorFilter.tint(col(ui.bg)))
                        }
                    }
                }
            }
            // The page action, shown on Groups only.
            model.action?.takeIf { pager.currentPage == 1 }?.let { action ->
                Box(
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp).height(60.dp)
                        .clip(RoundedCornerShape(if (ui.phone) 30.dp else 14.dp))
                        .background(col(if (action.primary) ui.accent else ui.surface))
                        .clickable(onClick = action.onClick)
                        .semantics { contentDescription = action.label },
                    Alignment.Center,
                ) {
                    // The text colour is picked by the same primary flag as the background, so the
                    // text contrasts with it.
                    BasicText(action.label, style = TextStyle(
                        color = col(if (action.primary) ui.onAccent else ui.ink),
                        fontSize = 16.sp, fontFamily = FontFamily(ui.proseBold)))
                }
            }
            // Bottom navigation.
            Box(Modifier.fillMaxWidth().height(1.dp).background(col(ui.line)))
            // Each tab takes weight(1f), so the three tabs share the width equally.
            Row(
                Modifier.fillMaxWidth().background(col(ui.surface))
                    .padding(top = 8.dp, bottom = 10.dp),
                Arrangement.Start, Alignment.Top,
            ) {
                TABS.forEachIndexed { i, label ->
                    val on = pager.currentPage == i
                    // currentPage follows the page nearest the snap position during a swipe, so
                    // the highlight moves before the pager settles.
                    val ink = col(if (on) ui.accent else ui.mute)
                    Column(
                        Modifier.weight(1f).height(52.dp).clickable {
                            // A tap only scrolls the pager. onPage fires later through the
                            // settledPage flow, so taps and swipes are reported the same way.
                            scope.launch { pager.animateScrollToPage(i) }
                        },
                        Arrangement.spacedBy(3.dp, Alignment.CenterVertically), Alignment.CenterHorizontally,
                    ) {
                        // The selected tab gets a pill of accent colour at 16% opacity behind its
                        // icon; other tabs get a transparent one.
                        Box(
                            Modifier.clip(RoundedCornerShape(14.dp))
                                .background(if (on) col(ui.accent).copy(alpha = 0.16f) else Color.Transparent)
                                .padding(horizontal = 18.dp, vertical = 3.dp),
                        ) { Image(painterResource(ICONS[i]), null, Modifier.size(22.dp), colorFilter = ColorFilter.tint(ink)) }
                        // The label uses the icon's tint and switches to the bold font when its
                        // tab is selected.
                        BasicText(label,
                            style = TextStyle(color = ink, fontSize = 12.sp,
                                fontFamily = FontFamily(if (on) ui.proseBold else ui.prose)))
                    }
                }
            }
        }
    }

    /** One page: a scrolling container the builder clears and refills. */
    @Composable
    private fun ViewPage(revision: Int, fill: (LinearLayout) -> Unit) {
        // factory builds the views once for each composed page. update runs on the first
        // composition and again whenever revision or fill changes.
        AndroidView(
            factory = { ctx ->
                ScrollView(ctx).apply {
                    // Short content still stretches the LinearLayout to the full viewport height.
                    isFillViewport = true
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        // The container itself can take focus ahead of its children, so the
                        // requestFocus below lands on it and not on a row.
                        isFocusableInTouchMode = true
                        descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
                    })
                }
            },
            modifier = Modifier.fillMaxSize().clipToBounds(),
            update = { scroll ->
                val content = scroll.getChildAt(0) as LinearLayout
                if (content.tag != revision) {
                    // The tag holds the last revision built. It starts as null, so the first
                    // update always builds; an equal revision later skips the rebuild.
                    content.tag = revision
                    // This is read before clearing, because removing the children shrinks the
                    // content and ScrollView would clamp the position.
                    val scrollY = scroll.scrollY
                    // The scroll position is kept only when the rebuild
                    // renders the same screen; otherwise it resets to the top.
                    val screen = content.getTag(R.id.polaris_screen)
                    // screen was read before this clear. If the builder sets the same
                    // R.id.polaris_screen value again, or never sets it (null on both sides), the
                    // comparison below treats it as the same screen.
                    content.removeAllViews()
                    // dp values are converted to pixels. At density 2.0 this gives 32 px on the
                    // sides, 16 px at the top and 176 px at the bottom.
                    val d = scroll.resources.displayMetrics.density
                    val pad = (16 * d).toInt()
                    content.setPadding(pad, (8 * d).toInt(), pad, (88 * d).toInt())
                    fill(content)
                    // Rows may be focusable; this empty root is not.
                    content.requestFocus()
                    if (content.getTag(R.id.polaris_screen) == screen) {
                        // The scroll is posted so it runs after the new rows are laid out; before
                        // that the content may be too short and scrollTo would be clamped.
                        scroll.post { scroll.scrollTo(0, scrollY) }
                    } else {
                        scroll.scrollTo(0, 0)
                    }
                }
            },
        )
    }

    /** The tappable line shown while something runs; a tap returns. */
    @Composable
    private fun RunBanner(ui: Ui, line: String, onReturn: () -> Unit) {
        // Spoken feedback reads the status line followed by the return hint as a single label.
        Row(
            Modifier.fillMaxWidth().height(48.dp)
                .background(col(ui.good))
                .clickable(onClick = onReturn)
                .semantics { contentDescription = "$line. Return to the roll call" }
                .padding(horizontal = 16.dp),
            Arrangement.Start, Alignment.CenterVertically,
        ) {
            // An 8 dp square with 4 dp corners draws as a round dot.
            Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(col(ui.bg)))
            // The line takes the remaining width and is limited to one line, so "Return ›" always
            // stays visible.
            BasicText(line, Modifier.weight(1f).padding(start = 10.dp),
                style = TextStyle(color = col(ui.bg), fontSize = 13.sp,
                    fontFamily = FontFamily(ui.prose)), maxLines = 1)
            BasicText("Return ›", style = TextStyle(color = col(ui.bg), fontSize = 13.sp,
                fontFamily = FontFamily(ui.proseBold)))
        }
    }

    /**
     * A tinted notice box. Errors use the bad colour for both the 14% tint and the text; other
     * banners use an accent tint with ink text.
     */
    @Composable
    private fun Banner(ui: Ui, text: String, isError: Boolean) {
        BasicText(text, Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(col(if (isError) ui.bad else ui.accent).copy(alpha = 0.14f))
            .padding(12.dp),
            style = TextStyle(color = col(if (isError) ui.bad else ui.ink),
                fontSize = 14.sp, fontFamily = FontFamily(ui.prose)))
    }
}
