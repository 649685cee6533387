/*
 * Shows a Cancel text button that only sets the shared confirmNewLink flag to false, which closes
 * the new-link prompt. The click lambda is remembered once, so it is not rebuilt on recomposition.
 */
package com.torneren.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torneren.app.t

class ConfirmDismissButton(
    private val confirmNewLink: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember {
                {
                    confirmNewLink.value = false
                }
            },
            content = { Text(t("Cancel")) },
        )
    }
}
