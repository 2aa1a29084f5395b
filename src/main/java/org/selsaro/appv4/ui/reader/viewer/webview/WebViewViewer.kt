/*
 * Shows a chapter's images as one scrolling HTML page inside a WebView, and wraps that WebView in
 * a frame that the reader uses as the viewer. setChapters keeps the String entries and
 * generateHtmlContent turns them into a page with a footer for reactions, comments and the next
 * chapter. The page's scripts call back into JavaScriptInterface, registered as window.android,
 * for asset scripts, texts and links. After each page load, and whenever invokeInfo,
 * invokeOverview or invokeMarathon run, evaluated scripts rewrite that footer in place. Tap,
 * bottom and scroll callbacks on WebViewProcessor toggle the menu, page by screen side and, in
 * marathon mode, move to the next chapter.
 */
package org.selsaro.appv4.ui.reader.viewer.webview

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import org.selsaro.appv4.ui.reader.ChapterInfoResponse
import org.selsaro.appv4.ui.reader.ChapterOverviewResponse
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.ui.reader.viewer.BaseViewer
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility
import kotlin.math.PI
import kotlin.math.cos

/**
 * Serves as the BaseViewer for the reader activity. isTapSideMode is read on every tap rather than
 * once in init, so changing it later switches between menu-only taps and side-tap paging without
 * rebuilding the viewer.
 */
