/*
 * Shows update state for this launcher and for the other published apps, built from the list that
 * Updater caches. Each call to render throws away the view tree and rebuilds it from Updater
 * state, the checking flag and the cached list. While the screen is resumed, Updater.onChange
 * points at render, so changes made in the background redraw it; onPause clears that hook. Fetches
 * and installs run on plain background threads, and their results reach the screen only through
 * Updater state on the next render. HI holds the Hindi text for the English strings passed to tr
 * here.
 */
package com.dranefen.launcher.updates

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

/**
 * Apps & updates. One hero for DraneFen, the automatic switch, and every
 * app published on the GitLab page. Automatic updates run at night; this
 * screen is there to check now, turn automatic updates off, or set the
 * address.
 */
class UpdatesActivity : KidActivity() {

    /**
     * True from the tap in check until the fetch thread posts back to the UI thread. While true,
     * the hero shows the checking text and a repeat tap does nothing.
     */
    private var checking = false
    override val screenTimeExempt = true
    /**
     * Grey used for secondary text in render, appLine, valueLine and switchLine.
     */
    private val muted = Color.parseColor("#6B7280")

    /**
     * Updater.schedule runs every time the screen is created. The Save handler in the address
     * dialog calls it again after the address changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Updater.schedule(this)
    }

    override fun onResume() {
        super.onResume()
        // Only one callback slot exists, so only the resumed screen receives changes. The
        // isFinishing test stops a callback from rebuilding an activity that is closing.
        Updater.onChange = { if (!isFinishing) render() }
        // Rendering comes before the staleness test so cached data appears at once. The limit is
        // 600,000 ms, and a lastCheck of 0 (never checked) always exceeds it, so the first visit
        // fetches.
        render()
        // Check again when the last check is more than ten minutes old.
        if (System.currentTimeMillis() - Updater.lastCheck(this) > 10 * 60_000L) check()
    }

    override fun onPause() {
        // Cleared before super so Updater no longer calls into this activity once it leaves the
        // foreground.
        Updater.onChange = null
        super.onPause()
    }

    private fun check() {
        if (checking) return       // a second tap is not a second request.
        checking = true
        // Renders before the thread starts so the button reads Checking… straight away.
        render()
        Thread {
            // runCatching catches anything fetch throws, so the next line still runs and clears
            // checking. Errors reach the screen only through Updater.lastError.
            runCatching { Updater.fetch(this) }
            // The flag is reset on the UI thread, the same thread that reads it in check and
            // render.
            runOnUiThread { checking = false; if (!isFinishing) render() }
        }.start()
    }

    private fun installAsync(a: AppUpdate) {
        // The download and install run off the UI thread. Their progress shows only through
        // Updater.status, which render and appLine read.
        Thread { Updater.downloadAndInstall(this, a) }.start()
    }

    /**
     * Rounds to whole megabytes. For example, 5,500,000 bytes is 5.25 MB and shows as "5 MB".
     * 300,000 bytes is 0.29 MB, which formats as "0 MB" and is shown as "1 MB". Zero or negative
     * sizes give "", and appLine drops that.
     */
    private fun formatSize(b: Long): String =
        if (b <= 0) "" else "%.0f MB".format(b / (1024.0 * 1024.0))
            .let { if (it == "0 MB") "1 MB" else it }

