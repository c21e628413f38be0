/*
 * Keeps the TV hub's local state in one private preferences file and a JSON cache file, and
 * fetches channel feeds and thumbnails over HTTP. Network work runs on the shared three-thread
 * pool, and results are handed back through the main-thread handler. Channel resolution and
 * refresh both go through fetchFeed, which turns a channel's XML feed into Video records. Refresh
 * merges fresh and previously cached videos and rewrites the cache, and visible then filters that
 * list against the current allow-list. Daily counters are stamped with a yyyyMMdd day string, so
 * they reset on the first read after the date changes.
 */
package com.dranefen.launcher.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.webkit.CookieManager
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Local store + YouTube feeds for the TV video hub: the allow-list, limits/breaks/bedtime,
 *  the video feed cache, and watch-time accounting. */
object TvStore {

    /**
     * One pool shared by feed refreshes and thumbnail downloads, so at most three of these run at
     * once.
     */
    val io: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * Posts results back to the UI thread, because views may only be touched there.
     */
    val main = Handler(Looper.getMainLooper())

    private fun sp(c: Context) = c.getSharedPreferences("dranefen_tv", Context.MODE_PRIVATE)

    // ── Allow-list ──
    fun channels(c: Context): List<Channel> = runCatching {
        // A missing key parses as an empty array, and any malformed entry makes runCatching return
        // an empty list.
        val a = JSONArray(sp(c).getString("channels", "[]"))
        (0 until a.length()).map { val o = a.getJSONObject(it); Channel(o.getString("id"), o.getString("title")) }
    }.getOrDefault(emptyList())

    /**
     * Replaces the whole stored list, so callers pass the complete allow-list, not just the
     * changes.
     */
    fun saveChannels(c: Context, list: List<Channel>) {
        val a = JSONArray(); list.forEach { a.put(JSONObject().put("id", it.id).put("title", it.title)) }
        sp(c).edit().putString("channels", a.toString()).apply()
    }

    /** Stable per-channel color. */
    fun channelColor(id: String): Int {
        val palette = intArrayOf(
            0xFF0984E3.toInt(), 0xFFE17055.toInt(), 0xFF00A884.toInt(), 0xFF8E44AD.toInt(),
            0xFFE1A100.toInt(), 0xFFE84393.toInt(), 0xFF2D6CDF.toInt(), 0xFF27AE60.toInt()
        )
        // The mask clears the sign bit so a negative hashCode still gives an index from 0 to 7,
        // and the same id always maps to the same color.
        return palette[(id.hashCode() and 0x7FFFFFFF) % palette.size]
    }

    // ── Settings ──
    fun enabled(c: Context) = sp(c).getBoolean("enabled", true)
    /**
     * Defaults apply until a value has been saved: limit on at 30 minutes, full screen, Shorts
     * hidden, bedtime on at hour 20, breaks off.
     */
    fun limitOn(c: Context) = sp(c).getBoolean("limitOn", true)
    fun limitMin(c: Context) = sp(c).getInt("limitMin", 30)
    fun alwaysFull(c: Context) = sp(c).getBoolean("alwaysFull", true)
    fun hideShorts(c: Context) = sp(c).getBoolean("hideShorts", true)
    fun bedtimeOn(c: Context) = sp(c).getBoolean("bedtimeOn", true)
    fun bedtimeHour(c: Context) = sp(c).getInt("bedtimeHour", 20) // 8 PM default
    fun breakOn(c: Context) = sp(c).getBoolean("breakOn", false)
    /**
     * Writes any boolean or int key; the getters above only read the keys they name.
     */
    fun set(c: Context, key: String, v: Boolean) = sp(c).edit().putBoolean(key, v).apply()
    fun set(c: Context, key: String, v: Int) = sp(c).edit().putInt(key, v).apply()

    // ── Daily watch-time accounting ──
    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    /**
     * Returns 0 when the stored day is not today, so yesterday's total is ignored without a
     * separate reset.
     */
    fun usedSec(c: Context): Int =
        if (sp(c).getString("usedDay", "") == today()) sp(c).getInt("usedSec", 0) else 0

    fun addUsed(c: Context, sec: Int) {
        // Reads through usedSec first, so on a new day the count starts from sec and the day stamp
        // moves to today.
        sp(c).edit().putString("usedDay", today()).putInt("usedSec", usedSec(c) + sec).apply()
    }

