/*
 * Holds fixed word, animal, geography, calendar and translation data for the games, plus two
 * generators built on that data. PICTURE_WORDS is the root list: ALL_WORDS merges it with
 * MORE_WORDS on first access, the private nouns getter lowercases and trims it for phrases, and
 * emojiFor searches it by exact word. wordsForLevel turns a level number into a target word length
 * and returns the matching slice of either the picture words or all words. phrase mixes random
 * adjectives, nouns and names into templates that grow from two-word labels into full sentences,
 * using articleFor to choose "a" or "an". Every list is read-only, and all randomness comes from
 * the default Kotlin Random, so no call order or setup is needed.
 */
package com.dranefen.launcher.games

import kotlin.random.Random

/**
 * Shared, data-driven literacy content for the language games.
 *
 * Words are picked from [ALL_WORDS] by level so the challenge grows easier →
 * harder.
 */
object GameText {

    // ── Pictures ──────────────────────────────────────────────────────────────
    /** Small, concrete picture words with their emoji, shortest first. */
    val PICTURE_WORDS: List<Pair<String, String>> = listOf(
        "CAT" to "\uD83D\uDC31", "DOG" to "\uD83D\uDC36", "SUN" to "\u2600\uFE0F", "BUS" to "\uD83D\uDE8C", "PIG" to "\uD83D\uDC37",
        "HAT" to "\uD83C\uDFA9", "CUP" to "\u2615", "EGG" to "\uD83E\uDD5A", "COW" to "\uD83D\uDC2E", "BEE" to "\uD83D\uDC1D",
        "FOX" to "\uD83E\uDD8A", "ANT" to "\uD83D\uDC1C", "OWL" to "\uD83E\uDD89", "KEY" to "\uD83D\uDD11", "BAT" to "\uD83E\uDD87",
        "BED" to "\uD83D\uDECF\uFE0F", "CAR" to "\uD83D\uDE97", "BOX" to "\uD83D\uDCE6", "PEN" to "\uD83D\uDD8A\uFE0F", "MAP" to "\uD83D\uDDFA\uFE0F",
        "ICE" to "\uD83E\uDDCA", "TOY" to "\uD83E\uDDF8", "ARM" to "\uD83D\uDCAA", "EAR" to "\uD83D\uDC42", "LEG" to "\uD83E\uDDB5",
        "PIE" to "\uD83E\uDD67", "RAT" to "\uD83D\uDC00", "HEN" to "\uD83D\uDC14", "BAG" to "\uD83D\uDC5C", "BUG" to "\uD83D\uDC1B",
        "NET" to "\uD83E\uDD45", "VAN" to "\uD83D\uDE90", "WEB" to "\uD83D\uDD78\uFE0F", "TEA" to "\uD83C\uDF75",

        "FISH" to "\uD83D\uDC1F", "BALL" to "\u26BD", "CAKE" to "\uD83C\uDF82", "FROG" to "\uD83D\uDC38", "STAR" to "\u2B50",
        "MOON" to "\uD83C\uDF19", "TREE" to "\uD83C\uDF33", "BOOK" to "\uD83D\uDCD6", "DUCK" to "\uD83E\uDD86", "LION" to "\uD83E\uDD81",
        "BEAR" to "\uD83D\uDC3B", "SHIP" to "\uD83D\uDEA2", "MILK" to "\uD83E\uDD5B", "DOOR" to "\uD83D\uDEAA", "BIRD" to "\uD83D\uDC26",
        "BOAT" to "\u26F5", "KITE" to "\uD83E\uDE81", "RING" to "\uD83D\uDC8D", "BELL" to "\uD83D\uDD14", "DRUM" to "\uD83E\uDD41",
        "COAT" to "\uD83E\uDDE5", "SOCK" to "\uD83E\uDDE6", "SHOE" to "\uD83D\uDC5F", "HAND" to "\u270B", "NOSE" to "\uD83D\uDC43",
        "FOOT" to "\uD83E\uDDB6", "CORN" to "\uD83C\uDF3D", "RAIN" to "\uD83C\uDF27\uFE0F", "SNOW" to "\u2744\uFE0F", "FIRE" to "\uD83D\uDD25",
        "LEAF" to "\uD83C\uDF43", "ROSE" to "\uD83C\uDF39", "GIFT" to "\uD83C\uDF81", "CRAB" to "\uD83E\uDD80", "GOAT" to "\uD83D\uDC10",
        "DEER" to "\uD83E\uDD8C", "WOLF" to "\uD83D\uDC3A", "PEAR" to "\uD83C\uDF50", "LOCK" to "\uD83D\uDD12", "BONE" to "\uD83E\uDDB4",
        "TENT" to "\u26FA", "ROCK" to "\uD83E\uDEA8", "APPLE" to "\uD83C\uDF4E", "HOUSE" to "\uD83C\uDFE0", "TIGER" to "\uD83D\uDC2F",
        "ZEBRA" to "\uD83E\uDD93", "TRAIN" to "\uD83D\uDE86", "CLOCK" to "\uD83D\uDD50", "HORSE" to "\uD83D\uDC34", "SNAKE" to "\uD83D\uDC0D",

        "PIZZA" to "\uD83C\uDF55", "ROBOT" to "\uD83E\uDD16", "MANGO" to "\uD83E\uDD6D", "LEMON" to "\uD83C\uDF4B", "GRAPE" to "\uD83C\uDF47",
        "PEACH" to "\uD83C\uDF51", "BREAD" to "\uD83C\uDF5E", "CHAIR" to "\uD83E\uDE91", "TRUCK" to "\uD83D\uDE9A", "PLANE" to "\u2708\uFE0F",
        "WATCH" to "\u231A", "HEART" to "\u2764\uFE0F", "SHEEP" to "\uD83D\uDC11", "MOUSE" to "\uD83D\uDC2D", "SHARK" to "\uD83E\uDD88",
        "WHALE" to "\uD83D\uDC0B", "CAMEL" to "\uD83D\uDC2B", "PANDA" to "\uD83D\uDC3C", "KOALA" to "\uD83D\uDC28", "SNAIL" to "\uD83D\uDC0C",
        "EAGLE" to "\uD83E\uDD85", "SPOON" to "\uD83E\uDD44", "CLOUD" to "\u2601\uFE0F", "EARTH" to "\uD83C\uDF0D", "GHOST" to "\uD83D\uDC7B",
        "CROWN" to "\uD83D\uDC51", "MUSIC" to "\uD83C\uDFB5", "PIANO" to "\uD83C\uDFB9", "BEACH" to "\uD83C\uDFD6\uFE0F", "TOOTH" to "\uD83E\uDDB7",
        "HONEY" to "\uD83C\uDF6F", "ONION" to "\uD83E\uDDC5", "CANDY" to "\uD83C\uDF6C", "SALAD" to "\uD83E\uDD57", "MONKEY" to "\uD83D\uDC35",
        "RABBIT" to "\uD83D\uDC30", "FLOWER" to "\uD83C\uDF38", "PENCIL" to "\u270F\uFE0F", "BANANA" to "\uD83C\uDF4C", "CARROT" to "\uD83E\uDD55",
        "POTATO" to "\uD83E\uDD54", "CHERRY" to "\uD83C\uDF52", "COOKIE" to "\uD83C\uDF6A", "CHEESE" to "\uD83E\uDDC0", "TURTLE" to "\uD83D\uDC22",

        "PARROT" to "\uD83E\uDD9C", "SPIDER" to "\uD83D\uDD77\uFE0F", "ROCKET" to "\uD83D\uDE80", "GUITAR" to "\uD83C\uDFB8", "CASTLE" to "\uD83C\uDFF0",
        "CANDLE" to "\uD83D\uDD6F\uFE0F", "PLANET" to "\uD83E\uDE90", "WINDOW" to "\uD83E\uDE9F", "BASKET" to "\uD83E\uDDFA", "TOMATO" to "\uD83C\uDF45",
        "ORANGE" to "\uD83C\uDF4A", "BUCKET" to "\uD83E\uDEA3", "LADDER" to "\uD83E\uDE9C", "TROPHY" to "\uD83C\uDFC6", "HAMMER" to "\uD83D\uDD28",
        "CAMERA" to "\uD83D\uDCF7", "TICKET" to "\uD83C\uDFAB", "GIRAFFE" to "\uD83E\uDD92", "DOLPHIN" to "\uD83D\uDC2C", "OCTOPUS" to "\uD83D\uDC19",
        "CRICKET" to "\uD83C\uDFCF", "TRACTOR" to "\uD83D\uDE9C", "BALLOON" to "\uD83C\uDF88", "PENGUIN" to "\uD83D\uDC27", "RAINBOW" to "\uD83C\uDF08",
        "VOLCANO" to "\uD83C\uDF0B", "BICYCLE" to "\uD83D\uDEB2", "POPCORN" to "\uD83C\uDF7F", "PEACOCK" to "\uD83E\uDD9A", "SNOWMAN" to "\u26C4",
        "ELEPHANT" to "\uD83D\uDC18", "DINOSAUR" to "\uD83E\uDD95", "UMBRELLA" to "\u2602\uFE0F", "COMPUTER" to "\uD83D\uDCBB", "KANGAROO" to "\uD83E\uDD98",
        "SANDWICH" to "\uD83E\uDD6A", "SCISSORS" to "\u2702\uFE0F", "MUSHROOM" to "\uD83C\uDF44", "FLAMINGO" to "\uD83E\uDDA9", "BUTTERFLY" to "\uD83E\uDD8B",
        "PINEAPPLE" to "\uD83C\uDF4D", "TELESCOPE" to "\uD83D\uDD2D", "CHOCOLATE" to "\uD83C\uDF6B", "HAMBURGER" to "\uD83C\uDF54", "CROCODILE" to "\uD83D\uDC0A",
        "SUNFLOWER" to "\uD83C\uDF3B", "TELEPHONE" to "\u260E\uFE0F", "AMBULANCE" to "\uD83D\uDE91", "HELICOPTER" to "\uD83D\uDE81", "STRAWBERRY" to "\uD83C\uDF53",
        "WATERMELON" to "\uD83C\uDF49", "CATERPILLAR" to "\uD83D\uDC1B",
    )

