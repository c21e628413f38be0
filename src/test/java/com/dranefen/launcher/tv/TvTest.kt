/*
 * Drives the kid TV part of the launcher under Robolectric against a loopback HttpServer that
 * answers from the site map, with the site and thumbnail base addresses pointed at it through
 * system properties. serve runs before each test: it starts the server, seeds two channel pages
 * and their Atom feeds, and turns bedtime off; stop shuts the server down and clears the
 * properties. Tests either call TvStore directly or build an activity and then read and tap its
 * views. until and refreshed poll with idle() so that background lookups can deliver their results
 * before the asserts run.
 */
package com.dranefen.launcher.tv

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import com.dranefen.launcher.all
import com.dranefen.launcher.dialog
import com.dranefen.launcher.find
import com.dranefen.launcher.idle
import com.dranefen.launcher.tap
import com.dranefen.launcher.texts
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/** DraneFen TV against the test's own stand-in for the video site (a local HttpServer). */
@RunWith(RobolectricTestRunner::class)
class TvTest {
    /**
     * Read on each access, so every test uses the application Robolectric built for that test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Keyed by the full request URI string, path plus query, exactly as the handler looks it up.
     * The server's thread reads the map while the test thread writes it.
     */
    private val site = ConcurrentHashMap<String, String>()   // path?query -> body; others 404
    private lateinit var server: HttpServer
    /**
     * Two channel ids of the same 24-character form that differ only in the repeated letter, so
     * expected Channel values compare by id.
     */
    private val A = "UC" + "a".repeat(22)
    private val B = "UC" + "b".repeat(22)

    /**
     * Builds an Atom document with the yt namespace; the title is used for both the feed title and
     * the author name, and the entries are joined with no separator.
     */
    private fun feed(title: String, vararg entries: String) =
        "<?xml version=\"1.0\"?><feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns=\"http://www.w3.org/2005/Atom\">" +
            "<title>$title</title><author><name>$title</name></author>${entries.joinToString("")}</feed>"
    /**
     * A null id leaves out the videoId element, but the link still ends in "null". short switches
     * the link path between shorts/ and watch?v=, which is how the test marks a video as a short.
     */
    private fun entry(id: String?, title: String, published: String, short: Boolean = false) =
        "<entry>${id?.let { "<yt:videoId>$it</yt:videoId>" } ?: ""}<title>$title</title>" +
            "<link rel=\"alternate\" href=\"https://www.youtube.com/${if (short) "shorts/" else "watch?v="}$id\"/>" +
            "<published>$published</published></entry>"
    /**
     * Must match requestURI.toString() character for character, query included, or the server
     * answers 404.
     */
    private fun feedPath(id: String) = "/feeds/videos.xml?channel_id=$id"

