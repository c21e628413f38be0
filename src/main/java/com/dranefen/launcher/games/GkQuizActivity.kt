/*
 * Builds multiple-choice general-knowledge questions for the quiz flow inherited from
 * QuizActivity, with makeItem returning one Item per call. About three calls in ten draw from a
 * hand-written bank through a shuffled deck. The rest pick a random builder from a pool that grows
 * as lvl rises. Each builder picks a correct answer and a distractor list from the GameText
 * reference lists and passes them, with the choice count n, to options. Between calls the only
 * state kept in this class is deck; the builders themselves read just lvl, Random and the
 * reference lists.
 */
package com.dranefen.launcher.games

import com.dranefen.launcher.Palette
import com.dranefen.launcher.games.GameText.ANIMALS
import com.dranefen.launcher.games.GameText.COUNTRIES
import com.dranefen.launcher.games.GameText.Country
import com.dranefen.launcher.games.GameText.DAYS
import com.dranefen.launcher.games.GameText.FAMOUS_COUNTRIES
import com.dranefen.launcher.games.GameText.INDIAN_STATES
import com.dranefen.launcher.games.GameText.MONTHS
import com.dranefen.launcher.games.GameText.OPPOSITES
import com.dranefen.launcher.games.GameText.PLANETS
import com.dranefen.launcher.tr
import kotlin.random.Random

/**
 * GK Quiz. Questions come either from a fixed question bank or are generated from
 * reference data (animals, opposites, days/months, capitals, flags, planets, units...).
 * More kinds of generated questions unlock as the level rises.
 */
class GkQuizActivity : QuizActivity() {
    override val quizTitle = "🌍 GK Quiz"
    override val quizColor = Palette.ORANGE

    /**
     * One bank entry: q is the question text, a the correct answer, wrong the distractors to pick
     * from, and why an explanation that stays empty unless given.
     */
    private class Q(val q: String, val a: String, val wrong: List<String>, val why: String = "")

