package com.dranefen.launcher

import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

// ---- Layout shortcuts ----
const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/** Age bracket names, easiest -> hardest. */
val LEVEL_NAMES = listOf("Little Learner", "Explorer", "Achiever", "Genius")

/** 0 -> 3 from the child's age. */
fun Context.ageLevel(): Int = when (Prefs.childAge(this)) {
    in 0..5 -> 0
    // Ages 0..5 give 0 and anything from 10 up gives 3, so the result always indexes LEVEL_NAMES.
    // For example, age 7 gives 1, "Explorer".
    6, 7 -> 1
    8, 9 -> 2
    else -> 3
}


/** Dp <-> px. */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
/**
 * Unlike dp(), this keeps the fraction. At density 1.5, dp(5) truncates 7.5 to 7 px.
 */
fun Context.dpF(v: Float): Float = v * resources.displayMetrics.density

/** Rounded rectangle drawable with an optional stroke. */
fun rounded(color: Int, radius: Float, stroke: Int = 0, strokeColor: Int = 0): GradientDrawable =
    GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
        if (stroke > 0) setStroke(stroke, strokeColor)
    }

/** Label text with the given size, color and weight. */
fun Context.label(
    text: String,
    size: Float,
    color: Int = Palette.INK,
    bold: Boolean = false
): TextView = TextView(this).apply {
    this.text = text
    textSize = size
    setTextColor(color)
    if (bold) typeface = Typeface.DEFAULT_BOLD
}

/** Darken a color toward black by t in [0,1] : used for the chunky
 *  "3D" side walls of buttons. */
fun darker(c: Int, t: Float): Int = Color.rgb(
    (Color.red(c) * (1 - t)).toInt(),
    (Color.green(c) * (1 - t)).toInt(),
    (Color.blue(c) * (1 - t)).toInt()
)

/** Lighten toward white by t in [0,1] : for button top-faces. */
fun lighter(c: Int, t: Float): Int = Color.rgb(
    Color.red(c) + ((255 - Color.red(c)) * t).toInt(),
    Color.green(c) + ((255 - Color.green(c)) * t).toInt(),
    Color.blue(c) + ((255 - Color.blue(c)) * t).toInt()
)

/** The chunky kid-button background: a solid shadow wall offset below the
 *  face gives a 3D raised look instead of a flat round rect. */
fun Context.chunkyBg(color: Int, radius: Float = 20f, depthDp: Int = 6): Drawable {
    val r = dpF(radius)
    val side = rounded(
        if (color == Color.WHITE) Color.parseColor("#D3D7E0") else darker(color, 0.28f), r
    )
    // The face fades from 14% lighter at the top to the base color at the bottom.
    val face = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(lighter(color, 0.14f), color)).apply { cornerRadius = r }
    return LayerDrawable(arrayOf(side, face)).apply {
        // The face's bottom is inset by the depth, so the darker side layer shows as a wall below
        // it. At density 2 the default 6 dp gives a 12 px wall.
        setLayerInset(1, 0, 0, 0, dp(depthDp))
    }
}

/** A white card sitting on a soft translucent shadow layer. */
fun Context.cardBg(radius: Float = 28f): Drawable =
    LayerDrawable(arrayOf(
        rounded(0x17000000, dpF(radius)),   // translucent shadow
        rounded(Color.WHITE, dpF(radius))   // white card face
    )).apply { setLayerInset(1, 0, 0, 0, dp(8)) }

/** Press feedback: the button sinks toward its shadow wall and back. */
fun View.pressable(depthDp: Int = 6) {
    // Sinking by only half the wall depth leaves part of the wall visible while pressed. Six dp at
    // density 2 moves the view 6 px.
    val sink = depthDp * resources.displayMetrics.density / 2
    setOnTouchListener { v, e ->
        when (e.action) {
            MotionEvent.ACTION_DOWN -> v.translationY = sink
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.translationY = 0f
        }
        // Returning false leaves the event unconsumed, so the click listener still fires.
        false
    }
}

/** A big, round, tap-target-large button with a bright color. */
fun Context.kidButton(text: String, color: Int, size: Float = 22f, onClick: (Button) -> Unit): Button =
    Button(this).apply {
        this.text = text
        textSize = size
        isAllCaps = false
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(1f, 0f, dpF(2f), 0x26000000)
        background = chunkyBg(color, 18f)
        // This drops the default Button press elevation animation, so only the translation sink
        // shows.
        stateListAnimator = null
        // The extra 6 dp of bottom padding matches the wall depth, which keeps the text centered
        // on the face instead of the whole drawable.
        setPadding(dp(10), dp(6), dp(10), dp(12))
        // The default depth of 6 matches chunkyBg's default, so the sink fits the wall.
        pressable()
        setOnClickListener { onClick(this) }
    }

/** Layout params helpers shortcut. */
fun lp(w: Int, h: Int, weight: Float = 0f, margin: Int = 0): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(w, h, weight).apply { setMargins(margin, margin, margin, margin) }

/** True only if this app is the default home. */
fun Context.isDefaultHome(): Boolean {
    val home = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)
    val resolved = packageManager.resolveActivity(
        home, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
    // A null resolution or any other package, such as a chooser, counts as not default.
    return resolved == packageName
}

/** Start the home handoff: the system role request dialog on Android 10+,
 *  else the HOME settings screen. Call from an Activity context. */
@Suppress("DEPRECATION")
fun Activity.requestDefaultHome() {
    // This stays false when the role is unavailable, already held, or the launch throws, and any
    // of these falls through to settings.
    val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val roleManager = getSystemService(RoleManager::class.java)
        if (roleManager != null &&
            roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
            !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
            runCatching {
                startActivityForResult(
                    roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME), 42)
            }.isSuccess
        } else false
    } else false
    if (!started) {
        // Fall back to the HOME settings screen, then to the general settings.
        runCatching { startActivity(Intent(android.provider.Settings.ACTION_HOME_SETTINGS)) }
            .onFailure { runCatching { startActivity(Intent(android.provider.Settings.ACTION_SETTINGS)) } }
    }
}

/** Pop the parent PIN dialog; call onOk() when the parent gets it right.
 *  Wrong tries are counted and can impose a waiting time. */
fun Activity.askPin(title: String = tr("Parent PIN"), onOk: () -> Unit) {
    // Already delayed? Tell the user how long instead of checking the PIN.
    val wait = PinReset.waitSeconds(this)
    // When a wait is active, no PIN entry is offered at all.
    if (wait > 0) { tooManyTries(wait); return }

    val field = EditText(this).apply {
        // Numeric password keyboard.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        hint = tr("Enter PIN")
        gravity = Gravity.CENTER
        textSize = 24f
    }
    AlertDialog.Builder(this)
        .setTitle(title)
        .setView(field)
        .setPositiveButton(tr("OK")) { _, _ ->
            if (Prefs.checkPin(this, field.text.toString())) {
                PinReset.right(this)
                onOk()
            } else {
                PinReset.wrong(this)
                // Re-reading the wait right after counting the miss means the try that triggers a
                // delay shows the wait message instead of "Wrong PIN".
                val w = PinReset.waitSeconds(this)
                if (w > 0) tooManyTries(w)
                else AlertDialog.Builder(this)
                    .setMessage(tr("Wrong PIN"))
                    .setPositiveButton(tr("OK"), null).show()
            }
        }
        .setNeutralButton(tr("Forgot PIN?")) { _, _ -> forgotPin() }
        .setNegativeButton(tr("Cancel"), null)
        .show()
}
