/*
 * Supplies the quiz with items about India's national symbols through makeItem, which the
 * QuizActivity base calls for each question. Each call builds one of three kinds of item. Above
 * lvl 30 some items are world flag or capital questions drawn from GameText.COUNTRIES. All other
 * items come from a shuffled deck of the facts whose minLevel is at most lvl, asked either as
 * written or, for facts with a kind, in reverse as "<name> is India's national …". The deck lives
 * between calls, and each fact leaves it once it is asked.
 */
package com.dranefen.launcher.games

import android.graphics.Color
import com.dranefen.launcher.tr
import kotlin.random.Random

/** National Symbols & Facts of India: categories (animal / bird / flower / fruit / river / tree…),
 *  the flag, the emblem story, the rupee… all reached a few levels at a time. */
class NationalSymbolsActivity : QuizActivity() {
    override val quizTitle = "🇮🇳 National Symbols"
    override val quizColor = Color.parseColor("#FF7F27")
    override val gameId = "symbols"

    /**
     * minLevel is the lowest lvl at which the fact joins the deck, and wrong is the distractor
     * pool passed to options. A non-null kind lets the fact be asked in reverse, and every kind
     * used below appears in kinds.
     */
    private class Fact(val minLevel: Int, val q: String, val a: String,
                       val wrong: List<String>, val why: String = "",
                       val emoji: String = "", val kind: String? = null)

    /**
     * Facts are listed in rising minLevel tiers (1, 4, 6, 8, 11, 14, 21, 24, 27, 31). For example,
     * lvl 5 makes the five level-1 facts and the two level-4 facts eligible, which is 7 in all.
     */
    private val facts = listOf(
        Fact(1, "What is the national animal of India?", "Tiger", listOf("Lion", "Elephant", "Cow"), "The Bengal tiger is India's national animal.", "🐯", "animal"),
        Fact(1, "What is the national bird of India?", "Peacock", listOf("Parrot", "Sparrow", "Crow"), "The peacock is India's national bird.", "🦚", "bird"),
        Fact(1, "What is the national flower of India?", "Lotus", listOf("Rose", "Sunflower", "Jasmine"), "The lotus is India's national flower.", "🪷", "flower"),
        Fact(1, "What is the national fruit of India?", "Mango", listOf("Apple", "Banana", "Orange"), "The mango is India's national fruit.", "🥭", "fruit"),
        Fact(1, "Which one is the flag of India?", "🇮🇳", listOf("🇮🇪", "🇮🇹", "🇯🇵"), "India's flag is saffron, white and green with a blue wheel."),

        Fact(4, "What colour is at the TOP of India's flag?", "Saffron", listOf("Green", "White", "Blue"), "Saffron on top, white in the middle, green at the bottom."),
        Fact(4, "What colour is at the BOTTOM of India's flag?", "Green", listOf("Saffron", "White", "Blue"), "Saffron on top, white in the middle, green at the bottom."),
        Fact(6, "What colour is the wheel in the middle of India's flag?", "Navy blue", listOf("Green", "Red", "Black"), "The Ashoka Chakra is navy blue."),

        Fact(8, "When is Independence Day?", "15 August", listOf("26 January", "2 October", "14 November"), "India became independent on 15 August 1947."),
        Fact(8, "When is Republic Day?", "26 January", listOf("15 August", "2 October", "5 September"), "India's Constitution came into force on 26 January 1950."),

        Fact(11, "What is the national tree of India?", "Banyan", listOf("Neem", "Peepal", "Coconut"), "The banyan tree is India's national tree.", "🌳", "tree"),
        Fact(11, "What is the national river of India?", "Ganga", listOf("Yamuna", "Godavari", "Narmada"), "The Ganga is India's national river.", "🌊", "river"),
        Fact(11, "What is the national aquatic animal of India?", "River dolphin", listOf("Whale", "Shark", "Crocodile"), "The Ganges river dolphin is India's national aquatic animal.", "🐬", "aquatic animal"),
        Fact(11, "What is the national anthem of India?", "Jana Gana Mana", listOf("Vande Mataram", "Saare Jahan Se Achha", "Ae Mere Watan"), "We sing Jana Gana Mana as the national anthem."),
        Fact(11, "What is the national song of India?", "Vande Mataram", listOf("Jana Gana Mana", "Saare Jahan Se Achha", "Ae Mere Watan"), "Vande Mataram is the national song."),
        Fact(11, "What is the currency of India?", "Rupee", listOf("Dollar", "Pound", "Yen"), "India's money is the Indian rupee (₹)."),

        Fact(14, "Which is the symbol of the Indian rupee?", "₹", listOf("$", "£", "€"), "₹ is the rupee symbol."),
        Fact(14, "Whose birthday is celebrated on 2 October?", "Mahatma Gandhi", listOf("Jawaharlal Nehru", "Subhas Chandra Bose", "B. R. Ambedkar"), "Gandhi Jayanti is on 2 October."),

        Fact(21, "What is the national heritage animal of India?", "Elephant", listOf("Tiger", "Rhinoceros", "Camel"), "The elephant is India's national heritage animal.", "🐘", "heritage animal"),
        Fact(21, "Who wrote the national anthem, Jana Gana Mana?", "Rabindranath Tagore", listOf("Bankim Chandra Chatterjee", "Sarojini Naidu", "Mahatma Gandhi"), "Rabindranath Tagore wrote Jana Gana Mana."),
        Fact(21, "Who wrote the national song, Vande Mataram?", "Bankim Chandra Chatterjee", listOf("Rabindranath Tagore", "Muhammad Iqbal", "Sarojini Naidu"), "Bankim Chandra Chatterjee wrote Vande Mataram."),
        Fact(21, "How many spokes does the Ashoka Chakra have?", "24", listOf("12", "16", "30"), "The wheel on the flag has 24 spokes."),
        Fact(21, "Which animal is on India's national emblem?", "Lion", listOf("Tiger", "Elephant", "Horse"), "The emblem is the Lion Capital of Ashoka from Sarnath."),

        Fact(24, "What is India's national motto?", "Satyameva Jayate", listOf("Jai Hind", "Vande Mataram", "Jai Jawan Jai Kisan"), "Satyameva Jayate means 'Truth alone triumphs'."),
        Fact(24, "What does Satyameva Jayate mean?", "Truth alone triumphs", listOf("Unity is strength", "Long live India", "Work is worship"), "It is written below the national emblem."),

        Fact(27, "From which place does India's national emblem come?", "Sarnath", listOf("Delhi", "Agra", "Mumbai"), "The Lion Capital of Ashoka was found at Sarnath."),
        Fact(31, "What is the national calendar of India?", "Saka calendar", listOf("Gregorian calendar", "Lunar calendar", "Vikram calendar"), "India's national calendar is the Saka calendar."),
        Fact(31, "In which year did India become independent?", "1947", listOf("1950", "1942", "1857"), "15 August 1947."),
        Fact(31, "In which year did India become a republic?", "1950", listOf("1947", "1952", "1949"), "26 January 1950.")
    )

