/*
 * Renders a collapsible block of frequently asked questions whose header row shows or hides the
 * whole list, with each entry working as an accordion card that shows its answer only while it is
 * the selected one. The text comes from the fixed private list faqItems and is shown in list
 * order. Two pieces of remembered state drive everything: a boolean for the section and a nullable
 * index for the single open entry. A tap changes one of them, Compose recomposes, and the arrows
 * and answer text follow from the new values.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.ui.theme.MoneyLogWhite

/**
 * Each entry's position in this list is the key stored in expandedIndex. Inserting or reordering
 * entries therefore changes which answer is open until the user taps again. Each entry passes two
 * strings, which are read back below as item.question and item.answer.
 */
private val faqItems = listOf(
    FaqItem(
        "¿Cómo agrego un gasto o ingreso?",
        "Toca el botón \"+\" flotante (en Inicio, Finanzas, Resumen o Grupo) y elige Agregar manual, o escanea una factura - foto o PDF - para que se lea sola."
    ),
    FaqItem(
        "¿Cómo anoto un pago de Yappy o un comprobante del banco?",
        "No hace falta tomarle captura ni mandarlo a otro lado. En el comprobante de Yappy (o de tu banca en línea, o de cualquier app que tenga el botón Compartir) toca Compartir y elige Hey Yuto. Se abre en Factura, leo el monto, el comercio y la fecha, y tú revisas antes de guardar. Sirve con imágenes y con PDF."
    ),
    FaqItem(
        "¿Cómo agrego una cuenta bancaria o tarjeta?",
        "Ve a Finanzas → Cuentas y toca el \"+\"."
    ),
    FaqItem(
        "¿Qué significan los números del calendario?",
        "Arriba, en verde lo que entró y en rojo lo que salió ese día; abajo, tu saldo acumulado hasta esa fecha. Toca un día para ver el detalle."
    ),
    FaqItem(
        "¿Cómo categorizo un gasto?",
        "Mantén presionado un movimiento en el historial de Inicio, o ve a Finanzas → Categorías → \"Categorizar pendientes\"."
    ),
    FaqItem(
        "¿Cómo comparto cuentas con mi pareja o familia?",
        "Crea un grupo aquí arriba en Ajustes. Una vez creado, entra a la pestaña Grupo → Miembros para invitar, y usa \"Cuentas compartidas\" para elegir qué cuentas ve el grupo."
    ),
    FaqItem(
        "¿Mis datos están seguros?",
        "Sí - cada cuenta ve solo sus propios movimientos, salvo las cuentas que decidas compartir explícitamente dentro de un grupo conjunto."
    ),
    FaqItem(
        "¿Qué significa el color y el tipo de cada categoría?",
        "En Finanzas → Categorías, cada categoría tiene una prioridad de gasto: Esencial (verde, nunca se recorta), Importante (azul), Variable (amarillo) o Ocio (rojo, lo primero que se corta). Se elige al crearla y se puede cambiar después desde su tarjeta. La app usa esto para decidir qué sugerir recortar primero cuando te pasas de presupuesto o un plan de pago no es realista."
    ),
    FaqItem(
        "¿Cómo agrupo categorías (categoría madre e hijas)?",
        "Al crear o editar una categoría, apaga el switch \"Es una categoría madre\" y elige a qué categoría madre pertenece - por ejemplo \"Comida\" y \"Transporte\" bajo la madre \"Personal\". En la lista, cada madre con hijas muestra un botón para expandirlas o volver a ocultarlas."
    ),
    FaqItem(
        "¿Qué es el 🔥 junto a mi nombre?",
        "Es tu racha de días seguidos sin gastar en ninguna categoría de tipo Ocio. Se reinicia a 0 en cuanto registras un gasto de ocio. Tócalo para ver la explicación."
    ),
    FaqItem(
        "¿Qué hago el día de pago?",
        "Toca el día en verde del calendario. Arriba te dice cuánto GUARDAR de ese pago para cubrir tus recurrentes del mes, y cuánto te queda libre para GASTAR. Si cobras por quincena, el reparto es proporcional a lo que entra en cada una, no mitad y mitad: si cobras más en una que en otra, apartar lo mismo en las dos ahogaría la más chica. Abajo ves lo que se cobra ese día y una lista para ir marcando lo que vas pagando - recurrentes, tarjetas, deudas y metas."
    ),
    FaqItem(
        "¿Cómo manejo la luz y el agua, que cambian cada mes?",
        "Ve a Finanzas → Recurrentes → \"Agregar servicio\", o marca \"El monto varía cada mes\" en uno que ya tengas. Cada mes, cuando llegue el recibo, toca el servicio y anota cuánto salió de verdad. Con eso Yuto deja de usar el monto que escribiste al crearlo y pasa a usar el promedio de lo que anotaste, y te muestra si va subiendo o bajando. Cuando el número que ves es un promedio y no un dato real, lo dice."
    ),
    FaqItem(
        "¿Debo meses atrasados de un servicio?",
        "Pónlo en \"Saldo atrasado\" al crear o editar ese recurrente, junto con una fecha para saldarlo. Yuto te dice cuánto apartar de cada pago, cubriendo el atraso Y lo que va a seguir llegando cada mes - un plan que solo mirara la deuda se quedaría corto, porque mientras la pagas siguen entrando recibos. Sin fecha se muestra la deuda pero no hay plan: un plazo que nadie acordó sería un número inventado."
    ),
    FaqItem(
        "¿Cuánto tengo que apartar para mis recurrentes?",
        "Arriba de Finanzas → Recurrentes te dice cuánto suman al mes y cuánto guardar de tu próximo pago. Es el mismo número que ves al tocar un día de pago en el calendario."
    ),
    FaqItem(
        "¿Por qué una compra entró sin cuenta?",
        "Algunos avisos, como los de Google Wallet, dicen la tarjeta (\"••8800\") pero no la cuenta. Asígnale la cuenta una vez y Yuto se aprende esos 4 dígitos: las próximas compras con esa tarjeta entran solas a esa cuenta. También puedes escribirlos en Finanzas → Cuentas, en \"Últimos 4 dígitos de la tarjeta\"."
    ),
    FaqItem(
        "¿Qué son los \"Cobros por confirmar\" de Inicio?",
        "Son recurrentes cuyo día ya pasó y no se anotaron: nada se descuenta de tu cuenta hasta que confirmes. Toca \"Se cobró\", \"Otro monto\" si fue distinto, o \"No descontar este mes\" si no salió o ya estaba en tu saldo."
    ),
    FaqItem(
        "¿Qué avisos me manda la app?",
        "El recordatorio de registrar tus gastos (tú eliges hora y cada cuántos días), un aviso el día que se cobra cada recurrente, el corte y la fecha de pago de tus tarjetas, un resumen en la noche, y un aviso la víspera de que cambie el precio de los combustibles. Todo se configura en Ajustes → Recordatorios, y la campana de arriba guarda el historial de lo que te llegó."
    ),
    FaqItem(
        "¿Puedo agregar movimientos históricos de golpe?",
        "Sí. En Resumen o en Ajustes → Importar datos, toca \"Descargar plantilla\" para bajar un Excel con las columnas correctas (Fecha, Tipo, Monto, Categoría, Cuenta, Descripción) y un ejemplo. Llénala con todo lo que quieras agregar - por ejemplo, meses que no alcanzaste a registrar a mano - y luego súbela con \"Importar desde Excel\"."
    )
)

