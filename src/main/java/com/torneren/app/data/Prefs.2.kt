package com.torneren.app.data

import java.io.File
import java.io.IOException
import java.time.LocalDate

/**
 * A new FTP is only a step when it differs from the last recorded step,
 * and a second measurement on the same day replaces the first.
 */
fun List<FtpEntry>.recordFtp(ftp: Int, today: LocalDate): List<FtpEntry> {
    if (lastOrNull()?.ftp == ftp) return this
    // A same-day entry is replaced; if the previous step already equals ftp, today's entry is
    // simply dropped.
    val base = if (lastOrNull()?.date == today.toString()) dropLast(1) else this
    return if (base.lastOrNull()?.ftp == ftp) base
    else base + FtpEntry(today.toString(), ftp)
}

/** Delete an account's file, but never report success when it survived. */
fun File.deleteAccountFile() {
    if (exists() && !deleteRecursively()) {
        throw IOException("Account file could not be deleted: $name")
    }
}
