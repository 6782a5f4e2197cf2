/*
 * Animates the pager forward one page from its current page.
 */
package com.welrivel.calux

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
