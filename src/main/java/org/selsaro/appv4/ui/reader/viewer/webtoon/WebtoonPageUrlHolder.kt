/*
 * Shows one webtoon page fetched from a URL as a RecyclerView row, loading it through ImageUtil
 * with a Glide listener. The row starts one screen tall on a grey background, with a container
 * holding a centred logo placeholder and a hidden error message. The first bind creates the
 * ImageView. Each bind resets the container to its loading state. The listener then shows either
 * the error message or the image, and the row height switches to WRAP_CONTENT. Tapping the error
 * message asks the binding adapter to rebind the row, which runs bindItem again.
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

import org.selsaro.appv4.R
import org.selsaro.appv4.glide.GlideApp
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility.dimenPx
import org.selsaro.appv4.utils.Utility.setOnClickTrampoline

class WebtoonPageUrlHolder(
    private val frame: FrameLayout,
    private val screenHeight: Int,
    private val isDayNight: Boolean,
) : RecyclerView.ViewHolder(frame) {

    private var imageView: ImageView? = null
    private var textViewOnError: TextView? = null
    private var imageViewLoader : ImageView? = null
    /**
     * The nullable views above must be declared before this line. createPageContainer assigns them
     * while this initializer runs, and a later null initializer would overwrite them.
     */
    private val pageContainer = createPageContainer()

    init {
        frame.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight)
        frame.setBackgroundColor(ContextCompat.getColor(
            frame.context,
            R.color.gray_light
        ))
    }

    /**
     * Created once and reused for later binds. It is added after the page container, so it draws
     * above it, pinned to the top of the frame.
     */
    private fun initImageView() : ImageView{
        if (imageView != null) return imageView!!
        val imageView2 = ImageView(frame.context).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_XY
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP
            }
        }

        imageView = imageView2
        frame.addView(imageView2)
        return imageView!!
    }

    private fun createPageContainer(): FrameLayout {
        // The container@ label lets the nested apply blocks reach the container instead of the
        // child view being built.
        return FrameLayout(frame.context).apply container@{
            setBackgroundColor(ContextCompat.getColor(
                frame.context,
                R.color.gray_light
            ))

            imageViewLoader = ImageView(frame.context).apply {
                isVisible = false
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_XY
                setImageResource(R.drawable.gray_selsaro_logo)
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    this@container.dimenPx(R.dimen._26sdp)
                ).apply {
                    gravity = Gravity.CENTER
                }
            }

            textViewOnError = TextView(frame.context).apply {
                isVisible = false
                textSize = 14f
                text = this@container.context.getString(R.string.failed_load_image_message)
                includeFontPadding = false
                setTextColor(ContextCompat.getColor(
                    frame.context,
                    R.color.grey_med_dark
                ))
                typeface = Typeface.createFromAsset(frame.context.assets, "Nunito-Regular.ttf")
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                // Tapping the error message rebinds this page to retry loading
                setOnClickTrampoline {
                    bindingAdapter?.notifyItemChanged(absoluteAdapterPosition)
                }
            }
            addView(imageViewLoader)
            addView(textViewOnError)
            // The container is as tall as the initial row, so it fills the placeholder while
            // loading or showing an error.
            frame.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, screenHeight)
        }
    }

    /**
     * Only the Glide request needs clearing, since bindItem resets every visibility itself.
     */
    fun recycle() {
        imageView?.let {
            GlideApp.with(frame.context).clear(it)
        }
    }

    fun bindItem(imageUrl: String) {
        // Every bind starts in the loading state, including retries triggered from the error
        // message.
        pageContainer.isVisible = true
        imageViewLoader?.isVisible = true
        textViewOnError?.isVisible = false
        val pageImageView = initImageView()
        pageImageView.isVisible = false
        ImageUtil.toMangaPageRevision(frame.context.applicationContext,
            imageUrl, pageImageView, object  : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    pageContainer.isVisible = true
                    imageViewLoader?.isVisible = false
                    textViewOnError?.isVisible = true
                    // The container stays visible at screen height, so after wrapping, the row is
                    // still tall enough for the centred error message.
                    frame.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    frame.invalidate()
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    textViewOnError?.isVisible = false
                    imageViewLoader?.isVisible = false
                    pageImageView.isVisible = true
                    // isVisible false makes the container GONE, so WRAP_CONTENT sizes the row to
                    // the image alone.
                    pageContainer.isVisible = false
                    frame.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    frame.invalidate()
                    // Returning false lets Glide still hand the drawable to the target.
                    return  false
                }

            })

    }
}