    // Categories used to ask "<thing> is the national …"
    private val kinds = listOf("animal", "bird", "flower", "fruit", "tree", "river", "aquatic animal", "heritage animal")

    /**
     * deckSize records how many facts were eligible when deck was last shuffled, so a change in
     * that count can be detected on the next call.
     */
    private var deck = mutableListOf<Fact>(); private var deckSize = -1
    override fun makeItem(level: Int): Item {
        // Levels 1–3 get three answer choices and later levels get four.
        val opts = if (lvl <= 3) 3 else 4

        // Beyond level 30 widen the net into world flags & capitals.
        if (lvl > 30 && Random.nextInt(10) < 4) {
            val c = GameText.COUNTRIES.random()
            // A coin flip chooses between a flag question and a capital question.
            return if (Random.nextBoolean()) {
                // The shown text puts the flag on its own line, while say carries only
                // the question.
                Item(tr("Which country has this flag?") + "\n" + c.flag, options(c.name, GameText.COUNTRIES.map { it.name }, opts), c.name, say = tr("Which country has this flag?"))
            } else {
                // The tr result is used as the format string, so %s must survive in it. The flag
                // is appended after two spaces and is not put in the answer.
                val q = String.format(tr("What is the capital of %s?"), c.name)
                Item(q + "  " + c.flag, options(c.capital, GameText.COUNTRIES.map { it.capital }, opts), c.capital)
            }
        }
        val eligible = facts.filter { it.minLevel <= lvl }
        // The deck is rebuilt when it runs out or when lvl crosses a tier. For example, going from
        // lvl 7 to 8 raises the eligible count from 8 to 10. Unasked facts left in the old deck
        // are dropped and reshuffled, so they can come up again sooner.
        if (deck.isEmpty() || deckSize != eligible.size) {
            deck = eligible.shuffled().toMutableList(); deckSize = eligible.size
        }
        // Taking from the front of a shuffled deck means each fact is asked at most once per
        // shuffle.
        val f = deck.removeAt(0)
        // From level 3 on, sometimes ask "<emoji> <name> is the national …"
        if (f.kind != null && lvl >= 3 && Random.nextInt(3) == 0) {
            // In the reverse form the answer is the kind, drawn against the other kinds, and the
            // explanation has no emoji.
            return Item("${f.emoji} ${f.a}\n" + tr("is India's national …"),
                options(f.kind, kinds, opts), f.kind, f.why,
                say = "${f.a} " + tr("is India's national …"))
        }
        // trim drops the leading space when a fact has no emoji, so the flag and date facts show
        // only their why text.
        return Item(f.q, options(f.a, f.wrong, opts), f.a, (f.emoji + " " + f.why).trim(), say = f.q)
    }
}