    // Fixed question bank, one list per difficulty step.
    private val banks: List<List<Q>> = listOf(
        // very basic
        listOf(
            Q("Which animal says Moo?", "🐮", listOf("🐶", "🐱", "🐷")),
            Q("Which animal says Woof?", "🐶", listOf("🐮", "🐸", "🐔")),
            Q("Which one is a fruit?", "🍎", listOf("🚗", "✏️", "👟")),
            Q("Which one can fly?", "🐦", listOf("🐟", "🐘", "🐄")),
            Q("Which one lives in water?", "🐟", listOf("🐱", "🐔", "🐴")),
            Q("Which animal gives us milk?", "🐮", listOf("🐸", "🐍", "🐝")),
            Q("What do we use to see?", "👀", listOf("👂", "👃", "👄")),
            Q("What do we use to hear?", "👂", listOf("👀", "👃", "✋")),
            Q("What do we wear on our feet?", "👟", listOf("🧢", "🧤", "👓")),
            Q("Which is the biggest animal?", "🐘", listOf("🐭", "🐱", "🐰")),
            Q("Which one is hot?", "☀️", listOf("❄️", "🍦", "⛄")),
            Q("What colour is a banana?", "Yellow", listOf("Blue", "Red", "Green")),
            Q("What colour is grass?", "Green", listOf("Pink", "Blue", "Black")),
            Q("How many legs does a cat have?", "4", listOf("2", "6", "8")),
            Q("What do bees make?", "🍯", listOf("🥛", "🍞", "🧀")),
            Q("When do we see the moon?", "Night", listOf("Morning", "Lunch time", "Never")),
        ),
        // simple knowledge
        listOf(
            Q("How many days are in a week?", "7", listOf("5", "10", "12")),
            Q("How many months are in a year?", "12", listOf("10", "7", "30")),
            Q("Which planet do we live on?", "Earth", listOf("Mars", "Moon", "Sun")),
            Q("What is the national animal of India?", "Tiger", listOf("Lion", "Elephant", "Cow")),
            Q("What is the national bird of India?", "Peacock", listOf("Parrot", "Crow", "Sparrow")),
            Q("How many colours are in a rainbow?", "7", listOf("5", "3", "10")),
            Q("Which season is the coldest?", "Winter", listOf("Summer", "Spring", "Monsoon")),
            Q("A baby dog is called a…", "Puppy", listOf("Kitten", "Calf", "Cub")),
            Q("Which shape has 3 sides?", "Triangle", listOf("Square", "Circle", "Rectangle")),
            Q("Which animal is called the King of the Jungle?", "Lion", listOf("Tiger", "Elephant", "Monkey")),
            Q("Which is the fastest land animal?", "Cheetah", listOf("Horse", "Lion", "Dog")),
            Q("A caterpillar turns into a…", "Butterfly", listOf("Bee", "Bird", "Spider")),
            Q("What do plants need to make food?", "Sunlight", listOf("Milk", "Sugar", "Plastic")),
            Q("Which is a domestic animal?", "Cow", listOf("Tiger", "Wolf", "Bear")),
            Q("Where does a fish live?", "Water", listOf("Tree", "Desert", "Nest")),
            Q("How many hours are in a day?", "24", listOf("12", "60", "10")),
        ),
        // a bit harder
        listOf(
            Q("What is the capital of India?", "New Delhi", listOf("Mumbai", "Kolkata", "Chennai")),
            Q("Which is the largest planet?", "Jupiter", listOf("Earth", "Mars", "Venus")),
            Q("Which planet is called the Red Planet?", "Mars", listOf("Venus", "Saturn", "Mercury")),
            Q("Which gas do we need to breathe?", "Oxygen", listOf("Carbon dioxide", "Helium", "Smoke")),
            Q("How many continents are there?", "7", listOf("5", "6", "9")),
            Q("Which organ pumps blood around the body?", "Heart", listOf("Lungs", "Brain", "Stomach")),
            Q("Who wrote India's national anthem?", "Rabindranath Tagore", listOf("Mahatma Gandhi", "Jawaharlal Nehru", "Sarojini Naidu")),
            Q("Which is the largest animal on Earth?", "Blue whale", listOf("Elephant", "Giraffe", "Shark")),
            Q("Which is the smallest planet?", "Mercury", listOf("Mars", "Pluto", "Earth")),
            Q("At what temperature does water boil?", "100 °C", listOf("50 °C", "0 °C", "200 °C")),
            Q("Which instrument shows direction?", "Compass", listOf("Thermometer", "Clock", "Ruler")),
            Q("Frozen water is called…", "Ice", listOf("Steam", "Fog", "Rain")),
            Q("How many bones does an adult human have?", "206", listOf("100", "300", "52")),
            Q("Which is the largest ocean?", "Pacific", listOf("Indian", "Atlantic", "Arctic")),
            Q("How many sides does a hexagon have?", "6", listOf("5", "8", "7")),
            Q("Which is the national flower of India?", "Lotus", listOf("Rose", "Sunflower", "Jasmine")),
        ),
        // tougher
        listOf(
            Q("What is H₂O?", "Water", listOf("Salt", "Oxygen", "Sugar")),
            Q("Which planet is famous for its rings?", "Saturn", listOf("Mars", "Mercury", "Venus")),
            Q("Who is called the Father of the Nation in India?", "Mahatma Gandhi", listOf("Bhagat Singh", "Subhas Chandra Bose", "B. R. Ambedkar")),
            Q("What is the chemical symbol for gold?", "Au", listOf("Go", "Gd", "Ag")),
            Q("Which is the largest hot desert in the world?", "Sahara", listOf("Thar", "Gobi", "Kalahari")),
            Q("How many states does India have?", "28", listOf("25", "29", "30")),
            Q("Which part of a plant makes food?", "Leaf", listOf("Root", "Stem", "Flower")),
            Q("Who invented the telephone?", "Alexander Graham Bell", listOf("Thomas Edison", "Isaac Newton", "Albert Einstein")),
            Q("Which is the tallest mountain in the world?", "Mount Everest", listOf("K2", "Kangchenjunga", "Kilimanjaro")),
            Q("What is the largest organ of the human body?", "Skin", listOf("Liver", "Heart", "Brain")),
            Q("Which vitamin does sunlight help our body make?", "Vitamin D", listOf("Vitamin C", "Vitamin A", "Vitamin B12")),
            Q("1 kilometre = how many metres?", "1000", listOf("100", "10", "10000")),
            Q("Which planet is closest to the Sun?", "Mercury", listOf("Venus", "Earth", "Mars")),
            Q("Who was the first Indian to travel to space?", "Rakesh Sharma", listOf("Kalpana Chawla", "Sunita Williams", "A. P. J. Abdul Kalam")),
            Q("What force pulls things towards the Earth?", "Gravity", listOf("Magnetism", "Friction", "Electricity")),
            Q("Which country is home to the kangaroo?", "Australia", listOf("India", "Brazil", "Canada")),
        ),
    )

    // how many answer options to show (fewer choices at low levels)
    private val n get() = if (lvl <= 10) 3 else 4

    // remaining questions of the current bank, drawn without repeats
    private var deck = mutableListOf<Q>()

