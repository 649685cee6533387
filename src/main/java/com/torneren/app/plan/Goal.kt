package com.torneren.app.plan

/** Goal types, mirroring the wire names. */
enum class Goal(val wireName: String) {
    FTP("ftp"),
    BASE("base"),
    /**
     * Wire name has no underscore, so serialize via wireName, not name.lowercase().
     */
    GRAN_FONDO("granfondo"),
    CLIMBING("climbing"),
    RACING("racing"),
    FITNESS("fitness"),
}
