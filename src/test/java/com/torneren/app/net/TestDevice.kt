package com.torneren.app.net

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.torneren.app.data.FeelRepo
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Prefs
import com.torneren.app.data.RideRecord
import com.torneren.app.data.WellnessRepo
import com.torneren.app.stubs.StubServer
import com.torneren.app.workout.Summary
import com.torneren.app.workout.WorkoutRepo
import java.io.File

/**
 * One device in a test: its own preferences and files, with the account, Strava and data classes
 * built as the app builds them, their clients sent to [server].
 */
internal class TestDevice(private val server: StubServer, name: String) {
    private val app: Application = ApplicationProvider.getApplicationContext()
    val context: Context = object : ContextWrapper(app) {
        override fun getSharedPreferences(file: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("$name-$file", mode)
        override fun getFilesDir() = File(app.filesDir, name).apply { mkdirs() }
    }
    val http = server.client()
    val prefs = Prefs(context)
    val account = AccountClient(prefs, http)
    val strava = StravaClient(prefs, { http }, { http })
    val history = HistoryRepo(context) { prefs.accountOwner }
    val feels = FeelRepo(context)
    val wellness = WellnessRepo(context.filesDir)
    val workouts by lazy { WorkoutRepo(context.filesDir) }
    val items by lazy { ItemSync(context, history, workouts, wellness, feels) }

    /** Browser sign-in: the app's URI, the page with the e-mail filled in, the redirect's grant. */
    suspend fun signIn(email: String, confirmLoss: suspend (Int) -> Boolean = { false }): Boolean {
        val page = account.signInUri().buildUpon().appendQueryParameter("email", email).build()
        val back = Uri.parse(server.open(page.toString()))
        return account.finish(checkNotNull(back.getQueryParameter("grant")), confirmLoss)
    }

    fun ride(id: String, start: Long = 1_700_000_000L) = RideRecord(
        id, "Ride $id", start, Summary(3600, 200, 210, 400, 140, 170, 88, 720, 80, 30.0), uploaded = false,
    ).also { history.save(it) }
}
