package com.torneren.app.data

/** One FTP test result. */
data class FtpEntry(val date: String, val ftp: Int)