    @Before fun serve() {
        // Port 0 lets the system pick a free port on loopback.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val body = site[ex.requestURI.toString()]?.toByteArray()
            // For a 404 the length -1 tells HttpServer that no body follows. For a 200 it is the
            // byte count, not the character count.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }; ex.close()
        }
        server.start()
        // Built from the address and port actually bound, which are known only after start.
        val base = "http://${server.address.address.hostAddress}:${server.address.port}"
        System.setProperty("dranefen.tv.site", base); System.setProperty("dranefen.tv.thumbs", base)
        // This page carries the id and title in script JSON. The storytime page carries only a
        // canonical channel link, so the two pages cover two ways of finding a channel.
        site["/@mathsfun"] = "<html><script>{\"externalId\":\"$A\",\"title\":\"Maths Fun\"}</script></html>"
        site["/@storytime"] = "<html><link rel=\"canonical\" href=\"https://www.youtube.com/channel/$B\"></html>"
        // Channel A: Counting May 1, Shapes May 8, and Quick May 9, which is marked as a short.
        site[feedPath(A)] = feed("Maths Fun", entry("count", "Counting", "2024-05-01T10:00:00+00:00"),
            entry("shapes", "Shapes", "2024-05-08T10:00:00+00:00"), entry("quick", "Quick", "2024-05-09T10:00:00+00:00", short = true))
        // The +05:30 offset makes Moon 13:00Z on May 5 and Tiger 13:00Z on May 10. Merged with A,
        // newest first, the order is Tiger, Quick, Shapes, Moon, Counting.
        site[feedPath(B)] = feed("Story Time", entry("moon", "Moon", "2024-05-05T18:30:00+05:30"),
            entry("tiger", "Tiger", "2024-05-10T18:30:00+05:30"))
        TvStore.set(ctx, "bedtimeOn", false)   // the wall clock may be past bedtime
    }

    @After fun stop() {
        // Clearing the properties keeps a later test from reaching this stopped port.
        server.stop(0); System.clearProperty("dranefen.tv.site"); System.clearProperty("dranefen.tv.thumbs")
    }

    /** Lets the app's background lookups finish and their results reach the main thread. */
    private fun until(what: () -> Boolean) {
        // Checks before each sleep, so a condition that already holds returns at once. 400 rounds
        // of 10 ms plus idle() set the timeout.
        repeat(400) { if (what()) return; Thread.sleep(10); idle() }
        // Throws IllegalStateException, which fails the test.
        error("timed out")
    }

    private fun refreshed(): Pair<List<Video>, Boolean> {
        var got: Pair<List<Video>, Boolean>? = null
        // The callback delivers the video list and whether every feed was fetched; got stays null
        // until it runs.
        TvStore.refresh(ctx) { v, ok -> got = v to ok }
        until { got != null }
        return got!!
    }

    /**
     * The merged newest-first order of all five titles. Tests filter the screen texts through it
     * to get only the video titles.
     */
    private val titles = listOf("Tiger", "Shapes", "Quick", "Moon", "Counting")

    @Test fun parentAddsChannelsByLinkHandleAndIdRemovesOneAndSetsTheTimer() {
        val a = Robolectric.buildActivity(ParentTvActivity::class.java).setup().get()
        val root = { a.window.decorView }
        fun add(text: String) {
            root().all().filterIsInstance<EditText>().first().setText(text)
            // Waits until a view shows "Add" again before the next step reads the screen.
            root().tap("Add"); until { "Add" in root().texts() }
        }
        add("https://www.youtube.com/@mathsfun")
        add("@storytime")
        assertEquals(listOf(Channel(A, "Maths Fun"), Channel(B, "Story Time")), TvStore.channels(ctx))
        // There is no page for this handle, so the server returns 404 and the test expects the
        // error toast.
        add("@nobody")
        assertEquals("Couldn't find that channel. Check the link and internet.", ShadowToast.getTextOfLatestToast())
        // Removing asks for confirmation in a dialog; "Yes" confirms it.
        root().tap("Remove Story Time"); dialog()!!.tap("Yes")
        assertFalse("Story Time" in root().texts())
        // A bare channel id is accepted too.
        add(B)
        assertEquals("Added: Story Time", ShadowToast.getTextOfLatestToast())
        assertTrue(root().texts().containsAll(listOf("APPROVED CHANNELS (2)", "Maths Fun", "Story Time")))
        // Tapping 15 min and then minus twice leaves 5 min, so each minus takes 5. The +15 today
        // extra makes the used line read 0 / 20, that is 5 + 15.
        root().tap("15 min"); root().tap("−"); root().tap("−"); root().tap("+15 min today")
        assertEquals(5, TvStore.limitMin(ctx))
        assertTrue(root().texts().toString(), "Used today: 0 / 20 min" in root().texts())
    }

    @Test fun kidSeesTheChannelsVideosNewestFirstWithoutShortsAndFiltersByBubble() {
        TvStore.saveChannels(ctx, listOf(Channel(A, "Maths Fun"), Channel(B, "Story Time")))
        val a = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val shown = { a.window.decorView.texts().filter { it in titles } }
        until { shown().isNotEmpty() }
        // Quick is a short and is hidden, leaving four titles in date order.
        assertEquals(listOf("Tiger", "Shapes", "Moon", "Counting"), shown())
        a.window.decorView.tap("Story Time")
        assertEquals(listOf("Tiger", "Moon"), shown())
        assertTrue("FROM STORY TIME" in a.window.decorView.texts())
    }

    /**
     * Opens the player for the given video id from channel A.
     */
    private fun player(id: String) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(ctx, PlayerActivity::class.java).putExtra("id", id).putExtra("channel", A)).setup().get()
    private fun PlayerActivity.web() = window.decorView.all().filterIsInstance<WebView>().single()
    /**
     * Gets the object registered as the "KZ" JavaScript interface, so the test can call state()
     * the way the page script would.
     */
    private fun PlayerActivity.bridge() = shadowOf(web()).getJavascriptInterface("KZ") as PlayerActivity.Bridge

    @Test fun playerCountsPlayingTimePlaysTheNextVideoAndStopsAtTheDailyLimit() {
        TvStore.saveChannels(ctx, listOf(Channel(A, "Maths Fun"))); refreshed()
        val p = player("shapes")
        assertTrue(shadowOf(p.web()).lastLoadDataWithBaseURL.data.contains("videoId:'shapes'"))
        // In the YouTube IFrame player's codes, 1 is playing, 2 paused and 0 ended. 3.5 s of
        // playing counts as 3 s, and the 2 s after the pause add nothing.
        p.bridge().state(1); idle(3500)
        p.bridge().state(2); idle(2000)
        assertEquals(3, TvStore.usedSec(ctx))
        // When Shapes ends, the next older non-short video of channel A, Counting, is loaded.
        p.bridge().state(0)
        assertTrue(shadowOf(p.web()).lastLoadDataWithBaseURL.data.contains("videoId:'count'"))
        TvStore.set(ctx, "limitMin", 1)
        // 3 s are already used; 57 more reach the 1-minute limit, and the overlay then stops the
        // count at 60.
        p.bridge().state(1); idle(60_000)
        assertTrue(p.window.decorView.texts().containsAll(listOf("Time's up for today", "0 min left")))
        assertEquals(60, TvStore.usedSec(ctx))   // nothing counted under the overlay
        assertEquals("try{player.pauseVideo()}catch(e){}", shadowOf(p.web()).lastEvaluatedJavascript)
        p.window.decorView.tap("Back to DraneFen")
        assertTrue(p.isFinishing)
    }

    /**
     * Twenty minutes is 1200 s: no break after 1150 s of playing, a break by 1250 s. Each later
     * idle moves the break and then bedtime along.
     */
    @Test fun playerGivesAStretchBreakAfterTwentyMinutesAndStopsAtBedtime() {
        // The daily limit is switched off so that only the break and bedtime can stop playback
        // here.
        TvStore.set(ctx, "limitOn", false); TvStore.set(ctx, "breakOn", true); TvStore.set(ctx, "alwaysFull", false)
        TvStore.saveChannels(ctx, listOf(Channel(A, "Maths Fun"))); refreshed()
        val p = player("shapes")
        val root = { p.window.decorView }
        p.bridge().state(1); idle(1_150_000)   // each redrawn second costs a 15 ms frame here
        assertFalse("Stretch break!" in root().texts())
        idle(100_000)
        assertTrue("Stretch break!" in root().texts())
        assertFalse(root().find("Keep watching").isEnabled)
        root().tap("Counting")                                  // up next waits under the break
        assertTrue("Stretch break!" in root().texts()); assertTrue(shadowOf(p.web()).lastLoadDataWithBaseURL.data.contains("videoId:'shapes'"))
        // About a minute later the break reports that it is done, and Keep watching becomes
        // usable.
        idle(62_000)
        assertTrue("All done — great stretching!" in root().texts())
        root().tap("Keep watching")
        assertFalse("Stretch break!" in root().texts())
        assertEquals("try{player.playVideo()}catch(e){}", shadowOf(p.web()).lastEvaluatedJavascript)
        root().tap("Counting")                                  // after it, up next plays
        assertTrue(shadowOf(p.web()).lastLoadDataWithBaseURL.data.contains("videoId:'count'"))
        p.bridge().state(1)
        // Bedtime hour 0 makes any hour of the day count as past bedtime.
        TvStore.set(ctx, "bedtimeOn", true); TvStore.set(ctx, "bedtimeHour", 0)
        idle(1000)
        assertTrue("It's bedtime" in root().texts())
        assertTrue(player("count").isFinishing)   // no new video at bedtime
    }

    /**
     * The sign-in screen finishes only when a youtube.com cookie is present and the finished page
     * is not an accounts page; the two earlier page loads each miss one of these conditions.
     */
    @Test fun signInFinishesOnceSignedInCookiesAreThereAndSignOutClearsThem() {
        val s = Robolectric.buildActivity(TvSignInActivity::class.java).setup().get()
        val web = s.window.decorView.all().filterIsInstance<WebView>().single()
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://accounts.google.com/"))
        val client = shadowOf(web).webViewClient
        client.onPageFinished(web, "https://m.youtube.com/")
        assertFalse(s.isFinishing)
        CookieManager.getInstance().setCookie("https://www.youtube.com", "SAPISID=abc")
        client.onPageFinished(web, "https://accounts.youtube.com/signin")
        assertFalse(s.isFinishing)
        client.onPageFinished(web, "https://m.youtube.com/")
        assertTrue(s.isFinishing)
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast())
        val p = Robolectric.buildActivity(ParentTvActivity::class.java).setup().get()
        assertTrue("Signed in" in p.window.decorView.texts())
        p.window.decorView.tap("Sign out")
        assertTrue("Not signed in" in p.window.decorView.texts())
        // Signing out is expected to leave no cookie at all for the site.
        assertNull(CookieManager.getInstance().getCookie("https://www.youtube.com"))
    }

    @Test fun handlesAndLinksResolveOntoTheSite() {
        site["/@empty"] = "<html>no channel here</html>"
        // Covers a host given without a scheme, a bare name padded with spaces, a mobile host, and
        // a channel URL with a trailing path.
        assertEquals(Channel(A, "Maths Fun"), TvStore.resolveChannel("youtube.com/@mathsfun"))
        assertEquals(Channel(A, "Maths Fun"), TvStore.resolveChannel(" mathsfun "))
        assertEquals(Channel(B, "Story Time"), TvStore.resolveChannel("https://m.youtube.com/@storytime"))
        assertEquals(Channel(B, "Story Time"), TvStore.resolveChannel("https://www.youtube.com/channel/$B/videos"))
        // A page without a channel id gives null; a 404 page (@gone) throws IOException.
        assertNull(TvStore.resolveChannel("@empty"))
        assertThrows(IOException::class.java) { TvStore.resolveChannel("@gone") }
    }

    @Test fun feedKeepsTheChannelTitleDropsEntriesWithoutAnIdAndZeroesBadDates() {
        site[feedPath(A)] = feed("Maths Fun", entry(null, "No id", "2024-05-01T10:00:00+00:00"),
            entry("x", "Bad date", "yesterday"), entry("s", "Short", "2024-05-02T10:00:00Z", short = true))
        // Fetches the feed directly, with no context or stored channels.
        val (title, videos) = TvStore.fetchFeed(A)
        assertEquals("Maths Fun", title)
        // The entry without an id is dropped, the unparseable date becomes 0, and the short flag
        // comes from the shorts link.
        assertEquals(listOf(Video("x", "Bad date", A, "Maths Fun", 0, false),
            Video("s", "Short", A, "Maths Fun", Instant.parse("2024-05-02T10:00:00Z").toEpochMilli(), true)), videos)
    }

    @Test fun aChannelThatCannotBeReachedKeepsItsVideosAndTheFeedSaysOffline() {
        TvStore.saveChannels(ctx, listOf(Channel(A, "Maths Fun"), Channel(B, "Story Time")))
        // The first refresh fetches both feeds and reports true.
        assertTrue(refreshed().second)
        site.remove(feedPath(B))
        site[feedPath(A)] = feed("Maths Fun", entry("new", "New one", "2024-06-01T10:00:00+00:00"))
        val (videos, ok) = refreshed()
        assertFalse(ok)
        // A's list is replaced by its one new video. B's feed now 404s, so B's earlier videos are
        // kept and ok is false.
        assertEquals(listOf("new", "tiger", "moon"), videos.map { it.id })
        val a = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        until { a.window.decorView.texts().any { it.endsWith("OFFLINE") } }
        assertTrue(a.window.decorView.texts().containsAll(listOf("New one", "Tiger", "Moon")))
        TvStore.saveChannels(ctx, listOf(Channel(A, "Maths Fun"))); TvStore.set(ctx, "hideShorts", false)
        // visible keeps only videos of saved channels. With hideShorts off, a short stays.
        assertEquals(listOf("new"), TvStore.visible(ctx, videos).map { it.id })
        assertEquals(listOf("quick"), TvStore.visible(ctx, listOf(Video("quick", "Q", A, "", 0, true))).map { it.id })
    }

    @Test fun timeUsedAndExtraMinutesCountForTodayOnlyAndTheLimitClamps() {
        val sp = ctx.getSharedPreferences("dranefen_tv", 0)
        TvStore.addUsed(ctx, 90); TvStore.addExtra(ctx, 10)
        // Limit and extra minutes together make 40 minutes, so 90 s used leave 2310 s.
        assertEquals(40 * 60 - 90, TvStore.secondsLeft(ctx))
        // Older day stamps make the stored used time and extra minutes belong to an earlier day,
        // so both read as 0.
        sp.edit().putString("usedDay", "20000101").putString("extraDay", "20000101").commit()
        assertEquals(0, TvStore.usedSec(ctx)); assertEquals(0, TvStore.extraMin(ctx))
        TvStore.addUsed(ctx, 5)
        assertEquals(5, TvStore.usedSec(ctx))
        TvStore.addUsed(ctx, 5000)
        // Used time beyond the allowance clamps the remaining time to 0, never a negative number.
        assertEquals(0, TvStore.secondsLeft(ctx))
        TvStore.set(ctx, "limitOn", false)
        assertEquals(Int.MAX_VALUE, TvStore.secondsLeft(ctx))
        assertFalse(TvStore.isBedtime(ctx))
        TvStore.set(ctx, "bedtimeOn", true); TvStore.set(ctx, "bedtimeHour", 0)
        assertTrue(TvStore.isBedtime(ctx))
        val a = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        assertTrue("It's bedtime" in a.window.decorView.texts())
        // An unlimited timer shows no text. Whole minutes are rounded up, so 61 s shows 2 min and
        // 60 s shows 1 min.
        assertEquals(listOf("", "2 min left", "1 min left"), listOf(Int.MAX_VALUE, 61, 60).map { timerPill(a, it).text.toString() })
    }
}
