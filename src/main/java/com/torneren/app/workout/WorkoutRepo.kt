package com.torneren.app.workout

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.torneren.app.data.deleteAccountFile
import com.torneren.app.t
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException

/** Workouts the user brought themselves (.zwo → files/workouts/) plus the built-in library. */
class WorkoutRepo(
    dataDir: File,
    private val resolver: ContentResolver? = null,
) {
    constructor(context: Context) : this(context.filesDir, context.contentResolver)

    /**
     * Created at construction, so the later listFiles calls only return null on I/O failure.
     */
    private val dir = File(dataDir, "workouts").apply { mkdirs() }
    private val builtIn = WorkoutLibrary.all

    fun list(): List<Workout> {
        // Newest imports come first. Files that fail to parse are silently left out, not deleted.
        val imported = dir.listFiles().orEmpty()
            .filter { it.extension.equals("zwo", ignoreCase = true) }
            .sortedByDescending { it.lastModified() }
            .mapNotNull { f -> runCatching { f.inputStream().use { parseZwo(it, f.nameWithoutExtension) }.copy(file = f) }.getOrNull() }
        return imported + builtIn
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun importZwo(uri: Uri): Workout {
        // Without a resolver, as with the File-only constructor, every import fails here.
        val bytes = resolver?.openInputStream(uri)?.use { it.readBytes() }
            ?: error(t("Cannot open the file"))
        // Parsing happens before anything is written, so a file that fails to parse leaves nothing
        // in the folder.
        val workout = parseZwo(bytes.inputStream(), "Workout", true)
        // "Over/Under #3!" becomes "OverUnder 3". A name with no usable characters becomes
        // "workout".
        val safe = workout.name.replace(Regex("""[^\p{L}\p{N} _-]"""), "").trim().take(40).ifEmpty { "workout" } // p{L}: names in any language
        // The timestamp suffix keeps two imports with the same name from overwriting each other.
        val file = File(dir, "$safe-${System.currentTimeMillis()}.zwo")
        file.writeBytes(bytes)
        return workout.copy(file = file)
    }

    fun delete(workout: Workout) {
        // Does nothing for a workout whose file is null.
        workout.file?.delete()
    }

    /** Deletes every imported workout via [deleteAccountFile]; fails if the folder can't be listed. */
    fun clearImported() {
        (dir.listFiles() ?: error("Workout files could not be listed"))
            .filter { it.extension.equals("zwo", ignoreCase = true) }
            .forEach { it.deleteAccountFile() }
    }

    /** The imported .zwo files. */
    fun importedFiles(): List<File> =
        dir.listFiles().orEmpty().filter { it.extension.equals("zwo", ignoreCase = true) }

    /** A file with the given name in the imported-workouts folder. */
    fun importedFile(name: String): File =
        File(dir, name)
}