    /**
     * The triple-quoted block is trimmed before splitting on runs of whitespace, so its leading
     * newline and indentation do not produce an empty first word. Line breaks and extra spaces
     * inside the block do not matter either. These words have no emoji, so emojiFor returns null
     * for any of them. ALL_WORDS appends them after the picture words, removes repeats with
     * distinct, and sorts by length. Because sortedBy is stable, words of equal length keep that
     * order: picture words first, then these in the order written here.
     */
    val MORE_WORDS: List<String> = """
        RED BLUE PINK GREEN BLACK WHITE BROWN YELLOW PURPLE
        PLAY JUMP RUN SING READ WRITE DRAW SWIM CLIMB DANCE LAUGH SMILE SLEEP DREAM THINK LEARN
        HAPPY FUNNY KIND BRAVE CLEVER GENTLE QUIET LOUD TINY GIANT SOFT WARM COLD FAST SLOW
        MOTHER FATHER SISTER BROTHER FAMILY FRIEND TEACHER DOCTOR FARMER BABY UNCLE AUNT
        SCHOOL GARDEN MARKET VILLAGE CITY RIVER FOREST MOUNTAIN ISLAND DESERT OCEAN JUNGLE
        WATER LIGHT NIGHT MORNING EVENING SUMMER WINTER SPRING AUTUMN MONSOON WEATHER
        MONDAY TUESDAY FRIDAY SUNDAY JANUARY APRIL AUGUST OCTOBER DECEMBER
        NUMBER LETTER WORD STORY POEM SONG GAME PUZZLE PICTURE COLOUR SHAPE CIRCLE SQUARE TRIANGLE
        BECAUSE ALWAYS NEVER TOGETHER TOMORROW YESTERDAY EVERYONE SOMETHING BEAUTIFUL WONDERFUL
        IMPORTANT DIFFERENT DIFFICULT REMEMBER ADVENTURE CELEBRATE KNOWLEDGE EXPLORE DISCOVER IMAGINE
        SCIENCE HISTORY LIBRARY HOSPITAL KITCHEN BATHROOM BLANKET PILLOW BREAKFAST DINNER
        HELPFUL HONEST POLITE CAREFUL THANKFUL CHEERFUL PEACEFUL POWERFUL COLOURFUL
        ANIMAL INSECT REPTILE MAMMAL FEATHER SHADOW THUNDER LIGHTNING SUNSHINE STARLIGHT
        ELEVEN TWELVE TWENTY THIRTY FORTY FIFTY HUNDRED THOUSAND
    """.trim().split(Regex("\\s+"))

