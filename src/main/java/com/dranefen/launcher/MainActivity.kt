/*
 * Home screen for a child's phone. Each resume settles whether the phone is the child's or a
 * parent's, starts the call service and kiosk policies, then rebuilds the whole view tree in
 * render(). That tree holds a top bar (lock corner and stars, swapped for a Done bar while
 * editing), a PagedScrollView with a welcome page followed by grids of activities and approved
 * apps, page dots, and an optional dock of favourites. Long-pressing an icon starts a drag whose
 * local state is a string key ("act:", "app:" or "fav:"). Drop handlers rewrite the saved icon
 * order or favourites in Prefs and post a fresh render(), so edit mode, parentArrange and lastPage
 * are kept in fields that outlive each rebuild.
 */
package com.dranefen.launcher

import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import com.dranefen.launcher.calls.CallService
import com.dranefen.launcher.calls.CallStore
import com.dranefen.launcher.calls.ParentPhoneActivity
import com.dranefen.launcher.guide.ChikuChoice
import com.dranefen.launcher.guide.ChikuTag
import com.dranefen.launcher.guide.GREY
import com.dranefen.launcher.guide.Robo
import com.dranefen.launcher.guide.chikuSay
import com.dranefen.launcher.updates.Updater

class MainActivity : KidActivity() {

    /**
     * Replaced on every render(). save() and the favourite handlers post to it, so the rebuild
     * runs after the current drag event has returned.
     */
    private lateinit var root: FrameLayout
    /**
     * Only set by render(), so onBackPressed checks isInitialized: back can arrive while only the
     * phone-type dialog is showing.
     */
    private lateinit var pager: PagedScrollView
    private lateinit var dots: LinearLayout
    /**
     * Both bars are null until the first render. setEdit() shows one and hides the other.
     */
    private var normalBar: View? = null
    private var editBar: View? = null
    /**
     * Kept across rebuilds: render() ends with setEdit(editMode), so a drop that triggers a
     * re-render stays in editing.
     */
    private var editMode = false

    // Secret entrance: tap the lock corner 5 times within 3 seconds
    private var secretTaps = 0
    /**
     * Start of the current 3-second tap window, in elapsedRealtime milliseconds. The window runs
     * from the first tap, not the latest one.
     */
    private var firstTapAt = 0L
    private var parentArrange = false   // arrange even if the child setting is off
    /**
     * Set once, and nothing in this class clears it, so the delayed suggestion fires at most once
     * per activity instance.
     */
    private var suggestedThisVisit = false

    // Kiosk / device-owner policy helper
    private lateinit var kiosk: KioskManager
    private var lastPage = 0   // remember the kid's page across re-renders

    /**
     * No UI is built here. onResume() builds it, so every return to the launcher rebuilds the
     * screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Updater.schedule(this)
        kiosk = KioskManager(this)
    }

    override fun onResume() {
        super.onResume()
        // Only the unset mode gets a branch. A non-device-owner phone shows the dialog and leaves,
        // and the dialog's choice re-enters onResume() with the mode stored.
        when (CallStore.mode(this)) {
            "" -> {                                   // first run
                // Device-owner phones are presumed the kid's; otherwise ask.
                if (kiosk.isDeviceOwner) CallStore.setMode(this, "child") else { askPhoneType(); return }
            }
        }
        // Parent phone gets its own screen instead of the launcher.
        if (CallStore.isParentPhone(this)) {
            // finish() keeps the launcher from staying in the back stack behind the parent screen.
            startActivity(Intent(this, ParentPhoneActivity::class.java)); finish(); return
        }
        CallService.ensure(this)
        // The flag is true only on the first resume in this process, so the full policy pass runs
        // once and later resumes get the lighter one.
        kiosk.applyPolicies(!fullPolicyApplied)
        fullPolicyApplied = true
        enterKioskIfNeeded()
        render()
        // Ask for the home spot once per app life. Gated on the parent's kiosk toggle.
        if (Prefs.kioskEnabled(this) && !kiosk.isDeviceOwner &&
            !isDefaultHome() && !askedHome) {
            askedHome = true
            requestDefaultHome()
        }
        // ChiKu suggests once per visit, only if allowed and after the page settles
        if (!suggestedThisVisit && Robo.on(this) && Robo.dailyOn(this) &&
            !Robo.laterToday(this) && !Robo.greetedToday(this)) {
            suggestedThisVisit = true
            // The 900 ms delay lets the pager settle. editMode is checked again at fire time
            // because a long press or an arrange intent may have started editing in the meantime.
            root.postDelayed({ if (!editMode) suggest() }, 900)
        }
    }

    /**
     * The plain host view gives the dialog a backdrop before any launcher content exists. The
     * dialog cannot be cancelled, so a mode is always chosen: item 0 means child, anything else
     * means parent.
     */
    private fun askPhoneType() {
        val host = FrameLayout(this).apply { setBackgroundColor(Palette.BG) }
        setContentView(host)
        AlertDialog.Builder(this).setTitle(tr("Who will use this phone?"))
            .setCancelable(false)
            .setItems(arrayOf(tr("My child — DraneFen home screen"), tr("Me, a parent — family calls only"))) { _, w ->
                CallStore.setMode(this, if (w == 0) "child" else "parent"); onResume()
            }.show()
    }

