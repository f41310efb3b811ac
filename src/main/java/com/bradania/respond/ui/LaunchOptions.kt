package com.bradania.respond.ui

/**
 * Launch instructions. [NONE] for a normal launch.
 */
data class LaunchOptions(val reset: Boolean = false, val scene: String? = null) {
    /**
     * Default instance with no reset and no scene, used for a normal launch.
     */
    companion object { val NONE = LaunchOptions() }
}
