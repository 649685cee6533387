package com.torneren.app

import android.content.Context
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CancellationException

/**
 * The app's log, kept in its files, and the crash reports that the default uncaught-exception
 * handler writes there. A crash report stays until it is sent or discarded.
 */
object AppLog {
    private const val MAX_LOG_BYTES = 256 * 1024
    private var dir: File? = null

    fun init(context: Context) {
        dir = File(context.filesDir, "logs").apply { mkdirs() }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                File(dir, "crash-${System.currentTimeMillis()}.txt")
                    .writeText(readLog() + "\n" + e.stackTraceToString())
            }
            previous?.uncaughtException(thread, e)
        }
    }

    fun info(message: String) = write("I", message)

    fun error(message: String, error: Throwable? = null) =
        write("E", message + (error?.let { "\n" + it.stackTraceToString() } ?: ""))

    @Synchronized
    private fun write(level: String, message: String) {
        val log = File(dir ?: return, "app.log")
        runCatching {
            // The older half is dropped once the log reaches its size limit.
            if (log.length() > MAX_LOG_BYTES) log.writeText(log.readText().takeLast(MAX_LOG_BYTES / 2))
            log.appendText("${Instant.now()} $level $message\n")
        }
    }

    @Synchronized
    internal fun readLog(): String = runCatching { File(dir, "app.log").readText() }.getOrDefault("")

    internal fun crashes(): List<File> =
        dir?.listFiles { f -> f.name.startsWith("crash-") }?.sortedBy { it.name }.orEmpty()

    fun hasPendingCrash(): Boolean = crashes().isNotEmpty()

    fun hasCrashSince(ms: Long): Boolean = crashes().any { it.lastModified() > ms }

    fun discardCrashes() = crashes().forEach { it.delete() }

    /**
     * Sends one report ("crash" or "log") to the account server and returns the reference number
     * it got. Handed in by whoever creates the account client (its sendReport).
     */
    var sender: (suspend (kind: String, text: String) -> String)? = null

    /**
     * Sends the pending crash reports, oldest first, deleting each once the server has it.
     * Returns false when one could not be sent; it and the later ones stay for the next try.
     */
    suspend fun sendPendingCrash(): Boolean {
        val send = sender ?: return false
        for (crash in crashes()) {
            try {
                send("crash", crash.readText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error("Could not send a crash report", e)
                return false
            }
            crash.delete()
        }
        return true
    }

    /** Sends the log and returns the reference number the server gave it. */
    suspend fun sendLog(): String = checkNotNull(sender)("log", readLog())

    /** The log and the crash reports can name the account, so they go with its data. */
    @Synchronized
    fun clearAccountData() {
        dir?.listFiles()?.forEach { it.delete() }
    }
}

/** Sends the log and hands its reference number to [onSent]; a failure shows as the view model's message. */
internal suspend fun uploadLog(onSent: (String) -> Unit, vm: AppViewModel) {
    runCatching { AppLog.sendLog() }.onSuccess(onSent).onFailure { vm.message = it.message }
}
