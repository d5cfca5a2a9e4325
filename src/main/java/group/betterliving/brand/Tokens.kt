/*
 * Holds the app's fixed design values: corner radii, text sizes, a spacing scale, a minimum touch
 * size and two color palettes, one for night and one for day. Everything is read-only and shared
 * through this single object.
 */
package group.betterliving.brand

// ============================================================================
// DESIGN TOKENS: the app's shared sizes, spacing and the day/night palettes.
// ============================================================================
object Tokens {
    // Corner radii
    const val RADIUS_CARD = 16
    const val RADIUS_CHIP = 12
    const val RADIUS_CONTROL = 12

    // Type sizes
    const val SIZE_LABEL = 12f
    /**
     * Type sizes are Float, while radii and spacing are Int.
     */
    const val SIZE_TITLE = 18f
    const val SIZE_SMALL = 13f
    const val SIZE_TIME = 28f
    const val SIZE_BODY = 15f
    const val SIZE_HEADLINE = 32f

    // Spacing scale
    const val SPACE_XS = 4
    /**
     * Spacing grows in steps of 4 up to SPACE_LG (4, 8, 12, 16), then jumps to 24 and 40.
     */
    const val SPACE_SM = 8
    const val SPACE_MD = 12
    const val SPACE_LG = 16
    const val SPACE_XL = 24
    const val SPACE_XXL = 40

    // Minimum size of a tappable control
    const val TOUCH_MIN = 44

    /**
     * Hex literals above the Int range are Long in Kotlin, so toInt() keeps the same 32 ARGB bits
     * as a negative Int.
     */
    val night = Colors(
        bg        = 0xFF24123F.toInt(),
        surface   = 0xFF3A2263.toInt(),
        ink       = 0xFFF6F1FF.toInt(),
        mute      = 0xFFB9A6DD.toInt(),
        faint     = 0xFF432A6E.toInt(),
        line      = 0xFF5A3D8A.toInt(),
        accent    = 0xFFF2C14E.toInt(),
        onAccent  = 0xFF24123F.toInt(),
        secondary = 0xFFB48CFF.toInt(),
        bad       = 0xFFFF8A8A.toInt(),
        good      = 0xFF7FD49B.toInt(),
    )
    /**
     * Day reverses night's bg and ink: night bg 0xFF24123F is day ink, and night ink 0xFFF6F1FF is
     * day bg.
     */
    val day = Colors(
        bg        = 0xFFF6F1FF.toInt(),
        surface   = 0xFFFFFFFF.toInt(),
        ink       = 0xFF24123F.toInt(),
        mute      = 0xFF5E4B85.toInt(),
        faint     = 0xFFE6DCF7.toInt(),
        line      = 0xFFCBB9EA.toInt(),
        accent    = 0xFF8A6100.toInt(),
        onAccent  = 0xFFFFFFFF.toInt(),
        secondary = 0xFF6A3FD6.toInt(),
        bad       = 0xFFB42318.toInt(),
        good      = 0xFF1E7A43.toInt(),
    )

    // One palette per theme mode, as ARGB color ints.
    class Colors(
        val bg: Int, val surface: Int, val ink: Int, val mute: Int, val faint: Int,
        val line: Int, val accent: Int, val onAccent: Int, val secondary: Int,
        val bad: Int, val good: Int,
    )
}
