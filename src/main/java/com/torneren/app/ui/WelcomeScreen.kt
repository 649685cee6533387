/*
 * Renders the signed-out welcome screen and passes every user choice to AppViewModel. On each
 * recomposition it reads vm.accountBusy, vm.canDeleteDeviceData and vm.legacyImport to decide
 * which controls are enabled and which dialogs appear. The local confirmDelete flag adds a
 * confirmation step before deleteDeviceData runs. The import dialog is shown whenever legacyImport
 * is non-null, and each of its buttons answers through answerLegacyImport. Nothing here clears
 * legacyImport, so the dialog closes only once the view model changes that value.
 */
package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torneren.app.AppViewModel
import com.torneren.app.net.LegacyImportChoice
import com.torneren.app.t

/**
 * Welcome screen with the sign-in entry point ([AppViewModel.signInWithGoogle]).
 * It may offer to import data that already exists on this device into the
 * account, and to delete the data on this device.
 */
@Composable
fun WelcomeScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    // The context is read during composition because signInWithGoogle needs one, and the click
    // lambda captures it.
    val ctx = LocalContext.current
    // remember keeps the flag across recompositions, but it resets if the screen leaves
    // composition, so an open delete confirmation would not survive that.
    var confirmDelete by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            buildAnnotatedString {
                // Only "Torne" gets the accent colour and extra-bold weight; "Ren" keeps the
                // default style at the same 40sp size.
                withStyle(SpanStyle(color = Color(0xFFC8F135), fontWeight = FontWeight.ExtraBold)) { append("Torne") }
                append("Ren")
            },
            fontSize = 40.sp,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            t("Your training plans, workouts and profile – the same on your phone and your computer."),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(36.dp))
        // While accountBusy is true the button is disabled and its label switches to the
        // signing-in text, so a second tap cannot start another sign-in.
        Button(
            onClick = { vm.signInWithGoogle(ctx) },
            enabled = !vm.accountBusy,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) {
            Text(
                if (vm.accountBusy) t("Signing in…") else t("Sign in with Google"),
                fontSize = 16.sp,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            t("You can choose whether to add data already on this device when you sign in."),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        PrivacyLink()
        // When the view model reports no deletable device data, the delete entry is removed
        // entirely rather than shown disabled.
        if (vm.canDeleteDeviceData) {
            TextButton(onClick = { confirmDelete = true }, enabled = !vm.accountBusy) {
                Text(t("Delete data from this device"))
            }
        }
    }

    // Offer to import data found on this device; the cancel button gets the
    // initial focus.
    vm.legacyImport?.let { (data, email) ->
        val cancelFocus = remember { FocusRequester() }
        // Dismissing the dialog, for example by back or an outside tap, sends CANCEL, the same
        // answer as the Cancel button.
        AlertDialog(
            onDismissRequest = { vm.answerLegacyImport(LegacyImportChoice.CANCEL) },
            title = { Text(t("Data on this device from before you signed in")) },
            text = {
                Text(data.labels().joinToString("\n"))
            },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // t fills the {0} placeholder with the email taken from legacyImport, so the
                    // label names the target account.
                    TextButton(onClick = { vm.answerLegacyImport(LegacyImportChoice.ADD) }) {
                        // The label names the account the data would be added to.
                        Text(t("Add to {0}'s account", email))
                    }
                    TextButton(onClick = { vm.answerLegacyImport(LegacyImportChoice.DELETE) }) {
                        Text(t("Delete from this device"))
                    }
                    // The requester is attached here, and the LaunchedEffect below asks for focus.
                    // Because cancelFocus is remembered, the effect key stays stable and focus is
                    // requested once per showing, not on every recomposition.
                    TextButton(
                        onClick = { vm.answerLegacyImport(LegacyImportChoice.CANCEL) },
                        modifier = Modifier.focusRequester(cancelFocus),
                    ) { Text(t("Cancel")) }
                }
                LaunchedEffect(cancelFocus) { cancelFocus.requestFocus() }
            },
        )
    }

    if (confirmDelete) {
        // The confirm button clears confirmDelete before calling deleteDeviceData, so the dialog
        // closes however deletion turns out. Cancel and dismiss only clear the flag.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(t("Delete data from this device")) },
            text = {
                Text(t("Delete all local account data and ride files from this device? This cannot be undone."))
            },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; vm.deleteDeviceData() }) {
                    Text(t("Delete"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(t("Cancel")) }
            },
        )
    }
}
