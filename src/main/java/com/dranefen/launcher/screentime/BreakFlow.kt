/*
 * Holds the settings and the in-progress state of a screen-time break, which runs exercise moves
 * and then optional water and eye rests. Settings are boolean flags in one private preferences
 * file, and each one defaults to true. startFor begins a break: it resets the counters, picks the
 * moves through pickMoves and sets the first stage. Callers then read and change the public fields
 * and use afterMoves to pick the next stage. That state lives only in memory on this singleton, so
 * a new process starts back at WAIT.
 */
package com.dranefen.launcher.screentime

import android.content.Context
import android.content.SharedPreferences
import com.dranefen.launcher.ageLevel

// State and settings for the screen-time break: exercise moves, then optional water and eye rests.
// Optional: count-aloud during the move step; a star reward for finishing.
object BreakFlow {
    // reps holds one count per age level.
    class Move(val id: String, val name: String, val file: String, val color: Int,
               val tip: String, val unit: String, val reps: List<Int>)

    /**
     * Each reps list has four counts, and reps() picks one of them by age level. The colors are
     * ARGB hex values converted with toInt.
     */
    val MOVES = listOf(
        Move("jumping", "Jumping jacks", "moves/jumping.json", 0xFF00A3A0.toInt(),
            "Jump! Arms up and feet apart, then back together.", "times", listOf(6, 10, 12, 15)),
        Move("arms", "Arm flaps", "moves/arms.json", 0xFF0984E3.toInt(),
            "Flap your arms like a bird, all the way up and down.", "times", listOf(5, 8, 10, 12)),
        Move("squatreach", "Squat and reach", "moves/squatreach.json", 0xFFE17055.toInt(),
            "Bend your knees, then stand up and reach to the side.", "times", listOf(2, 3, 4, 5)),
        Move("reach", "Reach for the sky", "moves/reach.json", 0xFF6C5CE7.toInt(),
            "Reach up high with one arm, then the other. Stand on your toes!", "each arm", listOf(3, 4, 5, 6)),
        Move("star", "Star stretch", "moves/star.json", 0xFFE84393.toInt(),
            "Open wide like a star, hold it, then come back.", "times", listOf(3, 4, 5, 6)),
        Move("shoulder", "Shoulder stretch", "moves/shoulder.json", 0xFF27AE60.toInt(),
            "Pull one arm across your chest and hold. Then the other arm.", "each side", listOf(1, 1, 2, 2))
    )

    /**
     * All break settings and the rotation cursor share this file.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("dranefen_screentime", Context.MODE_PRIVATE)
    /**
     * A missing key reads as true, so a fresh install starts with every section and every move
     * turned on.
     */
    fun exerciseOn(c: Context) = prefs(c).getBoolean("bfExercise", true)
    /**
     * The key for each move is "bfMove_" followed by its id, and callers of set must build it the
     * same way.
     */
    fun moveOn(c: Context, id: String) = prefs(c).getBoolean("bfMove_" + id, true)
    fun countAloud(c: Context) = prefs(c).getBoolean("bfCount", true)
    fun starOn(c: Context) = prefs(c).getBoolean("bfStar", true)
    fun waterOn(c: Context) = prefs(c).getBoolean("bfWater", true)
    fun eyesOn(c: Context) = prefs(c).getBoolean("bfEyes", true)
    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * getter called right after sees the new value.
     */
    fun set(c: Context, k: String, v: Boolean) = prefs(c).edit().putBoolean(k, v).apply()

    /**
     * Indexes the move's reps by ageLevel, so the level must be 0 to 3. For example, level 2 on
     * jumping gives 12.
     */
    fun reps(c: Context, m: Move) = m.reps[c.ageLevel()]