    /** All words (concrete + abstract), shortest first. */
    val ALL_WORDS: List<String> by lazy {
        (PICTURE_WORDS.map { it.first } + MORE_WORDS)
            .distinct()
            .sortedBy { it.length }
    }

    /**
     * Twenty lowercase adjectives used only by phrase. Each one starts with a consonant, so
     * articleFor always returns "a" for them, and every template that puts an adjective right
     * after the article reads "a big ...", "a shiny ..." and so on. An adjective added here that
     * starts with a lowercase vowel would switch those templates to "an" with no other change.
     */
    private val adjectives = listOf("big", "red", "happy", "little", "funny", "shiny", "tiny", "brave", "kind",
        "green", "soft", "fast", "sleepy", "yellow", "clever", "fluffy", "noisy", "gentle", "bright", "lovely")
    /**
     * Capitalised first names used only by phrase. They sit either at the start of a sentence or
     * after "Today", so they keep their capital letter and are never passed to articleFor.
     */
    private val names = listOf("Riya", "Aarav", "Meera", "Kabir", "Anya", "Vivaan", "Isha", "Arjun", "Diya", "Rohan")
    /**
     * This is a getter, not a stored list, so every call to phrase maps and filters all of
     * PICTURE_WORDS again. Lowercasing is required because articleFor only checks lowercase
     * vowels: "EGG" would get "a", but "egg" gets "an". The 3..6 length filter keeps words such as
     * "cat", "apple" and "banana" and drops "giraffe" and longer words. Many picture words have
     * three letters, so the list is never empty and random() cannot throw.
     */
    private val nouns: List<String> get() = PICTURE_WORDS.map { it.first.lowercase() }.filter { it.length in 3..6 }

    /** Words whose length suits a level: short at first, longer as the level rises. */
    fun wordsForLevel(level: Int, pictures: Boolean): List<String> {
        // With pictures the pool keeps the hand-written order of PICTURE_WORDS, which runs roughly
        // shortest first. Without pictures it uses ALL_WORDS, which is strictly sorted by length,
        // so either way the result lists shorter words before longer ones.
        val pool = if (pictures) PICTURE_WORDS.map { it.first } else ALL_WORDS
        // The target word length rises by one letter every five levels and stops at 11. Levels 1–5
        // give 3, levels 6–10 give 4, level 26 gives 3 + 25/5 = 8, and level 41 and above give 11.
        // Integer division truncates toward zero, so level 0 also gives 3, while level -4 gives 3
        // + (-5)/5 = 2.
        val target = (3 + (level - 1) / 5).coerceAtMost(11)
        // From target 9 upward, any word of nine or more letters counts as a match, because very
        // few words have exactly 10 or 11 letters. For example, at target 11 with pictures, only
        // CATERPILLAR has exactly 11 letters, but the 9+ rule collects thirteen picture words,
        // from BUTTERFLY to CATERPILLAR, which passes the size check on the next line.
        val matched = pool.filter { it.length == target || (target >= 9 && it.length >= 9) }
        // Six matches are enough to return the exact-length list. With fewer, the set widens to
        // lengths target-1 through target+1. If that is still empty, the whole pool is returned,
        // so a non-empty pool never yields an empty list. For example, if only four words had
        // length 7, the widened set would also take every 6- and 8-letter word. The pool's order
        // is kept in every case.
        return if (matched.size >= 6) matched else pool.filter { it.length in (target - 1)..(target + 1) }.ifEmpty { pool }
    }

    /** A short, age-appropriate phrase that gets longer/trickier as the level rises. */
    fun phrase(level: Int): String {
        // All four random values are drawn before the level branch, so each call picks them
        // whether or not the chosen template uses them. The short templates simply ignore n2 and
        // name.
        val adj = adjectives.random()
        val n = nouns.random()
        // n2 is drawn separately from n, so only the sentence templates at level 60 and above,
        // which name two things, have a second noun to use.
        val n2 = nouns.random()
        val name = names.random()
        // Levels fall into three bands. Below 45 the result is a two- or three-word noun phrase
        // with no capital letter. From 45 to 59 it is a short sentence with no closing full stop.
        // From 60 up it is a longer sentence ending in a full stop. For example, level 50 falls in
        // the middle band and level 60 in the last.
        return when {
            // Random.nextInt(3) returns 0, 1 or 2 with equal chance, so each of the three short
            // forms is picked about a third of the time. Examples are "shiny egg", "the shiny egg"
            // and "my egg".
            level < 45 -> when (Random.nextInt(3)) {
                0 -> "$adj $n"
                1 -> "the $adj $n"
                else -> "my $n"
            }
            // Random.nextInt(4) spreads the choice evenly over the four sentence templates of this
            // band.
            level < 60 -> when (Random.nextInt(4)) {
                0 -> "I see ${articleFor(adj)} $adj $n"
                // Here the article comes straight before the noun, so it follows the noun's first
                // letter: "has an egg" but "has a cat".
                1 -> "$name has ${articleFor(n)} $n"
                // The possessive "my" replaces the article, so articleFor is not needed here, and
                // the same holds for "the" in the next branch.
                2 -> "I love my $n"
                else -> "Look at the $n"
            }
            else -> when (Random.nextInt(4)) {
                // Each noun phrase gets its own article. The first depends on the adjective that
                // follows it and the second on n2, so one sentence can read "a big owl and an
                // egg".
                0 -> "$name has ${articleFor(adj)} $adj $n and ${articleFor(n2)} $n2."
                // This template uses "the" before both nouns, so neither needs an article from
                // articleFor.
                1 -> "The $adj $n is next to the $n2."
                // As in the middle band, the article follows the adjective, and the template ends
                // with a full stop as every template in this band does.
                2 -> "Today $name saw ${articleFor(adj)} $adj $n."
                else -> "I can draw ${articleFor(n)} $n and ${articleFor(n2)} $n2."
            }
        }
    }

