/*
 * Draws a row of equal-width tabs, each an icon above a text label, and reports taps through
 * onSelect with the tab's index. Labels come from passing each entry of tabs through t, and one
 * shared font size is worked out so the widest label fits a single tab's width. Only the tab at
 * index selected gets the container background, the stronger text colour and the SemiBold weight.
 */
package com.torneren.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxWithConstraintsScope.TabBarRowContent(
    selected: Int,
    colors: ColorScheme,
    onSelect: (Int) -> Unit,
) {
    // Order matches tabs, so labels[index] below pairs each label with its icon.
    val labels = tabs.map { t(it.second) }
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Each tab gets an equal share of the width, e.g. 360dp over 5 tabs gives 72dp, leaving 68dp
    // for text.
    val tabWidth = maxWidth / tabs.size
    val horizontalPadding = 4.dp
    val maxTextWidth = tabWidth - horizontalPadding
    // Converted to pixels because measured text widths are in pixels; at density 2, 68dp is 136px
    // of room.
    val room = with(density) { maxTextWidth.toPx() }

    // Shrink the label font in half-point steps until the widest label fits one tab, down to 7sp.
    val fontSize = remember(labels, room) {
        // Starts at 11sp; once size reaches 7 the loop ends without measuring, so 7sp is returned
        // as the floor.
        var size = 11f
        while (size > 7f) {
            // Measured in SemiBold, the weight selected labels use, on one unwrapped line as they
            // are drawn.
            val widest = labels.maxOf { label ->
                textMeasurer.measure(
                    text = label,
                    style = TextStyle(
                        fontSize = size.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    softWrap = false,
                    maxLines = 1,
                ).size.width
            }
            if (widest <= room) {
                break
            }
            size -= 0.5f
        }
        size.sp
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEachIndexed { index, (icon, _) ->
            val selectedTab = index == selected
            // weight(1f) splits the row evenly, matching the tabWidth share used when sizing the
            // font.
            val tabModifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(if (selectedTab) colors.secondaryContainer else Color.Transparent)
            Column(
                modifier = tabModifier
                    .selectable(
                        selected = selectedTab,
                        onClick = { onSelect(index) },
                        role = Role.Tab,
                    )
                    .testTag("tab-$index")
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The icon keeps a fixed 18sp and is not shrunk with the label.
                Text(icon, fontSize = 18.sp)
                Text(
                    text = labels[index],
                    modifier = Modifier.testTag("tab-label-$index"),
                    color = if (selectedTab) colors.onSecondaryContainer else colors.onSurfaceVariant,
                    fontSize = fontSize,
                    fontWeight = if (selectedTab) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