    // Rotates through the enabled moves, continuing from the saved cursor each break.
    fun pickMoves(c: Context): List<Move> {
        val on = MOVES.filter { moveOn(c, it.id) }
        if (on.isEmpty()) return emptyList()
        // Caps the moves per break: 2 when the break length from breakMin is 2 or less, otherwise
        // 3 at age level 0, otherwise 4.
        val max = if (ScreenTime.breakMin(c) <= 2) 2 else if (c.ageLevel() == 0) 3 else 4
        // n is never larger than the enabled count, so no move repeats within one break.
        val n = minOf(on.size, max)
        // The cursor counts positions in the enabled list, so turning a move on or off changes
        // which moves come next.
        val cur = prefs(c).getInt("bfCursor", 0)
        // The saved cursor keeps growing without limit, and the modulo below wraps it when it is
        // read.
        prefs(c).edit().putInt("bfCursor", cur + n).apply()
        // Example: with 5 enabled moves, cursor 4 and n 3, this picks indices 4, 0 and 1 and saves
        // a cursor of 7.
        return (0 until n).map { on[(cur + it) % on.size] }
    }

    /**
     * The flow runs MOVE, DONE, WATER, EYES, then WAIT, which is not the order the values are
     * declared in.
     */
    enum class Stage { MOVE, DONE, WATER, EYES, WAIT }
    var stage: Stage = Stage.WAIT
    /**
     * startFor resets all of these. forBreak stores the breakUntil value that the current state
     * belongs to.
     */
    var forBreak = 0L; var count = 0; var moves = listOf<Move>(); var moveIdx = 0; var sips = 0; var eyeStep = 0

    // Next stage after [from], skipping the rest sections that are turned off.
    fun afterMoves(c: Context, from: Stage): Stage = when (from) {
        Stage.MOVE -> Stage.DONE
        // Example: with water off and eyes on, DONE leads to EYES. With both off, it leads to
        // WAIT.
        Stage.DONE -> if (waterOn(c)) Stage.WATER else if (eyesOn(c)) Stage.EYES else Stage.WAIT
        Stage.WATER -> if (eyesOn(c)) Stage.EYES else Stage.WAIT
        else -> Stage.WAIT
    }

    /**
     * When exercise is off, pickMoves is not called, so the rotation cursor stays where it was.
     */
    fun startFor(c: Context, breakUntil: Long) {
        forBreak = breakUntil; moveIdx = 0; count = 0; sips = 0; eyeStep = 0
        moves = if (exerciseOn(c)) pickMoves(c) else emptyList()
        stage = when {
            // Turning exercise off skips the water and eye rests as well, whatever their own
            // settings are.
            !exerciseOn(c) -> Stage.WAIT
            // pickMoves returns an empty list only when every move is turned off.
            moves.isNotEmpty() -> Stage.MOVE
            else -> afterMoves(c, Stage.DONE)   // no moves: go straight to the chosen rest sections
        }
    }