    /**
     * Only the first character is checked, and only against the lowercase letters a, e, i, o and
     * u. A capitalised word such as "Egg" therefore gets "a", and an empty string makes first()
     * throw NoSuchElementException. Every caller passes a lowercase adjective or noun, so neither
     * case arises within phrase.
     */
    private fun articleFor(word: String) = if (word.first() in "aeiou") "an" else "a"

    /** The emoji for a picture word. */
    fun emojiFor(word: String): String? = PICTURE_WORDS.firstOrNull { it.first == word }?.second

    // ── Animals & animal sounds ───────────────────────────────────────────────
    class Animal(val name: String, val emoji: String, val sound: String, val baby: String, val home: String)

    /**
     * Each Animal carries a name, an emoji, a sound, a baby name and a home. Several entries leave
     * the sound, baby or home field as an empty string, so code that reads one of these fields
     * gets an empty value for those animals. Some values are shared: "roar", "cub", "calf",
     * "chick", "den" and "pond" each belong to more than one animal.
     */
    val ANIMALS = listOf(
        Animal("dog", "\uD83D\uDC36", "woof", "puppy", "kennel"),
        Animal("cat", "\uD83D\uDC31", "meow", "kitten", ""),
        Animal("cow", "\uD83D\uDC2E", "moo", "calf", "shed"),
        Animal("lion", "\uD83E\uDD81", "roar", "cub", "den"),
        Animal("horse", "\uD83D\uDC34", "neigh", "foal", "stable"),
        Animal("sheep", "\uD83D\uDC11", "baa", "lamb", ""),
        Animal("duck", "\uD83E\uDD86", "quack", "duckling", "pond"),
        Animal("hen", "\uD83D\uDC14", "cluck", "chick", "coop"),
        Animal("frog", "\uD83D\uDC38", "croak", "tadpole", "pond"),
        Animal("bee", "\uD83D\uDC1D", "buzz", "", "hive"),
        Animal("pig", "\uD83D\uDC37", "oink", "piglet", "sty"),
        Animal("goat", "\uD83D\uDC10", "bleat", "kid", ""),
        Animal("owl", "\uD83E\uDD89", "hoot", "owlet", ""),
        Animal("snake", "\uD83D\uDC0D", "hiss", "", ""),
        Animal("bird", "\uD83D\uDC26", "tweet", "chick", "nest"),
        Animal("spider", "\uD83D\uDD77\uFE0F", "", "", "web"),
        Animal("rabbit", "\uD83D\uDC30", "", "bunny", "burrow"),
        Animal("bear", "\uD83D\uDC3B", "growl", "cub", "den"),
        Animal("elephant", "\uD83D\uDC18", "trumpet", "calf", ""),
        Animal("tiger", "\uD83D\uDC2F", "roar", "cub", ""),
    )

    // ── Opposites ────────────────────────────────────────────────────────────
    val OPPOSITES = listOf(
        "hot" to "cold", "big" to "small", "up" to "down", "happy" to "sad",
        "fast" to "slow", "open" to "closed", "day" to "night", "tall" to "short",
        "heavy" to "light", "full" to "empty", "old" to "new", "wet" to "dry",
        "hard" to "soft", "loud" to "quiet", "early" to "late", "inside" to "outside",
        "push" to "pull", "thick" to "thin", "strong" to "weak", "clean" to "dirty",
        "near" to "far", "above" to "below", "win" to "lose", "give" to "take",
        "ask" to "answer", "begin" to "end", "first" to "last", "laugh" to "cry",
        "rich" to "poor", "sweet" to "sour", "left" to "right", "black" to "white",
        "summer" to "winter",
    )

    // ── Countries, capitals & flags ──────────────────────────────────────────
    /** A nation: name, capital city, continent + its Unicode flag emoji (from its code). */
    class Country(val code: String, val name: String, val capital: String, val continent: String) {
        // Each letter of the two-letter code maps to its Unicode regional indicator symbol by
        // offset from 0x1F1E6, the symbol for A. For "IN", 'I' is offset 8 and gives U+1F1EE, and
        // 'N' is offset 13 and gives U+1F1F3. The pair renders as one flag on systems that support
        // it. Character.toChars is needed because these code points lie above U+FFFF and each
        // becomes a surrogate pair. Uppercasing first makes "in" and "IN" produce the same result.
        // The value is rebuilt on every read.
        val flag: String get() = code.uppercase().map { String(Character.toChars(0x1F1E6 + (it.code - 'A'.code))) }.joinToString("")
    }