    /**
     * Rebuilds the whole layout and replaces the content view. The cached list is split into the
     * entry for this app's own package and every other entry.
     */
    private fun render() {
        val all = Updater.cached(this)
        val self = all.find { it.pkg == packageName }
        val others = all.filter { it.pkg != packageName }

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(28))
        }

        // ── Top bar ─────────────────────────────────────────────────
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(FrameLayout(context).apply {
                background = rounded(Color.WHITE, dpF(14f))
                elevation = dpF(2f)
                contentDescription = tr("Back")
                addView(IconView(context, "back", Palette.INK),
                    FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                setOnClickListener { finish() }
            }, lp(dp(44), dp(44)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
                addView(context.label(tr("Parent Controls"), 13f, muted, true))
                addView(context.label(tr("Apps & updates"), 24f, Palette.INK, true))
            })
        })

        // ── Status hero ─────────────────────────────────────────────
        val selfStatus = Updater.status(this, packageName)
        // The first matching case wins. An active status outranks checking, and checking outranks
        // everything below it. For example, "Failed: timeout" gives the headline tr("Failed") and
        // the subtitle "timeout". A status with no colon, such as "Installing…", is used whole as
        // the headline, with the restart line below it.
        val (headline, sub) = when {
            selfStatus != null ->
                tr(selfStatus.substringBefore(":")) to
                    (if (selfStatus.startsWith("Failed")) selfStatus.substringAfter(": ")
                     else tr("DraneFen will restart by itself"))
            checking -> tr("Checking for updates…") to
                "${tr("Version")} ${Updater.installedVersion(this)}"
            // This is tested before hasUpdate. With a blank address, the hero says updates are not
            // set up even if the cache still lists an update.
            Updater.url(this).isBlank() ->
                tr("Updates are not set up") to tr("Add the update address below")
            self?.hasUpdate == true ->
                String.format(tr("Version %s is ready"), self.versionName) to
                    String.format(tr("You have version %s"), Updater.installedVersion(this))
            // An error is shown only when nothing is cached; with a cached list, this falls
            // through to up to date. The ?: "" covers a null from the second lastError call.
            Updater.lastError(this) != null && all.isEmpty() ->
                tr("Couldn't check for updates") to (Updater.lastError(this) ?: "")
            else -> tr("DraneFen is up to date") to
                "${tr("Version")} ${Updater.installedVersion(this)}"
        }

        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(Palette.PURPLE, dpF(24f))
            setPadding(dp(18), dp(18), dp(18), dp(18))
            elevation = dpF(6f)

            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(context.label("🚀", 26f).apply {
                    gravity = Gravity.CENTER
                    background = rounded(0x2EFFFFFF, dpF(16f))
                }, lp(dp(52), dp(52)))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(12), 0, 0, 0)
                    addView(context.label(headline, 19f, Color.WHITE, true))
                    addView(context.label(sub, 14f, Color.parseColor("#E4E0FF"), true))
                }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })

            // One button does both jobs, so it follows the state.
            val canUpdate = self?.hasUpdate == true && selfStatus == null
            // canUpdate wins over checking. Because canUpdate needs selfStatus to be null, during
            // a download the button offers a check rather than a second install.
            val actionLabel = when {
                canUpdate -> "Update now"; checking -> "Checking…"
                else -> "Check for updates"
            }
            addView(context.label(tr(actionLabel), 17f, Palette.PURPLE, true).apply {
                gravity = Gravity.CENTER
                background = rounded(Color.WHITE, dpF(999f))
                setOnClickListener {
                    // canUpdate is captured when the view is built, and it implies self is
                    // non-null, so self!! in the dialog does not throw.
                    if (canUpdate) {
                        // Say what is about to happen before installing.
                        AlertDialog.Builder(context)
                            .setMessage(tr("DraneFen will close for a few seconds while it updates, then open again."))
                            .setPositiveButton(tr("Update now")) { _, _ -> installAsync(self!!) }
                            .setNegativeButton(tr("Cancel"), null).show()
                    } else check()
                }
            }, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)).also { it.topMargin = dp(14) })
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .also { it.topMargin = dp(18) })

        // ── Automatic ───────────────────────────────────────────────
        section(col, tr("AUTOMATIC"))
        // Each toggle of the switch is written straight through Updater.setAuto.
        col.addView(card().apply {
            addView(switchLine(
                tr("Update automatically"),
                tr("At night, while charging on Wi-Fi"),
                Updater.auto(this@UpdatesActivity)
            ) { Updater.setAuto(this@UpdatesActivity, it) })
            addView(divider())
            // A value of 0 means no check has happened and shows "Never". Any other value shows a
            // relative span such as "5 minutes ago".
            val last = Updater.lastCheck(this@UpdatesActivity)
            addView(valueLine(
                tr("Last checked"),
                if (last == 0L) tr("Never") else android.text.format.DateUtils.getRelativeTimeSpanString(last).toString()
            ))
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // ── Other apps on the page ──────────────────────────────────
        section(col, tr("APPS"))
        col.addView(card().apply {
            // The placeholder appears only when the list is empty. Rows after the first get a
            // divider above them.
            if (others.isEmpty()) {
                addView(context.label(
                    tr("No other apps yet. Put an APK file in the updates folder of the GitLab project and it shows up here."),
                    14f, muted, true).apply { setPadding(0, dp(10), 0, dp(10)) })
            }
            others.forEachIndexed { i, a ->
                if (i > 0) addView(divider())
                addView(appLine(a))
            }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // ── Where updates come from ─────────────────────────────────
        section(col, tr("ADVANCED"))
        col.addView(card().apply {
            // A blank address shows as "Not set". Tapping the row opens the edit dialog.
            addView(valueLine(tr("Update address"), Updater.url(this@UpdatesActivity).ifBlank { tr("Not set") })
                .also {
                    it.setOnClickListener {
                        val input = android.widget.EditText(this@UpdatesActivity).apply {
                            // The field starts with the current address, so saving without edits
                            // keeps it unchanged.
                            setText(Updater.url(this@UpdatesActivity)); setSingleLine(); hint = "https://…/update.json"
                        }
                        AlertDialog.Builder(this@UpdatesActivity)
                            .setTitle(tr("Update address"))
                            .setView(input)
                            .setPositiveButton(tr("Save")) { _, _ ->
                                Updater.setUrl(this@UpdatesActivity, input.text.toString())
                                // Reschedules with the new address, then fetches from it at once.
                                // check returns early if a fetch is already running.
                                Updater.schedule(this@UpdatesActivity)
                                check()
                            }
                            .setNegativeButton(tr("Cancel"), null).show()
                    }
                })
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The label here is called on the activity itself, not on a child view's context.
        col.addView(label(
            tr("Updates come from your GitLab Pages site. Each file is checked before it installs."),
            13f, muted, true).apply { gravity = Gravity.CENTER; setPadding(dp(8), dp(16), dp(8), 0) })

        // A new ScrollView is created on each render, so the scroll position goes back to the top
        // after every redraw.
        setContentView(ScrollView(this).apply { setBackgroundColor(Palette.BG); addView(col) })
    }

    /** One row per published app: icon, its state, and the one action
     *  that fits it right now. */
    private fun appLine(a: AppUpdate): LinearLayout {
        // The row has three parts: the icon, a text block weighted to fill the width, and one
        // trailing control.
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(68)

            // Show the real icon when the app is on the device.
            val icon = runCatching { packageManager.getApplicationIcon(a.pkg) }.getOrNull()
            // getApplicationIcon throws for a package that is not on the device. runCatching turns
            // that into null, and the row falls back to the box emoji.
            addView(if (icon != null) android.widget.ImageView(context).apply { setImageDrawable(icon) }
                    else context.label("📦", 22f).apply {
                        gravity = Gravity.CENTER
                        background = rounded(Color.parseColor("#F1EFFF"), dpF(12f))
                    }, lp(dp(42), dp(42)))

            // The status for this package, if any, decides the text colour and the trailing
            // control below.
            val st = Updater.status(context, a.pkg)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, dp(8), 0)
                addView(context.label(a.name, 16f, Palette.INK, true))
                // For example, "Installing…" shows as tr("Installing…"), and "Failed: no space"
                // shows as tr("Failed") + ": no space" in red.
                addView(context.label(when {
                    st != null -> tr(st.substringBefore(":")) +
                        (if (st.startsWith("Failed")) ": " + st.substringAfter(": ") else "")
                    a.hasUpdate ->
                        String.format(tr("Installed %1\$s · New %2\$s"), a.installedName ?: "?", a.versionName)
                    a.isInstalled -> "${tr("Up to date")} · ${a.versionName}"
                    else -> "${tr("Not installed")}${formatSize(a.size).let { s -> if (s.isEmpty()) "" else " · $s" }}"
                }, 13f, if (st?.startsWith("Failed") == true) Palette.RED else muted, true))
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            // Busy, settled, or actionable. Never two of these at once.
            when {
                // Any status that does not start with Failed counts as in progress. It shows a
                // spinner and no button, so the row offers no second install while one runs. A
                // failed status falls through to the cases below, so the button comes back for a
                // retry unless the app is installed and current.
                st != null && !st.startsWith("Failed") ->
                    addView(ProgressBar(context), lp(dp(28), dp(28)))
                !a.hasUpdate && a.isInstalled ->
                    addView(context.label("✓", 20f, Palette.GREEN, true))
                else -> addView(context.label(
                    tr(if (a.hasUpdate) "Update" else "Install"), 15f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER
                    // Purple for an update and green for a first install, matching the button
                    // text.
                    background = rounded(if (a.hasUpdate) Palette.PURPLE else Palette.GREEN, dpF(999f))
                    setPadding(dp(16), dp(8), dp(16), dp(8))
                    setOnClickListener { installAsync(a) }
                })
            }
        }
    }

    // ── Builders ────────────────────────────────────────────────────────

    private fun section(col: LinearLayout, t: String) {
        // Small purple headers with extra letter spacing, padded to sit above the card that
        // follows.
        col.addView(label(t, 13f, Palette.PURPLE, true).apply {
            letterSpacing = 0.06f
            setPadding(dp(6), dp(20), 0, dp(8))
        })
    }

    /**
     * White rounded container. Rows and dividers are added straight into it.
     */
    private fun card(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(Color.WHITE, dpF(22f))
        elevation = dpF(2f)
        setPadding(dp(14), dp(4), dp(14), dp(4))
    }

    /**
     * The layout params are set on the view itself, so addView(divider()) keeps the one-pixel-high
     * full-width line.
     */
    private fun divider(): View = View(this).apply {
        setBackgroundColor(Color.parseColor("#F0F1F5"))
        layoutParams = lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
    }

    /**
     * The title takes the free width. The value is capped at 200dp and cut in the middle, so a
     * long address keeps both its start and its end visible.
     */
    private fun valueLine(title: String, value: String): LinearLayout = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(56)
        addView(context.label(title, 16f, Palette.INK, true),
            lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(context.label(value, 14f, muted, true).apply {
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
            maxWidth = dp(200)
        })
    }

    /**
     * The weighted title block pushes the switch to the right edge. onChange receives the new
     * checked state.
     */
    private fun switchLine(title: String, sub: String, on: Boolean, onChange: (Boolean) -> Unit) =
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(64)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(context.label(title, 16f, Palette.INK, true))
                addView(context.label(sub, 13f, muted, true))
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Switch(context).apply {
                // isChecked is set before the listener is attached, so building the row does not
                // call onChange.
                isChecked = on
                setOnCheckedChangeListener { _, v -> onChange(v) }
            })
        }

    companion object {
        /**
         * Keys are the exact English strings this screen passes to tr, including the status words
         * Downloading…, Installing… and Failed. The %s and %1$s, %2$s placeholders must survive in
         * each Hindi value, because String.format fills them after translation.
         */
        val HI = mapOf(
            "Apps & updates" to "ऐप्स और अपडेट",
            "Checking for updates…" to "अपडेट देख रहे हैं…",
            "Version" to "वर्ज़न",
            "Updates are not set up" to "अपडेट सेट नहीं हैं",
            "Add the update address below" to "नीचे अपडेट का पता डालें",
            "Version %s is ready" to "वर्ज़न %s तैयार है",
            "You have version %s" to "आपके पास वर्ज़न %s है",
            "Couldn't check for updates" to "अपडेट नहीं देख पाए",
            "DraneFen is up to date" to "DraneFen नया है",
            "Update now" to "अभी अपडेट करें",
            "Checking…" to "देख रहे हैं…",
            "Check for updates" to "अपडेट देखें",
            "DraneFen will close for a few seconds while it updates, then open again." to
                "अपडेट के दौरान DraneFen कुछ सेकंड बंद रहेगा, फिर खुल जाएगा।",
            "AUTOMATIC" to "अपने आप",
            "Update automatically" to "अपने आप अपडेट करें",
            "At night, while charging on Wi-Fi" to "रात में, चार्जिंग और Wi-Fi पर",
            "Last checked" to "पिछली बार देखा",
            "Never" to "कभी नहीं",
            "APPS" to "ऐप्स",
            "ADVANCED" to "उन्नत",
            "Update address" to "अपडेट का पता",
            "Not set" to "सेट नहीं",
            "Up to date" to "नया है",
            "Not installed" to "इंस्टॉल नहीं",
            "Update" to "अपडेट",
            "Install" to "इंस्टॉल",
            "Downloading…" to "डाउनलोड हो रहा है…",
            "Installing…" to "इंस्टॉल हो रहा है…",
            "Failed" to "नहीं हुआ",
            "DraneFen will restart by itself" to "DraneFen अपने आप फिर से खुलेगा",
            "Installed %1\$s · New %2\$s" to "इंस्टॉल %1\$s · नया %2\$s",
            "No other apps yet. Put an APK file in the updates folder of the GitLab project and it shows up here." to
                "अभी कोई और ऐप नहीं। GitLab प्रोजेक्ट के updates फ़ोल्डर में APK फ़ाइल डालें, वह यहाँ दिखेगी।",
            "Updates come from your GitLab Pages site. Each file is checked before it installs." to
                "अपडेट आपकी GitLab Pages साइट से आते हैं। हर फ़ाइल इंस्टॉल से पहले जाँची जाती है।",
        )
    }
}
