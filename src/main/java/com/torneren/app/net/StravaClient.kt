package com.torneren.app.net

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/** The multipart request for a TCX activity upload – runs get
 *  sport_type Run. */
internal fun activityUploadBody(file: File, name: String, sport: String): MultipartBody =
    MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("data_type", "tcx")
        .addFormDataPart("name", name)
        .addFormDataPart("trainer", "1")
        .apply { if (sport == "run") addFormDataPart("sport_type", "Run") }
        .addFormDataPart("file", file.name, file.asRequestBody("application/xml".toMediaType()))
        .build()

/** True when a signed-in user's returned state matches the pending "state|email". */
internal fun matchesStravaAuthorization(pending: String, state: String?, email: String, signedIn: Boolean): Boolean =
    signedIn && !state.isNullOrEmpty() && email.isNotEmpty() && pending == "$state|$email"

/** Statuses 400 and 409 count as a refused old token. */
internal fun oldTokenRefused(code: Int): Boolean = code == 400 || code == 409
