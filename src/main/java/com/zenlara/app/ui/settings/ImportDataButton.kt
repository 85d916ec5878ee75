/*
 * Runs the spreadsheet import from settings: download a template, pick an .xlsx file, review the
 * parsed rows, then save them. All screen state lives in remembered MutableState holders. The
 * composable passes those holders by reference to suspend helpers launched in its coroutine scope,
 * and Compose redraws whenever a helper writes to them. An empty preview shows the two buttons,
 * and a non-empty one swaps in the review screen, whose callbacks edit the rows and the user's
 * decisions and finally start the save. The private helpers below create accounts and categories
 * on demand and recompute account balances from all stored movements.
 */
package com.zenlara.app.ui.settings

import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.zenlara.app.categories.RutaDeCategoria
import com.zenlara.app.categories.TipoDeCategoria
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.importing.CuentaDelArchivo
import com.zenlara.app.importing.CuentasDelArchivo
import com.zenlara.app.importing.ResolvedImportRow
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.importing.ImportReviewScreen
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate

/** Asigna la cuenta elegida a las filas que necesitan una cuenta con ese nombre. */
internal fun List<ResolvedImportRow>.conCuenta(nombre: String, cuenta: Account): List<ResolvedImportRow> =
    map { row ->
        if (row.needsAccount && row.accountName.equals(nombre, ignoreCase = true)) {
            // Clearing needsAccount makes the row stop matching, so a later decision for the same
            // name leaves it alone. The name test ignores case, so "Visa" and "visa" get the same
            // account.
            row.copy(accountId = cuenta.id, needsAccount = false)
        } else {
            // Other rows come back as they were, and map keeps the list's size and order. The
            // indices that onCategoryDecided writes into therefore stay valid after an account is
            // assigned.
            row
        }
    }

/**
 * Flujo de importación: descargar plantilla + escoger archivo + revisar + guardar.
 */