    /**
     * Lock task is entered only when the parent switch is on, the app is device owner and no lock
     * task is active yet. runCatching swallows a failing startLockTask().
     */
    private fun enterKioskIfNeeded() {
        if (!Prefs.kioskEnabled(this)) return            // parent's on/off switch
        if (kiosk.isDeviceOwner &&
            getSystemService(ActivityManager::class.java).lockTaskModeState ==
            ActivityManager.LOCK_TASK_MODE_NONE) {
            runCatching { startLockTask() }
        }
    }

    /**
     * Only flags are set here. The onResume() that follows re-renders with editMode on. Raising
     * lastPage to at least 1 skips the welcome page, which holds no icons.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Arrange request: land in edit mode, at least on the first app page.
        if (intent.getBooleanExtra("arrange", false)) { parentArrange = true; editMode = true; lastPage = maxOf(lastPage, 1) }
    }

    // Back on the launcher slides back to the first page — a kid must never
    // back out into the open phone.
    @Deprecated("Back returns to the first page; otherwise kids can't leave the launcher")
    override fun onBackPressed() {
        // In edit mode, back only leaves editing. Otherwise it returns to page 0 and never leaves
        // the activity.
        if (editMode) { setEdit(false); return }
        if (::pager.isInitialized) if (pager.page != 0) pager.goTo(0)
    }

    private fun open(a: KidAct) = startActivity(Intent(this, a.cls))

    /**
     * Draws a translucent black shadow 2 px below the text, with a blur of 10 when strong and 6
     * otherwise.
     */
    private fun shadow(t: TextView, strong: Boolean = false) =
        t.setShadowLayer(if (strong) 10f else 6f, 0f, 2f, 0x66000000)