    /**
     * Bonus minutes follow the same day-stamped rule as usedSec, so they lapse when the date
     * changes.
     */
    fun extraMin(c: Context): Int =
        if (sp(c).getString("extraDay", "") == today()) sp(c).getInt("extraMin", 0) else 0

    fun addExtra(c: Context, min: Int) {
        sp(c).edit().putString("extraDay", today()).putInt("extraMin", extraMin(c) + min).apply()
    }

    /**
     * Example: limit 30 plus 10 extra minutes is 2400 s; with 1500 s used, 900 s remain. Overuse
     * clamps to 0, and with the limit off the result is Int.MAX_VALUE.
     */
    fun secondsLeft(c: Context): Int {
        if (!limitOn(c)) return Int.MAX_VALUE
        val totalMin = limitMin(c) + extraMin(c)
        return maxOf(0, totalMin * 60 - usedSec(c))
    }

    fun isBedtime(c: Context): Boolean {
        if (!bedtimeOn(c)) return false
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The window wraps midnight. With hour 20, 21:00 and 05:00 count as bedtime and 06:00 to
        // 19:59 do not.
        return h >= bedtimeHour(c) || h < 6
    }

    // ── Google session ──
    fun signedIn(): Boolean =
        CookieManager.getInstance().getCookie("https://www.youtube.com")
            ?.let { it.contains("SAPISID") || it.contains("LOGIN_INFO") } == true

    // ── Channel resolution + RSS feeds ──
    /** The video site and its thumbnail host; the system properties point them elsewhere (a local stand-in). */
    val site: String get() = System.getProperty("dranefen.tv.site", "https://www.youtube.com")
    /**
     * Read on every access, so a changed property takes effect on the next request.
     */
    val thumbHost: String get() = System.getProperty("dranefen.tv.thumbs", "https://i.ytimg.com")