    // Hindi translations for the break UI, keyed by the English text.
    val HI = mapOf(
        "Jumping jacks" to "जंपिंग जैक", "Arm flaps" to "पंख जैसे हाथ",
        "Squat and reach" to "बैठो और छुओ", "Reach for the sky" to "आसमान छुओ",
        "Star stretch" to "तारा स्ट्रेच", "Shoulder stretch" to "कंधे का स्ट्रेच",
        "Jump! Arms up and feet apart, then back together." to "कूदो! हाथ ऊपर और पैर खोलो, फिर वापस साथ में।",
        "Flap your arms like a bird, all the way up and down." to "चिड़िया की तरह हाथ ऊपर-नीचे हिलाओ।",
        "Bend your knees, then stand up and reach to the side." to "घुटने मोड़ो, फिर खड़े होकर बगल में हाथ बढ़ाओ।",
        "Reach up high with one arm, then the other. Stand on your toes!" to "एक हाथ ऊपर करो, फिर दूसरा। पंजों पर खड़े हो जाओ!",
        "Open wide like a star, hold it, then come back." to "तारे की तरह फैल जाओ, रुको, फिर वापस आओ।",
        "Pull one arm across your chest and hold. Then the other arm." to "एक हाथ छाती के पार खींचकर रोको। फिर दूसरा हाथ।",
        "times" to "बार", "each arm" to "हर हाथ", "each side" to "हर तरफ़",
        "Move %d of %d" to "मूव %d / %d", "I did it! Next move →" to "मैंने कर लिया! अगला मूव →",
        "I did it! →" to "मैंने कर लिया! →", "Great!" to "बढ़िया!", "Break" to "ब्रेक",
        "You did all %d moves. +1 star!" to "तुमने सारे %d मूव किए। +1 स्टार!", "You did all %d moves!" to "तुमने सारे %d मूव किए!",
        "Now let's rest:" to "अब आराम करते हैं:", "Water" to "पानी", "Eyes" to "आँखें",
        "3 big sips" to "3 बड़े घूँट", "Follow, blink, look far" to "देखो, पलकें झपकाओ, दूर देखो",
        "Back to games in" to "खेलों पर वापसी", "Next →" to "आगे →", "Water time!" to "पानी का समय!",
        "Get your water bottle and take 3 big sips." to "पानी की बोतल लो और 3 बड़े घूँट पियो।",
        "I took a sip (%d of 3)" to "मैंने घूँट लिया (%d / 3)", "Gulp!" to "गट!",
        "No water nearby? Skip" to "पास में पानी नहीं? छोड़ो", "Tap the button after each sip" to "हर घूँट के बाद बटन दबाओ",
        "Rest %d of %d" to "आराम %d / %d", "Eye exercise" to "आँखों की कसरत",
        "Follow the star with your eyes. Keep your head still!" to "आँखों से तारे को देखते रहो। सिर मत हिलाओ!",
        "Blink fast 10 times!" to "10 बार जल्दी-जल्दी पलकें झपकाओ!",
        "Look out of the window, far far away. Count to 20." to "खिड़की से बाहर, बहुत दूर देखो। 20 तक गिनो।",
        "Follow the star" to "तारे को देखो", "Blink 10 times" to "10 बार पलकें",
        "Look far away" to "दूर देखो",
        "All done! Your eyes feel fresh." to "हो गया! आँखें तरोताज़ा हो गईं।",
        "Break activity" to "ब्रेक गतिविधि", "DURING A BREAK" to "ब्रेक के दौरान",
        "Exercise break" to "कसरत ब्रेक", "Animated moves to copy, then rest" to "देखकर करने वाले मूव, फिर आराम",
        "Rest only" to "सिर्फ़ आराम", "Countdown with stretch ideas" to "स्ट्रेच सुझावों के साथ उल्टी गिनती",
        "MOVES TO USE" to "कौन से मूव", "AFTER THE MOVES" to "मूव के बाद", "Water break" to "पानी ब्रेक",
        "Glass empties with each sip" to "हर घूँट के साथ गिलास खाली होता है",
        "Follow the star, blink, look far away" to "तारे को देखो, पलकें झपकाओ, दूर देखो",
        "OPTIONS" to "विकल्प", "Count aloud" to "ज़ोर से गिनती",
        "The voice counts “1, 2, 3…” with the child" to "आवाज़ बच्चे के साथ “1, 2, 3…” गिनती है",
        "Star for finishing" to "पूरा करने पर स्टार", "+1 star when all moves are done" to "सारे मूव पूरे होने पर +1 स्टार",
        "Each break picks %d moves. Easier for little ones, more reps for older kids." to "हर ब्रेक में %d मूव। छोटे बच्चों के लिए आसान, बड़ों के लिए ज़्यादा बार।",
        "Moves, water break, eye exercise" to "मूव, पानी ब्रेक, आँखों की कसरत",
        "Keep at least one move on" to "कम से कम एक मूव चालू रखें"
    )
}