    /**
     * Rebuilds every view from Prefs. It runs on each resume and after each drop. The wiggle and
     * edge lists are cleared before the pages and dock refill them, and setEdit() at the end
     * applies the current mode to the new views.
     */
    private fun render() {
        root = FrameLayout(this)
        root.addView(WallpaperView(this).apply { loadSaved() }, FrameLayout.LayoutParams(MATCH, MATCH))

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(18), 0, dp(14))
        }

        // Top strip — normal: lock corner + stars pill; edit: DONE bar
        val top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), 0, dp(20), 0)
        }
        val lock = FrameLayout(this).apply {
            // Dimmed to 0.55 alpha so the parent corner stays unobtrusive. Its taps feed
            // secretTap().
            background = rounded(0x2EFFFFFF, dpF(22f)); alpha = 0.55f
            contentDescription = tr("Parent controls")
            addView(IconView(this@MainActivity, "lock"),
                FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
            setOnClickListener { secretTap() }
        }
        top.addView(lock, lp(dp(44), dp(44)))
        // A weight-1 spacer pushes the stars pill to the right edge.
        top.addView(View(this), lp(0, 1, 1f))
        top.addView(starsPill())

        // Stop any wiggle loops from the previous render before views are rebuilt
        wiggles.forEach { it.cancel() }; wiggles.clear(); wiggleViews.clear(); edges.clear()

        // Both bars sit stacked in one 44dp frame, and setEdit() toggles which one is visible.
        val barStack = FrameLayout(this)
        barStack.addView(top, FrameLayout.LayoutParams(MATCH, WRAP))
        val editStrip = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), 0, dp(20), 0)
            visibility = View.GONE
        }
        editStrip.addView(label(tr("Drag icons to move them"), 15f, Color.WHITE, true)
            .apply { shadow(this) }, lp(0, WRAP, 1f))
        editStrip.addView(label(tr("Done"), 17f, Palette.PURPLE, true).apply {
            background = rounded(Color.WHITE, dpF(999f)); elevation = dpF(4f)
            setPadding(dp(18), dp(8), dp(18), dp(8))
            setOnClickListener { setEdit(false) }
        })
        barStack.addView(editStrip, FrameLayout.LayoutParams(MATCH, dp(44)))
        normalBar = top; editBar = editStrip
        col.addView(barStack, lp(MATCH, dp(44)))

        pager = PagedScrollView(this).apply {
            // Each page is exactly the screen width in pixels, so page n begins at n screen widths
            // along the strip.
            strip.addView(welcomePage(), LinearLayout.LayoutParams(resources.displayMetrics.widthPixels, MATCH))
            appPages().forEach { strip.addView(it, LinearLayout.LayoutParams(resources.displayMetrics.widthPixels, MATCH)) }
            onPageChanged = { p -> lastPage = p; updateDots(p) }
        }
        val pageArea = FrameLayout(this).apply {
            addView(pager, FrameLayout.LayoutParams(MATCH, MATCH))
            // Edge hot-zones: hovering a drag near the screen's sides turns the
            // page, so icons can travel across several pages. Only live in
            // edit mode; the welcome page isn't a destination.
            for ((dir, side) in listOf(-1 to Gravity.START, 1 to Gravity.END)) {
                val strip = edgeStrip(dir)
                edges.add(strip)
                addView(strip, FrameLayout.LayoutParams(dp(30), MATCH, side))
            }
        }
        col.addView(pageArea, lp(MATCH, 0, 1f))

        dots = LinearLayout(this).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(10), 0, dp(12))
            // One dot per page, the welcome page included.
            for (i in 0 until pager.pageCount)
                addView(View(this@MainActivity), lp(dp(8), dp(8)).apply { setMargins(dp(4), 0, dp(4), 0) })
        }
        col.addView(dots, lp(MATCH, WRAP))
        // lastPage is clamped because a rebuild can produce fewer pages than before, for example
        // after apps are removed.
        updateDots(lastPage.coerceAtMost(pager.pageCount - 1))

        if (Prefs.showDock(this))
            col.addView(dock(), lp(MATCH, WRAP).apply { setMargins(dp(16), 0, dp(16), 0) })

        root.addView(col, FrameLayout.LayoutParams(MATCH, MATCH))
        setContentView(root)
        // Return to the page the kid was on (e.g. after leaving edit mode)
        val keep = lastPage.coerceAtMost(pager.pageCount - 1)
        // Posted so the jump happens after the pager has been laid out.
        pager.post { pager.goTo(keep, false) }
        setEdit(editMode)
    }

    // ---- Edit mode: drag & drop rearrangement ------------------------------

    private val wiggleViews = mutableListOf<View>()
    private val wiggles = mutableListOf<ObjectAnimator>()
    private val edges = mutableListOf<View>()
    /**
     * Item keys in display order from the last appPages() call. Drop handlers edit a copy of it
     * and save that copy.
     */
    private var currentOrder: List<String> = emptyList()
    /**
     * Recomputed in appPages() as columns times rows. dropOnPage() uses it to find a page's last
     * cell.
     */
    private var pageCapacity = 20
    /**
     * The favourites actually shown in the dock, which may be the default first four. dropOnDock()
     * and removeFav() edit this list.
     */
    private var dockIds: List<String> = emptyList()

    private fun canArrange() = Prefs.childArrange(this) || parentArrange

    /**
     * Existing animators are cancelled and rotation is reset before any new animators start, so
     * repeated calls never stack animations. Leaving edit mode also ends the parent's one-off
     * permission to arrange.
     */
    private fun setEdit(on: Boolean) {
        editMode = on
        if (!on) parentArrange = false
        normalBar?.visibility = if (on) View.GONE else View.VISIBLE
        editBar?.visibility = if (on) View.VISIBLE else View.GONE
        edges.forEach { it.visibility = if (on) View.VISIBLE else View.GONE }   // only shown while editing
        wiggles.forEach { it.cancel() }; wiggles.clear()
        for (v in wiggleViews) {
            v.rotation = 0f
            if (on) {
                // jiggle feedback — only while editing
                wiggles.add(ObjectAnimator.ofFloat(v, "rotation", -2.5f, 2.5f).apply {
                    // Each icon gets its own 120–170 ms swing.
                    duration = (120L..170L).random()          // random phase so they don't jiggle in sync
                    repeatMode = android.animation.ValueAnimator.REVERSE
                    repeatCount = android.animation.ValueAnimator.INFINITE
                    start()
                })
            }
        }
    }

    /**
     * Returning false when arranging is not allowed leaves the long press unconsumed. The dragged
     * cell's own dragTarget listener restores its 0.3 alpha on ACTION_DRAG_ENDED.
     */
    private fun pickUp(v: View, key: String): Boolean {
        if (!canArrange()) return false
        if (!editMode) setEdit(true)
        v.startDragAndDrop(ClipData.newPlainText("kz", key), View.DragShadowBuilder(v), key, 0)
        v.alpha = 0.3f
        return true
    }

    private fun save(order: List<String>) {
        Prefs.setIconOrder(this, order)
        root.post { render() }   // rebuild pages after the drag finishes
    }

    /**
     * The target's index is taken before the source is removed. With [a,b,c,d], dropping a on c
     * gives [b,c,a,d] (after the target), and dropping d on b gives [a,d,b,c] (before it).
     */
    private fun dropOnIcon(src: String, target: String) {
        // Dragging a favourite out of the dock onto an icon un-favourites it
        if (src.startsWith("fav:")) { removeFav(src.removePrefix("fav:")); return }
        if (src == target) return
        val o = currentOrder.toMutableList()
        val t = o.indexOf(target)
        // Ignored when the target is gone or the key is not in the current order.
        if (t < 0 || !o.contains(src)) return
        o.remove(src); o.add(t.coerceAtMost(o.size), src)
        save(o)
    }

    /**
     * page counts app pages only (0 is the first grid, one less than the pager index). Dropping a
     * dock favourite anywhere on a page removes it from the dock.
     */
    private fun dropOnPage(src: String, page: Int) {
        if (src.startsWith("fav:")) { removeFav(src.removePrefix("fav:")); return }
        val o = currentOrder.toMutableList()
        if (!o.contains(src)) return
        val end = ((page + 1) * pageCapacity).coerceAtMost(o.size)
        val from = o.indexOf(src)
        o.removeAt(from)
        // end - 1 is that page's last cell: removing from before end shifts the page's items
        // left, and an icon from a later page pushes the page's last icon on to the next page.
        // With 20 per page and 30 items, dropping index 5 or index 25 on page 0 puts it at 19.
        o.add((end - 1).coerceIn(0, o.size), src)
        save(o)
    }

    private fun removeFav(id: String) {
        Prefs.setFavourites(this, dockIds.filterNot { it == id })
        root.post { render() }
    }

    /**
     * "act:" and "fav:" prefixes are stripped, and ids Acts.byId does not know are ignored.
     * Example: dock [A,B,C], drag B to slot 0 gives [B,A,C]; drop new X on slot 1 gives [A,X,C]. A
     * drop on the dock background with the id already present changes nothing.
     */
    private fun dropOnDock(src: String, slot: Int?) {
        val id = src.removePrefix("act:").removePrefix("fav:")
        if (Acts.byId(id) == null) return
        val f = dockIds.toMutableList()
        val from = f.indexOf(id)
        when {
            slot == null -> { if (from < 0 && f.size < 4) f.add(id) }   // append to the end
            from >= 0 -> { f.removeAt(from); f.add(slot.coerceAtMost(f.size), id) }   // reorder
            slot < f.size -> f[slot] = id      // drop onto an icon: replace it
            else -> f.add(id)                  // slot past the end: append
        }
        // take(4) caps the dock at four even after a reorder or append.
        Prefs.setFavourites(this, f.take(4))
        root.post { render() }
    }

    /**
     * Returning false for ACTION_DRAG_STARTED, or for a non-string local state, means this view
     * gets no further events for that drag.
     */
    private fun dragTarget(v: View, accepts: (String) -> Boolean, onDrop: (String) -> Unit) {
        v.setOnDragListener { t, e ->
            val key = e.localState as? String ?: return@setOnDragListener false
            var handled = true
            when (e.action) {
                android.view.DragEvent.ACTION_DRAG_STARTED -> handled = accepts(key)
                // The view scales up while a drag hovers over it and back down when the drag
                // leaves.
                android.view.DragEvent.ACTION_DRAG_ENTERED -> { t.animate().scaleX(1.12f).scaleY(1.12f).setDuration(120) }
                android.view.DragEvent.ACTION_DRAG_EXITED -> { t.animate().scaleX(1f).scaleY(1f).setDuration(120) }
                android.view.DragEvent.ACTION_DROP -> { t.scaleX = 1f; t.scaleY = 1f; onDrop(key) }
                // Every view that accepted the drag gets this event, which undoes hover scaling
                // and the dragged cell's faded alpha.
                android.view.DragEvent.ACTION_DRAG_ENDED -> { t.scaleX = 1f; t.scaleY = 1f; t.alpha = 1f }
            }
            handled
        }
    }

    /**
     * Hovering a drag here runs flip after 500 ms, and flip then reposts itself every 900 ms until
     * the drag leaves, drops or ends. The target stays between 1 and pageCount-1: with pages 0–2,
     * dir -1 on page 1 clamps back to 1 and does not move.
     */
    private fun edgeStrip(dir: Int): View {
        val v = View(this).apply { visibility = View.GONE }
        val flip = object : Runnable {
            override fun run() {
                val np = (pager.page + dir).coerceIn(1, pager.pageCount - 1)   // never into the welcome page
                if (np != pager.page) pager.goTo(np)
                v.postDelayed(this, 900)
            }
        }
        v.setOnDragListener { _, e ->
            when (e.action) {
                android.view.DragEvent.ACTION_DRAG_ENTERED ->
                    v.postDelayed(flip, 500)   // short dwell, then keep turning
                android.view.DragEvent.ACTION_DRAG_EXITED,
                android.view.DragEvent.ACTION_DROP,
                android.view.DragEvent.ACTION_DRAG_ENDED -> v.removeCallbacks(flip)
            }
            // Returning true for every action, including ACTION_DRAG_STARTED, keeps the strip
            // subscribed so it receives ACTION_DRAG_ENTERED.
            true
        }
        return v
    }

    /**
     * The active dot becomes a solid white 20dp pill, and the others are 8dp half-transparent
     * dots.
     */
    private fun updateDots(p: Int) {
        for (i in 0 until dots.childCount) {
            dots.getChildAt(i).background = rounded(if (i == p) Color.WHITE else 0x80FFFFFF.toInt(), dpF(4f))
            dots.getChildAt(i).layoutParams = (dots.getChildAt(i).layoutParams as LinearLayout.LayoutParams).apply {
                width = if (i == p) dp(20) else dp(8)
            }
        }
        dots.requestLayout()
    }

    // ---- Pages --------------------------------------------------------------

    private fun welcomePage(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), 0, dp(20), 0)
        if (Prefs.showClock(this@MainActivity)) {
            addView(TextClock(this@MainActivity).apply {
                format12Hour = "h:mm"; format24Hour = "HH:mm"
                textSize = 76f; setTextColor(Color.WHITE)
                typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
                gravity = Gravity.CENTER; includeFontPadding = false
                shadow(this, strong = true)
            }, lp(MATCH, WRAP).apply { topMargin = dp(28) })
            addView(TextClock(this@MainActivity).apply {
                format12Hour = "EEEE, d MMMM"; format24Hour = "EEEE, d MMMM"
                textSize = 17f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                shadow(this)
            }, lp(MATCH, WRAP))
        }

        val name = Prefs.childName(this@MainActivity)
        // The translated string must keep its %s for the child's name.
        addView(label(tr("Hi %s!").format(name), 26f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
            shadow(this, strong = true)
        }, lp(MATCH, WRAP).apply { topMargin = dp(if (Prefs.showClock(this@MainActivity)) 12 else 36) })

        addView(View(this@MainActivity), lp(MATCH, 0, 1f))  // push card/hint toward the bottom

        if (Prefs.showChallenge(this@MainActivity))
            addView(challengeCard(), lp(MATCH, WRAP).apply { bottomMargin = dp(8) })

        addView(LinearLayout(this@MainActivity).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(8), 0, 0)
            addView(label(tr("Swipe for all activities"), 14f, Color.WHITE, true).apply { shadow(this) })
            addView(IconView(this@MainActivity, "chev"), lp(dp(20), dp(20)))
            setOnClickListener { pager.goTo(1) }
        }, lp(MATCH, WRAP))
    }

    /**
     * Builds activity items first, then approved apps, applies the saved order and splits the
     * result into grids of pageCapacity cells. It fills wiggleViews and currentOrder as side
     * effects.
     */
    private fun appPages(): List<View> {
        class Item(val key: String, val name: String, val icon: View, val onTap: () -> Unit)

        val items = Acts.visible(this).map { a ->
            Item("act:${a.id}", tr(a.name), iconTile(a, 64).apply { elevation = dpF(6f) }) { open(a) }
        } + approvedApps().map { ap ->
            // Real app: plain white squircle with the app's own logo inside
            val logo = FrameLayout(this).apply {
                background = rounded(Color.WHITE, dpF(22f)); elevation = dpF(6f)
                addView(ImageView(this@MainActivity).apply { setImageDrawable(ap.icon) },
                    FrameLayout.LayoutParams(dp(46), dp(46), Gravity.CENTER))
            }
            Item("app:${ap.pkg}", ap.name, logo) { startActivity(ap.launch) }
        }

        // Apply the saved drag-to-rearrange order; new items go after the known ones
        val saved = Prefs.iconOrder(this)
        // Saved keys with no matching item drop out. Items not yet saved follow in build order, so
        // with saved [act:b, app:x] and items a, b, x, c the order becomes b, x, a, c.
        val ordered = saved.mapNotNull { id -> items.find { it.key == id } } +
                items.filter { it.key !in saved }
        currentOrder = ordered.map { it.key }

        // Example: a 411dp-wide screen gives 4 columns and a 600dp one gives 6; the result is
        // clamped to 4–6.
        val cols = (resources.configuration.screenWidthDp / 92).coerceIn(4, 6)
        val screenH = resources.configuration.screenHeightDp
        // Height left after the top padding, bar, dots, dock (when shown) and a margin. At 800dp
        // with the dock that is 558, giving 4 rows of 112, so 4 columns hold 16 icons per page.
        val usable = screenH - 18 - 44 - 30 - (if (Prefs.showDock(this)) 120 else 0) - 30
        val rows = (usable / 112).coerceIn(3, 7)      // ~112dp per icon cell
        pageCapacity = cols * rows
        // pi is the index among app pages, which is what dropOnPage() expects.
        return ordered.chunked(pageCapacity).mapIndexed { pi, group ->
            GridLayout(this).apply {
                columnCount = cols; setPadding(dp(10), dp(20), dp(10), 0)
                for (item in group) {
                    wiggleViews.add(item.icon)
                    val cell = LinearLayout(this@MainActivity).apply {
                        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                        addView(item.icon, lp(dp(64), dp(64)))
                        addView(label(item.name, 13f, Color.WHITE, true).apply {
                            gravity = Gravity.CENTER; maxLines = 2
                            setPadding(dp(2), dp(6), dp(2), 0); shadow(this) }, lp(MATCH, WRAP))
                        // Taps do nothing while editing, so a stray tap cannot launch anything.
                        setOnClickListener { if (!editMode) item.onTap() }
                        setOnLongClickListener { v -> pickUp(v, item.key) }
                        // A cell accepts any key, so drops from the dock or another page land on
                        // it.
                        dragTarget(this, { true }) { dropOnIcon(it, item.key) }
                    }
                    addView(cell, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                        GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                        width = 0; height = dp(104); setMargins(dp(2), dp(4), dp(2), dp(4))
                    })
                }
            }.let { grid ->
                FrameLayout(this).apply {
                    addView(grid, FrameLayout.LayoutParams(MATCH, WRAP))
                    // Drops that land on a cell are handled by the cell's listener, while this
                    // frame catches drops on the grid's empty area and moves the icon to this
                    // page's last cell.
                    setOnDragListener { _, e ->
                        val key = e.localState as? String
                        when (e.action) {
                            android.view.DragEvent.ACTION_DRAG_STARTED -> key != null
                            android.view.DragEvent.ACTION_DROP -> { if (key != null) dropOnPage(key, pi); true }
                            else -> true
                        }
                    }
                }
            }
        }
    }

    override val showChiku get() = true   // ChiKu shows on the home screen

    /**
     * Robo gives an activity and a line. "Later" marks the day, which the onResume() gate checks
     * before suggesting again.
     */
    private fun suggest() {
        val (a, line) = Robo.suggestion(this)
        chikuSay(line, "wave", ChikuTag.NONE, listOf(
            ChikuChoice(tr("Let's go!"), Palette.GREEN) { open(a) },
            ChikuChoice(tr("Later"), GREY) { Robo.setLaterToday(this) }))
    }

    /**
     * Tapping ChiKu while a bubble is open only closes it, and a second tap suggests again.
     */
    override fun onChikuTap() {
        if (chiku?.bubbleOpen() == true) { chiku?.closeBubble(); return }   // tap toggles the nudge off
        suggest()
    }

    /**
     * The star count is read when the pill is built and changes on screen only at the next
     * render().
     */
    private fun starsPill() = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = rounded(Color.WHITE, dpF(999f)); elevation = dpF(4f)
        setPadding(dp(12), dp(6), dp(14), dp(6))
        addView(IconView(this@MainActivity, "star", Color.parseColor("#F5B301")), lp(dp(22), dp(22)))
        addView(label(Prefs.stars(this@MainActivity).toString(), 18f, Palette.INK, true)
            .apply { setPadding(dp(6), 0, 0, 0) })
    }

    /**
     * The whole card opens today's activity. The green play circle has no listener of its own.
     */
    private fun challengeCard(): View {
        val a = Acts.todaysPick()
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = rounded(0xF0FFFFFF.toInt(), dpF(28f)); elevation = dpF(6f)
            setPadding(dp(16), dp(16), dp(16), dp(16))
            addView(iconTile(a, 64), lp(dp(64), dp(64)))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(14), 0, dp(8), 0)
                addView(label(tr("TODAY'S CHALLENGE"), 12f, Palette.PURPLE, true).apply {
                    letterSpacing = 0.05f })
                addView(label(tr(a.name), 21f, Palette.INK, true))
                addView(label(tr("Tap play to start"), 14f, 0xFF57606F.toInt(), true))
            }, lp(0, WRAP, 1f))
            addView(FrameLayout(this@MainActivity).apply {
                background = rounded(Palette.GREEN, dpF(28f))
                contentDescription = tr("Play") + " " + tr(a.name)
                addView(IconView(this@MainActivity, "play"), FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
            }, lp(dp(56), dp(56)))
            setOnClickListener { open(a) }
        }
    }

    /**
     * Saved favourites no longer visible are dropped, and when none remain the first four visible
     * activities fill in. The result goes to dockIds so later edits start from what is on screen.
     */
    private fun dock(): View {
        val visible = Acts.visible(this)
        val favs = Prefs.favourites(this).mapNotNull { id -> visible.find { it.id == id } }
            .ifEmpty { visible.take(4) }
        dockIds = favs.map { it.id }
        // Only activities can go in the dock
        val dockAccepts: (String) -> Boolean = { !it.startsWith("app:") }
        return LinearLayout(this).apply {
            background = rounded(0x4DFFFFFF, dpF(32f), dp(1), 0x73FFFFFF)   // frosted glass
            setPadding(dp(8), dp(14), dp(8), dp(12))
            minimumHeight = dp(100)
            favs.forEachIndexed { idx, a ->
                val icon = iconTile(a, 62).apply { elevation = dpF(6f) }
                wiggleViews.add(icon)
                val cell = LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    addView(icon, lp(dp(62), dp(62)))
                    addView(label(tr(a.name), 13f, Color.WHITE, true).apply {
                        setPadding(0, dp(6), 0, 0); shadow(this); maxLines = 1; gravity = Gravity.CENTER
                    }, lp(MATCH, WRAP))
                    setOnClickListener { if (!editMode) open(a) }
                    setOnLongClickListener { v -> pickUp(v, "fav:${a.id}") }
                    dragTarget(this, dockAccepts) { dropOnDock(it, idx) }
                }
                addView(cell, lp(0, WRAP, 1f))
            }
            // A spacer weighted by the empty slots keeps each cell a quarter of the width. Its
            // space belongs to the dock's own drop target, which appends.
            if (favs.size < 4) addView(View(this@MainActivity), lp(0, dp(62), (4 - favs.size).toFloat()))
            // Drops on the dock background pass a null slot, which only appends a new id when
            // fewer than four are shown.
            dragTarget(this, dockAccepts) { dropOnDock(it, null) }
        }
    }

    /**
     * Scales to the tile size: 0.34 of it goes to chunkyBg, emoji text is 0.46 of it and a drawn
     * icon is half of it. For 64 that means 21.76, 29.44 and a 32dp icon.
     */
    private fun iconTile(a: KidAct, sizeDp: Int): FrameLayout =
        FrameLayout(this).apply {
            background = chunkyBg(a.color, sizeDp * 0.34f, 5)
            if (a.emoji.isNotEmpty()) {
                // Emoji icon when set, otherwise the drawn icon
                addView(label(a.emoji, sizeDp * 0.46f).apply {
                    gravity = Gravity.CENTER; includeFontPadding = false
                }, FrameLayout.LayoutParams(MATCH, MATCH).apply { bottomMargin = dp(5) })
            } else {
                addView(IconView(this@MainActivity, a.icon),
                    FrameLayout.LayoutParams(dp(sizeDp / 2), dp(sizeDp / 2), Gravity.CENTER))
            }
        }

    internal data class AppEntry(val pkg: String, val name: String, val icon: Drawable, val launch: Intent)

    // Approved installed apps. Shown only when the app has a launch intent
    // on this device.
    private fun approvedApps(): List<AppEntry> {
        val pm = packageManager
        val browsers = Blocklist.browserPackages(pm)
        return Prefs.allowedApps(this)
            .filter { Blocklist.canBeApproved(it, browsers) }   // browsers can never be on the home screen
            .mapNotNull { pkg ->
            val launch = (pm.getLaunchIntentForPackage(pkg) ?: return@mapNotNull null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val info = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: return@mapNotNull null
            AppEntry(pkg, pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info), launch)
        }.sortedWith(AppNameComparator())   // sorted by label
    }

    /**
     * Five taps must fall within 3 s of the first one. Taps at 0, 1, 2, 2.5 and 2.9 s ask for the
     * PIN, while a tap at 3.1 s starts a new window counting as tap one.
     */
    private fun secretTap() {
        val now = SystemClock.elapsedRealtime()
        if (now - firstTapAt > 3000) { firstTapAt = now; secretTaps = 0 }
        secretTaps++
        if (secretTaps >= 5) {
            secretTaps = 0
            askPin { startActivity(Intent(this, ParentActivity::class.java)) }
        }
    }

    companion object {
        /**
         * Companion fields outlive activity recreation but start over when the process does.
         */
        private var askedHome = false               // process-scoped: ask once per app life
        private var fullPolicyApplied = false       // process-scoped: full policy pass once per app life
    }
}
