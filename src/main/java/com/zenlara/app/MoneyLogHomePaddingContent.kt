/*
 * Renders the main content area of the money-log home scaffold, choosing between an open Registrar
 * sub-flow and the screen for the selected tab. All navigation state lives in MutableState holders
 * passed into the constructor, so the caller owns it and this class only reads and writes it
 * during composition and in callbacks. Screens hand work to each other through these holders: Home
 * and Summary set pending values or flags, then switch the sub-tab or tab, and the target screen
 * reads them on its next composition. Counters such as datosCambiaron act as composition keys, so
 * bumping them recreates the keyed screens and drops their remembered state.
 */
package com.zenlara.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.i18n.STRINGS_EN
import com.zenlara.app.i18n.STRINGS_ES
import com.zenlara.app.i18n.Strings
import com.zenlara.app.notifications.center.NotificationCenter
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.tour.TourState
import com.zenlara.app.tour.tourAnchor
import com.zenlara.app.ui.categories.CategoryScreen
import com.zenlara.app.ui.classification.ClassificationScreen
import com.zenlara.app.ui.components.AutostartWarning
import com.zenlara.app.ui.components.BateriaSinRestriccion
import com.zenlara.app.ui.components.MoneyLogDraggableFab
import com.zenlara.app.ui.components.MoneyLogFilterChip
import com.zenlara.app.ui.components.MoneyLogScrollableRow
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.MoneyLogSectionHeader
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.components.MoneyLogTabRow
import com.zenlara.app.ui.home.HomeScreen
import com.zenlara.app.ui.joint.GroupScreen
import com.zenlara.app.ui.joint.JointGroupsScreen
import com.zenlara.app.ui.manualentry.ManualEntryScreen
import com.zenlara.app.ui.receipts.ReceiptScanScreen
import com.zenlara.app.ui.recurring.RecurringExpensesScreen
import com.zenlara.app.ui.savings.DebtsScreen
import com.zenlara.app.ui.savings.SavingsGoalsScreen
import com.zenlara.app.ui.settings.AboutScreen
import com.zenlara.app.ui.settings.AccountDangerZoneScreen
import com.zenlara.app.ui.settings.AccountsSettingsScreen
import com.zenlara.app.ui.settings.EnlacesLegales
import com.zenlara.app.ui.settings.EstadoDeLosAvisos
import com.zenlara.app.ui.settings.ExportDataButton
import com.zenlara.app.ui.settings.FaqSection
import com.zenlara.app.ui.settings.ImportDataButton
import com.zenlara.app.ui.settings.PaymentScheduleScreen
import com.zenlara.app.ui.settings.ProfileSettingsScreen
import com.zenlara.app.ui.settings.ReminderSettingsScreen
import com.zenlara.app.ui.summary.SummaryScreen
import com.zenlara.app.ui.theme.MoneyLogSoftWhite
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds references to the caller's state rather than copies, so every write here, such as clearing
 * activeRegisterSubTab, is seen by the caller and by any other composable reading the same holder.
 * Because invoke reads these values during composition, changing any of them from outside
 * recomposes the content.
 */