    /** Countries with their capitals and continents. */
    val COUNTRIES = listOf(
        Country("IN","India","New Delhi","Asia"), Country("US","United States","Washington, D.C.","North America"),
        Country("GB","United Kingdom","London","Europe"), Country("FR","France","Paris","Europe"),
        Country("DE","Germany","Berlin","Europe"), Country("JP","Japan","Tokyo","Asia"),
        Country("CN","China","Beijing","Asia"), Country("AU","Australia","Canberra","Oceania"),
        Country("CA","Canada","Ottawa","North America"), Country("BR","Brazil","Brasília","South America"),
        Country("IT","Italy","Rome","Europe"), Country("ES","Spain","Madrid","Europe"),
        Country("EG","Egypt","Cairo","Africa"), Country("KE","Kenya","Nairobi","Africa"),
        Country("NG","Nigeria","Abuja","Africa"), Country("AR","Argentina","Buenos Aires","South America"),
        Country("MX","Mexico","Mexico City","North America"), Country("NP","Nepal","Kathmandu","Asia"),
        Country("BD","Bangladesh","Dhaka","Asia"), Country("PK","Pakistan","Islamabad","Asia"),
        Country("BT","Bhutan","Thimphu","Asia"), Country("AF","Afghanistan","Kabul","Asia"),
        Country("MV","Maldives","Malé","Asia"), Country("TH","Thailand","Bangkok","Asia"),
        Country("SG","Singapore","Singapore","Asia"), Country("MY","Malaysia","Kuala Lumpur","Asia"),
        Country("PH","Philippines","Manila","Asia"), Country("VN","Vietnam","Hanoi","Asia"),
        Country("KR","South Korea","Seoul","Asia"), Country("SA","Saudi Arabia","Riyadh","Asia"),
        Country("AE","United Arab Emirates","Abu Dhabi","Asia"), Country("IR","Iran","Tehran","Asia"),
        Country("IQ","Iraq","Baghdad","Asia"), Country("QA","Qatar","Doha","Asia"),
        Country("OM","Oman","Muscat","Asia"), Country("MN","Mongolia","Ulaanbaatar","Asia"),
        Country("GR","Greece","Athens","Europe"), Country("PT","Portugal","Lisbon","Europe"),
        Country("NL","Netherlands","Amsterdam","Europe"), Country("BE","Belgium","Brussels","Europe"),
        Country("AT","Austria","Vienna","Europe"), Country("SE","Sweden","Stockholm","Europe"),
        Country("NO","Norway","Oslo","Europe"), Country("FI","Finland","Helsinki","Europe"),
        Country("DK","Denmark","Copenhagen","Europe"), Country("PL","Poland","Warsaw","Europe"),
        Country("IE","Ireland","Dublin","Europe"), Country("UA","Ukraine","Kyiv","Europe"),
        Country("CZ","Czechia","Prague","Europe"), Country("HU","Hungary","Budapest","Europe"),
        Country("IS","Iceland","Reykjavik","Europe"), Country("NZ","New Zealand","Wellington","Oceania"),
        Country("FJ","Fiji","Suva","Oceania"), Country("CL","Chile","Santiago","South America"),
        Country("PE","Peru","Lima","South America"), Country("CO","Colombia","Bogotá","South America"),
        Country("VE","Venezuela","Caracas","South America"), Country("CU","Cuba","Havana","North America"),
        Country("JM","Jamaica","Kingston","North America"), Country("MA","Morocco","Rabat","Africa"),
        Country("GH","Ghana","Accra","Africa"), Country("ET","Ethiopia","Addis Ababa","Africa"),
        Country("UG","Uganda","Kampala","Africa"), Country("DZ","Algeria","Algiers","Africa"),
    )
    /** The first 20 entries of [COUNTRIES]. */
    val FAMOUS_COUNTRIES: List<Country> = COUNTRIES.take(20)

    /** Indian states & their capitals. */
    val INDIAN_STATES = listOf(
        "Arunachal Pradesh" to "Itanagar", "Assam" to "Dispur", "Bihar" to "Patna", "Chhattisgarh" to "Raipur",
        "Goa" to "Panaji", "Gujarat" to "Gandhinagar", "Haryana" to "Chandigarh", "Himachal Pradesh" to "Shimla",
        "Jharkhand" to "Ranchi", "Karnataka" to "Bengaluru", "Kerala" to "Thiruvananthapuram", "Madhya Pradesh" to "Bhopal",
        "Maharashtra" to "Mumbai", "Manipur" to "Imphal", "Meghalaya" to "Shillong", "Mizoram" to "Aizawl",
        "Nagaland" to "Kohima", "Odisha" to "Bhubaneswar", "Punjab" to "Chandigarh", "Rajasthan" to "Jaipur",
        "Sikkim" to "Gangtok", "Tamil Nadu" to "Chennai", "Telangana" to "Hyderabad", "Tripura" to "Agartala",
        "Uttar Pradesh" to "Lucknow", "Uttarakhand" to "Dehradun", "West Bengal" to "Kolkata",
    )

