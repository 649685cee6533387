package com.torneren.app

import android.content.Context
import java.io.File
import java.time.Instant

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

    /** The log and the crash reports can name the account, so they go with its data. */
    @Synchronized
    fun clearAccountData() {
        dir?.listFiles()?.forEach { it.delete() }
    }
}