    /**
     * Random.nextInt(10) yields 0 to 9, so values 0, 1 and 2 send the call to the bank, a 30%
     * share. The builder pool is gated on lvl rather than the level argument. The level argument
     * only selects which bank fromBank uses.
     */
    override fun makeItem(level: Int): Item {
        // 3 in 10 questions come from the fixed bank; the rest are generated,
        // with more kinds of questions unlocking at higher levels.
        if (Random.nextInt(10) < 3) return fromBank(level)

        // The pool is seeded with animalSound so it is never empty, since random() on an empty
        // list throws.
        val gens = mutableListOf<() -> Item?>({ animalSound() })
        // The thresholds are strict comparisons, so lvl 5 still gets only animal sounds and lvl 6
        // first adds opposites.
        if (lvl > 5) gens.add({ opposite() })
        if (lvl > 10) gens.addAll(listOf({ animalBaby() }, { animalHome() }, { dayNext() }, { monthNext() }))
        if (lvl > 20) gens.addAll(listOf({ capital(FAMOUS_COUNTRIES) }, { stateCapital() }, { planet() }, { units() }))
        // units is added again here, so at lvl 35 the pool holds 1+1+4+4+5 = 15 entries and units
        // is picked with chance 2/15 instead of 1/14.
        if (lvl > 30) gens.addAll(listOf({ capital(COUNTRIES) }, { flag() }, { continent() }, { daysLater() }, { units() }))
        // Up to six randomly chosen builders are tried, and the first non-null Item returns from
        // makeItem at once. Only if all six give null does the bank fallback below run.
        repeat(6) { gens.random()()?.let { return it } }
        return fromBank(level)
    }

    // Pull next question from the fixed bank, shuffled, no repeats until it runs out
    private fun fromBank(level: Int): Item {
        // The deck is refilled only when empty, so any questions left from an earlier level's bank
        // are served before the new level's bank is shuffled in. level must be a valid index into
        // banks (0 to 3), or this throws.
        if (deck.isEmpty()) deck = banks[level].shuffled().toMutableList()
        // Taking from the front of a shuffled copy means no question repeats until the whole bank
        // has been used.
        val q = deck.removeAt(0)
        return Item(q.q, options(q.a, q.wrong, n), q.a, q.why)
    }

    // ---- question builders ----

    private fun item(q: String, a: String, wrong: List<String>, why: String = ""): Item =
        Item(q, options(a, wrong, n), a, why)

    private fun animalSound(): Item {
        val an = ANIMALS.filter { it.sound.isNotEmpty() }.random()
        // Distractors exclude every animal sharing the chosen sound, so a second animal with the
        // same sound can never appear as a wrong option that is really right.
        val wrong = ANIMALS.filter { it.sound.isNotEmpty() && it.sound != an.sound }.map { it.emoji }
        // The explanation is the animal's emoji followed by its sound and an exclamation mark.
        return item(String.format(tr("Which animal says \"%s\"?"), an.sound), an.emoji, wrong, an.emoji + " " + an.sound + "!")
    }

    private fun animalBaby(): Item {
        val an = ANIMALS.filter { it.baby.isNotEmpty() }.random()
        val q = String.format(tr("A baby %s is called a…"), an.name) + "  " + an.emoji
        // Empty baby names and the correct one are dropped, leaving only other animals' baby names
        // as distractors; animalHome below follows the same pattern with homes.
        return item(q, an.baby, ANIMALS.map { it.baby }.filter { it.isNotEmpty() && it != an.baby })
    }

    private fun animalHome(): Item {
        val an = ANIMALS.filter { it.home.isNotEmpty() }.random()
        val q = String.format(tr("Where does a %s live?"), an.name) + "  " + an.emoji
        return item(q, an.home, ANIMALS.map { it.home }.filter { it.isNotEmpty() && it != an.home })
    }

    private fun opposite(): Item {
        val pair = OPPOSITES.random()
        // A coin flip decides which side of the pair is asked, so each pair can be asked in both
        // directions.
        val (a, b) = if (Random.nextBoolean()) pair else pair.second to pair.first
        // Both words of the chosen pair are removed from the pooled words, so neither the asked
        // word nor its answer can appear as a distractor.
        val wrong = OPPOSITES.flatMap { listOf(it.first, it.second) }.filter { it != a && it != b }
        return item(String.format(tr("What is the opposite of %s?"), a.uppercase()), b, wrong, "$a ↔ $b")
    }

    private fun dayNext(): Item {
        val i = DAYS.indices.random()
        val after = Random.nextBoolean()
        // Adding 6 instead of subtracting 1 keeps the index non-negative under % 7. For example, i
        // = 0 asked "before" gives (0 + 6) % 7 = 6, the last entry of DAYS.
        val ans = DAYS[(i + (if (after) 1 else 6)) % 7]
        val q = String.format(
            tr(if (after) "Which day comes after %s?" else "Which day comes before %s?"), DAYS[i])
        // The asked day is excluded too, so a question about a day never offers that same day.
        return item(q, ans, DAYS.filter { it != ans && it != DAYS[i] })
    }

