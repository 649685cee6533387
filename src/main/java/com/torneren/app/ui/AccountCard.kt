/*
 * Renders the account card, which shows either a signed-in view (sync status, sync, sign-out and
 * delete actions) or a sign-in prompt, based on state read from AppViewModel. While vm.accountBusy
 * is true, every account action button is disabled, and each tap only forwards to a view-model
 * method. Account deletion goes through a local confirmation flag, and deleteAccount runs only
 * from that dialog's confirm button. SignOutWarning shows its own dialog whenever the view model
 * exposes a non-null count, and passes the choice back through answerSignOut.
 */
package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.t

/** Privacy policy URL in the app's current language. */
fun privacyUrl(): String {
    // The language comes only from Tr.polish: Polish when it is true, English in every other case.
    val lang = if (Tr.polish) "pl" else "en"
    return "https://privacy.example/privacy?lang=$lang"
}

/** Link to the privacy policy. */
@Composable
fun PrivacyLink() {
    // The context is captured during composition because the click lambda runs outside
    // composition, where composition locals can't be read.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    TextButton(onClick = {
        try {
            // startActivity throws when no activity can handle the VIEW intent, so the catch
            // swallows any Throwable and a tap can't crash the screen.
            ctx.startActivity(
                android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(privacyUrl()),
                ),
            )
        } catch (_: Throwable) {
            // No browser available — ignore.
        }
    }) { Text(t("Privacy policy")) }
}

@Composable
fun AccountCard(vm: AppViewModel) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // rememberSaveable keeps the confirmation dialog open across configuration changes, so a
    // pending delete confirmation isn't silently dropped.
    var deleting by rememberSaveable { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(t("TorneRen account"), style = MaterialTheme.typography.titleMedium)
            // An empty accountEmail counts as signed out, and any non-empty value selects the
            // signed-in branch.
            if (vm.accountEmail.isNotEmpty()) {
                Text(
                    t("Signed in as {0} ✓", vm.accountEmail),
                )
                Text(
                    t("Your profile and training plans are kept the same on every device you sign in on."),
                    style = MaterialTheme.typography.bodySmall,
                )
                // A null syncStatus falls back to the generic syncing text.
                Text(
                    vm.syncStatus ?: t("Syncing…"),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { vm.syncNow() }, enabled = !vm.accountBusy) {
                        Text(t("Sync now"))
                    }
                    OutlinedButton(onClick = { vm.signOut() }, enabled = !vm.accountBusy) {
                        Text(t("Sign out"))
                    }
                }
                // Irreversible — always hard-gated behind a dialog.
                TextButton(
                    onClick = { deleting = true },
                    enabled = !vm.accountBusy,
                ) { Text(t("Delete account"), color = MaterialTheme.colorScheme.error) }
            } else {
                Text(
                    t("Sign in to keep your profile and training plans the same on your phone and computer. Choose your Google account to continue."),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The composition's context is handed to the view model along with the sign-in
                // request.
                Button(
                    onClick = { vm.signInWithGoogle(ctx) },
                    enabled = !vm.accountBusy,
                ) { Text(t("Sign in with Google")) }
            }
            // This line sits outside the if/else, so the privacy link appears both signed in and
            // signed out.
            PrivacyLink()
        }
    }

    // The dialog is composed outside the Card. Confirm clears the flag before calling
    // deleteAccount so the dialog closes at once, while dismissing or Cancel only clears the flag.
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            confirmButton = {
                TextButton(onClick = {
                    deleting = false
                    vm.deleteAccount()
                }) { Text(t("Delete"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { deleting = false }) { Text(t("Cancel")) }
            },
            title = { Text(t("Delete account")) },
            text = {
                Text(
                    t("This permanently deletes your account and every plan and ride synced under it. This cannot be undone.")
                )
            },
        )
    }
}

/** Confirm before a sign-out that would drop data not yet synced. */
@Composable
fun SignOutWarning(vm: AppViewModel) {
    // A null signOutWarning returns before any dialog is built. Once the view model clears the
    // value, the next recomposition drops the dialog.
    val n = vm.signOutWarning ?: return
    // Focus starts on the dismiss button.
    val cancel = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = { vm.answerSignOut(false) },
        confirmButton = {
            TextButton(onClick = { vm.answerSignOut(true) }) {
                Text(t("Erase from device"), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
                TextButton(
                    onClick = { vm.answerSignOut(false) },
                    modifier = Modifier.focusRequester(cancel),
                ) { Text(t("Keep") + " (↵)") }
                LaunchedEffect(cancel) {
                    // The LaunchedEffect is keyed on the remembered requester, so it runs once per
                    // showing, after the Keep button carrying the focusRequester modifier has been
                    // composed.
                    cancel.requestFocus()
                }
            },
        title = { Text(t("Unsynced plans")) },
        text = {
            val msg = when (n) {
                // Zero is its own case: n = 0 gives the generic lost-changes text, n = 1 the
                // singular sentence, and n = 3 fills {0} with 3.
                0 -> t("Some changes could not be synced and will disappear from this device.")
                1 -> t("1 ride is not on your account yet and will disappear from this device")
                else -> t("{0} rides are not on your account yet and will disappear from this device", n)
            }
            Text(msg)
        },
    )
}
