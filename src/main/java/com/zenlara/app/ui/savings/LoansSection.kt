/*
 * Shows a user's loans as tappable cards, each with an estimated balance, followed by a button to
 * add a loan. A keyed effect loads the visible loans, then each loan's balance readings and
 * payments, into remembered state maps keyed by loan id. On recomposition each loan's two lists go
 * to SaldoEstimado.de. A null estimate shows a prompt to record a first balance. Otherwise the
 * card shows the estimate, its reference reading date and a warning when that reading is old. Load
 * failures are logged and reported through ToastOnError.
 */
package com.zenlara.app.ui.savings

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanBalance
import com.zenlara.app.data.model.LoanPayment
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.loans.SaldoEstimado
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogCardColors
import com.zenlara.app.ui.components.MoneyLogSectionHeader
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.ToastOnError
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

/**
 * Lista de préstamos.
 *
 * Cada préstamo se muestra con su saldo ESTIMADO: la última lectura de
 * saldo anotada más una proyección sobre los pagos ya registrados (ver
 * [SaldoEstimado]). Sin ninguna lectura todavía se invita a anotar el
 * primer saldo.
 */
@Composable
fun LoansSection(
    userId: String,
    onOpenLoan: (Loan) -> Unit,
    onCreate: () -> Unit,
) {
    val strings = LocalStrings.current
    // Remembered so that every recomposition reuses one repository instead of building a new one.
    val repository = remember { LoanRepository() }

    var loans by remember { mutableStateOf<List<Loan>>(emptyList()) }
    // Both maps are keyed by loan id, so loans with a null id never get an entry and are rendered
    // with empty lists.
    var balancesByLoan by remember { mutableStateOf<Map<String, List<LoanBalance>>>(emptyMap()) }
    var paymentsByLoan by remember { mutableStateOf<Map<String, List<LoanPayment>>>(emptyMap()) }
    var loadError by remember { mutableStateOf<String?>(null) }

    ToastOnError(loadError)

    // Keyed on userId, so a change of user cancels the running load and starts it over; requests
    // run one after another, one balance and one payment request per loan.
    LaunchedEffect(userId) {
        try {
            loans = repository.getAllVisible()
            balancesByLoan = loans.mapNotNull { l ->
                l.id?.let { it to repository.getBalances(it) }
            }.toMap()
            paymentsByLoan = loans.mapNotNull { l ->
                l.id?.let { it to repository.getPayments(l) }
            }.toMap()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from a key change or from leaving composition is not
            // logged and toasted as a load failure.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudieron cargar los préstamos", LogSafe.of(e))
            // State already assigned is kept, so if the loan list loaded but a later request
            // failed, the cards still appear with empty balance and payment lists.
            loadError = strings.loans.listLoadError
        }
    }

    MoneyLogSectionHeader(strings.loans.groupTitle)

    // The index picks the stripe colour, so a card's colour follows its position and changes if
    // the list order changes.
    loans.forEachIndexed { index, loan ->
        val estimate = SaldoEstimado.de(
            balancesByLoan[loan.id].orEmpty(),
            paymentsByLoan[loan.id].orEmpty(),
        )
        // lectura is nullable on its own, so both it and the estimate are checked below before any
        // balance is shown.
        val lecturaReferencia = estimate?.lectura
        MoneyLogCard(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clickable { onOpenLoan(loan) },
            // Cada préstamo recibe un color de franja según su posición.
            stripeColor = MoneyLogCardColors.stripeColorForIndex(index),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Loans with a non-null groupId get a suffix after the name.
                Text(
                    text = loan.name + if (loan.groupId != null) " · del grupo" else "",
                    style = MaterialTheme.typography.titleMedium,
                )
                if (lecturaReferencia == null || estimate == null) {
                    // Préstamo nuevo, sin ninguna lectura todavía: aún no hay
                    // nada que estimar; invitamos a anotar el primer saldo real.
                    Text(
                        text = strings.loans.noBalanceYet,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    Text(
                        text = MoneyFormat.signed(estimate.estimado),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // Con pagos registrados después de la última lectura se
                    // muestra cuánto bajó desde esa fecha; si no, la fecha de
                    // la lectura con la redacción estándar.
                    val referencia = if (estimate.pagadoDesde > 0.0) {
                        "Bajó ${MoneyFormat.signed(estimate.pagadoDesde)} desde el " +
                            DateText.of(lecturaReferencia.asOf, strings.locale)
                    } else {
                        // balanceAsOf is a format template that receives the formatted reading
                        // date as its argument.
                        strings.loans.balanceAsOf.format(
                            DateText.of(lecturaReferencia.asOf, strings.locale),
                        )
                    }
                    Text(
                        text = referencia,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // La última lectura tiene más de 35 días: se pide anotar
                    // el saldo real del mes.
                    val dias = ChronoUnit.DAYS.between(
                        LocalDate.parse(lecturaReferencia.asOf),
                        LocalDate.now(),
                    )
                    // asOf must be ISO yyyy-MM-dd text, or LocalDate.parse throws during
                    // composition. The count is in whole days, so a reading from 36 days ago shows
                    // the warning and one from 35 days ago does not.
                    if (dias > 35) {
                        Text(
                            text = "Anota el saldo de este mes: el último es de hace $dias días.",
                            color = Color(0xFF8C5000),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }

    // Drawn after the cards, so it also appears while loading, after an error and when there are
    // no loans.
    MoneyLogSecondaryButton(
        text = strings.loans.add,
        onClick = onCreate,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