class MoneyLogHomePaddingContent(
    private val activeRegisterSubTab: MutableState<RegisterSubTab?>,
    private val userId: String,
    private val pendingManualDate: MutableState<LocalDate?>,
    private val cuentaSugerida: MutableState<String?>,
    private val pendingCobro: MutableState<CobrosPorConfirmar.Pendiente?>,
    private val tab: MutableState<MoneyLogTab>,
    private val tourState: TourState,
    private val datosCambiaron: MutableState<Int>,
    private val myGroups: MutableState<List<JointGroup>>,
    private val quickActionsFab: @Composable () -> Unit,
    private val abrirCuentas: MutableState<Boolean>,
    private val pendingChatGroupId: MutableState<String?>,
    private val notificationCenter: NotificationCenter,
    private val notificationScope: CoroutineScope,
    private val gruposCambiaron: MutableState<Int>,
    private val onSignedOut: () -> Unit,
    private val onAccountDeleted: () -> Unit,
    private val context: Context,
    private val strings: MutableState<Strings>,
) {
    /**
     * Meant to be called as the content lambda of a scaffold-like parent that supplies the
     * padding; the whole body sits inside one Box so that padding applies to both the Registrar
     * flow and every tab.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The let block ends with Column, which returns Unit rather than null, so the elvis branch
        // below only runs when no Registrar sub-tab is set.
        Box(Modifier.padding(padding)) {
            // An open Registrar sub-tab takes over the content area.
            activeRegisterSubTab.value?.let { sub ->
                val localStrings = LocalStrings.current
                Column {
                    // Only the sub-tab is cleared here; pendingManualDate, pendingCobro and
                    // cuentaSugerida keep whatever values they already hold.
                    TextButton(
                        onClick = { activeRegisterSubTab.value = null },
                    ) { Text(localStrings.tabBack) }
                    // Horizontally scrollable row of chips, one per RegisterSubTab entry, in enum
                    // declaration order.
                    MoneyLogScrollableRow(
                        surfaceColor = MoneyLogSoftWhite,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The test tag comes from the enum name, for example MANUAL gives
                        // "chip_subtab_manual", so renaming an entry also changes its tag.
                        RegisterSubTab.entries.forEach { candidate ->
                            MoneyLogFilterChip(
                                label = candidate.title(localStrings),
                                selected = sub == candidate,
                                onClick = { activeRegisterSubTab.value = candidate },
                                modifier = Modifier.testTag("chip_subtab_${candidate.name.lowercase()}"),
                            )
                        }
                    }
                    // Any RegisterSubTab entry not matched below falls into else and shows only
                    // the back button and chips.
                    when (sub) {
                        // onDone clears the sub-tab together with both pending values, so the next
                        // manual entry does not reuse a date or Pendiente from an earlier request.
                        // cuentaSugerida is not cleared here and is passed again the next time
                        // this screen opens.
                        RegisterSubTab.MANUAL -> ManualEntryScreen(
                            userId = userId,
                            onDone = {
                                activeRegisterSubTab.value = null
                                pendingManualDate.value = null
                                pendingCobro.value = null
                            },
                            // Defaults to today when no specific day was requested.
                            initialDate = pendingManualDate.value ?: LocalDate.now(),
                            initialAccountName = cuentaSugerida.value,
                            initialPendiente = pendingCobro.value,
                        )
                        // Classification has no close callback, so it is left only through the
                        // back button or another chip.
                        RegisterSubTab.CLASSIFY -> ClassificationScreen(userId)
                        // The second argument closes the Registrar flow by clearing the sub-tab,
                        // as the back button does.
                        RegisterSubTab.RECEIPT -> ReceiptScanScreen(
                            userId,
                            { activeRegisterSubTab.value = null },
                        )
                        else -> {}
                    }
                }
            } ?: when (tab.value) {
                // The FAB is placed after the screen inside the same Box, so it is drawn on top of
                // the home content.
                MoneyLogTab.HOME -> Box(Modifier.fillMaxSize()) {
                    // Re-keyed whenever the data changes so the screen reloads.
                    key(datosCambiaron.value) {
                        // onAddExpense sets the requested date and clears pendingCobro, so the
                        // manual form starts without a Pendiente. onIrACobrar sets the Pendiente
                        // but leaves pendingManualDate as it is, so the form gets either the last
                        // requested date or today. onIrACuentas only stores the account name,
                        // which ManualEntryScreen later receives as initialAccountName.
                        HomeScreen(
                            userId = userId,
                            groups = myGroups.value,
                            // Manual expense from the home tab opens the Registrar flow.
                            onAddExpense = {
                                pendingManualDate.value = it
                                pendingCobro.value = null
                                activeRegisterSubTab.value = RegisterSubTab.MANUAL
                            },
                            tourState = tourState,
                            onIrACuentas = { cuentaSugerida.value = it },
                            onIrACobrar = {
                                pendingCobro.value = it
                                activeRegisterSubTab.value = RegisterSubTab.MANUAL
                            },
                        )
                    }
                    // quickActionsFab is supplied by the caller, so the same actions appear on
                    // every tab that shows a FAB.
                    MoneyLogDraggableFab { quickActionsFab() }
                }
                // Same layout as Home: a keyed screen with the FAB drawn above it.
                MoneyLogTab.SUMMARY -> Box(Modifier.fillMaxSize()) {
                    key(datosCambiaron.value) {
                        // The flag is set before the tab changes, so it is already true when the
                        // Finances branch first composes and its LaunchedEffect starts.
                        SummaryScreen(
                            userId = userId,
                            tourState = tourState,
                            onIrACuentas = {
                                abrirCuentas.value = true
                                tab.value = MoneyLogTab.FINANCES
                            },
                        )
                    }
                    MoneyLogDraggableFab { quickActionsFab() }
                }
                // GroupScreen is not wrapped in key(datosCambiaron), so changing that counter does
                // not recreate it; its groups come from myGroups instead.
                MoneyLogTab.GROUP -> Box(Modifier.fillMaxSize()) {
                    // The pending chat id is handed over once, and GroupScreen clears it through
                    // onInitialChatConsumed, so a later visit does not reopen the same chat.
                    GroupScreen(
                        userId = userId,
                        groups = myGroups.value,
                        // Opens this group's chat when one is pending.
                        initialChatGroupId = pendingChatGroupId.value,
                        onInitialChatConsumed = { pendingChatGroupId.value = null },
                        onChatOpenChanged = { groupId ->
                            if (groupId != null) notificationScope.launch {
                                // Only opening a chat, meaning a non-null id, marks it read; a
                                // null id from closing the chat does nothing. The call runs on the
                                // passed-in notificationScope rather than a scope tied to this
                                // composition.
                                notificationCenter.markGroupChatRead(groupId)
                            }
                        },
                        onGroupsChanged = IncrementCounters(gruposCambiaron, datosCambiaron),
                        tourState = tourState,
                    )
                    // Unlike the other tabs, this FAB gets its own clave and defaultToTop set to
                    // true.
                    MoneyLogDraggableFab(
                        defaultToTop = true,
                        clave = "fab_grupo",
                    ) { quickActionsFab() }
                }
                // subTab and hideFab are remembered inside this branch, so leaving the Finances
                // tab discards them and coming back starts again on CATEGORIES.
                MoneyLogTab.FINANCES -> Box(Modifier.fillMaxSize()) {
                    // Reads the strings from the composition local, not from the strings holder
                    // passed to the constructor.
                    val localStrings = LocalStrings.current
                    // Categories is the default sub-tab.
                    var subTab by remember { mutableStateOf(FinanceSubTab.CATEGORIES) }
                    // When the Summary tab asks for the accounts, switch to that
                    // sub-tab once and clear the signal.
                    val jumpToAccounts = abrirCuentas.value
                    // The effect is keyed on the Boolean, so it reruns whenever the flag flips.
                    // Trace: Summary sets true, this branch composes showing CATEGORIES, the
                    // effect switches to ACCOUNTS and writes false, and the rerun with false does
                    // nothing.
                    LaunchedEffect(jumpToAccounts) {
                        if (jumpToAccounts) {
                            subTab = FinanceSubTab.ACCOUNTS
                            // Clearing the flag is what makes the jump one-shot; if it stayed
                            // true, every later entry to this tab would force ACCOUNTS again.
                            abrirCuentas.value = false
                        }
                    }
                    // Hidden while the category screen is in full-screen mode.
                    var hideFab by remember { mutableStateOf(false) }
                    // The tab row stays above the keyed content, so a change to datosCambiaron
                    // recreates only the selected sub-screen and keeps the selection.
                    Column {
                        MoneyLogTabRow(
                            items = FinanceSubTab.entries,
                            selected = subTab,
                            label = { it.title(localStrings) },
                            onSelect = { subTab = it },
                            itemModifier = FinanceSubTabAnchorModifier(tourState),
                        )
                        // Recreating the sub-screen also drops any state it remembered, such as
                        // scroll position or open dialogs.
                        key(datosCambiaron.value) {
                            // Any FinanceSubTab entry not matched below falls into else and shows
                            // only the tab row.
                            when (subTab) {
                                FinanceSubTab.CATEGORIES -> CategoryScreen(
                                    userId = userId,
                                    onFullScreenChange = { hideFab = it },
                                )
                                FinanceSubTab.ACCOUNTS -> AccountsSettingsScreen(userId)
                                FinanceSubTab.DEBTS -> DebtsScreen(userId)
                                FinanceSubTab.SAVINGS -> SavingsGoalsScreen(userId)
                                FinanceSubTab.RECURRING -> RecurringExpensesScreen(userId)
                                else -> {}
                            }
                        }
                    }
                    // The FAB is declared after the Column so it is drawn over the sub-screen, and
                    // it is left out entirely while hideFab is true.
                    if (!hideFab) MoneyLogDraggableFab { quickActionsFab() }
                }
                // All state here is remembered inside this branch, so leaving Settings resets the
                // notes and the running flag. The coroutine scope from rememberCoroutineScope is
                // cancelled at that point too, which stops any save or check still in progress.
                MoneyLogTab.SETTINGS -> {
                    val localStrings = LocalStrings.current
                    val settingsScope = rememberCoroutineScope()
                    var languageNote by remember { mutableStateOf<String?>(null) }
                    var bankCheckMessage by remember { mutableStateOf<String?>(null) }
                    var bankCheckRunning by remember { mutableStateOf(false) }
                    // The whole settings page scrolls as a single column, and each section is
                    // stacked in the order below.
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        MoneyLogSectionHeader("Notificaciones bancarias")
                        Column(Modifier.padding(horizontal = 24.dp)) {
                            Text(
                                "Si arreglamos la lectura automática de un banco y la " +
                                    "notificación todavía sigue en tu panel (no la has borrado), " +
                                    "puedes pedirle a Yuto que la vuelva a leer ahora.",
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(bottom = 8.dp),
                            )
                            AutostartWarning(Modifier.fillMaxWidth().padding(bottom = 8.dp))
                            BateriaSinRestriccion(Modifier.fillMaxWidth().padding(bottom = 8.dp))
                            bankCheckMessage?.let { msg ->
                                Text(msg, modifier = Modifier.padding(bottom = 8.dp))
                            }
                            // While a check is running, the label changes and clicks are ignored,
                            // so only one check can be in flight at a time.
                            MoneyLogSecondaryButton(
                                text = if (bankCheckRunning) "Revisando…" else "Revisar notificaciones pendientes",
                                onClick = {
                                    if (!bankCheckRunning) {
                                        bankCheckRunning = true
                                        settingsScope.launch {
                                            // A successful call shows the text it returns; any
                                            // exception is swallowed by runCatching and replaced
                                            // by the fixed fallback message.
                                            bankCheckMessage = runCatching { rereadActiveBankNotifications(context) }
                                                .getOrDefault("No pude revisar las notificaciones pendientes.")
                                            // The running flag is reset after either outcome,
                                            // which re-enables the button and restores its label.
                                            bankCheckRunning = false
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        MoneyLogSectionHeader(localStrings.settingsRemindersHeader)
                        EstadoDeLosAvisos(Modifier.padding(bottom = 12.dp))
                        ReminderSettingsScreen(userId)
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        MoneyLogSectionHeader(localStrings.settingsPaymentScheduleHeader)
                        PaymentScheduleScreen(userId)
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        MoneyLogSectionHeader(localStrings.settingsProfileHeader)
                        ProfileSettingsScreen(userId)
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        MoneyLogSectionHeader(localStrings.settingsJointGroupsHeader)
                        // The trailing lambda is the callback JointGroupsScreen calls when its
                        // groups change: it invokes the counters value, then switches to the Home
                        // tab.
                        JointGroupsScreen(userId) {
                            // The Group tab reloads its list when the group counter moves.
                            IncrementCounters(gruposCambiaron, datosCambiaron)()
                            tab.value = MoneyLogTab.HOME
                        }
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        MoneyLogSectionHeader(localStrings.settingsLanguageHeader)
                        languageNote?.let { msg ->
                            Text(msg, modifier = Modifier.padding(horizontal = 24.dp))
                        }
                        // The option values are the two Strings objects, and selected compares
                        // against strings.value, so exactly one option is highlighted only while
                        // the holder contains one of these two objects.
                        MoneyLogSegmentedControl(
                            options = listOf(
                                STRINGS_ES to localStrings.languageSpanish,
                                STRINGS_EN to localStrings.languageEnglish,
                            ),
                            selected = strings.value,
                            onSelect = { picked ->
                                strings.value = picked
                                settingsScope.launch {
                                    // The language switches in the UI at once, before saving, so a
                                    // failed save still leaves the new language shown for this
                                    // session. On success exceptionOrNull gives null, which clears
                                    // any earlier note; on failure the note is the exception's
                                    // message, which may itself be null and then shows nothing.
                                    languageNote = runCatching { saveLanguagePreference(userId, picked) }
                                        .exceptionOrNull()?.message
                                }
                            },
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        MoneyLogSectionHeader(localStrings.settingsExportHeader)
                        ExportDataButton(userId)
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        MoneyLogSectionHeader(localStrings.settingsImportHeader)
                        ImportDataButton(userId)
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        MoneyLogSectionHeader(localStrings.settingsAboutHeader)
                        AboutScreen()
                        // Re-shows the onboarding tour.
                        MoneyLogSecondaryButton(
                            text = "Ver tutorial de nuevo",
                            onClick = { tourState.start() },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
                        )
                        // Expandable frequently asked questions.
                        FaqSection(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 24.dp, vertical = 8.dp)
                                .tourAnchor("faq_section", tourState),
                        )
                        EnlacesLegales(Modifier.padding(horizontal = 12.dp))
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        MoneyLogSectionHeader(localStrings.settingsAccountHeader)
                        // Sign-out and deletion are passed straight to the caller, which decides
                        // what to do after the account screen finishes.
                        AccountDangerZoneScreen(
                            onSignedOut = onSignedOut,
                            onAccountDeleted = onAccountDeleted,
                        )
                    }
                }
                else -> {}
            }
        }
    }
}
