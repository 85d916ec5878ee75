/*
 * Renders the onboarding welcome screen as one scrolling column: the icon art, a speech bubble
 * with a diamond tip, a card of four Punto rows, an italic note and a full-width button. All text
 * is fixed, and the only thing the screen hands back to its caller is the onEmpezar callback,
 * fired by the button.
 */
package com.zenlara.app.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenlara.app.R
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import com.zenlara.app.ui.theme.MoneyLogPrimaryLight

/**
 * Keeps no state of its own besides the remembered scroll position, so whatever happens after the
 * button is tapped is decided by the caller.
 */
@Composable
fun BienvenidaScreen(onEmpezar: () -> Unit) {
    // Scrolling comes before padding, so the 24dp margin sits inside the scrollable area and
    // scrolls with the content; without verticalScroll, content taller than the screen would be
    // cut off.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Yuto: su rostro (ícono de la app), con un globo de voz a juego. El rombo del
        // globo sale desde su borde, conectándolo visualmente a él.
        Image(
            painter = painterResource(R.mipmap.ic_launcher_art),
            contentDescription = "Yuto",
            modifier = Modifier
                .padding(top = 16.dp)
                .size(140.dp)
        )
        // The Box takes the Text's size, so TopCenter centers the diamond over the bubble's width.
        // The diamond is drawn first, and the Text paints over it. Neither offset nor rotation
        // changes layout: the 14dp square's half-diagonal is about 9.9dp, and its center sits 1dp
        // below the top, so only about 8.9dp of tip shows above the bubble.
        Box(
            modifier = Modifier.padding(top = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Rombo sobresaliendo del borde del globo, alineado bajo Yuto.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-6).dp)
                    .size(14.dp)
                    .graphicsLayer(rotationZ = 45f)
                    .background(MoneyLogPrimaryLight)
            )
            // Clipping before the background rounds the fill's corners, and padding after it keeps
            // the 16dp inset inside the colored area.
            Text(
                text = "¡Hola! Soy Yuto, tu copiloto de finanzas. Te ayudo a saber cuánto tienes de verdad, cuánto apartar de cada pago y en qué se te va la plata, sin hojas de Excel.",
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(MoneyLogPrimaryLight)
                    .padding(16.dp),
                color = MoneyLogPrimaryDeep,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // Arrangement.Top adds no gaps, so spacing between blocks comes only from each child's
        // 16dp top padding.
        MoneyLogFormCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
        ) {
            Punto("🏦", "Anoto tus compras solo", "Leo los avisos de tu banco.")
            Punto("📅", "Te aviso antes de que te cobren", "La luz, el carro, Netflix… para que no te agarre desprevenido.")
            Punto("🎯", "Metas de ahorro", "Te digo cuánto apartar para llegar a tiempo.")
            Punto("💼", "¿Tienes negocio?", "Lo llevas aparte y ves cuánto te deja.")
        }

        Text(
            text = "Yuto viene de yutori (ゆとり): tener margen, holgura.",
            modifier = Modifier.padding(top = 16.dp),
            fontStyle = FontStyle.Italic,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )

        // onEmpezar is passed through unchanged, so each tap calls it directly.
        MoneyLogPrimaryButton(
            text = "Empecemos",
            onClick = onEmpezar,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
        )
    }
}
