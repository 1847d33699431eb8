package com.elvelin.inventory.api.core

enum class AdTypes { BANNER, INTERSTITIAL, REWARDED, NATIVE, SPLASH, HOT_SPLASH, MREC, GAME_WALL_GRID }

data class AdUnits(val id: String, val type: AdTypes)

/** How a banner view is sized: standard 320×50 dp, or adaptive to the available width. */
enum class BannerAdSizes { NORMAL, FIT_PARENT, MAX_ADAPTIVE }