    private fun monthNext(): Item {
        val i = MONTHS.indices.random()
        val after = Random.nextBoolean()
        // The same wrap as dayNext with a 12-month cycle: i = 0 asked "before" gives (0 + 11) % 12
        // = 11.
        val ans = MONTHS[(i + (if (after) 1 else 11)) % 12]
        val q = String.format(
            tr(if (after) "Which month comes after %s?" else "Which month comes before %s?"), MONTHS[i])
        return item(q, ans, MONTHS.filter { it != ans && it != MONTHS[i] })
    }

    private fun daysLater(): Item {
        val i = DAYS.indices.random()
        // The upper bound is exclusive and widens with lvl. At lvl 35 it is 4 + 3 = 7, so k is 2
        // to 6. At lvl 70 it is 11, so k can reach 10 and the day index wraps more than once.
        val k = Random.nextInt(2, 4 + lvl / 10)
        // Worked example: i = 5 and k = 4 give (5 + 4) % 7 = 2.
        val ans = DAYS[(i + k) % 7]
        val q = String.format(tr("Today is %s. What day will it be in %d days?"), DAYS[i], k)
        // Only the answer is removed, so the starting day itself can be offered as a wrong choice.
        return item(q, ans, DAYS.filter { it != ans }, "$k ${DAYS[i]} → $ans")
    }

    private fun capital(pool: List<Country>): Item {
        val c = pool.random()
        val q = String.format(tr("What is the capital of %s?"), c.name) + "  " + c.flag
        // Distractors always come from all of COUNTRIES, even when the question itself is drawn
        // from the smaller FAMOUS_COUNTRIES pool.
        return item(q, c.capital, COUNTRIES.map { it.capital }.filter { it != c.capital })
    }

    private fun flag(): Item {
        val c = COUNTRIES.random()
        // The displayed question puts the flag on its own line, while say receives the question
        // text alone, without the flag.
        return Item(
            tr("Which country has this flag?") + "\n" + c.flag, options(c.name, COUNTRIES.map { it.name }, n),
            c.name, say = tr("Which country has this flag?")
        )
    }

    private fun continent(): Item {
        val c = COUNTRIES.random()
        // The continent names are fixed here; a country's continent is matched against them by
        // exact string equality.
        val all = listOf("Asia", "Europe", "Africa", "North America", "South America", "Oceania")
        val q = String.format(tr("Which continent is %s in?"), c.name) + "  " + c.flag
        return item(q, c.continent, all.filter { it != c.continent })
    }

    private fun stateCapital(): Item {
        // Each INDIAN_STATES entry is destructured as a (state, capital) pair.
        val (state, cap) = INDIAN_STATES.random()
        val q = String.format(tr("What is the capital of the state %s?"), state)
        return item(q, cap, INDIAN_STATES.map { it.second }.filter { it != cap })
    }

    private fun planet(): Item {
        return if (Random.nextBoolean()) {
            // i is capped at 6 so that PLANETS[i + 1] stays in range for an eight-entry list.
            val i = Random.nextInt(0, 7)
            val q = String.format(tr("Which planet comes after %s from the Sun?"), PLANETS[i])
            val a = PLANETS[i + 1]
            // The explanation lists every planet in order joined by arrows, the same for both
            // question forms.
            item(q, a, (PLANETS.filter { it != PLANETS[i + 1] && it != PLANETS[i] }), PLANETS.joinToString(" → "))
        } else {
            val i = Random.nextInt(0, 8)
            // The question shows a 1-based position, so i = 2 asks for "number 3" and expects
            // PLANETS[2].
            val q = String.format(tr("Which planet is number %d from the Sun?"), i + 1)
            item(q, PLANETS[i], PLANETS.filter { it != PLANETS[i] }, PLANETS.joinToString(" → "))
        }
    }

    private fun units(): Item {
        // units is enabled from lvl 21 on. There 3 + 21 / 8 = 5, so k is 2 to 4. From lvl 24 the
        // bound becomes 6, so k reaches 5.
        val k = Random.nextInt(2, 3 + lvl / 8)
        val (q, per) = listOf(
            "How many minutes are in %d hours?" to 60,
            "How many days are in %d weeks?" to 7,
            "How many centimetres are in %d metres?" to 100,
            "How many grams are in %d kilograms?" to 1000,
            "How many seconds are in %d minutes?" to 60,
            "How many months are in %d years?" to 12,
        ).random()
        // Worked example: k = 3 with 60 per unit gives ans = 180.
        val ans = k * per
        return Item(
            String.format(tr(q), k),
            options(ans.toString(), listOf((ans + per).toString(), (ans - per).toString(), (k * 10).toString(), (ans * 10).toString(), (ans / 10).toString()), n),
            ans.toString(), "$k × $per = $ans"
        )
    }
}
