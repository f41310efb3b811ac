package com.bradania.respond.ui

import androidx.compose.ui.graphics.Color

/**
 * App colors: the light or dark value of each color depending on [dark].
 */
class RespondColors(val dark: Boolean) {
    /**
     * Each color is fixed from dark at construction, so a theme switch needs a new instance.
     * Values are 0xAARRGGBB, and all of them here are fully opaque.
     */
    private fun pick(light: Long, dark: Long): Color = Color(if (this.dark) dark else light)

    /** Mark color, the same in both themes. */
    val mark: Color = Color(0xFFE9BB1E)
    /** Accent (fill); in the dark theme it equals [mark]. */
    val accent: Color = pick(0xFF8A6400, 0xFFE9BB1E)

    val ground: Color = pick(0xFFF4F4F1, 0xFF111111)
    val surface: Color = pick(0xFFFFFFFF, 0xFF1C1C1E)
    val line: Color = pick(0xFFE2E2DC, 0xFF343436)
    val soft: Color = pick(0xFFF7F6F0, 0xFF262628)
    val ink: Color = pick(0xFF1F1F1F, 0xFFF0F0F0)
    val ink2: Color = pick(0xFF5F5F5F, 0xFFB0B0B0)
    /** Foreground on an accent fill. */
    val onAccent: Color = if (this.dark) Color.Black else Color.White
    val danger: Color = pick(0xFFB3261E, 0xFFF2B8B5)
    val ink3: Color = pick(0xFF8A8A8A, 0xFF8E8E93)
    val teal: Color = pick(0xFF0F766E, 0xFF2DD4BF)
    val inputBg: Color = pick(0xFFFAFAF8, 0xFF232325)
    val amberSoft: Color = pick(0xFFFCF3D6, 0xFF3A3120)

    /** Color for a feedback status; grey for an unknown status. */
    fun status(status: String): Color = when (status) {
        "change" -> pick(0xFFB45309, 0xFFF59E0B)
        "no-change" -> pick(0xFF64748B, 0xFF94A3B8)
        "done" -> pick(0xFF15803D, 0xFF4ADE80)
        "discuss" -> pick(0xFF2563EB, 0xFF60A5FA)
        else -> pick(0xFF9CA3AF, 0xFF6B7280)
    }
}
