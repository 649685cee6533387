/*
 * Asks the view model for the calendar link; when one comes back it is copied to the clipboard and
 * a message explains how to subscribe. A null link leaves both the clipboard and the message
 * unchanged.
 */
package com.torneren.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.torneren.app.AppViewModel
import com.torneren.app.t

class CopyCalendarLink(
    private val vm: AppViewModel,
    private val clipboard: ClipboardManager,
) {
    suspend operator fun invoke() {
        vm.calendarLink()?.let {
            clipboard.setText(AnnotatedString(it))
            vm.message = t("Calendar link copied. In Google Calendar: Other calendars → + → From URL, and paste it.")
        }
    }
}
