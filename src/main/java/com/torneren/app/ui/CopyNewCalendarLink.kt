/*
 * Asks for a calendar link with the flag true; a non-null result is copied to the clipboard and a
 * message says the old link no longer works. A null result does nothing.
 */
package com.torneren.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.torneren.app.AppViewModel
import com.torneren.app.t

class CopyNewCalendarLink(
    private val vm: AppViewModel,
    private val clipboard: ClipboardManager,
) {
    suspend operator fun invoke() {
        vm.calendarLink(true)?.let {
            clipboard.setText(AnnotatedString(it))
            vm.message = t("New calendar link copied – the old one no longer works. Paste the new one in your calendar.")
        }
    }
}
