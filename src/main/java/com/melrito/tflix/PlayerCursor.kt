/*
 * Draws a red drop-shaped pointer above the activity's window and lets D-pad keys steer it over a
 * web page's video player, turning key presses into synthetic mouse-hover and touch events. While
 * the pointer is inactive, an OK press asks the page which element is highlighted; a highlighted
 * player enters right away, while a highlighted server card first gets the page to focus the
 * player after a short wait. On entry, the player's page rectangle is read, converted to window
 * pixels and kept in cursorBounds. Every move is clamped to cursorBounds, and fullscreen changes
 * replace those bounds. Each move also restarts a fade-out timer, and OK sends a touch down and
 * then a touch up at the tip.
 */
package com.melrito.tflix

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Adds itself and its hint label straight to the window's decor view during construction, so the
 * activity's window must already exist.
 */
class PlayerCursor(private val activity: Activity, private val webView: WebView) : View(activity) {

    private val density = resources.displayMetrics.density
    /**
     * Offset from the view's top-left corner to the drop's tip; moveTo subtracts it so the tip,
     * not the corner, lands on cursorX/cursorY.
     */
    private val tipInset = TIP_INSET_DP * density
    private val cursorBounds = RectF()

    private val drop = Path().apply {
        val r = DROP_RADIUS_DP * density
        val c = DROP_CENTER_DP * density
        // The tip sits at the origin and the circle's centre at (c, c), so they are sqrt(2)·c
        // apart; acos(r / distance) is the angle between that diagonal and the radius to each
        // tangent point. With c = 18 and r = 12.5 (density cancels), the distance is about 25.46
        // and the angle about 60.6°. The arc then starts at 285.6° and sweeps 238.8°, ending at
        // 164.4°, which is 225° − 60.6°. Here 225° points from the centre back to the tip in
        // y-down canvas angles.
        val tangent = Math.toDegrees(acos(r / (sqrt(2.0).toFloat() * c)).toDouble()).toFloat()
        val startAngle = 225f + tangent
        val startRadians = Math.toRadians(startAngle.toDouble())
        moveTo(0f, 0f)
        lineTo(cos(startRadians).toFloat() * r + c, sin(startRadians).toFloat() * r + c)
        arcTo(RectF(c - r, c - r, c + r, c + r), startAngle, 360f - tangent * 2f)
        close()
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 1.5f * density
        strokeJoin = Paint.Join.ROUND
        // init puts this view on a software layer so that this shadow is drawn around the path.
        setShadowLayer(7f * density, 0f, 2.5f * density, 0x99000000.toInt())
    }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.2f * density
        strokeJoin = Paint.Join.ROUND
        color = 0x55FFFFFF
    }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val colors = ArgbEvaluator()

    private var cursorX = 0f
    private var cursorY = 0f
    var active = false
        private set
    private var fullscreen = false
    /**
     * Both run from 0 to 1. clickableAmount blends the fill colour and size toward the clickable
     * look, and pressAmount drives the fading ring after a tap.
     */
    private var clickableAmount = 0f
    private var pressAmount = 0f
    private var clickableAnimator: ValueAnimator? = null
    private var pressAnimator: ValueAnimator? = null

    private val hint = TextView(activity).apply {
        text = "Arrows move the cursor  ·  OK clicks  ·  Back leaves"
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        setPadding((22 * density).toInt(), (11 * density).toInt(), (22 * density).toInt(), (11 * density).toInt())
        background = GradientDrawable().apply {
            cornerRadius = 26 * density
            setColor(0xEB15151B.toInt())
            setStroke(density.toInt(), 0x33FFFFFF)
        }
        visibility = GONE
    }

    private val hideHint = Runnable {
        hint.animate().alpha(0f).setDuration(300).withEndAction { hint.visibility = GONE }
    }
    /**
     * Only fades the pointer to alpha 0; visibility and active stay as they are, so wake can bring
     * it back instantly.
     */
    private val hide = Runnable { animate().alpha(0f).setDuration(400) }

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        isClickable = false
        isFocusable = false
        visibility = GONE
        // 64 dp leaves room for the drop: tip at 18 dp, circle reaching 30.5 dp, about 34 dp at
        // the 1.12 clickable scale, plus the shadow.
        val size = (VIEW_DP * density).toInt()
        val root = activity.window.decorView as ViewGroup
        root.addView(this, ViewGroup.LayoutParams(size, size))
        root.addView(hint, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
        ).apply { bottomMargin = (96 * density).toInt() })
    }

    /**
     * The ring is drawn first so the drop covers its centre. With pressAmount at 1 the ring has an
     * 18 dp radius and alpha 200; it shrinks to 3 dp and fades to 0 as the value falls.
     */
    override fun onDraw(canvas: Canvas) {
        if (pressAmount > 0f) {
            ringPaint.style = Paint.Style.STROKE
            ringPaint.strokeWidth = 2 * density
            ringPaint.color = Color.argb((pressAmount * 200).toInt(), 255, 255, 255)
            canvas.drawCircle(tipInset, tipInset, (1 - pressAmount) * 15 * density + 3 * density, ringPaint)
        }
        // Translating before scaling makes the growth pivot on the tip, so the hotspot does not
        // move. For example, clickableAmount 0.5 gives a scale of 1.06.
        val scale = 1f + CLICKABLE_SCALE * clickableAmount
        fillPaint.color = colors.evaluate(clickableAmount, PLAIN_RED, CLICKABLE_RED) as Int
        canvas.save()
        canvas.translate(tipInset, tipInset)
        canvas.scale(scale, scale)
        canvas.drawPath(drop, fillPaint)
        canvas.drawPath(drop, edgePaint)
        canvas.restore()
    }

    fun setOverClickable(clickable: Boolean) {
        // Forced to 0 while inactive. The animation starts from the current value, so a reversal
        // midway continues smoothly instead of jumping.
        val target = if (clickable && active) 1f else 0f
        if (target == clickableAmount) return
        clickableAnimator?.cancel()
        clickableAnimator = ValueAnimator.ofFloat(clickableAmount, target).apply {
            duration = 140
            addUpdateListener {
                clickableAmount = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun showPress() {
        pressAnimator?.cancel()
        pressAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 280
            addUpdateListener {
                pressAmount = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /**
     * Returns true when the key is consumed. While inactive, an OK key is checked against the page
     * but returns false, so the page still receives it. While active, arrows consume both down and
     * up but move only on down, and keys other than arrows and OK return false for the caller.
     */
    fun handleKey(event: KeyEvent): Boolean {
        val ok = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        if (!active) {
            if (ok && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) onOkOnSite()
            return false
        }
        val dx = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> -1
            KeyEvent.KEYCODE_DPAD_RIGHT -> 1
            else -> 0
        }
        val dy = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> -1
            KeyEvent.KEYCODE_DPAD_DOWN -> 1
            else -> 0
        }
        if (dx != 0 || dy != 0) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Held keys speed up, capped after 16 repeats. The first press moves 14 dp, the
                // fifth repeat moves 34 dp, and the cap is 78 dp.
                val step = (STEP_DP + STEP_GROWTH_DP * min(event.repeatCount, MAX_HOLD_REPEATS)) * density
                moveTo(cursorX + dx * step, cursorY + dy * step)
            }
            return true
        }
        if (!ok) return false
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) tap()
        return true
    }

    // Server pick: let the site focus the player, adopt it. Player: takeover right away.
    private fun onOkOnSite() {
        // The callback receives a JSON-encoded result, hence the quoted comparisons; an empty
        // match or anything else does nothing. For a server, the 250 ms wait runs first, then
        // __knavFocus is called only if the page defines it, and enter still requires the
        // highlighted player class.
        webView.evaluateJavascript(
            "document.querySelector('$HIGHLIGHTED_SERVER') ? 'server' : " +
                "document.querySelector('$HIGHLIGHTED_PLAYER') ? 'player' : ''"
        ) {
            when (it) {
                "\"player\"" -> enter()
                "\"server\"" -> postDelayed(
                    {
                        webView.evaluateJavascript(
                            "window.__knavFocus && window.__knavFocus(document.querySelector('$PLAYER'))"
                        ) { enter() }
                    },
                    AFTER_SERVER_PICK_MS,
                )
            }
        }
    }

    private fun enter() {
        // The active check guards against two overlapping entry requests both succeeding. The
        // cursor starts at the centre of the player's rectangle.
        readPlayerBounds(HIGHLIGHTED_PLAYER) { found ->
            if (!found || active) return@readPlayerBounds
            active = true
            visibility = VISIBLE
            bringOnTop()
            moveTo(cursorBounds.centerX(), cursorBounds.centerY())
            showHint()
        }
    }

    /**
     * Sends a hover exit at the last position so the page drops its hover state, then blurs the
     * focused element so key handling returns to the page itself.
     */
    fun exit() {
        if (!active) return
        active = false
        removeCallbacks(hide)
        animate().cancel()
        visibility = GONE
        setOverClickable(false)
        hideHintNow()
        sendHover(MotionEvent.ACTION_HOVER_EXIT)
        webView.evaluateJavascript(
            "if (document.activeElement) document.activeElement.blur(); window.focus();",
            null,
        )
    }

    /**
     * Cancelling the pending hide and any running fade makes each entry restart the full 5 s
     * display.
     */
    private fun showHint() {
        hint.removeCallbacks(hideHint)
        hint.animate().cancel()
        hint.alpha = 1f
        hint.visibility = VISIBLE
        hint.postDelayed(hideHint, HINT_MS)
    }

    private fun hideHintNow() {
        hint.removeCallbacks(hideHint)
        hint.animate().cancel()
        hint.visibility = GONE
    }

    /**
     * Fullscreen uses the whole decor view as bounds. Leaving fullscreen re-reads the plain player
     * element; if it is not found, the previous bounds remain and the position is still re-clamped
     * against them.
     */
    fun onFullscreenChanged(isFullscreen: Boolean) {
        fullscreen = isFullscreen
        if (!active) return
        bringOnTop()
        if (isFullscreen) {
            val decor = activity.window.decorView
            cursorBounds.set(0f, 0f, decor.width.toFloat(), decor.height.toFloat())
            moveTo(cursorX, cursorY)
        } else {
            readPlayerBounds(PLAYER) { moveTo(cursorX, cursorY) }
        }
    }

    /**
     * Hint first and then this view, so the pointer ends up above the hint and above anything
     * added to the decor view since.
     */
    private fun bringOnTop() {
        val root = parent as? ViewGroup ?: return
        root.bringChildToFront(hint)
        root.bringChildToFront(this)
    }

    /**
     * The element is scrolled to the centre before it is measured, so the rectangle reflects the
     * scrolled layout. Page pixels times devicePixelRatio plus the WebView's window offset give
     * window pixels; for example, left 100 with a ratio of 2 and the WebView at x 0 gives 200. An
     * empty or null result yields no five numbers and reports false.
     */
    private fun readPlayerBounds(selector: String, done: (Boolean) -> Unit) {
        webView.evaluateJavascript(
            """
            (function () {
              var el = document.querySelector('$selector');
              if (!el) return '';
              el.scrollIntoView({ block: 'center', behavior: 'instant' });
              var r = el.getBoundingClientRect();
              return [r.left, r.top, r.right, r.bottom, window.devicePixelRatio].join(',');
            })()
        """.trimIndent()
        ) { json ->
            val parts = json?.trim('"')?.split(',')?.mapNotNull { it.toFloatOrNull() }
            if (parts == null || parts.size != 5) return@evaluateJavascript done(false)
            val location = IntArray(2)
            webView.getLocationInWindow(location)
            val dpr = parts[4]
            cursorBounds.set(
                location[0] + parts[0] * dpr,
                location[1] + parts[1] * dpr,
                location[0] + parts[2] * dpr,
                location[1] + parts[3] * dpr,
            )
            done(true)
        }
    }

    private fun moveTo(x: Float, y: Float) {
        // Clamping to right − 1 and bottom − 1 keeps the tip on a pixel inside the rectangle.
        cursorX = x.coerceIn(cursorBounds.left, cursorBounds.right - 1f)
        cursorY = y.coerceIn(cursorBounds.top, cursorBounds.bottom - 1f)
        translationX = cursorX - tipInset
        translationY = cursorY - tipInset
        wake()
        sendHover(MotionEvent.ACTION_HOVER_MOVE)
    }

    /**
     * Restarts the 3 s idle countdown and cancels any fade in progress.
     */
    private fun wake() {
        removeCallbacks(hide)
        animate().cancel()
        alpha = 1f
        postDelayed(hide, HIDE_AFTER_MS)
    }

    private fun tap() {
        wake()
        showPress()
        val downTime = SystemClock.uptimeMillis()
        // Both events share one downTime so they form a single gesture; the up event is read from
        // cursorX/cursorY when it fires, 50 ms later.
        sendTouch(downTime, downTime, MotionEvent.ACTION_DOWN)
        postDelayed({ sendTouch(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP) }, TAP_MS)
    }

    private fun sendTouch(downTime: Long, eventTime: Long, action: Int) {
        MotionEvent.obtain(downTime, eventTime, action, cursorX, cursorY, 0).run {
            source = InputDevice.SOURCE_TOUCHSCREEN
            // Routed through the activity so it passes through normal view dispatch down to the
            // WebView; the event is recycled only after dispatch returns.
            activity.dispatchTouchEvent(this)
            recycle()
        }
    }

    private fun sendHover(action: Int) {
        // A single mouse-type pointer with id 0, so the WebView treats these events as mouse
        // movement over the page.
        val props = arrayOf(MotionEvent.PointerProperties().apply {
            id = 0
            toolType = MotionEvent.TOOL_TYPE_MOUSE
        })
        val coords = arrayOf(MotionEvent.PointerCoords().apply {
            x = cursorX
            y = cursorY
            pressure = 0f
            size = 1f
        })
        val time = SystemClock.uptimeMillis()
        MotionEvent.obtain(
            time, time, action, 1, props, coords,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0,
        ).run {
            activity.dispatchGenericMotionEvent(this)
            recycle()
        }
    }

    private companion object {
        const val VIEW_DP = 64
        const val TIP_INSET_DP = 18
        const val DROP_CENTER_DP = 18f
        const val DROP_RADIUS_DP = 12.5f
        const val CLICKABLE_SCALE = 0.12f
        const val CLICKABLE_RED = 0xFFFF3B47.toInt()
        const val PLAIN_RED = 0xFF8E0B13.toInt()
        const val STEP_DP = 14
        const val STEP_GROWTH_DP = 4
        const val MAX_HOLD_REPEATS = 16
        const val HIDE_AFTER_MS = 3000L
        const val HINT_MS = 5000L
        const val TAP_MS = 50L
        const val AFTER_SERVER_PICK_MS = 250L
        const val HIGHLIGHTED_SERVER = ".server-card.kf"
        const val HIGHLIGHTED_PLAYER = ".player-wrap.kf"
        const val PLAYER = "#player-wrap"
    }
}
