package org.selsaro.appv4.ui.reader.viewer.webview

import android.content.Context
import android.widget.FrameLayout

/**
 * The container the Turbo viewer hands to the activity; it holds the WebViewProcessor.
 */
class WebViewFrame(context: Context) : FrameLayout(context)
