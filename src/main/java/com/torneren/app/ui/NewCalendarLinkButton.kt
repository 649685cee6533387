/*
 * Shows the confirm button of the new-link prompt. A click closes the prompt through the shared
 * confirmNewLink flag, then launches CopyNewCalendarLink in the given scope, because that copy
 * step suspends and cannot run inside the click handler.
 */
package com.torneren.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import com.torneren.app.AppViewModel
import com.torneren.app.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NewCalendarLinkButton(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val clipboard: ClipboardManager,
    private val confirmNewLink: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(scope, vm, clipboard) {
                {
                    // The flag is cleared before the launch, so the prompt closes at once, even
                    // while the link request is still suspended.
                    confirmNewLink.value = false
                    scope.launch { CopyNewCalendarLink(vm, clipboard)() }
                    // Gives the lambda a Unit result instead of the Job returned by launch, so it
                    // fits the onClick type.
                    Unit
                }
            },
            content = { Text(t("New calendar link")) },
        )
    }
}