/**
 * Takes only a modifier, which is applied to the outer column, so the caller controls placement
 * and spacing while all state stays inside this function.
 */
@Composable
fun FaqSection(modifier: Modifier = Modifier) {
    // Starts collapsed. Because it is held with remember, it survives recomposition but resets
    // whenever this composable leaves the composition, including on configuration changes.
    var sectionExpanded by remember { mutableStateOf(false) }
    // Holds the index of the one open entry, or null when none is open. A single value instead of
    // a flag per item is what keeps at most one answer visible. It is not cleared when the section
    // collapses, so reopening the section shows the same entry still expanded.
    var expandedIndex by remember { mutableStateOf<Int?>(null) }

    Column(modifier = modifier) {
        // The whole header row is the tap target. Because clickable comes before the bottom
        // padding, the 8dp gap under the title also responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { sectionExpanded = !sectionExpanded }
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title the remaining width, which pins the arrow to the right
            // edge and makes a long title wrap instead of pushing the icon out.
            Text(
                text = "Preguntas frecuentes",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            // The arrow only mirrors sectionExpanded, and with a null contentDescription it
            // carries no accessibility label of its own.
            Icon(
                imageVector = if (sectionExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null
            )
        }
        // Cards are composed only while the section is expanded, so a collapsed section composes
        // nothing beyond the header.
        if (sectionExpanded) {
            // Iterates with the index because the index, not the item, is what gets stored. With
            // expandedIndex at 1, tapping card 3 sets it to 3 and closes card 1. Tapping card 3
            // again sets it back to null. Each card's isExpanded is recomputed on every
            // recomposition, so its click lambda always sees the current state.
            faqItems.forEachIndexed { index, item ->
                val isExpanded = expandedIndex == index
                // Modifier order matters here. The outer 3dp padding spaces the cards apart. The
                // shadow is drawn before the clip so it falls outside the rounded shape. The clip
                // comes before the background so the white fill and the ripple take the 10dp
                // corners. clickable comes before the inner 12dp padding so the whole card,
                // padding included, is tappable.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .shadow(elevation = 1.dp, shape = RoundedCornerShape(10.dp))
                        .clip(RoundedCornerShape(10.dp))
                        .background(MoneyLogWhite)
                        .clickable { expandedIndex = if (isExpanded) null else index }
                        .padding(12.dp)
                ) {
                    // The question line uses the same weight arrangement as the header, so each
                    // card's arrow stays at the right while the question text wraps beside it.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // SemiBold separates the question from the answer, while the header's Bold
                        // title keeps the section label stronger than any single question.
                        Text(
                            text = item.question,
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Points up while this card is open, mirroring isExpanded the same way the
                        // header arrow mirrors sectionExpanded.
                        Icon(
                            imageVector = if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            contentDescription = null
                        )
                    }
                    // The answer exists only for the open card. Dropping it from the composition
                    // is what shrinks the card back to its question row, with no animation.
                    if (isExpanded) {
                        // The top padding separates the answer from the question row, and the
                        // smaller bodySmall style keeps it beneath the question visually.
                        Text(
                            text = item.answer,
                            modifier = Modifier.padding(top = 6.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
