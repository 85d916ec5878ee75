/*
 * Turns a receipt into saved movements in two phases on one screen. In the first phase a camera
 * shot, a gallery image, a shared file or the first page of a PDF becomes a bitmap. It is
 * compressed and sent as base64 to the receipt parser together with the user's category ids and
 * names. When the parser returns at least one item, the screen switches to an editable review of
 * merchant, date, type, items and account. Confirm first looks for a matching existing movement
 * and only then calls confirm, which receives the remembered state holders themselves so it can
 * read and reset the same values the UI shows.
 */
package com.zenlara.app.ui.receipts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.graphics.createBitmap
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.data.repository.ReceiptRepository
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.logging.RemoteErrorLogger
import com.zenlara.app.ui.components.ItemCrearEnMenu
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.MoneyLogSectionHeader
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.components.QuickAddAccountDialog
import com.zenlara.app.ui.components.SelectorDeFecha
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.settings.QuickAddCategoryDialog
import io.github.jan.supabase.exceptions.RestException
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The userId is used to load categories, to look up the sender profile, to parse, to check for
 * duplicates and to tag remote error reports. onSaved is called when the user drops a scan that
 * was already recorded, and it is also handed to confirm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptScanScreen(userId: String, onSaved: () -> Unit) {
    val context = LocalContext.current
    val categoryRepository = remember { CategoryRepository() }
    val accountRepository = remember { AccountRepository() }
    val receiptRepository = remember { ReceiptRepository() }
    // The expense repository is the only one built over the local database, so it needs the
    // context from composition.
    val expenseRepository = remember { ExpenseRepository(DatabaseProvider.get(context)) }
    val scope = rememberCoroutineScope()

    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var accounts by remember { mutableStateOf<List<Account>>(emptyList()) }
    // Several values are remembered as MutableState objects and then delegated. The holder object
    // itself can be passed to confirm, while this composable keeps reading and writing the same
    // value through the delegate.
    val selectedAccountIdState = remember { mutableStateOf<String?>(null) }
    var selectedAccountId by selectedAccountIdState
    var accountMenuExpanded by remember { mutableStateOf(false) }
    // Abre el diálogo para crear una cuenta nueva sin salir de "Revisar" ni
    // perder los items ya extraídos del comprobante.
    var creandoCuenta by remember { mutableStateOf(false) }
    val previewBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    var previewBitmap by previewBitmapState
    val compressedBytesState = remember { mutableStateOf<ByteArray?>(null) }
    var compressedBytes by compressedBytesState

    val merchantState = remember { mutableStateOf<String?>(null) }
    var merchant by merchantState
    // receiptDate keeps what the parser read, or null when no date came back or it could not be
    // parsed. selectedDate is the day the user sees and edits: it starts as today and is replaced
    // only by a parsed date.
    val receiptDateState = remember { mutableStateOf<LocalDate?>(null) }
    var receiptDate by receiptDateState
    val selectedDateState = remember { mutableStateOf(LocalDate.now()) }
    var selectedDate by selectedDateState
    val isExpenseState = remember { mutableStateOf(true) }
    var isExpense by isExpenseState
    var showDatePicker by remember { mutableStateOf(false) }
    val itemsState = remember { mutableStateOf<List<EditableItem>>(emptyList()) }
    var items by itemsState
    // Abre el diálogo para crear una categoría nueva sin perder los items
    // ya extraídos. Guarda QUÉ ítem quedó esperando la categoría nueva, para
    // asignársela cuando se cree.
    var creandoCategoriaPara by remember { mutableStateOf<Int?>(null) }

    // While parsing is true the capture buttons are replaced by a progress text, so a second
    // analysis cannot be started from the buttons.
    var parsing by remember { mutableStateOf(false) }
    val confirmingState = remember { mutableStateOf(false) }
    var confirming by confirmingState
    // Holds the existing movement that matched the scan. When it is non-null the duplicate dialog
    // is shown, and clearing it closes the dialog.
    var parecido by remember { mutableStateOf<Expense?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    ToastOnError(error)

    // Runs once each time the screen enters composition. If the category load fails, the accounts
    // are not loaded either. If only the accounts fail, the categories stay loaded. Either failure
    // shows the same categories message.
    LaunchedEffect(Unit) {
        try {
            categories = categoryRepository.getAll(userId)
            // También la lista de cuentas: sin esto el menú de cuenta siempre
            // mostraría "+ Crear cuenta" como única opción.
            accounts = accountRepository.getAllVisible()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the load instead of being
            // reported as a failed load.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudieron cargar las categorías", LogSafe.of(e))
            error = "No se pudieron cargar las categorías."
        }
    }

    // Shared pipeline for every input source. It decodes with loadOriginal, compresses, encodes,
    // calls the parser, then fills the review state on success or sets a user-facing error.
    // Because parsing is reset in finally, the capture buttons come back whether the call
    // succeeds, fails or is cancelled.
    fun analyzeBitmap(loadOriginal: () -> Bitmap?) {
        scope.launch {
            parsing = true
            error = null
            try {
                // Decoding and compressing run on the IO dispatcher so that large files do not
                // block the main thread. The decoded bitmap is kept as the preview even when
                // parsing later fails.
                val bytes = withContext(Dispatchers.IO) {
                    val original = loadOriginal()
                    previewBitmap = original
                    compressBytes(original)
                }
                compressedBytes = bytes
                // NO_WRAP yields a single line with no inserted newlines.
                val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                // Categories without an id are dropped. Each remaining one is sent as an
                // id-to-name pair so the parser can answer with a categoryId from this list.
                val cats = categories.mapNotNull { c -> c.id?.let { it to c.name } }
                // The sender's username is optional; a failed profile lookup just leaves it out.
                val senderUsername = try {
                    ProfileRepository().get(userId)?.username
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // The same media type is sent for photos and for PDFs, since both reach this point
                // as a bitmap that has been compressed to bytes.
                val result = receiptRepository.parse(b64, "image/jpeg", cats, senderUsername)
                // A response counts as usable only when it has no error and at least one item.
                // Otherwise the previous state is left as is and only the message is set.
                if (result.error == null && result.items.isNotEmpty()) {
                    merchant = result.merchant
                    // LocalDate.parse expects ISO yyyy-MM-dd text. Any other shape becomes null
                    // instead of failing the whole scan.
                    receiptDate = result.date?.let {
                        try {
                            LocalDate.parse(it)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    // The picker moves to the parsed date only when there is one, so a receipt
                    // without a readable date keeps today.
                    receiptDate?.let { selectedDate = it }
                    // Any type other than exactly "income", including null, is treated as an
                    // expense.
                    isExpense = result.type != "income"
                    // Each parsed line becomes an editable row. Its amount is stored as the digit
                    // text that MoneyLogAmountField edits.
                    items = result.items.map {
                        EditableItem(it.description, MoneyLogAmountFormat.digitsFor(it.amount), it.categoryId)
                    }
                } else {
                    error = "No se pudo leer la factura. Intenta con otra foto o PDF, con mejor resolución si es posible."
                }
            } catch (e: CancellationException) {
                throw e // never swallow coroutine cancellation
            } catch (e: Exception) {
                // Log the real cause locally and report it remotely, so both an
                // HTTP error and a network failure are visible.
                val cause = if (e is RestException) "HTTP ${e.statusCode} - ${e.message}" else "${e::class.simpleName}: ${e.message ?: "sin mensaje"}"
                Log.e("MoneyLog", "No se pudo leer la factura - $cause", LogSafe.of(e))
                RemoteErrorLogger.log("ReceiptScanScreen.analyzeBitmap", cause, userId)
                // The user message tells a server reply with a status code apart from every other
                // failure, which is presented as a connection problem.
                error = if (e is RestException) {
                    "No se pudo leer la factura (el servidor respondió ${e.statusCode}). Intenta de nuevo."
                } else {
                    "No se pudo leer la factura. Revisa tu conexión e intenta de nuevo."
                }
            } finally {
                // Runs on success, on failure and on cancellation, so the progress text never
                // stays up.
                parsing = false
            }
        }
    }

    // Entry point for camera and gallery images.
    fun analyze(uri: Uri) = analyzeBitmap {
        decodeImageBitmap(context, uri)
    }

    // Entry point for PDFs. Only the first page is rendered.
    fun analyzePdf(uri: Uri) = analyzeBitmap {
        decodePdfFirstPageBitmap(context, uri)
    }

    // Guarda la factura revisada: foto, recibo, sus líneas y un movimiento por línea.
    fun confirmReceiptSave() = confirm(
        scope, compressedBytesState, receiptRepository, userId, context, onSaved, confirmingState, errorState,
        itemsState, selectedDateState, selectedAccountIdState, merchantState, expenseRepository, isExpenseState,
        previewBitmapState, receiptDateState,
    )

    // Remembered once per entry into composition. The cache subfolder is created if it is missing,
    // and the millisecond timestamp gives each entry a new file name, which later camera shots on
    // the same entry reuse.
    val file = remember {
        val dir = File(context.cacheDir, "receipts").apply { mkdirs() }
        File(dir, "capture_${System.currentTimeMillis()}.jpg")
    }
    val uri = remember {
        // FileProvider needs a content URI whose authority is configured for the app. Without one,
        // the camera app cannot write into the private cache file.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    // TakePicture writes the image into uri and reports only success. On success the same uri is
    // read back and analysed; a cancelled capture does nothing.
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            analyze(uri)
        }
    }

    // GetContent returns null when the user backs out, and in that case nothing is analysed.
    val pickImageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { pickedUri ->
            if (pickedUri != null) {
                analyze(pickedUri)
            }
        }
    )

    // Same contract as the image picker, but filtered by the PDF type at launch and routed to the
    // PDF renderer.
    val pickPdfLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { pickedUri ->
            if (pickedUri != null) {
                analyzePdf(pickedUri)
            }
        }
    )

    // Si se compartió un recibo (imagen o PDF) desde otra app, se atiende apenas
    // cae en el buzón, entrando por el flujo normal de recibos.
    LaunchedEffect(Compartido.pendiente) {
        // The slot is cleared before analysis starts, so the same shared file is handled once even
        // if this effect runs again.
        val entrante = Compartido.pendiente ?: return@LaunchedEffect
        Compartido.pendiente = null
        if (entrante.esPdf) {
            analyzePdf(entrante.uri)
        } else {
            analyze(entrante.uri)
        }
    }

    val current = LocalStrings.current

    // Diálogo de "¿estás registrando dos veces el mismo gasto?".
    parecido?.let { match ->
        val fechaTexto = runCatching {
            DateText.of(
                Timestamps.parse(match.occurredAt)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate(),
                current.locale
            )
        }.getOrDefault("")
        // The merchant is quoted only when it is not blank. With a merchant and an account name,
        // detalles becomes the quoted merchant, a comma, then the account. With neither it is
        // empty, and the colon part of the message is dropped.
        val lugar = match.merchant?.trim()?.takeIf { it.isNotBlank() }?.let { "\"$it\"" }
        val cuentaNombre = accounts.firstOrNull { it.id == match.accountId }?.name
        val detalles = listOfNotNull(lugar, cuentaNombre).joinToString(", ")

        // The confirm button drops the scan, resets every scanned field to its starting value so
        // the capture view returns, and calls onSaved. Dismissing with the back button only closes
        // the dialog, and nothing is saved.
        AlertDialog(
            onDismissRequest = { parecido = null },
            confirmButton = {
                TextButton(onClick = {
                    // Ya estaba registrado: se descarta lo escaneado y se sale.
                    parecido = null
                    previewBitmap = null
                    compressedBytes = null
                    merchant = null
                    receiptDate = null
                    selectedDate = LocalDate.now()
                    isExpense = true
                    items = emptyList()
                    Toast.makeText(context, "Cancelado.", Toast.LENGTH_SHORT).show()
                    onSaved()
                }) {
                    // The confirm button keeps this label even though it discards the scan.
                    Text("Cancelar")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    // No vuelve a buscar duplicados: el usuario ya dijo que es otro.
                    parecido = null
                    confirmReceiptSave()
                }) {
                    // This path skips the duplicate check and saves right away.
                    Text("No, guardar igual")
                }
            },
            title = { Text("¿Es el mismo gasto?") },
            text = {
                Text(
                    "Ya tienes un ${
                        if (match.type == "expense") "gasto" else "ingreso"
                    } de ${
                        MoneyFormat.signed(match.amount)
                    } el $fechaTexto${if (detalles.isNotBlank()) ": $detalles" else ""}. ¿Es el mismo?"
                )
            }
        )
    }

    // One scrolling column with two modes. A non-empty items list shows the review form; otherwise
    // the capture buttons and the preview are shown.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        MoneyLogSectionHeader("Factura")

        // The error text shows at the top in both modes.
        error?.let {
            Text(
                text = it,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }

        // Review mode appears only after a successful parse, because only a successful parse or a
        // reset writes items.
        if (items.isNotEmpty()) {
            OutlinedTextField(
                value = merchant.orEmpty(),
                onValueChange = {
                    merchant = it
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                label = {
                    Text("Comercio")
                },
                singleLine = true
            )

            Text("Fecha de la compra:", style = MaterialTheme.typography.bodySmall)

            // "Hoy" is shown only when the chosen day equals the device's current date at the time
            // of composition. Any other day is shown in ISO form.
            val dateLabel =
                if (selectedDate == LocalDate.now()) "Hoy" else selectedDate.toString()

            MoneyLogChipButton(dateLabel, {
                showDatePicker = true
            }, Modifier.padding(top = 4.dp, bottom = 8.dp))
            Text("¿Es un gasto o un ingreso?", style = MaterialTheme.typography.bodySmall)

            MoneyLogSegmentedControl(
                listOf(
                    true to "Gasto",
                    false to "Ingreso"
                ),
                isExpense,
                {
                    isExpense = it
                },
                Modifier.padding(top = 4.dp, bottom = 8.dp)
            )

            // The dialog is bound to the row index that requested it. The new category is appended
            // to the list and given only to that row, and only if the index still exists, since
            // getOrNull guards against a list that shrank.
            creandoCategoriaPara?.let { idx ->
                QuickAddCategoryDialog(
                    userId,
                    { creandoCategoriaPara = null },
                    { categoria ->
                        creandoCategoriaPara = null
                        categories = categories + categoria
                        // Deja el ítem que estaba esperando esta categoría
                        // ya asignado a ella, sin molestar a los demás.
                        items = items.toMutableList().apply {
                            val actual = getOrNull(idx)
                            if (actual != null) this[idx] = actual.copy(categoryId = categoria.id)
                        }
                    }
                )
            }

            Text(
                "Revisa cada ítem y su categoría antes de confirmar:",
                style = MaterialTheme.typography.bodySmall
            )

            // Each edit copies the item captured in this pass, replaces it at its index in a new
            // list, and assigns that list, so the change triggers recomposition.
            for ((index, item) in items.withIndex()) {
                Column(modifier = Modifier.padding(top = 12.dp)) {
                    OutlinedTextField(
                        value = item.description,
                        onValueChange = {
                            items = items.toMutableList().apply {
                                this[index] = item.copy(description = it)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text("Descripción")
                        },
                        singleLine = true
                    )

                    MoneyLogAmountField(
                        item.amountDigits,
                        {
                            items = items.toMutableList().apply {
                                this[index] = item.copy(amountDigits = it)
                            }
                        },
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        "Monto"
                    )

                    // Remembered inside the loop, so the state is tied to the row's position and
                    // each row keeps its own open or closed menu.
                    var itemMenuExpanded by remember {
                        mutableStateOf(false)
                    }

                    // The placeholder label is used both when the row has no category and when its
                    // id is not among the loaded categories.
                    val selectedCategoryName =
                        categories.firstOrNull { it.id == item.categoryId }?.name
                            ?: "Elegir categoría"

                    Box(modifier = Modifier.padding(top = 4.dp)) {
                        MoneyLogChipButton(selectedCategoryName, {
                            itemMenuExpanded = true
                        })

                        DropdownMenu(
                            expanded = itemMenuExpanded,
                            onDismissRequest = {
                                itemMenuExpanded = false
                            }
                        ) {
                            // Picking a category closes the menu and rewrites only this row's
                            // categoryId.
                            categories.forEach { category ->
                                DropdownMenuItem(
                                    text = {
                                        Text(category.name)
                                    },
                                    onClick = {
                                        itemMenuExpanded = false
                                        items = items.toMutableList().apply {
                                            this[index] = item.copy(categoryId = category.id)
                                        }
                                    }
                                )
                            }
                            // Records which row is waiting for a new category, then closes the
                            // menu so the dialog above can take over.
                            ItemCrearEnMenu("+ Crear categoría", categories.isNotEmpty(), {
                                creandoCategoriaPara = index
                                itemMenuExpanded = false
                            })
                        }
                    }
                }
            }

            Text(
                "¿De qué cuenta salió este pago?",
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.bodySmall
            )

            // Cuál de las cuentas del usuario es de donde salió el pago.
            val selectedAccountName =
                accounts.firstOrNull { it.id == selectedAccountId }?.name
                    ?: current.accountPickerButton

            // The account chip shows the selected account's name. It falls back to the localized
            // picker label when nothing is selected or the id is unknown.
            Box(
                modifier = Modifier.padding(top = 4.dp)
            ) {
                MoneyLogChipButton(selectedAccountName, {
                    accountMenuExpanded = true
                })
                DropdownMenu(
                    expanded = accountMenuExpanded,
                    onDismissRequest = {
                        accountMenuExpanded = false
                    }
                ) {
                    accounts.forEach { account ->
                        DropdownMenuItem(
                            text = {
                                Text(account.name)
                            },
                            onClick = {
                                selectedAccountId = account.id
                                accountMenuExpanded = false
                            }
                        )
                    }
                    // Closes the menu first and then opens the quick-add dialog, which keeps the
                    // items already extracted.
                    ItemCrearEnMenu("+ Crear cuenta", accounts.isNotEmpty(), {
                        accountMenuExpanded = false
                        creandoCuenta = true
                    })
                }
            }

            // A created account is appended to the menu and selected straight away.
            if (creandoCuenta) {
                QuickAddAccountDialog(
                    userId,
                    { creandoCuenta = false },
                    { cuenta ->
                        creandoCuenta = false
                        accounts = accounts + cuenta
                        selectedAccountId = cuenta.id
                    }
                )
            }

            // The label reflects confirming, and the click handler ignores taps while it is true.
            // Taps during the duplicate lookup itself are not blocked.
            MoneyLogPrimaryButton(
                if (confirming) {
                    "Guardando…"
                } else {
                    "Confirmar"
                },
                {
                    if (!confirming) {
                        scope.launch {
                            // The duplicate lookup uses the current rows, the chosen type and the
                            // chosen day. A failed lookup stops the save and shows an error
                            // instead of saving unchecked.
                            val duplicado = try {
                                expenseRepository.findDuplicate(
                                    userId,
                                    items = items,
                                    isExpense = isExpense,
                                    occurredAt = selectedDate
                                )
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                Log.e("MoneyLog", "No se pudo verificar duplicado antes de guardar", LogSafe.of(e))

                                // Falla cerrado: si no se pudo revisar, no se guarda a ciegas.
                                error =
                                    "No se pudo verificar si este gasto ya existe. Revisa tu conexión e intenta de nuevo."
                                return@launch
                            }

                            // A match opens the dialog and leaves the decision to the user; no
                            // match saves straight away.
                            if (duplicado != null) {
                                parecido = duplicado
                            } else {
                                confirmReceiptSave()
                            }
                        }
                    }
                },
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
            )

            if (showDatePicker) {
                // The picker works in UTC milliseconds, so the selected day is turned into UTC
                // midnight. Reading it back in UTC below returns the same calendar day, whereas
                // using a zone west of UTC would move it one day earlier.
                val pickerState = rememberDatePickerState(
                    initialSelectedDateMillis = selectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                )

                DatePickerDialog(
                    onDismissRequest = {
                        showDatePicker = false
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            pickerState.selectedDateMillis?.let {
                                // A null selection keeps the previous day, and the dialog still
                                // closes.
                                selectedDate = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                            }
                            showDatePicker = false
                        }) {
                            Text("OK")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            showDatePicker = false
                        }) {
                            Text("Cancel")
                        }
                    }
                ) {
                    SelectorDeFecha(pickerState)
                }
            }
        } else {
            // In capture mode the last decoded bitmap stays visible, including after a failed
            // parse.
            previewBitmap?.let {
                Image(
                    it.asImageBitmap(),
                    "Foto de la factura",
                    Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                )
            }

            // The buttons are hidden while parsing, so another launcher cannot start a parallel
            // analysis.
            if (parsing) {
                Text(
                    "Leyendo la factura…",
                    modifier = Modifier.padding(top = 8.dp)
                )
            } else {
                Row(modifier = Modifier.padding(top = 8.dp)) {
                    MoneyLogSecondaryButton(
                        "Tomar foto",
                        { takePictureLauncher.launch(uri) },
                        Modifier
                            .weight(1f)
                            .padding(end = 4.dp)
                    )
                    MoneyLogSecondaryButton(
                        "Elegir de galería",
                        { pickImageLauncher.launch("image/*") },
                        Modifier
                            .weight(1f)
                            .padding(start = 4.dp)
                    )
                }

                MoneyLogSecondaryButton(
                    "Subir PDF",
                    { pickPdfLauncher.launch("application/pdf") },
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                )

                // Points users to sharing from other apps, which reaches this screen through the
                // Compartido effect above.
                Text(
                    "¿Estás en Yappy o en tu banca en línea? No hace falta captura: en el comprobante toca Compartir y elige Hey Yuto.",
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Decodes in two passes. The first reads only the size. The second decodes with a power-of-two
 * sample that keeps the shorter side at 1024 or more, then calls downscaleTo(1024). For 4000 by
 * 3000, the shortest side is 3000: 3000/2=1500 is still at least 1024, so the sample becomes 2,
 * and 3000/4=750 stops the loop, giving about 2000 by 1500.
 */
private fun decodeImageBitmap(context: Context, uri: Uri): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode returns no bitmap. The stream is consumed, so a second one is opened
    // below.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // If the size could not be read, outWidth and outHeight are not positive, the loop never runs,
    // and the sample stays 1.
    val shortest = minOf(bounds.outWidth, bounds.outHeight)
    var sample = 1
    while (shortest / (sample * 2) >= 1024) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    // Returns null when the stream cannot be opened or the image cannot be decoded.
    return context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, opts)?.downscaleTo(1024)
    }
}

/**
 * Returns null when no descriptor is available or the PDF has no pages; otherwise only page 0 is
 * rendered. Width is capped at 1024 and height scales with it, never below 1: a 612 by 792 page
 * stays the same, while a 2000 by 1000 page uses scale 0.512 and becomes 1024 by 512.
 */
private fun decodePdfFirstPageBitmap(context: Context, uri: Uri): Bitmap? =
    context.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
        PdfRenderer(fd).use { renderer ->
            if (renderer.pageCount == 0) return@use null
            renderer.openPage(0).use { page ->
                val width = page.width.coerceAtMost(1024)
                val scale = width.toFloat() / page.width.toFloat()
                val height = (page.height * scale).toInt().coerceAtLeast(1)
                var rendered = createBitmap(width, height)
                // A new bitmap starts transparent, so it is filled white first. Anything the page
                // does not paint then has a solid background.
                rendered.eraseColor(AndroidColor.WHITE)
                // A null clip and a null transform make the page fill the whole bitmap at the size
                // computed above.
                page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // Passes through the same downscaleTo(1024) step used for photos.
                rendered = rendered.downscaleTo(1024)
                rendered
            }
        }
    }
