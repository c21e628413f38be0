/*
 * Keeps the guide character's on/off settings and a per-day play history in one private
 * preferences store, and turns that history into weekly summaries, a streak count and a daily
 * suggestion sentence. Screens report play time, answers and level-ups through played, answer and
 * levelUp, which map the screen to a registered act and add to counters keyed by a yyyyMMdd day
 * string. week, streak and suggestion read those same keys back, so the key formats written and
 * read here must stay in step. The object also holds animation frame ranges, how-to-play text per
 * act id and a Hindi table keyed by the English text.
 */
package com.dranefen.launcher.guide

import android.content.Context
import android.content.SharedPreferences
import com.dranefen.launcher.Acts
import com.dranefen.launcher.KidAct
import com.dranefen.launcher.Levels
import com.dranefen.launcher.Prefs
import com.dranefen.launcher.tr
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Chiku's settings and the play history he reads back to you. */
object Robo {

    // animation segments: (start, end) frame ranges
    val SEG = mapOf(
        "idle" to (0 to 90), "talk" to (92 to 152), "wave" to (154 to 214),
        "point" to (216 to 276), "cheer" to (278 to 318),
        "think" to (320 to 410), "oops" to (412 to 472)
    )

    // how-to-play text per act id
    private val HELP = mapOf(
        "cursive" to "Trace over the grey letters with your finger. Start at the top and try to stay on the lines!",
        "abcd" to "Tap Learn to hear every letter, or Quiz to find letters. Listen carefully!",
        "maths" to "Press Start, type the answer with the number buttons and tap OK. Reach the goal before the time runs out!",
        "iq" to "Look carefully for the pattern, then tap the answer that fits. There are 10 puzzles.",
        "memory" to "Tap two cards to turn them over. Find all the matching pairs in as few moves as you can!",
        "simon" to "Watch the colours light up, then tap them in the same order. It gets longer every time!",
        "spelling" to "Look at the picture and listen to the word. Then tap the letters in the right order.",
        "numbers" to "Read the question and tap the right answer. Tap me again if you need a hint!",
        "time" to "The short hand shows the hour, the long hand shows the minutes. Tap the right time.",
        "sudoku" to "Each row, column and box needs every number just once. Tap an empty square, then tap a number.",
        "gk" to "Read the question and tap the answer you think is right. Tap me for a clue!",
        "shapes" to "Look at the shapes and colours and tap the right answer.",
        "numbers100" to "Listen or read, then tap the right number. Tap me for a hint!",
        "tables" to "Learn the table on the card, then answer. Tap me if you need a hint!",
        "symbols" to "Let's learn about India! Read the question and tap the right answer."
    )

