package com.cysadex.main.ui

import com.cysadex.global.frontend.TabEnum

/**
 * One item of the main screen's bottom navigation and the tab it shows.
 */
data class MainScreenItem(
    val itemId: String,
    val titleResId: Int,
    val iconResId: Int,
    val tab: TabEnum
)
