/*
 * Builds the parent control screen, where a parent turns kids mode on or off and changes child,
 * home screen, screen time, family, video, app and device settings. render() reads the current
 * state from Prefs, KioskManager and the feature stores and rebuilds the whole view tree each time
 * it runs. It runs on every resume and again after each in-screen change, so what is shown always
 * matches what is stored. Each dialog or switch writes its value to Prefs, then calls KioskManager
 * where device policy must follow, then calls render(). kiosk is created in onCreate, which runs
 * before the first onResume, so render() can use it.
 */
package com.dranefen.launcher

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast

import com.dranefen.launcher.calls.CallStore
import com.dranefen.launcher.calls.ParentCallActivity
import com.dranefen.launcher.guide.Robo
import com.dranefen.launcher.guide.RoboParentActivity
import com.dranefen.launcher.screentime.ScreenTime
import com.dranefen.launcher.screentime.ScreenTimeActivity
import com.dranefen.launcher.tv.ParentTvActivity
import com.dranefen.launcher.tv.TvStore
import com.dranefen.launcher.updates.Updater
import com.dranefen.launcher.updates.UpdatesActivity

class ParentActivity : KidActivity() {

    override val screenTimeExempt = true   // parent controls: never time-limited

    /**
     * Created in onCreate and used by render() and the dialogs to read Device Owner status and
     * apply lock, distraction and quiet policies.
     */
    internal lateinit var kiosk: KioskManager
    /**
     * Secondary text colour for the header subtitle, row values and the bottom tip.
     */
    private val muted = Color.parseColor("#6B7280")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kiosk = KioskManager(this)
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    /**
     * Builds a fresh layout each call and hands it to setContentView, replacing the old tree. It
     * reads the four status values once at the top, so every chip and button in one pass shows the
     * same snapshot.
     */
    internal fun render() {
        val owner = kiosk.isDeviceOwner
        val kioskOn = Prefs.kioskEnabled(this)
        val home = isDefaultHome()
        // Quiet mode needs Device Owner, or Notification Policy access granted by hand.
        val notifOff = kioskOn && (owner || (kiosk.canSilence() && Prefs.quietMode(this)))

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(28))
        }

        // ---- Header: title + back to app -------------------------------
        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // Back tile: finishing returns to whatever activity opened this screen.
        header.addView(FrameLayout(this).apply {
            background = rounded(Color.WHITE, dpF(14f))
            elevation = dpF(2f)
            contentDescription = "Back to DraneFen"
            addView(IconView(this@ParentActivity, "back", Palette.INK),
                FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            setOnClickListener { finish() }
        }, lp(dp(44), dp(44)))
        header.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, 0, 0)
            addView(label("DraneFen", 13f, muted, bold = true))
            addView(label(tr("Parent Controls"), 26f, Palette.INK, bold = true))
        })
        col.addView(header)

        // ---- Status hero ------------------------------------------------
        val heroBg = if (kioskOn) Palette.PURPLE else Color.parseColor("#57606F")
        val hero = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(heroBg, dpF(26f))
            elevation = dpF(8f)
            setPadding(dp(18), dp(18), dp(18), dp(18))
        }
        hero.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(FrameLayout(this@ParentActivity).apply {
                background = rounded(0x2EFFFFFF, dpF(16f))
                addView(IconView(this@ParentActivity, if (kioskOn) "shield" else "lock"),
                    FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER))
            }, lp(dp(48), dp(48)))
            addView(LinearLayout(this@ParentActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
                addView(label(tr(if (kioskOn) "Kids mode is ON" else "Kids mode is OFF"),
                    20f, Color.WHITE, bold = true))
                addView(label(
                    tr(if (kioskOn) "Phone is locked to DraneFen"
                    else "Phone works normally until you lock it again"),
                    14f, Color.parseColor("#E4E0FF"), bold = true))
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        // Status chips
        val chips = GridLayout(this).apply {
            columnCount = 2
        }
        // Adds one status chip. ok picks the dot colour. onClick is non-null only when there is
        // something to fix, so chips that are already fine are not tappable.
        fun chip(text: String, ok: Boolean, onClick: (() -> Unit)?) {
            val c = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = rounded(0x29FFFFFF, dpF(12f))
                setPadding(dp(10), dp(8), dp(10), dp(8))
                addView(View(this@ParentActivity).apply {
                    background = rounded(Color.parseColor(if (ok) "#55EFC4" else "#FDCB6E"), dpF(4f))
                }, lp(dp(8), dp(8)))
                addView(label(text, 13f, Color.WHITE, bold = true).apply {
                    setPadding(dp(6), 0, 0, 0); maxLines = 1
                })
                if (onClick != null) setOnClickListener { onClick() }
            }
            chips.addView(c, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)
            ).apply { width = 0; setMargins(dp(4), dp(4), dp(4), dp(4)) })
        }
        // Each failing chip opens its own fix: Device Owner help text, the default-home request,
        // or the notification policy settings.
        chip(tr(if (owner) "Device Owner" else "No Device Owner"), owner,
            if (owner) null else { { deviceOwnerHelp() } })
        chip(tr(if (home) "Home screen" else "Not home screen"), home,
            if (home) null else { { requestDefaultHome() } })
        chip(tr(if (notifOff) "Notifications off" else "Notifications on"), notifOff,
            if (notifOff) null else { { fixNotifications() } })
        // Shows a count only and is never tappable. It turns to the ok colour once at least one
        // app is hidden.
        chip("${Prefs.hiddenApps(this).size} ${tr("apps hidden")}",
            Prefs.hiddenApps(this).isNotEmpty(), null)
        // The negative side margins cancel the chips' own 4dp outer margins, so the chip edges
        // line up with the hero's padding.
        hero.addView(chips, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12); leftMargin = -dp(4); rightMargin = -dp(4)
        })
        // The big lock / unlock button on the hero
        hero.addView(Button(this).apply {
            text = tr(if (kioskOn) "Unlock phone for maintenance" else "Lock phone again")
            isAllCaps = false; textSize = 16f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(heroBg)
            background = rounded(Color.WHITE, dpF(16f))
            stateListAnimator = null
            // Unlocking asks for confirmation first, because it lets the child leave the launcher.
            // Locking applies at once. Either path then closes this screen.
            setOnClickListener {
                if (kioskOn) {
                    confirm(tr("Unlock the phone? Your child will be able to leave DraneFen until you lock it again.")) {
                        ReleaseKioskAction(this@ParentActivity)(); finish()
                    }
                } else {
                    // The flag is saved before applyPolicies(true) runs, so anything reading Prefs
                    // during or after it already sees kids mode as on.
                    Prefs.setKioskEnabled(this@ParentActivity, true)
                    kiosk.applyPolicies(true)
                    finish()
                }
            }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { topMargin = dp(12) })
        col.addView(hero, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(18) })

        // ---- Security: default PIN warning -----------------------------
        if (Prefs.isDefaultPin(this)) {
            col.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = rounded(Color.parseColor("#FFF1E6"), dpF(18f), dp(2),
                    Color.parseColor("#FFD8BF"))
                setPadding(dp(14), dp(12), dp(14), dp(12))
                addView(IconView(this@ParentActivity, "warn", Color.parseColor("#C0461D")),
                    lp(dp(22), dp(22)))
                addView(label(tr("You're using the default PIN 1234"), 14f,
                    Color.parseColor("#8A3412"), bold = true).apply {
                    setPadding(dp(10), 0, 0, 0)
                }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(label(tr("Change"), 14f, Color.parseColor("#C0461D"), bold = true))
                setOnClickListener { changePin() }
            }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(16) })
        }

        // ---- Sections ---------------------------------------------------
        fun section(title: String, rows: List<View>) {
            col.addView(label(title, 13f, Palette.PURPLE, bold = true).apply {
                letterSpacing = 0.06f
                setPadding(dp(6), dp(20), 0, dp(8))
            })
            col.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded(Color.WHITE, dpF(22f))
                elevation = dpF(2f)
                // Clips the rows to the card's rounded outline, so the first and last row do not
                // poke out past the corners.
                clipToOutline = true
                rows.forEachIndexed { i, r ->
                    if (i > 0) addView(View(this@ParentActivity).apply {
                        setBackgroundColor(Color.parseColor("#F0F1F5"))
                    }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { leftMargin = dp(64) })
                    addView(r, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // Row with a tinted icon tile and a title.
        fun rowShell(icon: String, tint: Int, title: String,
                     destructive: Boolean = false): LinearLayout {
            return LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(60)
                setPadding(dp(14), dp(10), dp(14), dp(10))
                addView(FrameLayout(this@ParentActivity).apply {
                    // Keeps the tint's RGB and replaces its alpha with 0x1F, giving a faint tile
                    // of the same hue. For example, tint 0xFF336699 becomes 0x1F336699.
                    background = rounded((0x1F000000 or (tint and 0xFFFFFF)), dpF(12f))
                    addView(IconView(this@ParentActivity, icon, tint),
                        FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
                }, lp(dp(38), dp(38)))
                addView(label(title, 16f, if (destructive) Palette.RED else Palette.INK, bold = true)
                    .apply { setPadding(dp(12), 0, dp(8), 0) },
                    lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        // Standard tappable row. If given, value appears as grey right-aligned text. pill, when
        // given, replaces the chevron as the trailing element.
        fun row(icon: String, tint: Int, title: String, value: String? = null,
                destructive: Boolean = false, pill: String? = null,
                onClick: () -> Unit): LinearLayout {
            return rowShell(icon, tint, title, destructive).apply {
                if (value != null) addView(label(value, 14f, muted, bold = true).apply {
                    gravity = Gravity.END
                    maxLines = 1
                })
                if (pill != null) addView(label(pill, 14f, Palette.PURPLE, bold = true).apply {
                    background = rounded(0x1A6C5CE7, dpF(999f))
                    setPadding(dp(12), dp(6), dp(12), dp(6))
                }) else addView(IconView(this@ParentActivity, "chev",
                    Color.parseColor("#9AA1AE")), lp(dp(20), dp(20)).apply { leftMargin = dp(4) })
                setOnClickListener { onClick() }
            }
        }
        // Row with a trailing Switch. onChange fires on every change, whether the switch itself or
        // the rest of the row is tapped.
        fun switchRow(icon: String, tint: Int, title: String, checked: Boolean,
                      onChange: (Boolean) -> Unit): LinearLayout {
            return rowShell(icon, tint, title).apply {
                val sw = Switch(this@ParentActivity).apply {
                    isChecked = checked
                    // ColorStateList takes the first state set that matches. Checked gets the
                    // first colour, and the empty set matches every other state, so unchecked gets
                    // the second.
                    val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                    thumbTintList = ColorStateList(states,
                        intArrayOf(Palette.PURPLE, Color.parseColor("#F1F2F6")))
                    trackTintList = ColorStateList(states,
                        intArrayOf(0x806C5CE7.toInt(), Color.parseColor("#C8CCD6")))
                    setOnCheckedChangeListener { _, v -> onChange(v) }
                }
                addView(sw)
                // Tapping anywhere on the row toggles the switch. That goes through the switch's
                // change listener, so onChange runs just as it does for a direct tap.
                setOnClickListener { sw.toggle() }
            }
        }

        // Child section. Each value is read fresh from storage on this render, and each editor
        // calls render() after saving.
        section(tr("CHILD"), listOf(
            row("person", Palette.BLUE, tr("Name"), Prefs.childName(this)) { setName() },
            row("cake", Palette.PINK, tr("Age"),
                "${Prefs.childAge(this)} ${tr("years")} · ${levelName()}") { setAge() },
            row("globe", Palette.PURPLE, tr("Language"),
                if (isHindi()) "हिन्दी" else "English") { chooseLanguage() },
            switchRow("speaker", Palette.TEAL, tr("Read questions aloud"),
                Prefs.readAloud(this)) { Prefs.setReadAloud(this, it) },
            row("grid", Palette.GREEN, tr("Game levels"), tr("Each game has unlimited levels")) {
                gameLevels()
            },
            row("bulb", Palette.PURPLE, tr("Chiku"),
                if (Robo.on(this)) tr("On") else tr("Off")) {
                // Chiku settings live in their own activity. The On/Off value refreshes through
                // onResume when the parent comes back.
                startActivity(Intent(this, RoboParentActivity::class.java))
            },
            row("starline", Color.parseColor("#E1A100"), tr("Stars earned"),
                pill = "${Prefs.stars(this)} · ${tr("Reset")}") {
                // ResetStarsAction is passed straight in as the confirm callback, so it runs only
                // when Yes is tapped.
                confirm(tr("Reset stars to 0?"), ResetStarsAction(this))
            }
        ))

        section(tr("HOME SCREEN"), listOf(
            row("image", Palette.PURPLE, tr("Wallpaper"),
                tr(if (Prefs.wallUsePhoto(this)) "Child's photo"
                else WallpaperView.PRESET_NAMES[Prefs.wallPreset(this)])) {
                startActivity(Intent(this, WallpaperActivity::class.java))
            },
            row("apps", Palette.ORANGE, tr("Favourites"),
                "${Prefs.favourites(this).size} ${tr("chosen")}") { chooseFavourites() },
            row("grid", Palette.BLUE, tr("Arrange icons"),
                tr("Drag icons to move them")) {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and hands
                // it this intent, with its arrange extra, instead of stacking a new copy.
                startActivity(Intent(this, MainActivity::class.java)
                    .putExtra("arrange", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            },
            // Decides whether the child can move icons herself.
            switchRow("person", Palette.TEAL, tr("Child can move icons"),
                Prefs.childArrange(this)) { Prefs.setChildArrange(this, it) },
            row("trash", Palette.RED, tr("Reset icon layout")) {
                // Confirmed first because the icon order cannot be restored after the reset.
                confirm(tr("Put all icons back in the original order?")) {
                    ResetIconOrderAction(this)()
                }
            }
        ))

        section(tr("SCREEN TIME"), listOf(
            row("clock", Color.parseColor("#00A3A0"), tr("Screen time"),
                listOfNotNull(
                    if (ScreenTime.limitOn(this))
                        "${ScreenTime.weekdayMin(this) / 60.0}".removeSuffix(".0") + " h" else null,
                    if (ScreenTime.breaksOn(this))
                        "${tr("break every")} ${ScreenTime.playMin(this)} ${tr("min")}" else null
                ).joinToString(" · ").ifEmpty { tr("Off") }) {
                startActivity(Intent(this, ScreenTimeActivity::class.java))
            }
        ))

        section(tr("FAMILY"), listOf(
            row("phone", Palette.GREEN, tr("Family calls"),
                if (CallStore.enabled(this)) "${CallStore.peers(this).size} ${tr("phones")}"
                else tr("Off")) {
                startActivity(Intent(this, ParentCallActivity::class.java))
            }
        ))

        // Kids TV channels
        section(tr("VIDEOS"), listOf(
            row("tv", Color.parseColor("#E53935"), tr("DraneFen TV"),
                if (TvStore.enabled(this)) "${TvStore.channels(this).size} ${tr("channels")}"
                else tr("Off")) {
                startActivity(Intent(this, ParentTvActivity::class.java))
            }
        ))

        section(tr("APPS & SAFETY"), listOf(
            row("up", Palette.PURPLE, tr("Apps & updates"),
                "${tr("Version")} ${Updater.installedVersion(this)}") {
                startActivity(Intent(this, UpdatesActivity::class.java))
            },
            row("check", Color.parseColor("#00A884"), tr("Approved learning apps"),
                "${Prefs.allowedApps(this).size} ${tr("apps")}") { chooseApps() },
            switchRow("eyeoff", Color.parseColor("#00A3A0"), tr("Hide browsers, YouTube & social"),
                Prefs.hideDistractions(this)) { on ->
                Prefs.setHideDistractions(this, on)
                // The preference is saved first, then the policy is applied, and render() redraws
                // the screen so it shows the new state.
                kiosk.setDistractionsHidden(on)
                render()
            },
            switchRow("belloff", Palette.PINK, tr("Block notifications"),
                if (Prefs.quietMode(this)) kiosk.canSilence() || owner else false) { on ->
                Prefs.setQuietMode(this, on)
                // Turning it on without the means keeps the saved preference but sends the parent
                // to grant access instead. In every other case, silencing is applied only while
                // kids mode is on.
                if (on && !kiosk.canSilence() && !owner) {
                    fixNotifications()
                } else {
                    kiosk.setQuietMode(on && kioskOn)
                }
                // Rebuilds the screen, which also resets the switch to the effective state
                // computed above.
                render()
            },
            row("lock", Color.parseColor("#57606F"), tr("Change PIN")) { changePin() }
        ))

        // Built with buildList so the destructive row can be added only when the app is Device
        // Owner.
        section(tr("DEVICE"), buildList {
            add(row("gear", Color.parseColor("#57606F"), tr("Android Settings"),
                if (kioskOn) tr("Unlock first") else null) {
                // While locked, the settings row shows a hint and a toast instead of opening
                // system Settings.
                if (kioskOn) toastMsg(tr("Unlock the phone first to change Android settings"))
                else startActivity(Intent(Settings.ACTION_SETTINGS))
            })
            if (owner) {
                // Shown only to a Device Owner. Tapping asks for confirmation, then clears the
                // kids-mode flag before removing the owner role and closes this screen.
                add(row("trash", Palette.RED, tr("Remove Device Owner"),
                    destructive = true) {
                    confirm(tr("This removes all DraneFen protection so the app can be uninstalled. Continue?")) {
                        Prefs.setKioskEnabled(this@ParentActivity, false)
                        RemoveDeviceOwnerAction(this@ParentActivity)()
                        finish()
                    }
                })
            }
        })

        col.addView(label(tr("Tip: tap the lock on the home screen 5 times to come back here."),
            13f, muted, bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(20), 0, 0)
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The whole column scrolls. Because a new ScrollView is set on each render, the screen is
        // rebuilt from scratch.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Palette.BG)
            addView(col)
        })
    }

    // ---- dialogs ----------------------------------------------------------

    private fun chooseLanguage() {
        // Index 0 means English and index 1 means Hindi. The preselected item comes from
        // isHindi(), and a new choice is stored as "en" or "hi".
        val langs = arrayOf("English", "हिन्दी (Hindi)")
        AlertDialog.Builder(this)
            .setTitle("Language / भाषा")
            .setSingleChoiceItems(langs, if (isHindi()) 1 else 0) { d, i ->
                Prefs.setLang(this, if (i == 1) "hi" else "en")
                // Dismisses the dialog first, then calls render() so every tr() label is drawn
                // again in the new language.
                d.dismiss(); render()
            }.show()
    }

    /**
     * Shows the instruction toast first, then opens the system screen for notification policy
     * access. If that screen cannot be started, the failure is caught and only the toast remains.
     */
    private fun fixNotifications() {
        toastMsg(tr("Find DraneFen in the list and switch it ON"))
        runCatching {
            startActivity(Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"))
        }
    }

    /**
     * Shows fixed setup steps only. Nothing is changed on the device from here.
     */
    private fun deviceOwnerHelp() {
        AlertDialog.Builder(this)
            .setTitle(tr("Full lock needs Device Owner"))
            .setMessage("Remove all accounts, then run this once from a computer (or Termux):\n\n" +
                "adb shell dpm set-device-owner com.dranefen.launcher/.KioskAdminReceiver\n\n" +
                "After that you can add your accounts back.")
            .setPositiveButton(tr("OK"), null).show()
    }

    /**
     * Lists apps the parent can approve, with the stored approved set already ticked. Save
     * replaces that set with the ticked apps and re-applies kiosk policies.
     */
    private fun chooseApps() {
        // Offer every installed app that has a launcher icon, is not ours and
        // can be approved.
        val pm = packageManager
        // Looked up once and passed to each canBeApproved check, so browser detection is not
        // repeated for every app.
        val browsers = Blocklist.browserPackages(pm)
        // distinctBy keeps one entry per package, because a package can expose more than one
        // launcher activity.
        val apps = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .distinctBy { it.first }
            .filter { it.first != packageName && Blocklist.canBeApproved(it.first, browsers) }
            .sortedWith(ChooseAppsComparator())
        // Nothing to approve: the parent is told and no dialog opens.
        if (apps.isEmpty()) { toastMsg(tr("No suitable apps installed")); return }
        val current = Prefs.allowedApps(this)
        // Ticks are tracked in this array while the dialog is open. The stored set changes only on
        // Save, so Cancel leaves it as it was.
        val checked = BooleanArray(apps.size) { current.contains(apps[it].first) }
        AlertDialog.Builder(this)
            .setTitle(tr("Approved learning apps"))
            .setMultiChoiceItems(apps.map { it.second }.toTypedArray(), checked) { _, i, on ->
                checked[i] = on
            }
            .setPositiveButton(tr("Save")) { _, _ ->
                val sel = apps.filterIndexed { i, _ -> checked[i] }.map { it.first }.toSet()
                Prefs.setAllowedApps(this, sel)
                // Re-applies policies with false, so the approved list takes effect without
                // changing the kids-mode flag.
                kiosk.applyPolicies(false)
                render()
            }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    /**
     * Multi-choice picker over every activity in Acts.all, limited to four ticks. The saved list
     * follows Acts.all order, not the order in which items were ticked.
     */
    private fun chooseFavourites() {
        val acts = Acts.all
        val current = Prefs.favourites(this)
        val checked = BooleanArray(acts.size) { current.contains(acts[it].id) }
        AlertDialog.Builder(this)
            .setTitle(tr("Pick up to 4 favourites"))
            .setMultiChoiceItems(acts.map { tr(it.name) }.toTypedArray(), checked) { d, i, on ->
                if (on) {
                    // The dialog has already written item i into `checked`. Past 4 picks, the
                    // new row is unticked again, in the list and in `checked`.
                    if (checked.count { it } > 4) {
                        // can't check more than 4
                        checked[i] = false
                        (d as AlertDialog).listView.setItemChecked(i, false)
                        // The early return skips the assignment below, so the extra pick is never
                        // recorded.
                        toastMsg(tr("Only 4 fit on the home screen")); return@setMultiChoiceItems
                    }
                }
                // Also records unticks, and ticks while the count is four or fewer.
                checked[i] = on
            }
            .setPositiveButton(tr("Save")) { _, _ ->
                Prefs.setFavourites(this, acts.filterIndexed { i, _ -> checked[i] }.map { it.id })
                render()
            }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    /**
     * Two number fields in password style. Save checks the length first, then that both entries
     * match. Only a PIN that passes both is stored.
     */
    private fun changePin() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), 0, dp(24), 0)
        }
        // Each field adds itself to box when it is created, so the first call ends up on top.
        fun field(h: String) = EditText(this).apply {
            hint = h; gravity = Gravity.CENTER
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            box.addView(this)
        }
        val a = field(tr("New PIN (4–8 digits)"))
        val b = field(tr("Repeat new PIN"))
        AlertDialog.Builder(this)
            .setTitle(tr("Change PIN"))
            .setView(box)
            .setPositiveButton(tr("Save")) { _, _ ->
                val p = a.text.toString()
                when {
                    // Example: "123" entered in both fields fails here on length before the match
                    // is checked. "12345" and "12346" pass this check and then fail the match
                    // check.
                    p.length !in 4..8 -> toastMsg(tr("PIN must be 4–8 digits"))
                    p != b.text.toString() -> toastMsg(tr("PINs don't match"))
                    else -> { Prefs.setPin(this, p); toastMsg(tr("PIN changed")); render() }
                }
            }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    /**
     * Edits the child's name, starting from the stored value.
     */
    private fun setName() {
        val e = EditText(this).apply {
            setText(Prefs.childName(this@ParentActivity))
            gravity = Gravity.CENTER
        }
        AlertDialog.Builder(this)
            .setTitle(tr("Child's name"))
            .setView(e)
            .setPositiveButton(tr("Save")) { _, _ ->
                val n = e.text.toString().trim()
                // Leading and trailing spaces are trimmed. A blank result is stored as "Champ", so
                // the name is never empty.
                Prefs.setChildName(this, n.ifEmpty { "Champ" })
                render()
            }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    /**
     * Picker limited to ages 3 to 12, starting at the stored age. Saving stores the picked value
     * and redraws the row.
     */
    private fun setAge() {
        val picker = NumberPicker(this).apply {
            minValue = 3; maxValue = 12; value = Prefs.childAge(this@ParentActivity); wrapSelectorWheel = false
        }
        AlertDialog.Builder(this)
            .setTitle(tr("Child's age (years)"))
            .setMessage(tr("All activities adjust their difficulty to this age."))
            .setView(picker)
            .setPositiveButton(tr("Save")) { _, _ -> Prefs.setChildAge(this, picker.value); render() }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    /**
     * Lists each game with its current level. Tapping a game opens a 1 to 999 picker for it. The
     * neutral button resets every game's level.
     */
    private fun gameLevels() {
        // Pairs of level key and display name. Levels reads and writes by the key. The name is
        // only passed through tr() for display.
        val games = listOf(
            "cursive" to "Cursive", "abcd" to "ABCD", "maths" to "Maths",
            "iq" to "IQ Tests", "memory" to "Memory", "simon" to "Simon Says",
            "spelling" to "Spelling", "NumbersActivity" to "Numbers",
            "ClockActivity" to "Time", "sudoku" to "Sudoku", "GkQuizActivity" to "GK Quiz",
            "ShapesActivity" to "Shapes",
            "numbers100" to "1 to 100", "tables" to "Tables", "symbols" to "India"
        )
        // String.format fills the translated "Level %d" pattern with the stored level for that
        // game's key.
        val items = games.map { (id, name) ->
            "${tr(name)}  —  ${String.format(tr("Level %d"), Levels.level(this, id))}"
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(tr("Game levels"))
            .setItems(items) { _, which ->
                val (id, name) = games[which]
                val picker = NumberPicker(this).apply {
                    minValue = 1; maxValue = 999
                    value = Levels.level(this@ParentActivity, id); wrapSelectorWheel = false
                }
                AlertDialog.Builder(this)
                    .setTitle(tr(name)).setView(picker)
                    .setPositiveButton(tr("Save")) { _, _ ->
                        Levels.set(this, id, picker.value); gameLevels()
                    }
                    .setNegativeButton(tr("Cancel"), null).show()
            }
            .setNeutralButton(tr("Start all games again from the child's age")) { _, _ ->
                Levels.resetAll(this); toastMsg(tr("Levels reset"))
            }
            .setNegativeButton(tr("OK"), null).show()
    }

    /**
     * Yes runs ok. No just closes the dialog. The dialog is returned in case the caller needs it.
     */
    private fun confirm(msg: String, ok: () -> Unit): AlertDialog =
        AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton(tr("Yes")) { _, _ -> ok() }
            .setNegativeButton(tr("No"), null).show()

    /**
     * Short toast. It is internal, so other code in this module can show messages through it as
     * well.
     */
    internal fun toastMsg(m: String) =
        Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
