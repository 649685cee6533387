/*
 * Checks the global Tr translator in English and Polish: placeholder filling, plural forms, day
 * names, week labels, ride titles, the English fallback for keys without a Polish entry, and how
 * "auto" follows the default Locale. Because Tr and the default Locale are shared by all tests,
 * the After method restores the device locale and English.
 */
package com.torneren.app

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrTest {
    /**
     * Captured as the instance is built, before the test changes the default, so english() can
     * restore it.
     */
    private val device = Locale.getDefault()

    @After
    fun english() {
        Locale.setDefault(device)
        Tr.setLanguage("en")
    }

    @Test
    fun textsInEnglishAndPolish() {
        Tr.setLanguage("en")
        assertEquals("Ride Endurance 30 today", t("Ride {0} today", "Endurance 30"))
        // English has two forms, one for a count of 1 and one for every other count.
        assertEquals(listOf("1 week", "3 weeks"), listOf(1, 3).map { Tr.count(it, "week", "weeks") })
        assertEquals("Wednesday", Tr.dayTo(2))

        Tr.setLanguage("pl")
        assertEquals("Pojedź dziś Endurance 30", t("Ride {0} today", "Endurance 30"))
        // Polish uses "tydzień" for 1, "tygodnie" for counts ending in 2–4 except 12–14 (3 and
        // 22), and "tygodni" for the rest (5 and 12).
        assertEquals(
            listOf("1 tydzień", "3 tygodnie", "5 tygodni", "12 tygodni", "22 tygodnie"),
            listOf(1, 3, 5, 12, 22).map { Tr.count(it, "week", "weeks") },
        )
        // A described workout: the pattern's [0] group is translated in turn, {n} groups are kept.
        assertEquals(
            "3 × 15 min na 85% FTP, przerwy 5 min. Potem jazda wytrzymałościowa na 65% FTP – razem 1:30 h.",
            t("3 × 15 min at 85% FTP, 5 min recoveries. Then endurance riding at 65% FTP to make it a 1:30 ride."),
        )
        assertEquals(listOf("Budowanie 2", "Taper + test", "Regeneracja"), listOf("Build 2", "Taper + test", "Recovery").map(Tr::weekLabel))
        // Index 2 is Wednesday, as in English above; Polish gives the accusative form "środę"
        // instead of "środa".
        assertEquals("środę", Tr.dayTo(2))
        assertEquals(listOf("Sweet spot 3x12", "Jazda swobodna"), listOf("Sweet Spot 3x12", "Free ride").map(Tr::rideTitle))
        // Keys without a Polish entry stay English.
        assertEquals("Notes", t("Notes"))

        // "auto" reads the default Locale when setLanguage is called, so the default is set before
        // each call.
        Locale.setDefault(Locale("pl", "PL"))
        Tr.setLanguage("auto")
        assertTrue(Tr.polish)
        Locale.setDefault(Locale.US)
        Tr.setLanguage("auto")
        assertEquals(Locale.ENGLISH, Tr.locale)
    }
}
