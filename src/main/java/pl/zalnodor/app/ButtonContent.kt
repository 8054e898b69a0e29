package pl.zalnodor.app

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * Treść przycisku, domyślnie 14sp. Gdy label zaczyna się od emoji (np. "📅 Podpowiedź"),
 * renderujemy je osobno, tuż przed tekstem.
 */
object ButtonContent {
    private fun dp(ctx: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(),
            ctx.resources.displayMetrics).toInt()

    /**
     * Returns (prefix, rest) only when the first space-separated token has no letter or digit. "📅
     * Podpowiedź" gives ("📅", "Podpowiedź"), "Tak" gives (null, "Tak"), and "A1 b" gives (null,
     * "A1 b").
     */
    fun split(label: String): Pair<String?, String> {
        val s = label.trim()
        val space = s.indexOf(' ')
        if (space <= 0) return null to s
        val first = s.substring(0, space)
        // Any token without letters or digits counts as a prefix, so a lone "-" is split off too.
        if (first.any { it.isLetterOrDigit() }) return null to s
        return first to s.substring(space + 1).trim()
    }

    /**
     * iconRes = drawable rendered in an ImageView tinted with the button color; used only
     * when the label has no leading emoji.
     */
    fun build(
        ctx: Context, label: String, color: Int, tf: Typeface,
        iconRes: Int? = null, sizeSp: Float = 14f,
    ): FrameLayout {
        val (emoji, body) = split(label)
        val hasLeading = emoji != null || iconRes != null
        val emojiGap = dp(ctx, 8)
        val emojiSize = dp(ctx, 18)
        val container = FrameLayout(ctx)

        // When the text wraps, ellipsizes or overflows (0.5px rounding tolerance), drop the right padding.
        fun attachWrapGuard(tv: TextView) {
            // A body with no space cannot wrap at a word, so it is limited to one line and
            // overrides the maxLines of 2 set below.
            val singleLine = !body.contains(' ')
            if (singleLine) tv.maxLines = 1
            tv.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                val lay = (v as TextView).layout ?: return@addOnLayoutChangeListener
                if (lay.lineCount > 1 || (0 until lay.lineCount).any { lay.getEllipsisCount(it) > 0 }
                    || (singleLine && lay.getLineWidth(0) > v.width - v.totalPaddingLeft - v.totalPaddingRight + 0.5f)) {
                    // The padding check makes this run once. Posting defers the padding change
                    // until after the current layout pass.
                    if (v.paddingRight > 0) v.post {
                        v.setPadding(v.paddingLeft, 0, 0, 0)
                    }
                }
            }
        }

        val tv = TextView(ctx).apply {
            text = body
            this.textSize = sizeSp
            setTextColor(color)
            typeface = tf
            includeFontPadding = false
            gravity = Gravity.CENTER
            maxLines = 2
            // symmetric room for the leading element; the layout listener drops the right side
            // when the text doesn't fit
            setPadding(if (hasLeading) emojiSize + emojiGap else 0, 0,
                if (hasLeading) emojiSize + emojiGap else 0, 0)
        }
        container.addView(tv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        attachWrapGuard(tv)

        if (!hasLeading) return container

        val leading = if (emoji != null) TextView(ctx).apply {
            text = emoji
            this.textSize = sizeSp + 1f
            // No explicit color: the system color-emoji renders in full color.
            includeFontPadding = false
            gravity = Gravity.CENTER
        } else ImageView(ctx).apply {
            // This is non-null here because hasLeading with no emoji means iconRes was given.
            setImageResource(iconRes!!)
            setColorFilter(color)
        }
        container.addView(leading, FrameLayout.LayoutParams(
            emojiSize, emojiSize, Gravity.CENTER_VERTICAL or Gravity.START))

        // Place the leading element right before the leftmost text line, never past the left edge.
        container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val lay = tv.layout ?: return@addOnLayoutChangeListener
            var minLeft = Float.MAX_VALUE
            for (i in 0 until lay.lineCount) minLeft = minOf(minLeft, lay.getLineLeft(i))
            // Aligns the element's right edge emojiGap before the leftmost line. With tv.left 0,
            // totalPaddingLeft 26, minLeft 40, size 18 and gap 8, translationX is 40, so the
            // element spans 40–58 and the text starts at 66.
            leading.translationX = maxOf(0f, tv.left + tv.totalPaddingLeft + minLeft - emojiSize - emojiGap)
        }

        return container
    }
}