    /** Hindi translations keyed by the English text. */
    val HI = mapOf(
        // buttons
        "On" to "चालू", "Chiku" to "चीकू",
        // dialogue
        "Got it!" to "समझ गया!",
        "Let's go!" to "चलो!",
        "Later" to "बाद में",
        "Good morning, %s!" to "सुप्रभात, %s!",
        "Good afternoon, %s!" to "नमस्ते, %s!",
        "Good evening, %s!" to "शुभ संध्या, %s!",
        "Today" to "आज",
        "Yesterday" to "कल",
        "%s you reached level %d in %s. Shall we try level %d?"
                to "%s तुम %3\$s में लेवल %2\$d पर पहुँचे। लेवल %4\$d करके देखें?",
        "Let's practise %s together. I'll help you!" to "चलो साथ में %s का अभ्यास करें। मैं मदद करूँगा!",
        "Shall we play %s today?" to "आज %s खेलें?",
        "Here's a clue: it's not %s." to "एक संकेत: यह %s नहीं है।",
        "Hint:" to "संकेत:",
        "That's it!" to "बिल्कुल सही!",
        "Brilliant! Level %d!" to "शानदार! लेवल %d!",
        "That's %d days in a row 🔥" to "लगातार %d दिन 🔥",
        "You earned a star ⭐" to "तुम्हें एक स्टार मिला ⭐",
        "Now add %d!" to "अब %d जोड़ो!",
        "Any number × 1 is the same number!" to "किसी भी संख्या × 1 वही संख्या होती है!",
        "Count one more after %d." to "%d के बाद एक और गिनो।",
        "Count one back from %d." to "%d से एक पीछे गिनो।",
        "Look at the number on the left of the box, then count one more."
                to "खाने के बाईं ओर वाली संख्या देखो, फिर एक और गिनो।",
        "The short red hand shows the hour. The long blue hand shows the minutes."
                to "छोटी लाल सुई घंटा बताती है। लंबी नीली सुई मिनट बताती है।",
        "Hmm… let's think together." to "हम्म… चलो साथ में सोचें।",
        "this one" to "यह वाला",

        // guide panel
        "Chiku helps inside the games, explains answers and suggests what to play next. Works offline."
                to "चीकू खेलों में मदद करता है, जवाब समझाता है और बताता है आगे क्या खेलें। बिना इंटरनेट के काम करता है।",
        "THIS WEEK" to "इस हफ़्ते",
        "learning" to "सीखना", "levels up" to "लेवल बढ़े", "day streak" to "दिन लगातार",
        "Doing great" to "बहुत अच्छा कर रहे हैं", "Needs practice" to "अभ्यास चाहिए",
        "Chiku will suggest these more often." to "चीकू इन्हें ज़्यादा बार सुझाएगा।",
        "Not enough answers yet this week." to "इस हफ़्ते अभी काफ़ी जवाब नहीं हैं।",
        "No games played this week yet." to "इस हफ़्ते अभी कोई खेल नहीं खेला।",

        // settings
        "SETTINGS" to "सेटिंग्स",
        "Show Chiku" to "चीकू दिखाएँ",
        "Character on the home screen and in games" to "होम स्क्रीन और खेलों में किरदार",
        "Chiku talks" to "चीकू बोलता है",
        "Reads tips out loud" to "सुझाव बोलकर सुनाता है",
        "Hints" to "संकेत",
        "Offer a hint after %d wrong answer(s)" to "%d गलत जवाब के बाद संकेत दें",
        "Explain answers" to "जवाब समझाएँ",
        "Says why the right answer is right" to "बताता है सही जवाब क्यों सही है",
        "Daily suggestion" to "रोज़ का सुझाव",
        "“Shall we try …?” on the home screen" to "होम स्क्रीन पर “… करके देखें?”",
        "Cheer streaks" to "लगातार दिनों पर शाबाशी",
        "Celebrates playing several days in a row" to "कई दिन लगातार खेलने पर जश्न",
        "min" to "मिनट",
        "Voice" to "आवाज़", "Chiku's size" to "चीकू का आकार",
        "Small" to "छोटा", "Medium" to "मध्यम", "Large" to "बड़ा", "Extra large" to "बहुत बड़ा",
        "Reset to Chiku's standard voice" to "चीकू की सामान्य आवाज़ वापस लाएँ",
        "Hi! I'm Chiku." to "नमस्ते! मैं चीकू हूँ।",
        "Floating Chiku" to "तैरता चीकू",
        "Floats on every screen; tap him for help" to "हर स्क्रीन पर तैरता है; मदद के लिए टैप करें",
        "VOICE" to "आवाज़",
        "Chiku's voice" to "चीकू की आवाज़",
        "Phone default" to "फ़ोन की सामान्य",
        "Pitch" to "पिच", "Speed" to "रफ़्तार",
        "Robot effect" to "रोबोट इफ़ेक्ट",
        "A soft robot sound in his voice" to "आवाज़ में हल्की रोबोट ध्वनि",
        "Hear Chiku" to "चीकू को सुनें",
        "Hi! I'm Chiku. Tap me whenever you need help!"
            to "नमस्ते! मैं चीकू हूँ। जब भी मदद चाहिए, मुझे टैप करो!",
        "💡 Hint" to "💡 संकेत",
        "✅ Why" to "✅ क्यों",

        // mini-help tutorials
        "❓ How to play" to "❓ कैसे खेलें",
        "OK" to "ठीक है",
        "Trace over the grey letters with your finger. Start at the top and try to stay on the lines!"
            to "उंगली से धूसर अक्षरों पर लिखो। ऊपर से शुरू करो और लाइन पर रहो!",
        "Tap Learn to hear every letter, or Quiz to find letters. Listen carefully!"
            to "हर अक्षर सुनने के लिए सीखो दबाओ, या अक्षर ढूँढने के लिए क्विज़। ध्यान से सुनो!",
        "Press Start, type the answer with the number buttons and tap OK. Reach the goal before the time runs out!"
            to "शुरू दबाओ, नंबर बटन से जवाब लिखो और OK दबाओ। समय खत्म होने से पहले लक्ष्य पूरा करो!",
        "Look carefully for the pattern, then tap the answer that fits. There are 10 puzzles."
            to "ध्यान से पैटर्न देखो, फिर सही जवाब दबाओ। 10 पहेलियाँ हैं।",
        "Tap two cards to turn them over. Find all the matching pairs in as few moves as you can!"
            to "दो कार्ड पलटने के लिए दबाओ। कम से कम चालों में सारी जोड़ियाँ ढूँढो!",
        "Watch the colours light up, then tap them in the same order. It gets longer every time!"
            to "रंगों को चमकते देखो, फिर उसी क्रम में दबाओ। हर बार यह लंबा होता है!",
        "Look at the picture and listen to the word. Then tap the letters in the right order."
            to "तस्वीर देखो और शब्द सुनो। फिर अक्षर सही क्रम में दबाओ।",
        "Read the question and tap the right answer. Tap me again if you need a hint!"
            to "सवाल पढ़ो और सही जवाब दबाओ। संकेत चाहिए तो मुझे फिर टैप करो!",
        "The short hand shows the hour, the long hand shows the minutes. Tap the right time."
            to "छोटी सुई घंटा बताती है, बड़ी सुई मिनट। सही समय दबाओ।",
        "Each row, column and box needs every number just once. Tap an empty square, then tap a number."
            to "हर पंक्ति, कॉलम और डिब्बे में हर संख्या एक ही बार आती है। खाली खाना दबाओ, फिर संख्या।",
        "Read the question and tap the answer you think is right. Tap me for a clue!"
            to "सवाल पढ़ो और जो सही लगे वो जवाब दबाओ। संकेत के लिए मुझे टैप करो!",
        "Look at the shapes and colours and tap the right answer."
            to "आकार और रंग देखो और सही जवाब दबाओ।",
        "Listen or read, then tap the right number. Tap me for a hint!"
            to "सुनो या पढ़ो, फिर सही संख्या दबाओ। संकेत के लिए मुझे टैप करो!",
        "Learn the table on the card, then answer. Tap me if you need a hint!"
            to "कार्ड पर पहाड़ा सीखो, फिर जवाब दो। संकेत चाहिए तो मुझे टैप करो!",
        "Let's learn about India! Read the question and tap the right answer."
            to "चलो भारत के बारे में सीखें! सवाल पढ़ो और सही जवाब दबाओ।"
    )

