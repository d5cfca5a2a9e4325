package group.betterliving.nodemores

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import group.betterliving.brand.Tokens

/**
 * The view kit every screen is built from: the day or night palette, the type faces and the
 * few builders (label, text, field, button), sized and spaced from [Tokens].
 */
class Ui(private val c: Context) {
    private val density = c.resources.displayMetrics.density

    /** The synced "theme" pref picks day or night; anything else follows the system. */
    private val colors: Tokens.Colors = when (c.getSharedPreferences("roomphones", Context.MODE_PRIVATE).getString("theme", "")) {
        "day" -> Tokens.day
        "night" -> Tokens.night
        else -> if (c.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES) Tokens.night else Tokens.day
    }
    val bg = colors.bg
    val surface = colors.surface
    val ink = colors.ink
    val mute = colors.mute
    val faint = colors.faint
    val line = colors.line
    val accent = colors.accent
    val onAccent = colors.onAccent
    val bad = colors.bad
    val good = colors.good

    /** True on a phone-sized screen (under 600 dp at its narrowest). */
    val phone = c.resources.configuration.smallestScreenWidthDp < 600

    // The machine's own families.
    val prose: Typeface = Typeface.SANS_SERIF
    val proseBold: Typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    val display: Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    val data: Typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    val mono: Typeface = Typeface.MONOSPACE
    val monoBold: Typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)

    fun dp(v: Int): Int = (v * density + 0.5f).toInt()

    /** A hairline: one device pixel at least. */
    val hair: Int get() = maxOf(1, (density / 2).toInt())

    /** A small upper-case caption above a heading or a field. */
    fun label(text: String, color: Int = mute): TextView =
        text(text.uppercase(), Tokens.SIZE_LABEL, proseBold, color).apply { letterSpacing = 0.08f }

    fun text(text: String, size: Float, typeface: Typeface, color: Int = ink): TextView =
        TextView(c).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            this.typeface = typeface
            setTextColor(color)
        }

    /** A captioned edit box; the first is the whole block to add, the second the field itself. */
    fun field(label: String, value: String, hint: String, lines: Int): Pair<View, EditText> {
        val wrap = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(Tokens.SPACE_MD), 0, 0)
        }
        wrap.addView(label(label))
        val edit = EditText(c).apply {
            setText(value)
            this.hint = hint
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.SIZE_BODY)
            typeface = prose
            setTextColor(ink)
            setHintTextColor(mute)
            minHeight = dp(Tokens.TOUCH_MIN)
            if (lines > 1) {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = lines
                gravity = Gravity.TOP or Gravity.START
            } else isSingleLine = true
            setPadding(dp(Tokens.SPACE_MD), dp(Tokens.SPACE_SM), dp(Tokens.SPACE_MD), dp(Tokens.SPACE_SM))
            background = box(surface, line)
        }
        wrap.addView(edit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(Tokens.SPACE_XS) })
        return wrap to edit
    }

    /** A tappable pill: primary is accent on onAccent, otherwise ink on surface. */
    fun button(label: String, primary: Boolean = false, onClick: () -> Unit): TextView =
        text(label, Tokens.SIZE_BODY, proseBold, if (primary) onAccent else ink).apply {
            gravity = Gravity.CENTER
            minHeight = dp(Tokens.TOUCH_MIN)
            setPadding(dp(Tokens.SPACE_LG), dp(Tokens.SPACE_SM), dp(Tokens.SPACE_LG), dp(Tokens.SPACE_SM))
            background = box(if (primary) accent else surface, if (primary) accent else line)
            isClickable = true
            setOnClickListener { onClick() }
        }

    private fun box(fill: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill)
        setStroke(hair, stroke)
        cornerRadius = dp(Tokens.RADIUS_CONTROL).toFloat()
    }
}