class WebViewViewer(
    val activity: ReaderActivity,
    var isTapSideMode: Boolean = false
) : BaseViewer {

    /**
     * Returns the same WebViewProcessor instance that init configures, so callers act on the live
     * page and its listeners.
     */
    fun getWebView(): WebViewProcessor {
        return webViewProcessor
    }

    /**
     * Declared before init, so it already exists when the init block configures it; Kotlin runs
     * property initializers and init blocks in source order.
     */
    internal val webViewProcessor = WebViewProcessor(activity)
    /**
     * Container returned by getView; the WebViewProcessor becomes its child at the end of init.
     */
    private val frame = WebViewFrame(activity)
    /**
     * Image URLs from the last setChapters call; it stays null until then, which makes
     * getPageCount report 0.
     */
    private var urlImages: List<String>? = null
    /**
     * Pixel distance of one side-tap scroll, fixed once in init from the screen height at
     * construction time.
     */
    private var scrollDistance = 0

    /**
     * Runs once per viewer, after the fields above exist; the settings, the bridge and the
     * listeners are all set here, and within this class only bottomListener is reassigned
     * afterwards.
     */
    init {
        webViewProcessor.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webViewProcessor.isScrollbarFadingEnabled = true
        webViewProcessor.overScrollMode = WebView.OVER_SCROLL_NEVER
        webViewProcessor.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webViewProcessor.isHapticFeedbackEnabled = false
        // The multiplication happens before the integer division, so a 2400 px tall screen gives
        // 7200 / 4 = 1800 px, and other heights truncate: 2341 gives 7023 / 4 = 1755.
        scrollDistance = activity.resources.displayMetrics.heightPixels * 3 / 4
        // The generated page loads its scripts and fills itself through JavaScript, so without
        // this the footer stays in its template state and window.android is never called.
        webViewProcessor.settings.javaScriptEnabled = true
        webViewProcessor.settings.allowFileAccess = true
        // Pinch zoom is enabled, but the on-screen zoom buttons are not drawn.
        webViewProcessor.settings.builtInZoomControls = true
        webViewProcessor.settings.displayZoomControls = false
        webViewProcessor.settings.setSupportZoom(true)
        webViewProcessor.webChromeClient = WebChromeClient()
        // Registers the bridge under the name android, which every page script reaches as
        // window.android. Only methods marked @JavascriptInterface are callable, and renaming
        // either side breaks every call from the page.
        webViewProcessor.addJavascriptInterface(JavaScriptInterface(), "android")
        webViewProcessor.webViewClient = object : WebViewClient() {
            // Runs after each page load, including reloads from refreshViewer. setChapters and
            // reload rebuild the DOM from the template, which discards whatever earlier scripts
            // wrote into it.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Reapplies the most recent overview that the activity holds. When it is null, the
                // footer keeps the template's initial state, with the refresh button shown and the
                // reactions hidden.
                activity.mChapterOverviewResponse?.let {
                    invokeOverview(it)
                }
            }
        }
        // Receives each tap from WebViewProcessor. Outside tap-side mode, a tap only opens the
        // menu and does nothing while the menu is already visible.
        webViewProcessor.tapListener = {
            if (!isTapSideMode) {
                if (!activity.menuVisible) activity.toggleMenu() // Tap to show menu
            } else {
                // Detect which side of the screen was touched
                if (it.x < webViewProcessor.width * 0.25) { // Left side
                    // Left quarter: on a 1080 px wide view, any x below 270 scrolls up by
                    // scrollDistance.
                    scrollUp()
                } else if (it.x > webViewProcessor.getWidth() * 0.75) { // Right side
                    // Right quarter: on a 1080 px view, any x above 810 scrolls down. An x of
                    // exactly 270 or 810 falls through to the middle branch.
                    scrollDown()
                } else { // Middle
                    // The middle half toggles the menu, so in this mode a tap can also close it.
                    activity.toggleMenu()
                }
            }
        }
        // Two-stage bottom handling. When the next link contains http and marathon is on, the
        // first call bounces the page up and arms a second listener, and only the following call
        // moves to the next chapter. In every other case each call just shows the menu. next
        // prefers the reader response and falls back to textLinkNext.
        webViewProcessor.bottomListener = {
            val next = activity.mReaderResponse?.next ?: activity.textLinkNext
            if (next != null && next.link?.contains("http") == true && PreferencesManager.init(activity).isMarathon) {
                // Cleared before the delay, so further bottom calls during the 100 ms wait and the
                // 400 ms bounce do nothing and cannot queue extra animations.
                webViewProcessor.bottomListener = null
                // Waits 100 ms, then animates scrollY to 100 px above the position read when the
                // animator is created inside this runnable.
                Handler(Looper.getMainLooper()).postDelayed({
                    ObjectAnimator.ofInt(webViewProcessor, "scrollY", webViewProcessor.scrollY - 100).apply {
                        interpolator = object : TimeInterpolator {
                            override fun getInterpolation(input: Float): Float {
                                // Cosine ease-in-out. Input 0 gives cos(π)/2 + 0.5 = 0, input 0.5
                                // gives cos(1.5π)/2 + 0.5 = 0.5, and input 1 gives cos(2π)/2 + 0.5
                                // = 1, so the motion starts and ends slowly.
                                return (cos((input + 1) * PI) / 2.0f).toFloat() + 0.5f
                            }
                        }
                        // The bounce lasts 400 ms, and the second-stage listener is not installed
                        // until it ends.
                        duration = 400
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                // Clicks on the WebView stay disabled for the whole bounce; the
                                // second listener's onAnimationEnd turns them back on.
                                webViewProcessor.isClickable = false
                            }

                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {}

                        })
                        // A separate listener handles the end of the animation. Both listeners are
                        // attached to the same animator, and each receives every callback.
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}

                            override fun onAnimationEnd(animation: Animator) {
                                // Re-enables the clicks that onAnimationStart turned off.
                                webViewProcessor.isClickable = true
                                // Second-stage listener. It keeps the next value captured by the
                                // first call but reads the marathon preference again when it
                                // fires. Turning marathon off between the two bottom calls
                                // therefore makes the second call show the menu instead of moving
                                // chapter. It stays installed after firing, so each later bottom
                                // call repeats its action.
                                webViewProcessor.bottomListener = {
                                    if (PreferencesManager.init(activity).isMarathon) activity.moveChapter(
                                        next.text ?: "",
                                        next.link
                                    ) else activity.showMenu()
                                }
                            }
                        })
                        // Starts on the main thread, because the Handler was built on the main
                        // Looper.
                        start()
                    }
                }, 100)

            } else {
                // Reached when no next link contains http, or when marathon is off. The first
                // listener stays installed, so every bottom call shows the menu again.
                activity.showMenu()
            }
        }
        // Any scroll hides a visible menu. In the default mode this pairs with tapListener: a tap
        // shows the menu and scrolling hides it.
        webViewProcessor.scrollListener = {
            if (activity.menuVisible) activity.toggleMenu()
        }
        // The frame fills its parent, and the WebView fills the frame through the MATCH_PARENT
        // params set at the top of init.
        frame.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        frame.addView(webViewProcessor)
    }

    private fun generateHtmlContent(imageList: List<String>): String {
        // Read once per page build and written into the closing script as the literal 1 or 0.
        // Later changes reach the page only through invokeMarathon.
        val isMarathon = PreferencesManager.init(activity).isMarathon
        // The head script fetches js/jquery.js and js/progress.js through
        // window.android.getFileContents and appends them as inline scripts, so $ exists before
        // the ready handler is bound; if $ is missing, the body text is replaced. A failed
        // .original_img load removes a host prefix from src and retries. The closing script hides
        // the reaction block until invokeOverview shows it and fills chapter info, how-to-read and
        // title. It then picks the next-chapter control: an empty link shows emptynext and offline
        // hides the section. Any other link shows notemarathon when marathon is on, or btnchapter
        // wired to moveChapter when it is off.
        return """
            <html>
                <head>
                    <meta http-equiv="Content-Type" content="text/html; charset=utf-8"/>
                    <link href="./css/styles.css" type="text/css" rel="stylesheet"/>
                    <link href='https://fonts.googleapis.com/css?family=Nunito' rel='stylesheet'>
                    <style type="text/css">
                        img {display: inline;height: auto;max-width: 100%;}
                        .ukuran {
                            width: 100%;
                            float: left;
                            min-height: 100px;
                        }
                    </style>
                    <script type="text/javascript">
                        var s = document.createElement('script');
                        s.innerHTML = window.android.getFileContents('js/jquery.js');
                        document.head.appendChild(s);
                        
                        var p = document.createElement('script');
                        p.innerHTML = window.android.getFileContents('js/progress.js');
                        document.head.appendChild(p);
                        
                        if(typeof $ != "undefined") {
                            $(document).ready(function() {
                                $('body').css('background','white');
                                $(".original_img").on("error", function(){
                                    var ori = $(this).attr('src').replace("i0.wp.com/", "");
                                    $(this).attr('src', ori);
                                });
                            });
                        } else {
                            document.body.innerText = "jQuery NOT loaded";
                            alert("jQuery is NOT loaded!");
                        }
                    </script>
                </head>
                <body style="margin: 0px;">
                    <div style="width:100%;height:50px;"></div>
                    
                    <div id="chapter_info"></div>
                    
                    <div id="header_info" class="tbstyle">
                      <table>
                        <thead>
                          <tr>
                            <th>Cara Baca</th>
                            <td id="tb_how_to_read"></td>
                          </tr>
                        </thead>
                      </table>  
                    </div>
                    
                    ${generateContent(imageList)}</br>
                    <div id="footer">
                        <div></div>
                        <h3 id="chaptertitle"></h3>
                        <hr>
                        <div class="secondary-text">
                          <h4 id="question">Bagaimana menurut anda?</h4>
                        </div>
                        <br>
                        <div class="center-text">
                          <span id="countreact">0 Tanggapan</span>
                        </div>
                        <span id="textrefresh">Aktifkan internet untuk melihat tanggapan, preview komentar dan tombol chapter berikutnya. Upgrade ke Premium untuk mengaktifkan tombol chapter berikutnya saat internet offline. </span>
                        <button id="btnrefresh" class="button">Segarkan</button>
                        <div id="react-container" class="flex-container">
                          <div>
                            <div id="like"><img id="imgreact" src="./img/reaction_like.png">Suka</div>
                            <span id="numlike" class="textreact">0</span>
                          </div>
                          
                          <div>
                            <div id="love"><img id="imgreact" src="./img/reaction_love.png">Super</div>
                            <span id="numlove" class="textreact">0</span>
                          </div>
                          
                          <div>
                            <div id="haha"><img id="imgreact" src="./img/reaction_haha.png">Haha</div>
                            <span id="numhaha" class="textreact">0</span>
                          </div>
                          
                          <div>
                            <div id="wow"><img id="imgreact" src="./img/reaction_wow.png">Wow</div>
                            <span id="numwow" class="textreact">0</span>
                          </div>
                          
                          <div>
                            <div id="sad"><img id="imgreact" src="./img/reaction_sad.png">Sedih</div>
                            <span id="numsad" class="textreact">0</span>
                          </div>
                          
                          <div>
                            <div id="angry"><img id="imgreact" src="./img/reaction_angry.png">Marah</div>
                            <span id="numangry" class="textreact">0</span>
                          </div>
                        </div>
                        <div id="abovekomentar">
                            
                        </div>
                        <div id="komentar">
                            
                        </div>
                        <div class="main-text">
                          <h3 id="titlenextchapter">Chapter Berikutnya</h3>
                        </div>
                        <div style="text-align: center;" id="nextchapter">
                          <br/>
                          <button style="margin: 0 auto;" id="btnchapter" class="button"></button>
                          <span id="notemarathon">Geser ke atas untuk memuat chapter berikutnya</span>
                          <span id="emptynext">Chapter berikutnya belum tersedia</span>
                          </br>
                        </div>
                    </div>
                    
                    <script type="text/javascript">
                        document.getElementById("emptynext").style.visibility = "hidden";
                        document.getElementById("btnchapter").style.visibility = "hidden";
                        document.getElementById("question").style.visibility = "hidden";
                        document.getElementById("countreact").style.visibility = "hidden";
                        document.getElementById("react-container").style.visibility = "hidden";
                        
                        document.getElementById("btnrefresh").onclick = function() {
                            window.android.refreshOverview();
                            document.getElementById("btnrefresh").style.display = "none";
                            document.getElementById("textrefresh").style.display = "none";
                        };
                        
                        function moveChapter() {
                          window.android.moveChapter();
                        }
                        
                        document.getElementById("chapter_info").innerHTML = window.android.getChapterInfo();
                        document.getElementById("tb_how_to_read").innerHTML = window.android.getHowToRead();
                        document.getElementById("chaptertitle").innerHTML = "&nbsp;\n" + window.android.getTitleChapter();
                        
                        if (window.android.getNextChapterLink() == "") {
                            document.getElementById("notemarathon").style.display = "none";
                            document.getElementById("btnchapter").style.display = "none";
                            document.getElementById("emptynext").style.display = "block";
                            document.getElementById("emptynext").style.visibility = "visible";
                        }else if (window.android.getNextChapterLink() == "offline"){
                            document.getElementById("titlenextchapter").style.visibility = "hidden";
                            document.getElementById("emptynext").style.visibility = "hidden";
                            document.getElementById("btnchapter").style.visibility = "hidden";
                            document.getElementById("notemarathon").style.visibility = "hidden";
                        }else {
                            document.getElementById("emptynext").style.display = "none";
                            var com = ${if (isMarathon) "1" else "0"}
                            if (com > 0) {
                                document.getElementById("btnchapter").style.display = "none";
                                document.getElementById("notemarathon").style.display = "block";
                                document.getElementById("notemarathon").innerHTML = "Geser ke atas untuk memuat \n" + window.android.getNextChapterText();
                                document.getElementById("notemarathon").style.visibility = "visible";
                            }else {
                                document.getElementById("notemarathon").style.display = "none";
                                document.getElementById("btnchapter").innerHTML = "Baca " + window.android.getNextChapterText();
                                document.getElementById("btnchapter").style.display = "block";
                                document.getElementById("btnchapter").style.visibility = "visible";
                                document.getElementById("btnchapter").onclick = function() {moveChapter()};
                            }
                        }
                        
                        document.getElementById("like").onclick = function() {window.android.doAction("like");};
                        document.getElementById("love").onclick = function() {window.android.doAction("love");};
                        document.getElementById("haha").onclick = function() {window.android.doAction("haha");};
                        document.getElementById("wow").onclick = function() {window.android.doAction("wow");};
                        document.getElementById("sad").onclick = function() {window.android.doAction("sad");};
                        document.getElementById("angry").onclick = function() {window.android.doAction("angry");};
                        
                    </script>
                </body>
            </html>
        """.trimIndent()
    }

    /**
     * Produces one div per URL, in list order. An empty list yields an empty string, so the page
     * shows only the header blocks and the footer. The ukuran class reserves at least 100 px for
     * each image before it loads.
     */
    private fun generateContent(imageList: List<String>): String {
        return buildString {
            for (image in imageList) {
                // Each URL is entity-escaped because it sits inside a double-quoted src attribute,
                // where a raw quote would end the attribute.
                append("""<div class="ukuran"><img class="original_img" src="${escapeHtml(image)}"></div>""")
            }
        }
    }

    /**
     * Builds the bar above the comments. invokeOverview pastes this output into a single-quoted
     * JavaScript string, so the markup may use only double quotes and must stay on one line. Both
     * branches keep the gotocomment span, because invokeOverview binds a click handler to it right
     * after insertion.
     */
    private fun generateAboveKomentar(total: Int?): String {
        // With a total of 5, the count reads 5 Komentar and a second row follows. With null, the
        // count span is empty and that row is left out.
        return if (total != null) {
            buildString {
                append("""<div style="display: flex; align-items: center; justify-content: space-between;">""")
                append("""<span id="countcomment">$total Komentar</span>""")
                append("""<span id="gotocomment">Lihat / buat komentar</span>""")
                append("""</div>""")
                append("""<div style="display: flex; align-items: left; font-size: 14px;">""")
                append("""<span>Komentar terbaik</span>""")
                append("""</div>""")
            }
        } else {
            buildString {
                append("""<div style="display: flex; align-items: center; justify-content: space-between;">""")
                append("""<span id="countcomment"></span>""")
                append("""<span id="gotocomment">Lihat / buat komentar</span>""")
                append("""</div>""")
            }
        }
    }


    /**
     * Renders each entry of overviewResponse.data as a framecomment block: an avatar on the left,
     * and the name, text, counts and update time on the right. Null data yields an empty string.
     * As with generateAboveKomentar, the output lands inside a single-quoted JavaScript string, so
     * every attribute uses double quotes and no raw line break may remain.
     */
    private fun generateKomentar(overviewResponse: ChapterOverviewResponse): String {
        return buildString {
            (overviewResponse.data ?: emptyList()).forEach { komentar ->
                append("""<div class="framecomment"> """)
                append("""<div class="left"> """)
                // Handle image or initials
                append("""<img ${komentar.member_img?.let { "src=\"${escapeHtml(it.toString())}\"" }} class="imgcircle" style="background: ${escapeHtml(komentar.member_img_color.toString())};"> """)
                append("""<div style="position: absolute; top: 17px;left: 17px; transform: translate(-50%, -50%);"> """)
                // Letter overlay: empty when an image exists. Otherwise it shows the first
                // character of member_name, or U when the name is null or empty, because
                // getOrNull(0) returns null in those cases.
                append("""<span style="color: #ffffff;">${if (komentar.member_img == null) komentar.member_name?.replace("'", "\\'")?.getOrNull(0) ?: "U" else ""}</span> """)
                append("""</div> """)
                append("""</div> """)

                // Right part
                append("""<div class="right"> """)
                append("""<div> """)
                append("""<div class="balloon"> """)
                // The name is escaped for both contexts it passes through. Backslashes are doubled
                // first, so the backslashes added before apostrophes later are not doubled again.
                // Angle brackets become entities and carriage returns are dropped. A null name
                // prints Anonim.
                append("""<span style="font-size:12px; font-weight: 600;">${komentar.member_name?.replace("\\", "\\\\")?.replace("<", "&lt;")?.replace(">", "&gt;")?.replace("\r", "")?.replace("'", "\\'") ?: "Anonim"}</span><br> """)
                // The text gets the same escaping, and its line breaks are normalized before
                // becoming <br>: a\r\nb becomes a\nb and then a<br>b, and a lone \r counts as \n.
                // For example, it's is written as it\'s here, and the JavaScript literal turns it
                // back into it's.
                append("""<span style="font-size:16px; display:inline-block; margin: 4px 0px; line-height: 16pt;"> ${(komentar.text ?: "").replace("\\", "\\\\").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br>").replace("'", "\\'")} </span> """)
                append("""</div> """)
                append("""</div> """)

                // Action and reply
                append("""<div style="display: flex; flex-direction: row; margin-top: 10px; margin-left: 12px;"> """)
                // total_action and total_reply are interpolated directly, while show_update goes
                // through escapeHtml.
                append("""<span style="font-size: 14px; margin-right: 10px; color: #403C3C;">${komentar.total_action} Suka</span> """)
                append("""<span style="font-size: 14px; margin-right: 10px; color:#403C3C;">${komentar.total_reply} Balasan</span> """)
                append("""<span style="font-size: 14px; color: #71747E;">${escapeHtml(komentar.show_update.toString())}</span> """)
                append("""</div> """)

                append("</div> ") // End right part
                append("</div>") // End frame
            }
        }
    }

    /**
     * Replaces, one character at a time, the characters that can end a double-quoted attribute or
     * a single-quoted JavaScript string. This includes line breaks and U+2028/U+2029, which
     * JavaScript source treats as line terminators. & is escaped too, so a&lt; becomes a&amp;lt;
     * and displays as literal text. O'Neil becomes O&#39;Neil.
     */
    private fun escapeHtml(value: String): String {
        return buildString {
            for (c in value) {
                when (c) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    '\'' -> append("&#39;")
                    '\\' -> append("&#92;")
                    '\n' -> append("&#10;")
                    '\r' -> append("&#13;")
                    '\u2028' -> append("&#8232;")
                    '\u2029' -> append("&#8233;")
                    else -> append(c)
                }
            }
        }
    }

    /**
     * Redraws only the next-chapter part of the footer with a new marathon flag, repeating the
     * branch from generateHtmlContent's closing script. It needs the loaded page, because it looks
     * up elements by id and binds btnchapter to the page-level moveChapter function.
     * getNextChapterLink is read again at call time.
     */
    fun invokeMarathon(value: Boolean) {
        webViewProcessor.evaluateJavascript("""
            javascript:(function(){
                if (window.android.getNextChapterLink() == "") {
                    document.getElementById("notemarathon").style.display = "none";
                    document.getElementById("btnchapter").style.display = "none";
                    document.getElementById("emptynext").style.display = "block";
                    document.getElementById("emptynext").style.visibility = "visible";
                }else if (window.android.getNextChapterLink() == "offline") {
                    document.getElementById("titlenextchapter").style.visibility = "hidden";
                    document.getElementById("emptynext").style.visibility = "hidden";
                    document.getElementById("btnchapter").style.visibility = "hidden";
                    document.getElementById("notemarathon").style.visibility = "hidden";
                }else {
                    document.getElementById("emptynext").style.display = "none";
                    var com = ${if (value) "1" else "0"}
                    if (com > 0) {
                        document.getElementById("btnchapter").style.display = "none";
                        document.getElementById("notemarathon").style.display = "block";
                        document.getElementById("notemarathon").innerHTML = "Geser ke atas untuk memuat \n" + window.android.getNextChapterText();
                        document.getElementById("notemarathon").style.visibility = "visible";
                    }else {
                        document.getElementById("notemarathon").style.display = "none";
                        document.getElementById("btnchapter").innerHTML = "Baca " + window.android.getNextChapterText();
                        document.getElementById("btnchapter").style.display = "block";
                        document.getElementById("btnchapter").style.visibility = "visible";
                        document.getElementById("btnchapter").onclick = function() {moveChapter()};
                    }
                }
            })()
        """.trimIndent(), null)
    }

    /**
     * Passes info-only data through invokeOverview with data = null. Counts, reaction highlights
     * and the next-chapter control update, while the comment list keeps whatever it showed before.
     */
    fun invokeInfo(chapterInfoResponse: ChapterInfoResponse) {
        // The arguments before data are positional, so they must follow the parameter order of
        // ChapterOverviewResponse's constructor.
        invokeOverview(ChapterOverviewResponse(
            chapterInfoResponse.status,
            chapterInfoResponse.message,
            chapterInfoResponse.total_komentar,
            chapterInfoResponse.total_action,
            chapterInfoResponse.komik_liked,
            chapterInfoResponse.komik_action,
            chapterInfoResponse.action_like,
            chapterInfoResponse.action_love,
            chapterInfoResponse.action_haha,
            chapterInfoResponse.action_wow,
            chapterInfoResponse.action_sad,
            chapterInfoResponse.action_angry,
            data = null
        ))
    }

    /**
     * Pushes overview data into the loaded page through one evaluated script. onPageFinished calls
     * it after every load, and invokeInfo reuses it. Values are interpolated into JavaScript
     * source, so each must remain a valid literal in its single-quoted slot; the escaping done by
     * the helper methods serves that purpose.
     */
    fun invokeOverview(overviewResponse: ChapterOverviewResponse) {
        // Escaped because it is compared inside single-quoted literals. A null value becomes an
        // empty string, which matches none of the six reaction names.
        val komikAction = escapeHtml(overviewResponse.komik_action ?: "")
        // The script runs in this order. It hides the refresh controls, writes the counts, inserts
        // the bar from generateAboveKomentar and binds gotocomment. It inserts comments only when
        // data is not null, and writes the exception message into komentar if that fails. Any
        // non-empty link, including offline, hides emptynext and shows btnchapter unless
        // notemarathon is visible. When komik_liked is above 0, the reaction equal to komikAction
        // is highlighted and the other five get the neutral style; an unmatched action leaves the
        // styles unchanged. When komik_liked is 0 or null, all six are neutral. The reaction
        // block, hidden at load, is shown last.
        webViewProcessor.evaluateJavascript("""
          |javascript:(function(){
          |document.getElementById("btnrefresh").style.display = "none";
          |document.getElementById("textrefresh").style.display = "none";
          |document.getElementById("countreact").innerHTML = '${overviewResponse.total_action}' + " Tanggapan";
          |document.getElementById("numlike").innerHTML = '${overviewResponse.action_like}';
          |document.getElementById("numlove").innerHTML = '${overviewResponse.action_love}';
          |document.getElementById("numhaha").innerHTML = '${overviewResponse.action_haha}';
          |document.getElementById("numwow").innerHTML = '${overviewResponse.action_wow}';
          |document.getElementById("numsad").innerHTML = '${overviewResponse.action_sad}';
          |document.getElementById("numangry").innerHTML = '${overviewResponse.action_angry}';
          |document.getElementById("abovekomentar").innerHTML = '${generateAboveKomentar(overviewResponse.total_komentar)}';
          |document.getElementById("gotocomment").onclick = function() {window.android.gotocomment();};
          |
          |var com = ${if (overviewResponse.data != null) "1" else "0"};
          |try {
          |if (com > 0) {
          |document.getElementById("komentar").innerHTML = '${generateKomentar(overviewResponse)}';
          |}
          |}catch(err) {
          |document.getElementById("komentar").innerHTML = err.message;
          |}
          |
          |document.getElementById("titlenextchapter").style.visibility = "visible";
          |if (window.android.getNextChapterLink() != "") {
          |document.getElementById("emptynext").style.display = "none";
          |if (document.getElementById("notemarathon").style.visibility == "visible") {
          |document.getElementById("btnchapter").style.display = "none";
          |}else {
          |document.getElementById("btnchapter").innerHTML = "Baca " + window.android.getNextChapterText();
          |document.getElementById("btnchapter").style.display = "block";
          |document.getElementById("btnchapter").style.visibility = "visible";
          |document.getElementById("btnchapter").onclick = function() {moveChapter()};
          |}
          |}else {
          |document.getElementById("notemarathon").style.display = "none";
          |document.getElementById("btnchapter").style.display = "none";
          |document.getElementById("emptynext").style.display = "block";
          |document.getElementById("emptynext").style.visibility = "visible";   
          |}
          |
          |if (${overviewResponse.komik_liked ?: 0} > 0) {
          |if ('${komikAction}' == 'like') {
          |document.getElementById("like").style.backgroundColor="rgba(253,216,53,0.31)";
          |document.getElementById("like").style.borderColor="#4162b2";
          |document.getElementById("love").style.backgroundColor="#f4f4f4";
          |document.getElementById("love").style.borderColor="#ffffff";
          |document.getElementById("haha").style.backgroundColor="#f4f4f4";
          |document.getElementById("haha").style.borderColor="#ffffff";
          |document.getElementById("wow").style.backgroundColor="#f4f4f4";
          |document.getElementById("wow").style.borderColor="#ffffff";
          |document.getElementById("sad").style.backgroundColor="#f4f4f4";
          |document.getElementById("sad").style.borderColor="#ffffff";
          |document.getElementById("angry").style.backgroundColor="#f4f4f4";
          |document.getElementById("angry").style.borderColor="#ffffff";
          |}else if ('${komikAction}' == 'love') {
          |document.getElementById("love").style.backgroundColor="rgba(253,216,53,0.31)";
          |document.getElementById("love").style.borderColor="#4162b2";
          |document.getElementById("like").style.backgroundColor="#f4f4f4";
          |document.getElementById("like").style.borderColor="#ffffff";
          |document.getElementById("haha").style.backgroundColor="#f4f4f4";
          |document.getElementById("haha").style.borderColor="#ffffff";
          |document.getElementById("wow").style.backgroundColor="#f4f4f4";
          |document.getElementById("wow").style.borderColor="#ffffff";
          |document.getElementById("sad").style.backgroundColor="#f4f4f4";
          |document.getElementById("sad").style.borderColor="#ffffff";
          |document.getElementById("angry").style.backgroundColor="#f4f4f4";
          |document.getElementById("angry").style.borderColor="#ffffff";
          |}else if ('${komikAction}' == 'haha') {
          |document.getElementById("haha").style.backgroundColor="rgba(253,216,53,0.31)";
          |document.getElementById("haha").style.borderColor="#4162b2";
          |document.getElementById("love").style.backgroundColor="#f4f4f4";
          |document.getElementById("love").style.borderColor="#ffffff";
          |document.getElementById("like").style.backgroundColor="#f4f4f4";
          |document.getElementById("like").style.borderColor="#ffffff";
          |document.getElementById("wow").style.backgroundColor="#f4f4f4";
          |document.getElementById("wow").style.borderColor="#ffffff";
          |document.getElementById("sad").style.backgroundColor="#f4f4f4";
          |document.getElementById("sad").style.borderColor="#ffffff";
          |document.getElementById("angry").style.backgroundColor="#f4f4f4";
          |document.getElementById("angry").style.borderColor="#ffffff";
          |}else if ('${komikAction}' == 'wow') {
          |document.getElementById("wow").style.backgroundColor="rgba(253,216,53,0.31)";
          |document.getElementById("wow").style.borderColor="#4162b2";
          |document.getElementById("love").style.backgroundColor="#f4f4f4";
          |document.getElementById("love").style.borderColor="#ffffff";
          |document.getElementById("haha").style.backgroundColor="#f4f4f4";
          |document.getElementById("haha").style.borderColor="#ffffff";
          |document.getElementById("like").style.backgroundColor="#f4f4f4";
          |document.getElementById("like").style.borderColor="#ffffff";
          |document.getElementById("sad").style.backgroundColor="#f4f4f4";
          |document.getElementById("sad").style.borderColor="#ffffff";
          |document.getElementById("angry").style.backgroundColor="#f4f4f4";
          |document.getElementById("angry").style.borderColor="#ffffff";
          |}else if ('${komikAction}' == 'sad') {
          |document.getElementById("sad").style.backgroundColor="rgba(253,216,53,0.31)";
          |document.getElementById("sad").style.borderColor="#4162b2";
          |document.getElementById("love").style.backgroundColor="#f4f4f4";
          |document.getElementById("love").style.borderColor="#ffffff";
          |document.getElementById("haha").style.backgroundColor="#f4f4f4";
          |document.getElementById("haha").style.borderColor="#ffffff";
          |document.getElementById("wow").style.backgroundColor="#f4f4f4";
          |document.getElementById("wow").style.borderColor="#ffffff";
          |document.getElementById("like").style.backgroundColor="#f4f4f4";
          |document.getElementById("like").style.borderColor="#ffffff";
          |document.getElementById("angry").style.backgroundColor="#f4f4f4";
          |document.getElementById("angry").style.borderColor="#ffffff";
          |}else if ('${komikAction}' == 'angry') {
          |document.getElementById("angry").style.backgroundColor="rgba(253,216,53,0.31)";
          |document.getElementById("angry").style.borderColor="#4162b2";
          |document.getElementById("love").style.backgroundColor="#f4f4f4";
          |document.getElementById("love").style.borderColor="#ffffff";
          |document.getElementById("haha").style.backgroundColor="#f4f4f4";
          |document.getElementById("haha").style.borderColor="#ffffff";
          |document.getElementById("wow").style.backgroundColor="#f4f4f4";
          |document.getElementById("wow").style.borderColor="#ffffff";
          |document.getElementById("sad").style.backgroundColor="#f4f4f4";
          |document.getElementById("sad").style.borderColor="#ffffff";
          |document.getElementById("like").style.backgroundColor="#f4f4f4";
          |document.getElementById("like").style.borderColor="#ffffff";
          |}
          |}else {
          |document.getElementById("like").style.backgroundColor="#f4f4f4";
          |document.getElementById("like").style.borderColor="#ffffff";
          |document.getElementById("love").style.backgroundColor="#f4f4f4";
          |document.getElementById("love").style.borderColor="#ffffff";
          |document.getElementById("haha").style.backgroundColor="#f4f4f4";
          |document.getElementById("haha").style.borderColor="#ffffff";
          |document.getElementById("wow").style.backgroundColor="#f4f4f4";
          |document.getElementById("wow").style.borderColor="#ffffff";
          |document.getElementById("sad").style.backgroundColor="#f4f4f4";
          |document.getElementById("sad").style.borderColor="#ffffff";
          |document.getElementById("angry").style.backgroundColor="#f4f4f4";
          |document.getElementById("angry").style.borderColor="#ffffff";   
          |}
          |
          |document.getElementById("question").style.visibility = "visible";
          |document.getElementById("countreact").style.visibility = "visible";
          |document.getElementById("react-container").style.visibility = "visible";
          |})()
          |""".trimMargin(), null)
    }

    /**
     * Scrolls up by one scrollDistance over 700 ms with the same cosine ease as the bottom bounce.
     * ObjectAnimator drives the view's scrollY property by name, starting from the position at
     * call time.
     */
    private fun scrollUp() {
        ObjectAnimator.ofInt(webViewProcessor, "scrollY", webViewProcessor.scrollY - scrollDistance).apply {
            interpolator = object : TimeInterpolator {
                override fun getInterpolation(input: Float): Float {
                    return (cos((input + 1) * PI) / 2.0f).toFloat() + 0.5f
                }
            }
            duration = 700
            start()
        }
    }

    /**
     * Mirror of scrollUp. On a 2400 px screen, each right-side tap targets 1800 px below the
     * current scrollY.
     */
    private fun scrollDown() {
        ObjectAnimator.ofInt(webViewProcessor, "scrollY", webViewProcessor.scrollY + scrollDistance).apply {
            interpolator = object : TimeInterpolator {
                override fun getInterpolation(input: Float): Float {
                    return (cos((input + 1) * PI) / 2.0f).toFloat() + 0.5f
                }
            }
            duration = 700
            start()
        }
    }

    /**
     * Returns the frame rather than the WebView, so the host lays out the container built in init.
     */
    override fun getView(): View {
        return frame
    }

    /**
     * Keeps only String elements, so [a.jpg, 3, b.jpg] becomes two images. It then loads the
     * generated page with the assets folder as base, so relative css, js and img paths resolve
     * there. Each call replaces the whole document, and onPageFinished then restores the overview.
     */
    override fun setChapters(listAnyImage: List<Any>) {
        urlImages = listAnyImage.filterIsInstance<String>()
        // urlImages was assigned on the previous line, so the non-null assertion holds here.
        webViewProcessor.loadDataWithBaseURL("file:///android_asset/", generateHtmlContent(urlImages!!), "text/html", "UTF-8", null)
    }

    /**
     * Counts the String URLs from the last setChapters call, or returns 0 before any call.
     */
    override fun getPageCount(): Int {
        return urlImages?.size ?: 0
    }

    /**
     * Hides the WebView and reloads it, then after a fixed 300 ms shows it again, fading from
     * alpha 0 to 1 over 1000 ms. The delay is not tied to onPageFinished, so the fade can begin
     * before the reload completes.
     */
    override fun refreshViewer() {
        webViewProcessor.visibility = View.INVISIBLE
        webViewProcessor.reload()
        Handler(Looper.getMainLooper()).postDelayed({
            webViewProcessor.visibility = View.VISIBLE
            webViewProcessor.alpha = 0f
            webViewProcessor.animate().alpha(1f).setDuration(1000).setInterpolator(DecelerateInterpolator()).start()
        }, 300)
    }

    /**
     * Returns the same constant whatever the scroll position.
     */
    override fun getPageLastPosition(): Int {
        return -2
    }

    /**
     * Always reports 0.
     */
    override fun getTransitionCount(): Int {
        return 0
    }

    /**
     * Ignores position; the page scrolls as one document and keeps no per-image index.
     */
    override fun moveToPage(position: Int) {
    }

    /**
     * Returns true for every key event without acting on it.
     */
    override fun handleKeyEvent(event: KeyEvent): Boolean {
        return true
    }

    /**
     * Returns false for every generic motion event.
     */
    override fun handleGenericMotionEvent(event: MotionEvent): Boolean {
        return false
    }

    /**
     * Bridge object exposed to page scripts as window.android. It is an inner class so its methods
     * can reach activity. WebView runs these calls on its own background thread, not on the main
     * thread.
     */
    inner class JavaScriptInterface {
        @JavascriptInterface
        fun getFileContents(assetName: String): String {
            // Returns whatever Utility.loadJSONFromAssets gives for the asset path. The page uses
            // it for js/jquery.js and js/progress.js and inserts the result as script text.
            return Utility.loadJSONFromAssets(activity, assetName)
        }

        @JavascriptInterface
        fun doAction(reaction: String) {
            // Called with like, love, haha, wow, sad or angry from the reaction buttons, and
            // passes the name on unchanged.
            activity.doActionKomik(reaction)
        }

        @JavascriptInterface
        fun getTitleChapter(): String {
            // Fills the chaptertitle heading once, at page load.
            return activity.getTitleChapter()
        }

        @JavascriptInterface
        fun getHowToRead(): String {
            // Fills the how-to-read cell at load, with - when no reader response is held.
            return activity.mReaderResponse?.cara_baca ?: "-"
        }

        @JavascriptInterface
        fun getChapterInfo(): String {
            // Inserted as HTML into chapter_info at load; it is empty when the wording or its
            // field is null.
            return PreferencesManager.init(activity).wording?.pusat_informasi_chapter ?: ""
        }

        /**
         * Returns one of three kinds of value that the page scripts test: a link, an empty string,
         * or offline.
         */
        @JavascriptInterface
        fun getNextChapterLink(): String {
            // With a reader response, only a link containing http is returned. A missing next, or
            // a link such as chapter-2, gives an empty string, which the page shows as no next
            // chapter.
            return if (activity.mReaderResponse != null) {
                var link = ""
                if (activity.mReaderResponse?.next?.link?.contains("http") == true) {
                    link = activity.mReaderResponse?.next?.link!!
                }
                link
            } else {
                // Without a reader response, textLinkNext's link is returned without the http
                // check. It returns offline when textLinkNext or its link is null.
                activity.textLinkNext?.link ?: "offline"
            }
        }

        @JavascriptInterface
        fun getNextChapterText(): String {
            // Prefers the reader response's next text, then textLinkNext's text, then an empty
            // string. The result is used in the btnchapter label and the notemarathon text.
            return activity.mReaderResponse?.next?.text ?: activity.textLinkNext?.text ?: ""
        }

        @JavascriptInterface
        fun moveChapter() {
            // Resolves next the same way bottomListener does, and moves only when its link
            // contains http; otherwise the click does nothing.
            val next = activity.mReaderResponse?.next ?: activity.textLinkNext
            if (next != null && next.link?.contains("http") == true) {
                activity.moveChapter(next.text ?: "", next.link!!)
            }
        }

        @JavascriptInterface
        fun gotocomment() {
            // invokeOverview binds this to the gotocomment span.
            activity.gotoKomentar()
        }

        @JavascriptInterface
        fun refreshOverview() {
            // Called by the btnrefresh click handler, which has already hidden the refresh button
            // and text before this runs.
            activity.fetchOverview()
        }
    }
}