    /**
     * Every getter and setter below goes through this one store, so a setting's key must match
     * between its getter and any set call.
     */
    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("dranefen_robo", Context.MODE_PRIVATE)
    /**
     * All switches default to on when never set, so a fresh install shows every feature.
     */
    fun on(c: Context) = sp(c).getBoolean("show", true)
    fun floatOn(c: Context) = sp(c).getBoolean("float", true)
    fun talks(c: Context) = sp(c).getBoolean("talks", true)
    fun hintsOn(c: Context) = sp(c).getBoolean("hints", true)
    /**
     * Defaults to offering a hint after one wrong answer.
     */
    fun hintAfter(c: Context) = sp(c).getInt("hintAfter", 1)
    fun explainOn(c: Context) = sp(c).getBoolean("explain", true)
    fun dailyOn(c: Context) = sp(c).getBoolean("daily", true)
    fun streaksOn(c: Context) = sp(c).getBoolean("streaks", true)

    /**
     * Writes any key, so callers must pass the exact key used by the matching getter, such as
     * "show", "float" or "hintAfter".
     */
    fun set(c: Context, k: String, v: Boolean) = sp(c).edit().putBoolean(k, v).apply()
    /**
     * Int overload, used for "hintAfter"; apply writes asynchronously, so an immediate read may
     * still see the old value only if the in-memory copy has not updated yet.
     */
    fun set(c: Context, k: String, v: Int) = sp(c).edit().putInt(k, v).apply()