    @Throws(IOException::class)
    private fun get(url: String): String {
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 15000
            // Requests go out with a fixed mobile-browser user agent and English language, so the
            // pages come back in a predictable form.
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36")
            setRequestProperty("Accept-Language", "en")
        }
        // Reads the whole body into memory. A non-success HTTP status makes inputStream throw
        // IOException, which reaches the caller.
        val s = con.inputStream.bufferedReader().use { it.readText() }
        con.disconnect()
        return s
    }

    /** Resolve a pasted channel URL, UC id or @handle to a channel. */
    @Throws(IOException::class, XmlPullParserException::class)
    fun resolveChannel(input: String): Channel? {
        val raw = input.trim()
        // A UC id anywhere in the input wins, so no channel page is fetched. Feed errors pass
        // through to the caller.
        Regex("(UC[\\w-]{22})").find(raw)?.let { m ->
            return fetchFeed(m.value).let { (t, _) -> Channel(m.value, t) }
        }
        val url = when {
            raw.startsWith("http") -> raw
            raw.contains("youtube.com") || raw.contains("youtu.be") -> "https://$raw"
            raw.startsWith("@") -> "$site/$raw"
            else -> "$site/@$raw"
        }.replace(Regex("^https?://([\\w-]+\\.)*youtube\\.com"), site)
        val html = get(url)
        // Looks first for the id in the page's embedded JSON, then for a channel link. Null means
        // neither was found.
        Regex("\"(?:externalId|channelId)\":\"(UC[\\w-]{22})\"").find(html)?.let { m ->
            return fetchFeed(m.groupValues[1]).let { (t, _) -> Channel(m.groupValues[1], t) }
        }
        Regex("youtube\\.com/channel/(UC[\\w-]{22})").find(html)?.let { m ->
            return fetchFeed(m.groupValues[1]).let { (t, _) -> Channel(m.groupValues[1], t) }
        }
        return null
    }

    /** Fetch one channel's recent uploads from the public RSS feed. */
    @Throws(IOException::class, XmlPullParserException::class)
    fun fetchFeed(channelId: String): Pair<String, List<Video>> {
        val xml = get("$site/feeds/videos.xml?channel_id=$channelId")
        // With namespaces off, prefixed names arrive as written, which is why the tag check uses
        // "yt:videoId".
        val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = false }.newPullParser()
        parser.setInput(StringReader(xml))
        var channelTitle = ""
        val out = ArrayList<Video>()
        var inEntry = false
        var vid = ""; var title = ""; var link = ""; var pub = 0L
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        var tag = ""
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    tag = parser.name
                    // Each entry resets its fields, so values never carry over from the previous
                    // entry.
                    if (tag == "entry") { inEntry = true; vid = ""; title = ""; link = ""; pub = 0 }
                    if (tag == "link" && inEntry && parser.getAttributeValue(null, "rel") == "alternate")
                        link = parser.getAttributeValue(null, "href") ?: ""
                }
                XmlPullParser.TEXT -> {
                    val t = parser.text.trim()
                    if (t.isNotEmpty()) {
                        // The channel title is the first non-empty title outside any entry. Later
                        // titles of that kind are ignored.
                        if (!inEntry && tag == "title" && channelTitle.isEmpty()) channelTitle = t
                        else if (inEntry && tag == "yt:videoId") vid = t
                        else if (inEntry && tag == "title") title = t
                        else if (inEntry && tag == "published") pub = runCatching { df.parse(t)!!.time }.getOrDefault(0L)
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry") {
                        inEntry = false
                        // Entries without a video id are dropped. A video counts as a Short when
                        // its alternate link has a /shorts/ path.
                        if (vid.isNotEmpty()) out.add(Video(vid, title, channelId, channelTitle, pub, link.contains("/shorts/")))
                    }
                    // Clearing the tag keeps whitespace or text between elements from being taken
                    // as a field value.
                    tag = ""
                }
            }
            parser.next()
        }
        return channelTitle to out
    }

    // ── Feed cache ──
    private fun cacheFile(c: Context) = File(c.filesDir, "tv_videos.json")

    /**
     * A missing or corrupt file gives an empty list.
     */
    fun cachedVideos(c: Context): List<Video> = runCatching {
        val a = JSONArray(cacheFile(c).readText())
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Video(o.getString("id"), o.getString("t"), o.getString("c"), o.getString("ct"), o.getLong("p"), o.getBoolean("s"))
        }
    }.getOrDefault(emptyList())

    /** Refresh all allowed channels' feeds in the background; callback on the main thread.
     *  Channels whose feed fails keep their previously cached videos. */
    fun refresh(c: Context, done: (List<Video>, Boolean) -> Unit) {
        // Read on the calling thread. Channels no longer allowed are skipped, so their videos
        // leave the cache.
        val chans = channels(c)
        io.execute {
            var ok = true
            val all = ArrayList<Video>()
            val old = cachedVideos(c)
            chans.forEach { ch ->
                val r = runCatching { fetchFeed(ch.id).second }
                // A failed channel falls back to its cached videos and marks the whole refresh as
                // not fully successful.
                if (r.isSuccess) all.addAll(r.getOrThrow()) else { ok = false; all.addAll(old.filter { it.channelId == ch.id }) }
            }
            // Keeps the first copy of each id and orders them newest first.
            val sorted = all.distinctBy { it.id }.sortedByDescending { it.published }
            // A failed cache write is ignored, and the callback still receives the fresh list.
            runCatching {
                val a = JSONArray(); sorted.forEach {
                    a.put(JSONObject().put("id", it.id).put("t", it.title).put("c", it.channelId)
                        .put("ct", it.channelTitle).put("p", it.published).put("s", it.isShort))
                }
                cacheFile(c).writeText(a.toString())
            }
            main.post { done(sorted, ok) }
        }
    }

    /** Keeps videos from allowed channels, dropping Shorts when they are hidden. */
    fun visible(c: Context, list: List<Video>): List<Video> {
        val allowed = channels(c).map { it.id }.toSet()
        // Filters again at display time, so cached videos from removed channels stay hidden.
        return list.filter { it.channelId in allowed && !(hideShorts(c) && it.isShort) }
    }

    // ── Thumbnails ──
    private val thumbs = LruCache<String, Bitmap>(60)
    fun loadThumb(videoId: String, iv: ImageView) {
        // The tag is set before the cache check, so a download still running for an earlier id
        // will not overwrite this view.
        iv.tag = videoId
        thumbs.get(videoId)?.let { iv.setImageBitmap(it); return }
        io.execute {
            val bmp = runCatching {
                val con = (URL("$thumbHost/vi/$videoId/mqdefault.jpg")
                    .openConnection() as HttpURLConnection).apply { connectTimeout = 10000; readTimeout = 15000 }
                con.inputStream.use { BitmapFactory.decodeStream(it) }
            }.getOrNull() ?: return@execute
            thumbs.put(videoId, bmp)
            // Only apply if the view has not been rebound to another video meanwhile.
            main.post { if (iv.tag == videoId) iv.setImageBitmap(bmp) }
        }
    }
}
