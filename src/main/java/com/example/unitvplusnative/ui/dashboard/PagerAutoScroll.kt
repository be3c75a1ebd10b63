/*
 * While its coroutine runs, an infinite pager moves forward one page every five seconds; a finite
 * pager returns at once.
 */
package com.example.unitvplusnative.ui.dashboard

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.delay

suspend fun autoScrollPager(
    isInfinite: Boolean,
    pagerState: PagerState,
    virtualPageCount: Int
) {
    if (isInfinite) {
        delay(5000)
        while (true) {
            val nextPage = pagerState.currentPage + 1
            // At the last virtual page it stops moving but keeps looping and waiting.
            if (nextPage < virtualPageCount) {
                pagerState.animateScrollToPage(nextPage)
            }
            delay(5000)
        }
    }
}