    // ---- the happenings Chiku reads -------------------------------------
    private fun day(offset: Int = 0): String {
        // Steps back by offset days on the device clock, for example offset 1 gives yesterday, so
        // all history is bucketed by local calendar day.
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -offset) }
        // A fixed locale keeps the key format independent of the device language; yyyyMMdd also
        // sorts as plain strings in date order, which markDay relies on.
        return SimpleDateFormat("yyyyMMdd", Locale.US).format(cal.time)
    }

    /**
     * Public form of the current day key, for comparing with stored day strings elsewhere.
     */
    fun today() = day()

    /** Map a screen back to the act that opened it (classes match the registry). */
    fun actFor(a: Any): KidAct? = Acts.all.firstOrNull { it.cls == a.javaClass && it.id != "tv" && it.id != "calls" }

    /**
     * Adds whole seconds of a visit to that day's per-act total and records the day as played.
     */
    fun played(c: Context, screen: Any, ms: Long) {
        // Screens with no registered act, or the "tv" and "calls" acts, record nothing; the class
        // must match exactly, not through a subclass.
        val act = actFor(screen) ?: return
        // visits shorter than two seconds don't count as play
        if (ms < 2_000) return
        // Key shape s_<day>_<actId> is what week sums over the last seven days.
        val k = "s_${day()}_${act.id}"
        // Integer division drops the remainder, so 2,900 ms adds 2 seconds.
        sp(c).edit().putInt(k, sp(c).getInt(k, 0) + (ms / 1000).toInt()).apply()
        // Only counted visits mark the day, so a one-second visit does not extend the streak.
        markDay(c)
    }

    /**
     * Counts a first-try answer as right and any other answer as wrong, per act and day; answering
     * alone does not mark the day as played.
     */
    fun answer(c: Context, screen: Any, firstTry: Boolean) {
        val act = actFor(screen) ?: return
        // Produces r_<day>_<actId> or w_<day>_<actId>, the pair week uses for accuracy.
        val k = (if (firstTry) "r_" else "w_") + "${day()}_${act.id}"
        sp(c).edit().putInt(k, sp(c).getInt(k, 0) + 1).apply()
    }

    /**
     * Counts a level-up for today and remembers the game and level so the next suggestion can
     * invite the following level.
     */
    fun levelUp(c: Context, screen: Any, level: Int) {
        val act = actFor(screen)
        // The daily u_<day> count rises even when the screen has no act; the block is the scope
        // function, and the trailing apply() is what writes the editor.
        sp(c).edit().putInt("u_${day()}", sp(c).getInt("u_${day()}", 0) + 1).apply {
            // The last-level-up fields are only replaced when the act is known, so an unknown
            // screen leaves the previous record in place.
            if (act != null) putString("lastUpGame", act.id).putInt("lastUpLevel", level)
                .putString("lastUpDay", day())
        }.apply()
        // A level-up also counts as playing that day.
        markDay(c)
    }

    /**
     * Keeps a comma-separated set of played days, trimmed to the newest 60, which caps how long a
     * streak can be counted.
     */
    private fun markDay(c: Context) {
        // Splitting an empty string yields one blank entry, so blanks are filtered out before use.
        val days = sp(c).getString("days", "")!!.split(",").filter { it.isNotBlank() }.toMutableSet()
        // Writes only when today is new to the set; since the keys sort as dates, takeLast(60)
        // keeps the most recent days.
        if (days.add(day())) sp(c).edit().putString("days", days.sorted().takeLast(60).joinToString(",")).apply()
    }

    /**
     * Counts consecutive played days going backwards.
     */
    fun streak(c: Context): Int {
        val days = sp(c).getString("days", "")!!.split(",").toSet()
        // If today is not yet played the count starts from yesterday, so a streak is not lost
        // before the child plays today.
        var n = 0; val start = if (day() in days) 0 else 1 // today not played yet still counts
        // Example: played yesterday and the day before but not today, start is 1, days 1 and 2
        // match and day 3 does not, giving 2.
        while (day(start + n) in days) n++
        return n
    }

    /**
     * perGame holds act, seconds played this week and current level; good and practice each hold
     * at most three acts.
     */
    class Week(val seconds: Int, val levelUps: Int, val perGame: List<Triple<KidAct, Int, Int>>,
               val good: List<KidAct>, val practice: List<KidAct>)

    /**
     * Summarises the seven days from six days ago through today.
     */
    fun week(c: Context): Week {
        val days = (0 until 7).map { day(it) }
        /**
         * Same exclusions as actFor, so "tv" and "calls" never appear in summaries.
         */
        val acts = Acts.all.filter { it.id != "tv" && it.id != "calls" }
        /**
         * Adds one counter over all seven day keys; missing keys count as 0.
         */
        fun sum(pre: String, id: String) = days.sumOf { sp(c).getInt("${pre}_${it}_$id", 0) }
        /**
         * The level comes from the shared level store via gameKey, since some acts keep their
         * level under a different key than their id.
         */
        val perGame = acts.map { Triple(it, sum("s", it.id), Levels.level(c, gameKey(it.id))) }
            .filter { it.second > 0 }.sortedByDescending { it.second }
        /**
         * Acts with fewer than five answers this week are left out, so a couple of answers cannot
         * label a game. Example: 9 right and 1 wrong gives 0.9.
         */
        val accuracy = acts.mapNotNull { a -> val r = sum("r", a.id); val w = sum("w", a.id); if (r + w >= 5) a to r.toFloat() / (r + w) else null }
        /**
         * Total time is the sum of played acts only, which equals the sum over all acts since
         * unplayed ones add 0.
         */
        val seconds = perGame.sumOf { it.second }
        /**
         * Level-ups are counted per day, not per game.
         */
        val levelUps = days.sumOf { sp(c).getInt("u_$it", 0) }
        /**
         * At least 0.85 counts as doing well, below 0.7 as needing practice, and anything between
         * appears in neither list; the weakest practice games come first.
         */
        return Week(seconds, levelUps, perGame,
            accuracy.filter { it.second >= 0.85f }.sortedByDescending { it.second }.map { it.first }.take(3),
            accuracy.filter { it.second < 0.7f }.sortedBy { it.second }.map { it.first }.take(3))
    }

    /** game key used by Levels, from the act id. */
    fun gameKey(actId: String) = when (actId) { "numbers" -> "NumbersActivity"; "shapes" -> "ShapesActivity"
        "gk" -> "GkQuizActivity"; "time" -> "ClockActivity"; else -> actId }

    // "later" only snoozes for today
    fun laterToday(c: Context) = sp(c).getString("later", "") == day()
    /**
     * Storing today's key makes laterToday true until the day changes, then the snooze lapses
     * without being cleared.
     */
    fun setLaterToday(c: Context) = sp(c).edit().putString("later", day()).apply()

    /**
     * Returns whether the greeting already happened today and marks it done, so only the first
     * call each day returns false.
     */
    fun greetedToday(c: Context) = (sp(c).getString("greet", "") == day()).also {
        if (!it) sp(c).edit().putString("greet", day()).apply()
    }

    /** Picks the daily suggestion and shapes the sentence. */
    fun suggestion(c: Context): Pair<KidAct, String> {
        // Greeting and sentence are built together and returned with the chosen act.
        val name = Prefs.childName(c)
        // Hours 0 to 11 give morning, 12 to 16 afternoon and 17 onwards evening.
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The template is translated first and then filled, so a translated template must keep the
        // same placeholders.
        val greeting = String.format(c.tr(if (h < 12) "Good morning, %s!" else if (h < 17) "Good afternoon, %s!" else "Good evening, %s!"), name)
        // Only visible acts are offered, without "tv" and "calls".
        val visible = Acts.visible(c).filter { it.id != "tv" && it.id != "calls" }

        // (a) they levelled up today or yesterday → invite the next level
        val lastGame = sp(c).getString("lastUpGame", "")!!
        // lastUpDay is a yyyyMMdd string, compared directly with day keys.
        val lastDay = sp(c).getString("lastUpDay", "")!!
        // Only a level-up from today or yesterday leads to the next-level invitation.
        val recent = lastDay == day() || lastDay == day(1)
        (visible.firstOrNull { it.id == lastGame }?.takeIf { recent })?.let { a ->
            val lv = sp(c).getInt("lastUpLevel", 1)
            // Arguments go in the order day word, level, game name, next level; the Hindi template
            // reorders them with positional placeholders.
            val s = String.format(c.tr("%s you reached level %d in %s. Shall we try level %d?"),
                c.tr(if (lastDay == day()) "Today" else "Yesterday"), lv, c.tr(a.name), lv + 1)
            // Returns early, so a recent level-up takes priority over practice and rotation.
            return a to "$greeting $s"
        }
        // (b) a game they practise but struggle in → practise together
        week(c).practice.firstOrNull { it in visible }?.let { a ->
            val s = String.format(c.tr("Let's practise %s together. I'll help you!"), c.tr(a.name))
            // Second choice: the weakest visible game from this week's practice list.
            return a to "$greeting $s"
        }
        // (c) games not played this week → day-of-year rotation over them
        val tried = week(c).perGame.map { it.first.id }.toSet()
        // Acts not played at all this week, in visible order.
        val fresh = visible.filter { it.id !in tried }
        // Day-of-year rotation: for example day 100 with three fresh acts picks index 100 % 3 = 1,
        // so the pick changes daily and stays the same within a day.
        val a = if (fresh.isNotEmpty()) fresh[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % fresh.size]
                else Acts.todaysPick()
        // When every visible act was played this week the pick falls back to Acts.todaysPick().
        val s = String.format(c.tr("Shall we play %s today?"), c.tr(a.name))
        // All three branches return the same "greeting sentence" shape.
        return a to "$greeting $s"
    }

    /** How-to-play text for the current screen, translated. */
    fun help(c: Context, screen: Any): String? {
        // Screens without a registered act get no help text.
        val act = actFor(screen) ?: return null
        // Acts with no HELP entry also return null; a found text is passed through the translation
        // lookup.
        return HELP[act.id]?.let { c.tr(it) }
    }
}
