/*
 * Builds the app's icon set once, when the object is first used, as Compose ImageVectors on a
 * 24×24 viewport. Each public val passes a PathBuilder lambda to one of two builders. icon()
 * strokes the path with no fill, a 1.8 line width and round caps and joins. filled() fills the
 * path in black using the even-odd rule. Both builders use the private circle helper for round
 * shapes, and status() maps a status string to one of five marker icons.
 */
package com.bradania.respond.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

// Line icons drawn as path data in a 24dp viewport with rounded joins/caps.
object RespondIcons {

    /**
     * Spokes run outward from radius 6.2 to 9 every 45°. For example, i = 2 gives a = 90°, so the
     * spoke runs from (12, 18.2) to (12, 21), below the centre, because y grows downward in the
     * viewport.
     */
    val gear: ImageVector = icon("gear") {
        // inner ring, 8 spokes and outer ring
        circle(12f, 12f, 3f)
        for (i in 0 until 8) {
            val a = Math.toRadians(i * 45.0)
            val x1 = 12f + (6.2f * Math.cos(a)).toFloat()
            val y1 = 12f + (6.2f * Math.sin(a)).toFloat()
            val x2 = 12f + (9f * Math.cos(a)).toFloat()
            val y2 = 12f + (9f * Math.sin(a)).toFloat()
            // Each spoke starts its own subpath with moveTo, so the round joins never link one
            // spoke to the next.
            moveTo(x1, y1); lineTo(x2, y2)
        }
        // The outer ring has the same 6.2 radius as the spokes' inner ends, so every spoke starts
        // exactly on the ring.
        circle(12f, 12f, 6.2f)
    }

    val plus: ImageVector = icon("plus") {
        // There are two separate subpaths, one vertical and one horizontal, each 14 units long and
        // crossing at the centre (12, 12).
        moveTo(12f, 5f); lineTo(12f, 19f)
        moveTo(5f, 12f); lineTo(19f, 12f)
    }

    val more: ImageVector = icon("ellipsis") {
        // The dots sit 6.5 apart. A radius of 1.1 under a 1.8 stroke leaves an inner edge of only
        // 0.2, so each dot looks almost solid.
        circle(5.5f, 12f, 1.1f); circle(12f, 12f, 1.1f); circle(18.5f, 12f, 1.1f)
    }

