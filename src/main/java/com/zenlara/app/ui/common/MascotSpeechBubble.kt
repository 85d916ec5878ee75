/*
 * Draws the mascot image to the left of a rounded speech bubble that shows the given text. A Row
 * places the 56dp image first, then a Box that stacks a rotated square tail under the bubble body.
 * Both shapes use the same light theme colour, so together they read as one bubble.
 */
package com.zenlara.app.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zenlara.app.R
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import com.zenlara.app.ui.theme.MoneyLogPrimaryLight

/**
 * Burbuja de diálogo del personaje con el mensaje indicado.
 */
@Composable
fun MascotSpeechBubble(text: String, modifier: Modifier = Modifier) {
    // Top alignment keeps the bubble's first line level with the top of the image, however many
    // lines the text wraps to.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A null contentDescription marks the image as decorative, so screen readers announce only
        // the bubble text.
        Image(
            painter = painterResource(id = R.mipmap.ic_launcher_art),
            contentDescription = null,
            modifier = Modifier.size(56.dp),
        )
        // The tail is declared first, so it is drawn underneath the bubble. Its 12dp square turned
        // 45° spans about 17dp, centred at x=10dp and y=24dp. The part left of the bubble's 8dp
        // start, about 6dp, pokes out toward the image.
        Box {
            // Cola: rombo sutil apuntando al personaje.
            Box(
                modifier = Modifier
                    .offset(x = 4.dp, y = 18.dp)
                    .size(12.dp)
                    .graphicsLayer(rotationZ = 45f)
                    .background(MoneyLogPrimaryLight),
            )
            // The start padding sits before clip and background, so those 8dp stay transparent and
            // leave room for the tail. The later 12dp padding is inside the coloured area.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MoneyLogPrimaryLight)
                    .padding(12.dp),
            ) {
                // Deep text on the light background keeps the message readable against the bubble
                // colour.
                Text(text, color = MoneyLogPrimaryDeep)
            }
        }
    }
}
