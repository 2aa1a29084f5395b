package org.selsaro.appv4.ui.reader.viewer.webtoon

import android.content.Context
import android.widget.FrameLayout

/**
 * The container the webtoon viewer hands to the activity; it holds the WebtoonRecyclerView.
 */
class WebtoonFrame(context: Context) : FrameLayout(context)
