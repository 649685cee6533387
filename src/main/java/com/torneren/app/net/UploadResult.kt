package com.torneren.app.net

/** What an upload answered – a message plus the activity id, if any. */
class UploadResult(val message: String, val activityId: Long?)