@Composable
fun ImportDataButton(
    userId: String,
    onImported: () -> Unit = {},
    // Avisa hacia arriba mientras se guarda la importación.
    onSavingChange: (Boolean) -> Unit = {},
) {
    // The context feeds both the expense database and the helpers, and the strings are used when
    // building the template.
    val context = LocalContext.current
    val strings = LocalStrings.current
    // remember builds each repository once while the composable stays in the composition, not on
    // every recomposition.
    val expenseRepo = remember { ExpenseRepository(DatabaseProvider.get(context)) }
    val categoryRepo = remember { CategoryRepository() }
    val accountRepo = remember { AccountRepository() }
    val scope = rememberCoroutineScope()

    // userCategories and accounts start empty and are filled by the helpers, then grow as
    // categories and accounts are created during review or save.
    val userCategories = remember { mutableStateOf<List<Category>>(emptyList()) }
    val accounts = remember { mutableStateOf<List<Account>>(emptyList()) }
    val preview = remember { mutableStateOf<List<ResolvedImportRow>>(emptyList()) }
    // Lectura del archivo en curso.
    val loading = remember { mutableStateOf(false) }
    // Guardado de la importación en curso.
    val saving = remember { mutableStateOf(false) }
    // Progreso del guardado.
    val progress = remember { mutableStateOf(0 to 0) }
    // One shared error slot serves reading, template download and saving, and it is shown both as
    // a Toast and as text under the buttons.
    val error = remember { mutableStateOf<String?>(null) }
    val successMsg = remember { mutableStateOf<String?>(null) }
    // Las cuentas descritas en el archivo y las que el usuario ya tenía.
    val archivoCuentas = remember { mutableStateOf<List<CuentaDelArchivo>>(emptyList()) }
    // Holds account ids, since ajustarSaldos checks `id in` this set and passes the result to
    // saldoInicial.
    val cuentasPreexistentes = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Categorías madre que el usuario marcó como no empresa (en minúsculas).
    val noSonEmpresa = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Tipo elegido a mano para cada cuenta nueva, por nombre.
    val tiposNuevasCuenta = remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // The effect is keyed on saving.value, so it restarts on each flip and reports both true and
    // false upward, including the initial false.
    LaunchedEffect(saving.value) { onSavingChange(saving.value) }

    // La lectura del archivo corre en su propia corrutina.
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The scope comes from rememberCoroutineScope, so the read is cancelled if this composable
        // leaves the composition.
        scope.launch {
            importParsedFile(
                onImported, loading, error, successMsg, noSonEmpresa,
                context, uri, categoryRepo, userId, accountRepo, expenseRepo,
                userCategories, accounts, archivoCuentas, cuentasPreexistentes,
                preview, tiposNuevasCuenta,
            )
        }
    }

    // Los errores se muestran también como Toast.
    ToastOnError(error.value)

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // The preview's emptiness alone picks the branch. Cancelling empties it and brings the
        // buttons back, and a file that yields no rows never reaches review.
        if (preview.value.isEmpty()) {
            // Sin filas en revisión: descargar la plantilla o escoger un archivo.
            MoneyLogSecondaryButton(
                text = "Descargar plantilla",
                onClick = {
                    scope.launch { downloadTemplate(context, strings, error) }
                },
            )
            Spacer(modifier = Modifier.height(8.dp))
            MoneyLogPrimaryButton(
                text = if (loading.value) "Leyendo…" else "Importar desde Excel",
                enabled = !loading.value,
                onClick = {
                    if (!loading.value) {
                        // The MIME type limits the system picker to .xlsx workbooks.
                        filePicker.launch(
                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                        )
                    }
                },
            )
            // Mensaje del último guardado.
            successMsg.value?.let { Spacer(modifier = Modifier.height(8.dp)); Text(it) }
        } else {
            // The callbacks keep keys in the form the helpers look them up by. Account types are
            // stored under the trimmed name, which crearCuenta reads with nombre.trim(). Business
            // choices are stored lowercased in noSonEmpresa, which crearCategoria checks with
            // padre.lowercase(). Marking a parent as business removes it from that set, and
            // marking it otherwise adds it. Category decisions replace a single row by index in a
            // fresh list, so the state holder sees a new value and recomposes.
            ImportReviewScreen(
                userId = userId,
                rows = preview.value,
                categories = userCategories.value,
                onCategoriaCreada = { created ->
                    userCategories.value = userCategories.value + created
                },
                accounts = accounts.value,
                saving = saving.value,
                avance = progress.value,
                tiposNuevas = tiposNuevasCuenta.value,
                onTipoNueva = { nombre, tipoNuevo ->
                    tiposNuevasCuenta.value = tiposNuevasCuenta.value + (nombre.trim() to tipoNuevo)
                },
                onEsEmpresa = { empresa, esEmpresa ->
                    val clave = empresa.lowercase()
                    noSonEmpresa.value = if (esEmpresa) noSonEmpresa.value - clave
                    else noSonEmpresa.value + clave
                },
                onRowChange = { index, row ->
                    preview.value = preview.value.toMutableList().also { it[index] = row }
                },
                onAsignarCuenta = { nombre, cuenta ->
                    // La cuenta elegida se asigna a las filas con ese nombre.
                    preview.value = preview.value.conCuenta(nombre, cuenta)
                },
                noSonEmpresa = noSonEmpresa.value,
                onConfirm = {
                    scope.launch {
                        // Runs in the same scope as the file read. While saving is true, the
                        // review screen is told and the parent is notified through the effect
                        // above.
                        runImport(
                            onImported, saving, error, preview, userCategories, categoryRepo,
                            userId, noSonEmpresa, archivoCuentas, accounts, accountRepo,
                            tiposNuevasCuenta, expenseRepo, progress, cuentasPreexistentes,
                            successMsg,
                        )
                    }
                },
                onCancel = {
                    preview.value = emptyList()
                    archivoCuentas.value = emptyList()
                    noSonEmpresa.value = emptySet()
                    error.value = null
                },
                cuentasDelArchivo = archivoCuentas.value,
            )
        }

        // Sits outside the if, so an error stays visible whether the buttons or the review screen
        // are showing.
        error.value?.let { Spacer(modifier = Modifier.height(8.dp)); Text(it) }
    }
}

/** La cuenta que el archivo describe con este nombre, si la hay. */
private fun MutableState<List<CuentaDelArchivo>>.delArchivo(nombre: String) =
    value.firstOrNull { it.nombre.equals(nombre.trim(), ignoreCase = true) }

/**
 * Crea una cuenta descrita en el archivo. El tipo sale de la elección del usuario, del archivo
 * o, si no, de [CuentasDelArchivo.tipoPorNombre]. El límite y los días de corte y de pago solo
 * se guardan si el archivo dice que la cuenta es de crédito.
 */
internal suspend fun crearCuenta(
    accountRepo: AccountRepository,
    userId: String,
    archivoCuentas: MutableState<List<CuentaDelArchivo>>,
    tiposNuevasCuenta: MutableState<Map<String, String>>,
    accounts: MutableState<List<Account>>,
    nombre: String,
): Account {
    // The file entry is matched trimmed and ignoring case, but the user's chosen type is keyed by
    // the exact trimmed name.
    val del = archivoCuentas.delArchivo(nombre)
    val clave = nombre.trim()
    val tipoNuevo = tiposNuevasCuenta.value[clave]
    // User choice wins, then the file's type, then a guess from the name. For example, if the user
    // picked nothing and the file entry has tipo "debit", the account is created as "debit".
    val tipo = tipoNuevo ?: del?.tipo ?: CuentasDelArchivo.tipoPorNombre(nombre)
    // Each takeIf tests the file entry's own tipo, so with no file entry the limit and both days
    // are null.
    val creada = accountRepo.add(
        Account(
            userId = userId,
            name = clave,
            accountType = tipo,
            creditLimit = del?.limite?.takeIf { del.tipo == "credit" },
            statementDay = del?.diaDeCorte?.takeIf { del.tipo == "credit" },
            paymentDueDay = del?.diaDePago?.takeIf { del.tipo == "credit" },
        )
    )
    // Appending the new account lets later lookups in the same session find it instead of creating
    // it again.
    accounts.value = accounts.value + creada
    return creada
}

