package com.torneren.app

import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

/**
 * The interface language. English text is the key itself; Polish comes from [TrPl].
 */
object Tr {
    var polish = false
        private set

    val locale: Locale get() = if (polish) Locale("pl", "PL") else Locale.ENGLISH

    /** "auto" follows the device locale; "pl" is Polish; anything else is English. */
    fun setLanguage(code: String) {
        polish = if (code == "auto") Locale.getDefault().language == "pl" else code == "pl"
    }

    /** Polish text for [key]: a table entry, or a description pattern whose `[n]` is translated in turn. */
    internal fun polishOf(key: String): String? {
        TrPl.texts[key]?.let { return it }
        for ((pattern, template) in TrPl.descriptions) {
            val match = pattern.matchEntire(key) ?: continue
            val groups = match.groupValues.drop(1)
            return Regex("""\[(\d+)]|\{(\d+)}""").replace(template) {
                val (translated, literal) = it.destructured
                if (translated.isNotEmpty()) groups[translated.toInt()].let { g -> polishOf(g) ?: g }
                else groups[literal.toInt()]
            }
        }
        return null
    }

    /** "1 week", "3 weeks"; in Polish the form follows the number (tydzień, tygodnie, tygodni). */
    fun count(n: Int, one: String, many: String): String {
        val forms = TrPl.forms[many]
        if (!polish || forms == null) return "$n ${if (n == 1) one else many}"
        val few = n % 10 in 2..4 && n % 100 !in 12..14
        return "$n ${if (n == 1) forms.first else if (few) forms.second else forms.third}"
    }

    /** A ride title is a workout name: the name itself, or its leading category word translated. */
    fun rideTitle(title: String): String {
        if (!polish) return title
        polishOf(title)?.let { return it }
        val head = title.substringBeforeLast(' ', "")
        val name = TrPl.categories[head] ?: TrPl.texts[head] ?: return title
        return name + title.substring(head.length)
    }

    /** The weekday to move something to, from Monday = 0 ("Wednesday", in Polish "środę"). */
    fun dayTo(day: Int): String =
        if (polish) TrPl.daysTo[day] else DayOfWeek.of(day + 1).getDisplayName(TextStyle.FULL, Locale.ENGLISH)

    /** A plan week label such as "Build 2", with its phase name translated. */
    fun weekLabel(label: String): String {
        if (!polish) return label
        TrPl.weekLabels[label]?.let { return it }
        val phase = label.substringBeforeLast(' ', "")
        return TrPl.weekLabels[phase]?.let { it + label.substring(phase.length) } ?: label
    }

    /** A workout category name. */
    fun category(name: String): String = if (polish) TrPl.categories[name] ?: t(name) else name
}

/** [key] in the interface language, with `{0}`, `{1}`… filled from [args]. */
fun t(key: String, vararg args: Any?): String {
    var text = if (Tr.polish) Tr.polishOf(key) ?: key else key
    args.forEachIndexed { i, arg -> text = text.replace("{$i}", arg.toString()) }
    return text
}

fun String.t(): String = t(this)
