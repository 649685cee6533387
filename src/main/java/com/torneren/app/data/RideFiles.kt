package com.torneren.app.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/** Per-account persisted ride files. Each account gets a folder named by the SHA-256 of its
 *  e-mail; rides in the shared legacy folder are still found and get moved into it. */
class RideFiles(
    private val legacy: File,
    private val owner: () -> String,
) {
    private val archive = File(legacy.parentFile, "ride-files")

    private fun folder(email: String): File? = email.takeIf { it.isNotBlank() }?.let { account ->
        val key = MessageDigest.getInstance("SHA-256")
            .digest(account.trim().lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }
        File(archive, key)
    }

    fun tcx(id: String, email: String = owner()): File {
        require(validId(id))
        val old = File(legacy, "$id.tcx")
        // Prefers the account copy. The legacy file is returned only while it exists and the
        // account copy does not, so unmoved rides are still found.
        return folder(email)?.let { File(it, "$id.tcx").let { file -> if (file.exists() || !old.exists()) file else old } } ?: old
    }

    fun saveTcx(id: String, contents: String) {
        tcx(id).apply {
            parentFile?.mkdirs()
            writeText(contents)
        }
    }

    fun retainedRideIds(email: String): Set<String> =
        folder(email)?.listFiles().orEmpty().filter { it.extension == "tcx" }.mapTo(mutableSetOf()) { it.nameWithoutExtension }

    fun hasKeptFiles(): Boolean =
        archive.listFiles().orEmpty().any { it.listFiles().orEmpty().isNotEmpty() } ||
            legacy.listFiles().orEmpty().any { it.extension.equals("tcx", true) }

    fun clearSession(email: String, deleteFiles: Boolean, all: Boolean = false, discarded: Set<String> = emptySet()) {
        val owned = folder(email)
        if (all) {
            archive.deleteAccountFile()
        } else if (deleteFiles) {
            owned?.deleteAccountFile()
        } else {
            // Remove only the discarded rides; other retained rides stay.
            discarded.filter { validId(it) }.forEach { delete(it, email) }
        }
        // Throws if the legacy folder cannot be listed. The listing is taken before any rides are
        // moved.
        val files = checkNotNull(legacy.listFiles())
        if (owned != null && !deleteFiles && !all) {
            // Move legacy rides into the departing account's folder before the legacy folder is cleared.
            val recordings = files.filter { it.isFile && it.extension.equals("tcx", true) }
            // The account folder is created only when there are rides to move.
            if (recordings.isNotEmpty()) owned.mkdirs()
            recordings.forEach { Files.move(it.toPath(), File(owned, it.name).toPath(), StandardCopyOption.REPLACE_EXISTING) }
            // JSON files follow their ride if the account's folder has no copy yet.
            files.forEach { if (it.isFile && it.extension == "json" && File(owned, "${it.nameWithoutExtension}.tcx").exists() && !File(owned, it.name).exists()) Files.move(it.toPath(), File(owned, it.name).toPath(), StandardCopyOption.REPLACE_EXISTING) }
        }
        // The legacy folder is emptied in every mode, after any moves.
        checkNotNull(legacy.listFiles()).forEach(File::deleteAccountFile)
    }

    fun delete(id: String, email: String = owner()) {
        require(validId(id))
        File(legacy, "$id.tcx").deleteAccountFile()
        folder(email)?.let { directory ->
            File(directory, "$id.tcx").deleteAccountFile()
            File(directory, "$id.json").deleteAccountFile()
        }
    }

    companion object {
        /**
         * An id must be a single file name. Separators, NUL, "." and ".." would point outside the
         * ride folder.
         */
        fun validId(id: String): Boolean = id.isNotBlank() && id != "." && id != ".." &&
            id.none { it == '/' || it == '\\' || it == '\u0000' }
    }
}
