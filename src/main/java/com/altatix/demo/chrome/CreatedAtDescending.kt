/*
 * Orders recordings by createdAt so the newest comes first when a list is sorted.
 */
package com.altatix.demo.chrome

import com.altatix.client.response.ChromeFlowResponse

/** Orders recordings newest first. */
class CreatedAtDescending : Comparator<ChromeFlowResponse> {

    /**
     * Swapping the arguments means a later b gives a positive result, so b sorts first.
     */
    override fun compare(a: ChromeFlowResponse, b: ChromeFlowResponse): Int =
        compareValues(b.createdAt, a.createdAt)
}
