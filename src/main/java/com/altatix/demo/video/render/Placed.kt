package com.altatix.demo.video.render

import com.altatix.client.request.ChromeViewport
import com.altatix.client.response.DemoBox

/** One element, and the size of the page it was seen on — turned into a layer on the frame. */
data class Placed(val box: DemoBox, val viewport: ChromeViewport)
