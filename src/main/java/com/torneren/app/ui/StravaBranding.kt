package com.torneren.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.torneren.app.R
import com.torneren.app.t

/** Strava's brand orange, used for the "View on Strava" text link. */
val StravaOrange = Color(0xFFFC5200)

/**
 * The "Connect with Strava" button image, 48dp high; tapping it calls [onClick].
 */
@Composable
fun ConnectWithStravaButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clickable comes after height, so the touch area is the 48dp-high image.
    Image(
        painter = painterResource(R.drawable.btn_strava_connect_with_orange),
        contentDescription = t("Connect with Strava"),
        modifier = modifier
            .height(48.dp)
            .clickable(role = Role.Button, onClick = onClick)
    )
}

/**
 * The white "Compatible with Strava" logo, 18dp high.
 */
@Composable
fun CompatibleWithStravaLogo(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.api_logo_compatible_with_strava_white),
        contentDescription = t("Compatible with Strava"),
        modifier = modifier.height(18.dp)
    )
}

/**
 * Link to the activity on strava.com, opened with an ACTION_VIEW intent. A failure to
 * start the activity is ignored.
 */
@Composable
fun ViewOnStravaLink(activityId: Long, modifier: Modifier = Modifier) {
    // LocalContext is read during composition because the click lambda below is not composable and
    // cannot read it.
    val context = LocalContext.current
    Text(
        text = "View on Strava",
        modifier = modifier.clickable(role = Role.Button) {
            // If no installed app can open the link, startActivity throws; runCatching swallows it
            // and the tap does nothing.
            runCatching {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.strava.com/activities/$activityId")
                    )
                )
            }
        },
        color = StravaOrange,
        fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.Underline,
    )
}
