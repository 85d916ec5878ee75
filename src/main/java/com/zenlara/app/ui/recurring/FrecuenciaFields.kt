package com.zenlara.app.ui.recurring

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import java.time.LocalDate

/** Nombres de los 12 meses, para elegir el mes fijo por nombre en vez de por número. */
val MESES = listOf(
    "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
    "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre",
)

/**
 * Selector de frecuencia (cada cuántos meses) y, si aplica, mes fijo del cobro.
 *
 * - Frecuencia: **Cada mes / Cada año / Varios meses**. "Cada año" es la frecuencia 12 y, si no
 *   había mes fijo, lo fija al mes actual; "Cada mes" quita el mes fijo. "Varios meses" muestra el
 *   campo de meses (2..24).
 * - **Mes fijo** (con más de 1 mes): interruptor "Cae en un mes fijo" y menú para elegir el mes.
 *   Sin fecha fija se avisa que se aparta un poco de cada pago y NO sale en el calendario.
 * - **Palabra clave**: opcional; si se deja vacía se aprende del nombre la primera vez que llegue.
 */
@Composable
fun FrecuenciaFields(
    everyMonths: Int,
    fixedMonth: Int?,
    keyword: String,
    onEveryMonths: (Int) -> Unit,
    onFixedMonth: (Int?) -> Unit,
    onKeyword: (String) -> Unit,
) {
    // Texto del campo "cada N meses"; 1 (mensual) y 12 (anual) salen del segmentado, así que el campo
    // libre se usa para 2..24.
    var mesesTexto by remember(everyMonths) { mutableStateOf(if (everyMonths > 1 && everyMonths != 12) everyMonths.toString() else "") }
    val anual = everyMonths == 12
    // Opción marcada en el segmentado: 1 mensual, 12 anual, 2 para cualquier otro intervalo.
    val modo = when {
        // Any interval other than 1 or 12 maps to option 2. For example, everyMonths = 6
        // highlights "Varios meses".
        everyMonths == 1 -> 1
        anual -> 12
        else -> 2
    }
    // Menú desplegable para elegir el mes fijo.
    var menuMesAbierto by remember { mutableStateOf(false) }

    Column(Modifier.padding(top = 8.dp)) {
        Text(
            "¿Cada cuánto se cobra?",
            style = MaterialTheme.typography.bodySmall,
        )
        MoneyLogSegmentedControl(
            options = listOf(1 to "Cada mes", 12 to "Cada año", 2 to "Varios meses"),
            selected = modo,
            onSelect = { v ->
                onEveryMonths(v)
                when (v) {
                    // Annual keeps a fixed month that was already chosen and only defaults to the
                    // current month when there was none. In March, for example, it sets 3.
                    12 -> if (fixedMonth == null) onFixedMonth(LocalDate.now().monthValue)
                    // Monthly clears the fixed month, and the fixed-month controls below are
                    // hidden for it anyway.
                    1 -> onFixedMonth(null)
                    // 2 (varios meses): el campo de meses fija el intervalo.
                }
            },
            modifier = Modifier.padding(top = 4.dp),
        )
        // This shows for any interval except 1 and 12. Picking "Varios meses" sends 2, so the
        // field opens already showing "2".
        if (everyMonths > 1 && !anual) {
            // The text keeps only digits, capped at two (at most 99). Only 2..24 reaches
            // onEveryMonths, so typing "1", "30" or clearing the field leaves the parent's
            // interval unchanged. A valid value such as "6" changes everyMonths, which re-keys the
            // remember above and rebuilds the text as "6".
            OutlinedTextField(
                value = mesesTexto,
                onValueChange = { t ->
                    mesesTexto = t.filter { it.isDigit() }.take(2)
                    mesesTexto.toIntOrNull()?.let { if (it in 2..24) onEveryMonths(it) }
                },
                label = { Text("Cada cuántos meses") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }
        // The fixed-month switch applies to every interval above one, annual included.
        if (everyMonths > 1) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Turning the switch off sends null, which hides the month chip and shows the
                // no-calendar notice instead.
                Switch(
                    checked = fixedMonth != null,
                    // Al activarlo, el mes fijo empieza en enero.
                    onCheckedChange = { on -> onFixedMonth(if (on) 1 else null) },
                )
                Text(
                    "Cae en un mes fijo",
                    modifier = Modifier.padding(start = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (fixedMonth != null) {
                Box(Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
                    // fixedMonth must be in 1..12 or this index throws. Every value this
                    // composable sends stays in that range: the switch sends 1, the menu sends i +
                    // 1 and LocalDate.monthValue is always 1..12.
                    MoneyLogChipButton("Mes: ${MESES[fixedMonth - 1]}", onClick = { menuMesAbierto = true })
                    // Choosing a month both sends it and closes the menu, so the chip label
                    // updates to the new month on recomposition.
                    DropdownMenu(expanded = menuMesAbierto, onDismissRequest = { menuMesAbierto = false }) {
                        MESES.forEachIndexed { i, nombre ->
                            DropdownMenuItem(
                                text = { Text(nombre) },
                                onClick = { onFixedMonth(i + 1); menuMesAbierto = false },
                            )
                        }
                    }
                }
            } else {
                Text(
                    "Sin fecha fija (como un corte de cabello): no sale en el calendario, " +
                        "se aparta un poco de cada pago.",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The keyword is passed through unfiltered. It may be empty, and the text below says it is
        // then learned from the name.
        OutlinedTextField(
            value = keyword,
            onValueChange = onKeyword,
            label = { Text("Palabra clave") },
            placeholder = { Text("CFE") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        Text(
            "Con esto reconozco el cobro real, ajusto el monto y no lo cuento dos veces. " +
                "Si lo dejas vacío, lo aprendo del nombre la primera vez que llegue.",
            modifier = Modifier.padding(top = 2.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
