/*
 * Shows one locally stored webtoon page as a RecyclerView row, loading a UniFile through ImageUtil
 * with a Glide listener. At construction the row is one screen tall and holds a container with the
 * page number drawn under a ReaderProgressBar. The first bind creates the ImageView, which stays
 * hidden until Glide reports back. On success or failure the container is hidden and the row's
 * height switches to WRAP_CONTENT. recycle should be called before reuse so the Glide request on
 * the ImageView is cleared and the number text is reset.
 */
package org.selsaro.appv4.ui.reader.viewer.webtoon

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.hippo.unifile.UniFile

import org.selsaro.appv4.R
import org.selsaro.appv4.glide.GlideApp
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility.dpToPx
import org.selsaro.appv4.widget.ReaderProgressBar

class WebtoonPageFileHolder(
    private val frame: FrameLayout,
    private val screenHeight: Int,
    private val isDayNight: Boolean,
) : RecyclerView.ViewHolder(frame) {

    private lateinit var progressContainer : ViewGroup
    private var imageView: ImageView? = null
    /**
     * Must stay declared above progressBar, because Kotlin runs property initializers in order. A
     * null initializer placed after it would overwrite the TextView that createProgressBar stores
     * here.
     */
    private var textProgress : TextView ? = null
    private val progressBar = createProgressBar()

    init {
        // The row reserves a full screen of height before its image is known, so the progress
        // indicator has room to show.
        frame.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight)
    }

    /**
     * Built on the first bind and then reused for later binds. It is added after the progress
     * container, so in the FrameLayout it draws on top of it.
     */
    private fun initImageView() : ImageView {
        if (imageView != null) return imageView!!


        val imageView2 = ImageView(frame.context).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_XY
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        imageView = imageView2
        frame.addView(imageView2)
        return imageView!!
    }

    private fun createProgressBar() : ReaderProgressBar {
        progressContainer = FrameLayout(frame.context)
        frame.addView(progressContainer, ViewGroup.LayoutParams.MATCH_PARENT, screenHeight)
        val progressBar = ReaderProgressBar(frame.context).apply {
            val progressBarSize = 68.dpToPx
            val progressBarLayoutParams = FrameLayout.LayoutParams(progressBarSize, progressBarSize).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                // The bar is centred horizontally a quarter of the way down the placeholder, e.g.
                // a 2000 px screenHeight puts its top at 500 px.
                setMargins(0, screenHeight / 4, 0, 0)
            }
            layoutParams = progressBarLayoutParams
        }

        val typedFace = Typeface.createFromAsset(frame.context.assets, "Nunito-Regular.ttf")

        val textProgress2 = TextView(frame.context).apply {
            textSize = 22f
            text = ""
            setTextColor(ContextCompat.getColor(frame.context, if(isDayNight) R.color.white_light else R.color.grey_dark))
            typeface = typedFace
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                // The number's top sits 21 dp below the bar's top, e.g. 500 px plus 21 dp, which
                // places it inside the bar's 68 dp square.
                setMargins(0, (screenHeight / 4 )+  21.dpToPx, 0, 0)
            }
        }

        textProgress = textProgress2
        progressContainer.addView(textProgress2)
        // The bar is added after the text, so it draws over the number.
        progressContainer.addView(progressBar)
        return progressBar
    }

    fun recycle() {
        // Only the text and the Glide request are reset here; visibility and the row height are
        // set again by the next bindItem.
        textProgress?.text = ""
        imageView?.let {
            GlideApp.with(frame.context).clear(it)
        }

    }

    fun bindItem(uniFile: UniFile,position: Int){
        // The label is 1-based, so position 0 shows "1".
        textProgress?.text = "${position + 1}"
        progressContainer.isVisible = true
        progressBar.isVisible = true
        progressBar.progress = 20
        val pageImageView = initImageView()
        // The image is kept hidden until onResourceReady, so the progress UI is what shows while
        // loading.
        pageImageView.isVisible = false
        ImageUtil.toMangaPageWithFile(frame.context.applicationContext, uniFile, pageImageView, object  : RequestListener<Drawable>{
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                progressContainer.isVisible = false
                frame.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                frame.invalidate()
                // Returning false lets Glide go on to notify the target as usual.
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                progressBar.completeAndFadeOut()
                pageImageView.isVisible = true
                progressContainer.isVisible = false
                frame.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                frame.invalidate()
                return false
            }

        })
    }
}