    // ── Planets, days & months ───────────────────────────────────────────────
    val PLANETS = listOf("Mercury", "Venus", "Earth", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune")
    /**
     * The seven days run from Monday to Sunday, so the day after index 6 is index 0 when counting
     * modulo 7. For example, Saturday (index 5) plus 3 days gives (5 + 3) % 7 = 1, which is
     * Tuesday.
     */
    val DAYS = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
    /**
     * The twelve months are in calendar order, so each month's zero-based index is one less than
     * its month number, and stepping past December wraps to January modulo 12.
     */
    val MONTHS = listOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")

    /** Hindi dictionary keyed by the English string. */
    val HI: Map<String, String> = mapOf(
        // ── Shared UI ──
        "LEVEL %d CLEAR!" to "\u0932\u0947\u0935\u0932 %d \u092A\u0942\u0930\u093E!", "SO CLOSE!" to "\u092C\u0938 \u0925\u094B\u0921\u093C\u093E \u0938\u093E!",
        "Next level" to "\u0905\u0917\u0932\u093E \u0932\u0947\u0935\u0932", "Again" to "\u092B\u093F\u0930 \u0938\u0947", "Try again" to "\u092B\u093F\u0930 \u0938\u0947 \u0915\u094B\u0936\u093F\u0936 \u0915\u0930\u094B",
        "Easier" to "\u0906\u0938\u093E\u0928",
        "MOVES" to "\u091A\u093E\u0932\u0947\u0902", "PAIRS" to "\u091C\u094B\u0921\u093C\u0947", "STARS" to "\u0924\u093E\u0930\u0947",
        "NEED" to "\u091C\u093C\u0930\u0942\u0930\u0940", "SCORE" to "\u0938\u094D\u0915\u094B\u0930", "GOAL" to "\u0932\u0915\u094D\u0937\u094D\u092F",
        "BEST" to "\u0938\u092C\u0938\u0947 \u0905\u091A\u094D\u091B\u093E", "SIZE" to "\u0906\u0915\u093E\u0930", "STEPS" to "\u0915\u0926\u092E",
        // ── Result / motivation messages ──
        "Puzzle solved!" to "\u092A\u0939\u0947\u0932\u0940 \u0939\u0932 \u0939\u094B \u0917\u0908!",
        "Brilliant! Great memory \uD83D\uDD25" to "\u0936\u093E\u0928\u0926\u093E\u0930! \u092C\u0922\u093C\u093F\u092F\u093E \u092F\u093E\u0926\u0926\u093E\u0936\u094D\u0924 \uD83D\uDD25",
        "Find them in %d moves or fewer to pass. You can do it! \uD83D\uDCAA" to "\u092A\u093E\u0938 \u0939\u094B\u0928\u0947 \u0915\u0947 \u0932\u093F\u090F %d \u092F\u093E \u0915\u092E \u091A\u093E\u0932\u094B\u0902 \u092E\u0947\u0902 \u0922\u0942\u0901\u0922\u094B\u0964 \u0924\u0941\u092E \u0915\u0930 \u0938\u0915\u0924\u0947 \u0939\u094B! \uD83D\uDCAA",
        "A new record! \uD83C\uDFC6 Super fast maths!" to "\u0928\u092F\u093E \u0930\u093F\u0915\u0949\u0930\u094D\u0921! \uD83C\uDFC6 \u092C\u0939\u0941\u0924 \u0924\u0947\u091C\u093C \u0917\u0923\u093F\u0924!",
        "Brilliant! Super fast maths \uD83D\uDD25" to "\u0936\u093E\u0928\u0926\u093E\u0930! \u092C\u0939\u0941\u0924 \u0924\u0947\u091C\u093C \u0917\u0923\u093F\u0924 \uD83D\uDD25",
        "Get %d right to pass. You can do it! \uD83D\uDCAA" to "\u092A\u093E\u0938 \u0939\u094B\u0928\u0947 \u0915\u0947 \u0932\u093F\u090F %d \u0938\u0939\u0940 \u0915\u0930\u094B\u0964 \u0924\u0941\u092E \u0915\u0930 \u0938\u0915\u0924\u0947 \u0939\u094B! \uD83D\uDCAA",
        "Brilliant thinking! \uD83D\uDD25" to "\u0936\u093E\u0928\u0926\u093E\u0930 \u0938\u094B\u091A! \uD83D\uDD25",
        "A new best score! \uD83C\uDFC6" to "\u0928\u092F\u093E \u0938\u092C\u0938\u0947 \u0905\u091A\u094D\u091B\u093E \u0938\u094D\u0915\u094B\u0930! \uD83C\uDFC6",
        "A new record! \uD83C\uDFC6 Watch carefully, then copy." to "\u0928\u092F\u093E \u0930\u093F\u0915\u0949\u0930\u094D\u0921! \uD83C\uDFC6 \u0927\u094D\u092F\u093E\u0928 \u0938\u0947 \u0926\u0947\u0916\u094B, \u092B\u093F\u0930 \u0926\u094B\u0939\u0930\u093E\u0913\u0964",
        "Watch carefully, then copy. You can do it! \uD83D\uDCAA" to "\u0927\u094D\u092F\u093E\u0928 \u0938\u0947 \u0926\u0947\u0916\u094B, \u092B\u093F\u0930 \u0926\u094B\u0939\u0930\u093E\u0913\u0964 \u0924\u0941\u092E \u0915\u0930 \u0938\u0915\u0924\u0947 \u0939\u094B! \uD83D\uDCAA",
        // ── Geography ──
        "What is the capital of %s?" to "%s \u0915\u0940 \u0930\u093E\u091C\u0927\u093E\u0928\u0940 \u0915\u094D\u092F\u093E \u0939\u0948?",
        "Which country has this flag?" to "\u092F\u0939 \u091D\u0902\u0921\u093E \u0915\u093F\u0938 \u0926\u0947\u0936 \u0915\u093E \u0939\u0948?",
        "Which continent is %s in?" to "%s \u0915\u093F\u0938 \u092E\u0939\u093E\u0926\u094D\u0935\u0940\u092A \u092E\u0947\u0902 \u0939\u0948?",
        "What is the capital of the state %s?" to "%s \u0930\u093E\u091C\u094D\u092F \u0915\u0940 \u0930\u093E\u091C\u0927\u093E\u0928\u0940 \u0915\u094D\u092F\u093E \u0939\u0948?",
        // ── Animals ──
        "Which animal says \"%s\"?" to "\u0915\u094C\u0928 \u0938\u093E \u091C\u093E\u0928\u0935\u0930 \"%s\" \u092C\u094B\u0932\u0924\u093E \u0939\u0948?",
        "A baby %s is called a\u2026" to "%s \u0915\u0947 \u092C\u091A\u094D\u091A\u0947 \u0915\u094B \u0915\u094D\u092F\u093E \u0915\u0939\u0924\u0947 \u0939\u0948\u0902?",
        "Where does a %s live?" to "%s \u0915\u0939\u093E\u0901 \u0930\u0939\u0924\u093E \u0939\u0948?",
        // ── Opposites ──
        "What is the opposite of %s?" to "%s \u0915\u093E \u0909\u0932\u094D\u091F\u093E \u0915\u094D\u092F\u093E \u0939\u0948?",
        // ── Days & months ──
        "Which day comes after %s?" to "%s \u0915\u0947 \u092C\u093E\u0926 \u0915\u094C\u0928 \u0938\u093E \u0926\u093F\u0928 \u0906\u0924\u093E \u0939\u0948?",
        "Which day comes before %s?" to "%s \u0938\u0947 \u092A\u0939\u0932\u0947 \u0915\u094C\u0928 \u0938\u093E \u0926\u093F\u0928 \u0906\u0924\u093E \u0939\u0948?",
        "Which month comes after %s?" to "%s \u0915\u0947 \u092C\u093E\u0926 \u0915\u094C\u0928 \u0938\u093E \u092E\u0939\u0940\u0928\u093E \u0906\u0924\u093E \u0939\u0948?",
        "Which month comes before %s?" to "%s \u0938\u0947 \u092A\u0939\u0932\u0947 \u0915\u094C\u0928 \u0938\u093E \u092E\u0939\u0940\u0928\u093E \u0906\u0924\u093E \u0939\u0948?",
        "Today is %s. What day will it be in %d days?" to "\u0906\u091C %s \u0939\u0948\u0964 %d \u0926\u093F\u0928 \u092C\u093E\u0926 \u0915\u094C\u0928 \u0938\u093E \u0926\u093F\u0928 \u0939\u094B\u0917\u093E?",
        // ── Planets & time ──
        "Which planet comes after %s from the Sun?" to "\u0938\u0942\u0930\u091C \u0938\u0947 %s \u0915\u0947 \u092C\u093E\u0926 \u0915\u094C\u0928 \u0938\u093E \u0917\u094D\u0930\u0939 \u0906\u0924\u093E \u0939\u0948?",
        "Which planet is number %d from the Sun?" to "\u0938\u0942\u0930\u091C \u0938\u0947 %d \u0928\u0902\u092C\u0930 \u0915\u093E \u0917\u094D\u0930\u0939 \u0915\u094C\u0928 \u0938\u093E \u0939\u0948?",
        "How many minutes are in %d hours?" to "%d \u0918\u0902\u091F\u0947 \u092E\u0947\u0902 \u0915\u093F\u0924\u0928\u0947 \u092E\u093F\u0928\u091F \u0939\u094B\u0924\u0947 \u0939\u0948\u0902?",
        "How many days are in %d weeks?" to "%d \u0939\u092B\u093C\u094D\u0924\u094B\u0902 \u092E\u0947\u0902 \u0915\u093F\u0924\u0928\u0947 \u0926\u093F\u0928 \u0939\u094B\u0924\u0947 \u0939\u0948\u0902?",
        // ── Measurements ──
        "How many centimetres are in %d metres?" to "%d \u092E\u0940\u091F\u0930 \u092E\u0947\u0902 \u0915\u093F\u0924\u0928\u0947 \u0938\u0947\u0902\u091F\u0940\u092E\u0940\u091F\u0930 \u0939\u094B\u0924\u0947 \u0939\u0948\u0902?",
        "How many grams are in %d kilograms?" to "%d \u0915\u093F\u0932\u094B\u0917\u094D\u0930\u093E\u092E \u092E\u0947\u0902 \u0915\u093F\u0924\u0928\u0947 \u0917\u094D\u0930\u093E\u092E \u0939\u094B\u0924\u0947 \u0939\u0948\u0902?",
        "How many seconds are in %d minutes?" to "%d \u092E\u093F\u0928\u091F \u092E\u0947\u0902 \u0915\u093F\u0924\u0928\u0947 \u0938\u0947\u0915\u0902\u0921 \u0939\u094B\u0924\u0947 \u0939\u0948\u0902?",
        "How many months are in %d years?" to "%d \u0938\u093E\u0932\u094B\u0902 \u092E\u0947\u0902 \u0915\u093F\u0924\u0928\u0947 \u092E\u0939\u0940\u0928\u0947 \u0939\u094B\u0924\u0947 \u0939\u0948\u0902?",
        // ── Phonics & reading ──
        "Trace the words" to "\u0936\u092C\u094D\u0926 \u091F\u094D\u0930\u0947\u0938 \u0915\u0930\u094B",
        "Listen and spell" to "\u0938\u0941\u0928\u094B \u0914\u0930 \u0938\u094D\u092A\u0947\u0932 \u0915\u0930\u094B",
        "Find the missing letter" to "\u091B\u0942\u091F\u093E \u0939\u0941\u0906 \u0905\u0915\u094D\u0937\u0930 \u0922\u0942\u0901\u0922\u094B",
        "Which letter comes after %s?" to "%s \u0915\u0947 \u092C\u093E\u0926 \u0915\u094C\u0928 \u0938\u093E \u0905\u0915\u094D\u0937\u0930 \u0906\u0924\u093E \u0939\u0948?",
        "Which letter comes before %s?" to "%s \u0938\u0947 \u092A\u0939\u0932\u0947 \u0915\u094C\u0928 \u0938\u093E \u0905\u0915\u094D\u0937\u0930 \u0906\u0924\u093E \u0939\u0948?",
        "Find the small letter for %s" to "%s \u0915\u093E \u091B\u094B\u091F\u093E \u0905\u0915\u094D\u0937\u0930 \u0922\u0942\u0901\u0922\u094B",
        "Which word starts with %s?" to "\u0915\u094C\u0928 \u0938\u093E \u0936\u092C\u094D\u0926 %s \u0938\u0947 \u0936\u0941\u0930\u0942 \u0939\u094B\u0924\u093E \u0939\u0948?",
        "Which comes first in ABC order?" to "ABC \u0915\u094D\u0930\u092E \u092E\u0947\u0902 \u092A\u0939\u0932\u0947 \u0915\u094C\u0928 \u0906\u0924\u093E \u0939\u0948?",
        // ── Shapes & maths ──
        "Which is the odd one out?" to "\u0915\u094C\u0928 \u0938\u093E \u0905\u0932\u0917 \u0939\u0948?",
        "How many corners does this shape have?" to "\u0907\u0938 \u0906\u0915\u093E\u0930 \u0915\u0947 \u0915\u093F\u0924\u0928\u0947 \u0915\u094B\u0928\u0947 \u0939\u0948\u0902?",
        "Which shape has the MOST sides?" to "\u0915\u093F\u0938 \u0906\u0915\u093E\u0930 \u0915\u0940 \u0938\u092C\u0938\u0947 \u091C\u093C\u094D\u092F\u093E\u0926\u093E \u092D\u0941\u091C\u093E\u090F\u0901 \u0939\u0948\u0902?",
        "What time will it be in %d minutes?" to "%d \u092E\u093F\u0928\u091F \u092C\u093E\u0926 \u0915\u094D\u092F\u093E \u0938\u092E\u092F \u0939\u094B\u0917\u093E?",
        "What time was it %d minutes ago?" to "%d \u092E\u093F\u0928\u091F \u092A\u0939\u0932\u0947 \u0915\u094D\u092F\u093E \u0938\u092E\u092F \u0925\u093E?",
        "Write in 24-hour time: %s" to "24-\u0918\u0902\u091F\u0947 \u0915\u0947 \u0938\u092E\u092F \u092E\u0947\u0902 \u0932\u093F\u0916\u094B: %s",
        "Spell what you hear" to "\u091C\u094B \u0938\u0941\u0928\u094B \u0909\u0938\u0947 \u0938\u094D\u092A\u0947\u0932 \u0915\u0930\u094B",
        "Round %d to the nearest 100" to "%d \u0915\u094B \u0928\u093F\u0915\u091F\u0924\u092E 100 \u0924\u0915 \u092A\u0942\u0930\u094D\u0923\u093E\u0902\u0915\u093F\u0924 \u0915\u0930\u094B",
        "What is %d%% of %d?" to "%2\$d \u0915\u093E %1\$d%% \u0915\u093F\u0924\u0928\u093E \u0939\u0948?",
        "Is %d a prime number?" to "\u0915\u094D\u092F\u093E %d \u090F\u0915 \u0905\u092D\u093E\u091C\u094D\u092F \u0938\u0902\u0916\u094D\u092F\u093E \u0939\u0948?",
        "A prime number can only be divided by 1 and itself." to "\u0905\u092D\u093E\u091C\u094D\u092F \u0938\u0902\u0916\u094D\u092F\u093E \u0915\u094B \u0938\u093F\u0930\u094D\u092B\u093C 1 \u0914\u0930 \u0916\u0941\u0926 \u0938\u0947 \u092D\u093E\u0917 \u0926\u0947 \u0938\u0915\u0924\u0947 \u0939\u0948\u0902\u0964",
        "Taking away a bigger number gives a minus number." to "\u092C\u0921\u093C\u0940 \u0938\u0902\u0916\u094D\u092F\u093E \u0918\u091F\u093E\u0928\u0947 \u092A\u0930 \u092E\u093E\u0907\u0928\u0938 \u0938\u0902\u0916\u094D\u092F\u093E \u0906\u0924\u0940 \u0939\u0948\u0964",
        "A %s has %d corners." to "%s \u0915\u0947 %d \u0915\u094B\u0928\u0947 \u0939\u094B\u0924\u0947 \u0939\u0948\u0902\u0964",
        "\uD83C\uDF1F Beautiful writing!" to "\uD83C\uDF1F \u092C\u0939\u0941\u0924 \u0938\u0941\u0902\u0926\u0930 \u0932\u093F\u0916\u093E\u0935\u091F!",
        "Get %d right in %d seconds to reach the next level. Press start when you are ready." to "\u0905\u0917\u0932\u0947 \u0932\u0947\u0935\u0932 \u0915\u0947 \u0932\u093F\u090F %2\$d \u0938\u0947\u0915\u0902\u0921 \u092E\u0947\u0902 %1\$d \u0938\u0939\u0940 \u0915\u0930\u094B\u0964 \u0924\u0948\u092F\u093E\u0930 \u0939\u094B \u0924\u094B \u0936\u0941\u0930\u0942 \u0926\u092C\u093E\u0913\u0964",
        // Quiz button labels
        "1 to 100" to "1 \u0938\u0947 100", "Tables" to "\u092A\u0939\u093E\u0921\u093C\u0947", "India" to "\u092D\u093E\u0930\u0924",
        "\u2716\uFE0F Tables" to "\u2716\uFE0F \u092A\u0939\u093E\u0921\u093C\u0947", "\uD83D\uDCAF Numbers 1\u2013100" to "\uD83D\uDCAF \u0938\u0902\u0916\u094D\u092F\u093E\u090F\u0901 1\u2013100",
        "\uD83C\uDDEE\uD83C\uDDF3 National Symbols" to "\uD83C\uDDEE\uD83C\uDDF3 \u0930\u093E\u0937\u094D\u091F\u094D\u0930\u0940\u092F \u092A\u094D\u0930\u0924\u0940\u0915",
        // ── Numbers, maths & national symbols ──
        "Table of %d" to "%d \u0915\u093E \u092A\u0939\u093E\u0921\u093C\u093E",
        "Tap the number you hear" to "\u091C\u094B \u0938\u0902\u0916\u094D\u092F\u093E \u0938\u0941\u0928\u094B \u0909\u0938\u0947 \u0926\u092C\u093E\u0913",
        "What number is between %d and %d?" to "%d \u0914\u0930 %d \u0915\u0947 \u092C\u0940\u091A \u0915\u094C\u0928 \u0938\u0940 \u0938\u0902\u0916\u094D\u092F\u093E \u0939\u0948?",
        "Which number goes in the ? box?" to "? \u0935\u093E\u0932\u0947 \u0916\u093E\u0928\u0947 \u092E\u0947\u0902 \u0915\u094C\u0928 \u0938\u0940 \u0938\u0902\u0916\u094D\u092F\u093E \u0906\u090F\u0917\u0940?",
        "Each row goes up by 10." to "\u0939\u0930 \u092A\u0902\u0915\u094D\u0924\u093F 10 \u092C\u0922\u093C\u0924\u0940 \u0939\u0948\u0964",
        "Which number is %s?" to "%s \u0915\u094C\u0928 \u0938\u0940 \u0938\u0902\u0916\u094D\u092F\u093E \u0939\u0948?",
        "How do we write %d in words?" to "%d \u0915\u094B \u0936\u092C\u094D\u0926\u094B\u0902 \u092E\u0947\u0902 \u0915\u0948\u0938\u0947 \u0932\u093F\u0916\u0924\u0947 \u0939\u0948\u0902?",
        "is India's national \u2026" to "\u092D\u093E\u0930\u0924 \u0915\u093E \u0930\u093E\u0937\u094D\u091F\u094D\u0930\u0940\u092F \u2026 \u0939\u0948",
        // ── Home-screen layout ──
        "Drag icons to move them" to "\u0906\u0907\u0915\u0928 \u0916\u0940\u0902\u091A\u0915\u0930 \u091C\u0917\u0939 \u092C\u0926\u0932\u094B",
        "Done" to "\u0939\u094B \u0917\u092F\u093E", "Arrange icons" to "\u0906\u0907\u0915\u0928 \u0938\u091C\u093E\u090F\u0901",
        "Child can move icons" to "\u092C\u091A\u094D\u091A\u093E \u0906\u0907\u0915\u0928 \u0939\u093F\u0932\u093E \u0938\u0915\u0924\u093E \u0939\u0948",
        "Reset icon layout" to "\u0906\u0907\u0915\u0928 \u0915\u094D\u0930\u092E \u0930\u0940\u0938\u0947\u091F \u0915\u0930\u0947\u0902",
        "Put all icons back in the original order?" to "\u0938\u092D\u0940 \u0906\u0907\u0915\u0928 \u092A\u0939\u0932\u0947 \u0935\u093E\u0932\u0947 \u0915\u094D\u0930\u092E \u092E\u0947\u0902 \u0935\u093E\u092A\u0938 \u0930\u0916\u0947\u0902?",
        "Get %d right in %d seconds!" to "%2\$d \u0938\u0947\u0915\u0902\u0921 \u092E\u0947\u0902 %1\$d \u0938\u0939\u0940 \u0915\u0930\u094B!",
    )

}