    /**
     * autoMirror makes Compose flip this icon horizontally in right-to-left layouts, so "back"
     * always points toward the start edge.
     */
    val back: ImageVector = icon("back", autoMirror = true) {
        moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f)
    }

    val clipboard: ImageVector = icon("clipboard") {
        moveTo(9f, 4.5f); lineTo(6.5f, 4.5f); lineTo(6.5f, 20.5f); lineTo(17.5f, 20.5f)
        lineTo(17.5f, 4.5f); lineTo(15f, 4.5f)
        // The board's open top edge stops at x = 9 and x = 15. This closed rectangle fills that
        // gap to form the clip.
        moveTo(9f, 3.5f); lineTo(15f, 3.5f); lineTo(15f, 6f); lineTo(9f, 6f); close()
        moveTo(9.5f, 10.5f); lineTo(14.5f, 10.5f)
        moveTo(9.5f, 14f); lineTo(14.5f, 14f)
        moveTo(9.5f, 17.5f); lineTo(12.5f, 17.5f)
    }

    val doc: ImageVector = icon("doc") {
        // The page outline skips the top-right corner: it runs from (18, 7) and closes back to
        // (14, 3). The next subpath draws the folded flap inside that cut.
        moveTo(14f, 3f); lineTo(6f, 3f); lineTo(6f, 21f); lineTo(18f, 21f); lineTo(18f, 7f); close()
        moveTo(14f, 3f); lineTo(14f, 7f); lineTo(18f, 7f)
        moveTo(9f, 12f); lineTo(15f, 12f)
        moveTo(9f, 16f); lineTo(15f, 16f)
    }

    val sparkles: ImageVector = icon("sparkles") {
        // The large four-point star centred on (10, 10) alternates tips 6 units out with inner
        // corners offset 1.4 on each axis. The second star repeats this shape at about half size
        // around (17.5, 17.5).
        moveTo(10f, 4f); lineTo(11.4f, 8.6f); lineTo(16f, 10f); lineTo(11.4f, 11.4f)
        lineTo(10f, 16f); lineTo(8.6f, 11.4f); lineTo(4f, 10f); lineTo(8.6f, 8.6f); close()
        moveTo(17.5f, 14.5f); lineTo(18.2f, 16.8f); lineTo(20.5f, 17.5f); lineTo(18.2f, 18.2f)
        lineTo(17.5f, 20.5f); lineTo(16.8f, 18.2f); lineTo(14.5f, 17.5f); lineTo(16.8f, 16.8f); close()
    }

    val trash: ImageVector = icon("trash") {
        moveTo(4.5f, 6.5f); lineTo(19.5f, 6.5f)
        moveTo(9.5f, 6.5f); lineTo(9.5f, 4f); lineTo(14.5f, 4f); lineTo(14.5f, 6.5f)
        moveTo(6.5f, 6.5f); lineTo(7.5f, 20f); lineTo(16.5f, 20f); lineTo(17.5f, 6.5f)
        moveTo(10f, 10f); lineTo(10f, 16.5f)
        moveTo(14f, 10f); lineTo(14f, 16.5f)
    }

    val pencil: ImageVector = icon("pencil") {
        moveTo(4f, 20f); lineTo(5f, 15.5f); lineTo(15.5f, 5f); lineTo(19f, 8.5f); lineTo(8.5f, 19f); close()
        moveTo(13.5f, 7f); lineTo(17f, 10.5f)
    }

    val refresh: ImageVector = icon("refresh") {
        // The end point (16.95, 7.05) lies on the radius-7 circle at 45° up-right, since 12 +
        // 7·cos 45° ≈ 16.95.
        moveTo(19f, 12f); arcTo(7f, 7f, 0f, isMoreThanHalf = true, isPositiveArc = true, 16.95f, 7.05f)
        moveTo(19f, 12f); arcTo(7f, 7f, 0f, isMoreThanHalf = false, isPositiveArc = true, 12f, 19f)
        arcTo(7f, 7f, 0f, isMoreThanHalf = false, isPositiveArc = true, 5f, 12f)
        arcTo(7f, 7f, 0f, isMoreThanHalf = false, isPositiveArc = true, 12f, 5f)
        // The arrowhead's corner at (17, 7.2) sits just beside the arc's end near (16.95, 7.05).
        moveTo(17f, 3.5f); lineTo(17f, 7.2f); lineTo(13.3f, 7.2f)
    }

    val check: ImageVector = icon("checkmark") {
        moveTo(5f, 12.5f); lineTo(10f, 17.5f); lineTo(19f, 7f)
    }

    val checkCircle: ImageVector = icon("checkmark.circle") {
        circle(12f, 12f, 9f)
        moveTo(8f, 12.3f); lineTo(11f, 15.3f); lineTo(16.2f, 9.2f)
    }

    val lock: ImageVector = icon("lock") {
        moveTo(6f, 11f); lineTo(18f, 11f); lineTo(18f, 20f); lineTo(6f, 20f); close()
        moveTo(8.5f, 11f); lineTo(8.5f, 8f)
        // The arc spans 7 units, from x = 8.5 to x = 15.5, which is twice the 3.5 radius, so the
        // shackle top is an exact half circle.
        arcTo(3.5f, 3.5f, 0f, isMoreThanHalf = false, isPositiveArc = true, 15.5f, 8f)
        lineTo(15.5f, 11f)
    }

    val scissors: ImageVector = icon("scissors") {
        circle(6.5f, 7f, 2.5f)
        circle(6.5f, 17f, 2.5f)
        moveTo(8.6f, 8.4f); lineTo(20f, 16f)
        moveTo(8.6f, 15.6f); lineTo(20f, 8f)
    }

    val mergeUp: ImageVector = icon("arrow.up.to.line") {
        moveTo(5f, 4.5f); lineTo(19f, 4.5f)
        moveTo(12f, 20f); lineTo(12f, 8.5f)
        moveTo(7f, 13.5f); lineTo(12f, 8.5f); lineTo(17f, 13.5f)
    }

    val table: ImageVector = icon("table") {
        moveTo(3.5f, 5f); lineTo(20.5f, 5f); lineTo(20.5f, 19f); lineTo(3.5f, 19f); close()
        moveTo(3.5f, 9.7f); lineTo(20.5f, 9.7f)
        moveTo(3.5f, 14.3f); lineTo(20.5f, 14.3f)
        moveTo(9.2f, 5f); lineTo(9.2f, 19f)
    }

    val upDown: ImageVector = icon("chevron.up.chevron.down") {
        moveTo(8f, 9.5f); lineTo(12f, 5.5f); lineTo(16f, 9.5f)
        moveTo(8f, 14.5f); lineTo(12f, 18.5f); lineTo(16f, 14.5f)
    }

    val chevronDown: ImageVector = icon("chevron.down") {
        moveTo(6f, 9f); lineTo(12f, 15f); lineTo(18f, 9f)
    }

    val chevronRight: ImageVector = icon("chevron.right", autoMirror = true) {
        moveTo(9f, 6f); lineTo(15f, 12f); lineTo(9f, 18f)
    }

    val checklist: ImageVector = icon("checklist") {
        moveTo(3.5f, 6.5f); lineTo(5f, 8f); lineTo(7.8f, 5f)
        moveTo(3.5f, 12.5f); lineTo(5f, 14f); lineTo(7.8f, 11f)
        moveTo(3.5f, 18.5f); lineTo(5f, 20f); lineTo(7.8f, 17f)
        moveTo(11f, 6.5f); lineTo(20.5f, 6.5f)
        moveTo(11f, 12.5f); lineTo(20.5f, 12.5f)
        moveTo(11f, 18.5f); lineTo(20.5f, 18.5f)
    }

    val seal: ImageVector = icon("checkmark.seal") {
        // starburst + check
        for (i in 0 until 12) {
            // Subtracting 90° starts the first point straight up at (12, 3). Even steps use radius
            // 9 and odd steps radius 7.6, which gives six points with shallow notches between
            // them.
            val a = Math.toRadians(i * 30.0 - 90.0)
            val r = if (i % 2 == 0) 9f else 7.6f
            val x = 12f + (r * Math.cos(a)).toFloat()
            val y = 12f + (r * Math.sin(a)).toFloat()
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
        // close() joins the last point (i = 11, at 240°) back to the top point.
        close()
        moveTo(8.5f, 12.2f); lineTo(11f, 14.7f); lineTo(15.5f, 9.5f)
    }

    val hand: ImageVector = icon("hand.raised") {
        // four raised fingers, palm and thumb
        moveTo(8f, 13f); lineTo(8f, 6f)
        // Each fingertip arc spans 2.6 units with a 1.3 radius, so it is a half circle. The lineTo
        // pairs between arcs run down one side of a finger and back up the next.
        arcTo(1.3f, 1.3f, 0f, false, true, 10.6f, 6f)
        lineTo(10.6f, 11f); lineTo(10.6f, 4.5f)
        arcTo(1.3f, 1.3f, 0f, false, true, 13.2f, 4.5f)
        lineTo(13.2f, 11f); lineTo(13.2f, 5.5f)
        arcTo(1.3f, 1.3f, 0f, false, true, 15.8f, 5.5f)
        lineTo(15.8f, 12f); lineTo(15.8f, 8.5f)
        arcTo(1.3f, 1.3f, 0f, false, true, 18.4f, 8.5f)
        lineTo(18.4f, 14.5f)
        // The two cubic curves round the palm from the little finger's side down to the wrist. The
        // path then runs up to the thumb, which has the same 1.3-radius tip.
        curveTo(18.4f, 18.5f, 16f, 21f, 12.5f, 21f)
        curveTo(9.5f, 21f, 8f, 19.5f, 6f, 16.5f)
        lineTo(4.6f, 14.3f)
        arcTo(1.3f, 1.3f, 0f, false, true, 6.6f, 12.7f)
        lineTo(8f, 14.2f)
    }

    val mail: ImageVector = icon("envelope") {
        moveTo(3.5f, 6f); lineTo(20.5f, 6f); lineTo(20.5f, 18f); lineTo(3.5f, 18f); close()
        moveTo(3.5f, 6.5f); lineTo(12f, 13f); lineTo(20.5f, 6.5f)
    }

    val external: ImageVector = icon("external", autoMirror = true) {
        moveTo(13f, 4.5f); lineTo(19.5f, 4.5f); lineTo(19.5f, 11f)
        // The diagonal starts from the arrow's corner at (19.5, 4.5), so it joins the two
        // arrowhead strokes drawn above.
        moveTo(19.5f, 4.5f); lineTo(11f, 13f)
        moveTo(17f, 14f); lineTo(17f, 19.5f); lineTo(4.5f, 19.5f); lineTo(4.5f, 7f); lineTo(10f, 7f)
    }

    val download: ImageVector = icon("download") {
        moveTo(12f, 4f); lineTo(12f, 15f)
        moveTo(7.5f, 10.5f); lineTo(12f, 15f); lineTo(16.5f, 10.5f)
        moveTo(5f, 19.5f); lineTo(19f, 19.5f)
    }

    // status markers, picked by status()
    val statusOpen: ImageVector = icon("circle") { circle(12f, 12f, 8f) }

    val statusChange: ImageVector = filled("pencil.circle.fill") {
        circle(12f, 12f, 9f)
        // Under the even-odd fill, the pencil polygon inside the filled circle becomes a hole, so
        // the pencil shows as a cut-out.
        moveTo(8f, 16f); lineTo(8.6f, 13.6f); lineTo(14.2f, 8f); lineTo(16f, 9.8f); lineTo(10.4f, 15.4f); close()
    }

    val statusNoChange: ImageVector = filled("minus.circle.fill") {
        circle(12f, 12f, 9f)
        // The bar is 9 wide and 2 tall. It is cut out of the disc the same way the pencil is.
        moveTo(7.5f, 11f); lineTo(16.5f, 11f); lineTo(16.5f, 13f); lineTo(7.5f, 13f); close()
    }

    val statusDiscuss: ImageVector = filled("bubble.fill") {
        moveTo(3f, 5f); lineTo(14f, 5f); lineTo(14f, 12.5f); lineTo(7f, 12.5f)
        lineTo(4f, 15f); lineTo(4.4f, 12.5f); lineTo(3f, 12.5f); close()
        moveTo(15.5f, 8f); lineTo(21f, 8f); lineTo(21f, 15.5f); lineTo(19.6f, 15.5f)
        // This second bubble is a single closed outline whose lower edge reaches left to x = 10,
        // under the first bubble's tail.
        lineTo(20f, 18f); lineTo(17f, 15.5f); lineTo(10f, 15.5f); lineTo(10f, 14f); lineTo(15.5f, 14f); close()
    }

    val statusDone: ImageVector = filled("checkmark.circle.fill") {
        circle(12f, 12f, 9f)
        // The check is drawn as a closed band about 1.4 units thick, not as a stroke, because
        // filled() does not stroke paths. Even-odd filling then cuts the band out of the disc.
        moveTo(7.6f, 12.4f); lineTo(9f, 11f); lineTo(10.8f, 12.8f); lineTo(15.4f, 8.2f); lineTo(16.8f, 9.6f)
        lineTo(10.8f, 15.6f); close()
    }

    /**
     * Matching is exact and case-sensitive. Any other string, including an empty one, gets the
     * outline circle.
     */
    fun status(status: String): ImageVector = when (status) {
        "change" -> statusChange
        "no-change" -> statusNoChange
        "done" -> statusDone
        "discuss" -> statusDiscuss
        else -> statusOpen
    }

    // ---- builders ----

    private fun icon(name: String, autoMirror: Boolean = false, block: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f, autoMirror = autoMirror).addPath(
            pathData = PathBuilder().apply(block).nodes,
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()

    /**
     * filled() has no autoMirror parameter, so the status markers keep the same orientation in
     * every layout direction.
     */
    private fun filled(name: String, block: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            pathData = PathBuilder().apply(block).nodes,
            fill = SolidColor(Color.Black),
            pathFillType = PathFillType.EvenOdd,
        ).build()

    /**
     * A single arcTo cannot draw a full circle, because a start point equal to the end point
     * produces no arc. Two half arcs are used instead: for example, circle(12f, 12f, 3f) goes (15,
     * 12) → (9, 12) → (15, 12).
     */
    private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
        moveTo(cx + r, cy)
        arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, cx - r, cy)
        arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, cx + r, cy)
        close()
    }

    /**
     * With a 0.4 radius under a 1.8 stroke, the dot draws about 2.6 units across (2·0.4 + 1.8).
     */
    private fun PathBuilder.dot(cx: Float, cy: Float) = circle(cx, cy, 0.4f)
}