/**
 * Ajusta el saldo de las cuentas descritas en el archivo o con saldos leídos, a partir de todos
 * sus movimientos.
 *
 * Devuelve cuántas quedaron corregidas.
 */
internal suspend fun ajustarSaldos(
    accountRepo: AccountRepository,
    accounts: MutableState<List<Account>>,
    archivoCuentas: MutableState<List<CuentaDelArchivo>>,
    expenseRepo: ExpenseRepository,
    userId: String,
    cuentasPreexistentes: MutableState<Set<String>>,
    saldos: Map<String, List<Pair<LocalDate, Double>>>,
): Int {
    // Only stored accounts with an id qualify, and each must either be described in the file or
    // have balances read under its id in saldos.
    val candidatas = accounts.value.filter {
        val id = it.id
        id != null && (archivoCuentas.delArchivo(it.name) != null || id in saldos.keys)
    }
    // Returning early skips loading every movement when there is nothing to adjust.
    if (candidatas.isEmpty()) return 0
    // Un solo viaje: todos los movimientos del usuario, no uno por cuenta.
    val movimientos = withContext(Dispatchers.IO) { expenseRepo.getAllForBalance(userId) }
    var corregidas = 0
    // `CancellationException` se relanza para no romper la cancelación de la corrutina.
    for (cuenta in candidatas) {
        val id = cuenta.id ?: continue
        // saldoInicial gets the account, its file entry, whether its id is preexisting, its signed
        // movements and its read balances. A null result means no change, so the account is
        // skipped and not counted.
        val nuevo = CuentasDelArchivo.saldoInicial(
            cuenta,
            archivoCuentas.delArchivo(cuenta.name),
            id in cuentasPreexistentes.value,
            movimientos.filter { it.accountId == id }.map {
                // Any type other than "income" counts as money out. For example, income 100 and an
                // expense of 30 become [100.0, -30.0].
                if (it.type == "income") it.amount else -it.amount
            },
            saldos[id].orEmpty(),
        ) ?: continue
        // A failed update is logged and the loop moves on, so the returned count includes only
        // accounts actually updated.
        try {
            accountRepo.updateBasics(id, cuenta.name, nuevo)
            corregidas++
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo ajustar el saldo de una cuenta", LogSafe.of(e))
        }
    }
    return corregidas
}

/**
 * Crea una categoría a partir de una ruta. Si la ruta trae una categoría madre que aún no
 * existe, la crea primero.
 */
internal suspend fun crearCategoria(
    categoryRepo: CategoryRepository,
    userId: String,
    userCategories: MutableState<List<Category>>,
    noSonEmpresa: MutableState<Set<String>>,
    ruta: String,
): Category {
    // partirRuta splits the path into an optional parent name and the short name that is actually
    // created.
    val (padre, nombreCorto) = RutaDeCategoria.partirRuta(ruta)

    // Stays null for a path with no parent, so the category is created at the top level.
    var padreId: String? = null
    if (padre != null) {
        // Only top-level categories can serve as parent, matched ignoring case, so a subcategory
        // with the same name is never reused as parent.
        val existente = userCategories.value.firstOrNull {
            it.parentCategoryId == null && it.name.equals(padre, true)
        }
        if (existente != null) {
            padreId = existente.id
        } else {
            // La madre nueva es de empresa salvo que el usuario haya dicho lo contrario.
            val esEmpresa = padre.lowercase() !in noSonEmpresa.value
            // The parent is created without a type, and only the short-name category below gets
            // one from porNombre.
            val creada = categoryRepo.add(
                userId = userId, name = padre, isBusiness = esEmpresa,
            )
            // Appending here lets the next path with the same parent find it instead of creating a
            // duplicate.
            userCategories.value = userCategories.value + creada
            padreId = creada.id
        }
    }

    // The type comes from the short name alone, never from the parent.
    val tipo = TipoDeCategoria.porNombre(nombreCorto)
    val creada = categoryRepo.add(
        userId = userId, name = nombreCorto, categoryType = tipo, parentCategoryId = padreId,
    )
    // Appending keeps the list the review screen and later saves read in step with what was
    // stored.
    userCategories.value = userCategories.value + creada
    return creada
}
