/*
 * Builds a parent-only settings screen for the kid's home look. onCreate copies the saved choices
 * from Prefs into plain fields, render builds the whole view tree, and render ends by calling
 * refresh, which pushes those fields into the live preview and the preset tile borders. Taps, the
 * slider and the switches change only the fields, so nothing is stored until save writes
 * everything in one Prefs call and closes the screen. Photo picking hands a set of picker package
 * names to kiosk.allowTemporarily, and applyPolicies(false) is called once a result arrives or the
 * picker fails to launch.
 */
package com.dranefen.launcher

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextClock
import android.widget.Toast

/**
 * Parent-only: choose the look of the kid's home screen — a built-in picture or their own
 * photo, a dimming level, and which cards show.
 */
class WallpaperActivity : KidActivity() {
    override val screenTimeExempt = true

    private lateinit var kiosk: KioskManager
    private lateinit var preview: WallpaperView
    private var preset = 0
    private var usePhoto = false
    /**
     * Darkening as a whole percent from 0 to the slider max of 50; the preview gets it as a
     * fraction, so 12 becomes 0.12f.
     */
    private var dim = 12
    private var showClock = true
    private var showChallenge = true
    private var showDock = true
    /**
     * One frame per preset, in the same order as WallpaperView.PRESET_NAMES, so refresh can match
     * a list index to the preset number.
     */
    private val presetViews = mutableListOf<FrameLayout>()
    /**
     * Request code that onActivityResult checks to recognise the picker's reply.
     */
    private val pickRequest = 77

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kiosk = KioskManager(this)
        preset = Prefs.wallPreset(this)
        // The saved photo flag counts only if a stored photo still exists; otherwise the screen
        // starts on the preset picture.
        usePhoto = Prefs.wallUsePhoto(this) && WallpaperStore.hasPhoto(this)
        dim = Prefs.wallDim(this)
        showClock = Prefs.showClock(this)
        showChallenge = Prefs.showChallenge(this)
        showDock = Prefs.showDock(this)
        render()
    }

    /**
     * Shared white rounded panel used by the dim slider and the switch sections.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(Color.WHITE, dpF(22f))
        elevation = dpF(2f)
        setPadding(dp(16), dp(12), dp(16), dp(12))
    }

    private fun render() {
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(24))
        }

        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(FrameLayout(this@WallpaperActivity).apply {
                background = rounded(Color.WHITE, dpF(14f))
                elevation = dpF(2f)
                contentDescription = "Back"
                addView(IconView(this@WallpaperActivity, "back", Palette.INK),
                    FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                setOnClickListener { finish() }
            }, lp(dp(44), dp(44)))
            addView(LinearLayout(this@WallpaperActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
                addView(label(tr("Parent Controls"), 13f, Color.parseColor("#6B7280"), bold = true))
                addView(label(tr("Home screen wallpaper"), 24f, Palette.INK, bold = true))
            })
        })

        // --- live preview + photo ---
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = rounded(Color.WHITE, dpF(24f))
            elevation = dpF(2f)
            setPadding(dp(14), dp(14), dp(14), dp(14))

            addView(FrameLayout(this@WallpaperActivity).apply {
                background = rounded(Palette.INK, dpF(22f))
                setPadding(dp(4), dp(4), dp(4), dp(4))
                // Clips the preview and clock to the frame's rounded outline so the wallpaper
                // corners follow the border.
                clipToOutline = true
                preview = WallpaperView(this@WallpaperActivity).also {
                    addView(it, FrameLayout.LayoutParams(MATCH, MATCH))
                }
                val clock = TextClock(this@WallpaperActivity).apply {
                    this.format12Hour = "h:mm"
                    this.format24Hour = "HH:mm"
                    textSize = 24f
                    setTextColor(Color.WHITE)
                    typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
                    setShadowLayer(6f, 0f, 1f, 0x66000000)
                }
                addView(clock, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = dp(24)
                })
            }, lp(dp(120), dp(230)))

            addView(LinearLayout(this@WallpaperActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), 0, 0, 0)
                addView(label(tr("Use a photo of your child or pick a picture below."), 15f, Palette.INK, bold = true))
                addView(kidButton(tr("Choose photo"), Palette.PURPLE, 16f) { pickPhoto() },
                    lp(MATCH, dp(52)).apply { topMargin = dp(10) })
                addView(Button(this@WallpaperActivity).apply {
                    text = tr("Remove photo"); isAllCaps = false; textSize = 14f
                    typeface = Typeface.DEFAULT_BOLD; setTextColor(Palette.INK)
                    background = rounded(Color.WHITE, dpF(16f), dp(2), Color.parseColor("#E6E8EF"))
                    stateListAnimator = null
                    // This only clears the flag and falls back to the preset in the preview; the
                    // stored photo file is deleted later by save, so leaving without saving keeps
                    // it.
                    setOnClickListener { usePhoto = false; refresh() }
                }, lp(MATCH, dp(46)).apply { topMargin = dp(8) })
            }, lp(0, WRAP, 1f))
        }, lp(MATCH, WRAP).apply { topMargin = dp(16) })

        // --- background styles ---
        col.addView(label(tr("OR PICK A PICTURE"), 13f, Palette.PURPLE, bold = true)
            .apply { letterSpacing = 0.06f; setPadding(0, dp(18), 0, dp(8)) })
        // Cleared before the tiles are added again so a second render cannot leave stale frames
        // that would shift the indexes refresh relies on.
        presetViews.clear()
        col.addView(LinearLayout(this).apply {
            WallpaperView.PRESET_NAMES.forEachIndexed { i, name ->
                addView(FrameLayout(this@WallpaperActivity).apply {
                    contentDescription = tr(name); clipToOutline = true
                    setPadding(dp(4), dp(4), dp(4), dp(4))
                    addView(WallpaperView(this@WallpaperActivity).apply {
                        // Inside this apply, preset and dim resolve to the thumbnail's own
                        // properties, not the activity fields, so each tile shows preset i with no
                        // darkening.
                        preset = i; dim = 0f
                    }, FrameLayout.LayoutParams(MATCH, MATCH))
                    // Here preset is the activity field; choosing a tile also turns the photo off.
                    setOnClickListener { preset = i; usePhoto = false; refresh() }
                    presetViews.add(this)
                }, lp(0, dp(100), 1f).apply { setMargins(dp(4), 0, dp(4), 0) })
            }
        }, lp(MATCH, WRAP))

        // --- dim slider ---
        col.addView(card().apply {
            addView(label(tr("Darken photo so text is easy to read"), 15f, Palette.INK, bold = true))
            addView(SeekBar(this@WallpaperActivity).apply {
                max = 50; progress = dim
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(sb: SeekBar, v: Int, fromUser: Boolean) {
                        // Updates the preview directly instead of calling refresh, because the
                        // tile highlights do not depend on dim.
                        dim = v; preview.dim = v / 100f
                    }
                    override fun onStartTrackingTouch(sb: SeekBar) {}
                    override fun onStopTrackingTouch(sb: SeekBar) {}
                })
            }, lp(MATCH, dp(44)))
        }, lp(MATCH, WRAP).apply { topMargin = dp(18) })

        // --- what shows ---
        col.addView(card().apply {
            // The switches only change the fields; the preview does not show the clock, challenge
            // or dock choices.
            switchRow(tr("Show big clock"), showClock) { showClock = it }
            switchRow(tr("Show today's challenge"), showChallenge) { showChallenge = it }
            switchRow(tr("Show favourites dock"), showDock) { showDock = it }
        }, lp(MATCH, WRAP).apply { topMargin = dp(14) })

        col.addView(kidButton(tr("Save wallpaper"), Palette.GREEN, 18f) { save() },
            lp(MATCH, dp(58)).apply { topMargin = dp(20) })

        setContentView(ScrollView(this).apply { setBackgroundColor(Palette.BG); addView(col) })
        // Must run after setContentView has built the screen: preview is lateinit and presetViews
        // must already be filled.
        refresh()
    }

    /**
     * Written as a LinearLayout extension so each row is added to whichever card calls it.
     */
    private fun LinearLayout.switchRow(text: String, value: Boolean, onChange: (Boolean) -> Unit) {
        addView(Switch(this@WallpaperActivity).apply {
            this.text = text; textSize = 15f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(Palette.INK); isChecked = value
            setOnCheckedChangeListener { _, checked -> onChange(checked) }
        }, lp(MATCH, dp(52)))
    }

    private fun refresh() {
        preview.preset = preset
        preview.dim = dim / 100f
        // The photo is loaded from the store on every refresh while usePhoto is true, and it is
        // cleared when usePhoto is false.
        preview.photo = if (usePhoto) WallpaperStore.load(this) else null
        presetViews.forEachIndexed { i, v ->
            val selected = !usePhoto && i == preset
            v.background = rounded(if (selected) Palette.PURPLE else Color.parseColor("#E6E8EF"), dpF(18f))
            val p = dp(if (selected) 4 else 2)
            v.setPadding(p, p, p, p)
        }
    }

    private fun pickPhoto() {
        // Android 13 and later use the system photo picker intent; older versions ask for any
        // openable image content.
        val pick = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Intent(MediaStore.ACTION_PICK_IMAGES)
                   else Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                       .addCategory(Intent.CATEGORY_OPENABLE)
        val pickers = mutableSetOf(
            "com.google.android.documentsui", "com.android.documentsui",
            "com.google.android.providers.media.module", "com.android.providers.media.module",
            "com.android.providers.media", "com.miui.gallery", "com.google.android.apps.photos")
        // Adds whatever package would actually handle the intent, so a device's default picker is
        // included even if it is not in the fixed set.
        packageManager.resolveActivity(pick, 0)?.activityInfo?.packageName?.let { pickers += it }
        kiosk.allowTemporarily(pickers)
        // If starting the picker throws, the policies are reapplied at once because no result will
        // ever arrive.
        runCatching { startActivityForResult(pick, pickRequest) }
            .onFailure {
                kiosk.applyPolicies(false)
                Toast.makeText(this, "No photo picker found on this phone", Toast.LENGTH_LONG).show()
            }
    }

    @Deprecated("Simple result handling")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != pickRequest) return
        // Runs for every reply with this request code, including a cancel, before the data is
        // checked.
        kiosk.applyPolicies(false)
        // A cancelled or empty pick returns here and leaves the current choice unchanged.
        val uri = data?.data ?: return
        // The photo is used only if the store reports that it saved a copy; on failure the
        // previous selection stays.
        if (WallpaperStore.save(this, uri)) { usePhoto = true; refresh() }
        else Toast.makeText(this, "Couldn't use that photo — try another", Toast.LENGTH_LONG).show()
    }

    private fun save() {
        // Removes the stored photo when a preset is chosen, so a saved file never outlives the
        // choice to use it.
        if (!usePhoto) WallpaperStore.delete(this)
        // All seven settings are written together, so the home screen never gets only part of the
        // edits.
        Prefs.saveHomeLook(this, preset, usePhoto, dim, showClock, showChallenge, showDock)
        Toast.makeText(this, tr("Wallpaper saved"), Toast.LENGTH_SHORT).show()
        finish()
    }
}
