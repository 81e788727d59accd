/*
 * Draws the training log screen and builds its results table. buildTrainingRowsOrder turns a chip
 * number into a sort key made of group position, elapsed time and name. trainingRows walks the
 * chips in that order, adds a header whenever the group position changes, and ranks the finishers.
 * TrainingRunScreen merges server data once on entry, then draws dongle status, results, sync
 * controls and the group and participant editors from Training, Bus and its own remembered states.
 * Small helper functions and classes wrap reads and writes of those states and the parts of the
 * group dropdown. Deletions of groups go through a single confirm state that drives an
 * AlertDialog.
 */
package tech.belteria.kp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Стан екрана "tr_run": лише читають або ставлять свій MutableState.
fun chipValue(s: MutableState<String>) = s.value
fun nameValue(s: MutableState<String>) = s.value
fun selGroupValue(s: MutableState<String?>) = s.value
fun setChip(s: MutableState<String>, v: String) { s.value = v }
fun setName(s: MutableState<String>, v: String) { s.value = v }
fun setSelGroup(s: MutableState<String?>, v: String?) { s.value = v }
fun setLookupMsg(s: MutableState<String>, v: String) { s.value = v }
fun grpMenuOpenValue(s: MutableState<Boolean>) = s.value

// Частини випадного списку груп (ExposedDropdownMenuBoxContent).
val GroupFieldChangeIgnored: (String) -> Unit = {}
fun GroupFieldLabel(): @Composable () -> Unit = { Text("Група") }
fun GroupFieldPlaceholder(): @Composable () -> Unit = { Text("Оберіть групу") }
fun ExposedDropdownMenuBoxScope.GroupMenuIcon(grpMenuOpen: MutableState<Boolean>): @Composable () -> Unit =
    { ExposedDropdownMenuDefaults.TrailingIcon(expanded = grpMenuOpen.value) }
/**
 * Closes the menu and leaves the selected group as it was.
 */
class GroupMenuDismiss(private val grpMenuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { grpMenuOpen.value = false }
}
fun GroupMenuNoneLabel(): @Composable () -> Unit = { Text("— без групи —") }
/**
 * Sets the selection to null, which the menu labels as no group, and closes the menu.
 */
class DropdownItemAction(private val selGroup: MutableState<String?>, private val grpMenuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { setSelGroup(selGroup, null); grpMenuOpen.value = false }
}
fun GroupItemContent(g: Training.Group): @Composable () -> Unit = { Text(g.name) }
class GroupItemClick(
    private val g: Training.Group,
    private val selGroup: MutableState<String?>,
    private val grpMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Stores the group's name string, not the Group object, so selGroup holds a plain name.
     */
    override fun invoke() { setSelGroup(selGroup, g.name); grpMenuOpen.value = false }
}

/** Ключі порядку чипа: місце його групи (невідома група — після всіх), потім фінішні за часом,
 *  далі ті, що в дорозі, і ті, що не стартували, потім ім'я. */
fun Long.buildTrainingRowsOrder(): Triple<Int, Long, String> {
    // A chip can be in runs without a roster entry. e is then null, its group name matches no
    // group, and gi becomes -1.
    val e = Training.roster[this]
    val gi = Training.groups.indexOfFirst { it.name == e?.groupName }
    val r = Training.runs[this]
    // Finished chips sort by elapsed tenths. A chip with a run but no elapsed time gets
    // MAX_VALUE-1, so it follows every finisher. A chip with no run gets MAX_VALUE and comes last.
    // Example: keys 6000, 6012, MAX-1, MAX.
    val t = Training.elapsedDs(r)?.toLong() ?: if (r != null) Long.MAX_VALUE - 1 else Long.MAX_VALUE
    // An unknown group (gi -1) maps to groups.size, one past the last index, so it sorts after
    // every real group; with 3 groups it becomes 3.
    return Triple(if (gi < 0) Training.groups.size else gi, t, e?.name.orEmpty())
}

/** Результати: заголовок групи, за ним її чипи; rank — місце серед фінішних групи (рівний час — рівне місце). */
internal fun trainingRows(): List<TrRow> {
    val out = mutableListOf<TrRow>()
    var group = -1; var n = 0; var rank = 0; var prev: Int? = null
    // Adding the two key sets gives a set, so a chip that is in both roster and runs appears once.
    val cards = (Training.roster.keys + Training.runs.keys)
        .sortedWith(compareBy(TrainingOrderFirst, TrainingOrderSecond, TrainingOrderThird))
    for (card in cards) {
        // Only the group position is used here. Headers are added on each change of this index,
        // which relies on the cards arriving grouped by it.
        val gi = card.buildTrainingRowsOrder().first
        if (gi != group) {
            // Each new group restarts the count: n counts its finishers and prev holds the last
            // finisher's time for tie detection.
            group = gi; n = 0; prev = null
            // An index past the list, as used for unknown groups, gives a Без групи header with no
            // distance.
            out.add(Training.groups.getOrNull(gi)?.let { TrRow.Head(it.name, it.distanceM) } ?: TrRow.Head("Без групи", null))
        }
        val el = Training.elapsedDs(Training.runs[card])
        // n grows for every finisher, but rank takes n only when the time differs from the
        // previous one. Ties therefore share a place and the next place skips: times 600, 600, 700
        // get ranks 1, 1, 3.
        if (el != null) { n++; if (el != prev) rank = n; prev = el }
        // Chips without an elapsed time get a null rank and are shown without a place.
        out.add(TrRow.Line(card, if (el != null) rank else null))
    }
    return out
}

/** Десяті секунди як H:MM:SS.t або M:SS.t. */
internal fun fmtDs(ds: Int): String {
    // Example: 37234 gives h 1, m 2 (37234/600 = 62, mod 60), s 3 (3723 mod 60) and tenths 4, so
    // 1:02:03.4. 6004 gives 10:00.4, and minutes are not zero-padded when there are no hours.
    val h = ds / 36000; val m = ds / 600 % 60; val s = ds / 10 % 60
    return if (h > 0) "%d:%02d:%02d.%d".format(h, m, s, ds % 10) else "%d:%02d.%d".format(m, s, ds % 10)
}

/** Журнал тренування: донгл, результати, синхронізація, групи й учасники. */
@Composable
fun TrainingRunScreen(screen: MutableState<String>) {
    // This screen requires MainActivity as its host for the dongle buttons and the password
    // dialog; any other host fails at this cast.
    val activity = LocalContext.current as MainActivity
    val scope = rememberCoroutineScope()
    val grpName = remember { mutableStateOf("") }
    val grpDist = remember { mutableStateOf("") }
    val chip = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val selGroup = remember { mutableStateOf<String?>(null) }
    val lookupMsg = remember { mutableStateOf("") }
    val grpMenuOpen = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<ConfirmReq?>(null) }
    val pwdInput = remember { mutableStateOf("") }
    val pwdDialog = remember { mutableStateOf(false) }
    // One remembered lambda, so RemoveGroupRequest gets the same callback on every recomposition.
    // Setting confirm makes the dialog below appear with the message and action.
    val requestConfirm: (String, () -> Unit) -> Unit = remember { { m, a -> confirm.value = ConfirmReq(m, a) } }
    // Свіжі групи й учасники з сервера; без зв'язку лишається локальний журнал.
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. The fetch runs on Dispatchers.IO, while
        // mergeFromServer runs back on the effect's own context.
        try { Training.mergeFromServer(withContext(Dispatchers.IO) { TrainingSessionFetch()(this) }) } catch (_: Exception) { }
    }
    // A blank session name falls back to the generic title.
    Page(TrainingConfig.sessionName.ifBlank { "Тренування" }, "Тренування: старт і фініш") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(remember { AppRootNavTrSetup13(screen) }) { Text("Змінити сесію") }
            OutlinedButton(remember { AppRootNavHome14(screen) }) { Text("На головну") }
        }
        GlassCard {
            Text("Донгл: ${Bus.status}", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ activity.connectDongle(true) }) { Text("Підключити") }
                OutlinedButton({ activity.stopReceiver() }) { Text("Зупинити") }
            }
            // Only the first five Bus.log entries are shown.
            for (p in Bus.log.take(5)) Text("${p.time}  чип ${p.card}  ${p.status}", color = EoGray)
        }
        GlassCard {
            Text("Результати", fontWeight = FontWeight.Bold)
            // Rows are rebuilt from Training each time this card recomposes; nothing is cached
            // between passes.
            val rows = trainingRows()
            if (rows.isEmpty()) Text("Ще немає учасників і відміток", color = EoGray)
            for (row in rows) when (row) {
                is TrRow.Head -> Text(row.name + (row.distance?.let { ", $it м" } ?: ""),
                    color = EoIndigo, fontWeight = FontWeight.Bold)
                is TrRow.Line -> {
                    val e = Training.roster[row.card]; val r = Training.runs[row.card]
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // A missing or blank roster name is replaced by Чип and the number.
                            Text((row.rank?.let { "$it. " } ?: "") + (e?.name?.ifBlank { null } ?: "Чип ${row.card}"))
                            Text("чип ${row.card} · старт ${r?.let { fmtDs(it.startDs) } ?: "—"} · фініш ${r?.finishDs?.let(::fmtDs) ?: "—"}",
                                color = EoGray)
                        }
                        // The right-hand value is the elapsed time, в дорозі for a run with no
                        // elapsed time, or a dash for a chip that never started.
                        Text(Training.elapsedDs(r)?.let(::fmtDs) ?: if (r != null) "в дорозі" else "—",
                            Modifier.padding(start = 8.dp), fontWeight = FontWeight.Bold)
                        // The reset button appears only for chips that have a run.
                        if (r != null) IconButton(ResetRunAction(row.card)) { Icon(Icons.Default.Refresh, "Скинути ${row.card}") }
                    }
                }
            }
        }
        GlassCard {
            Text("Синхронізація", fontWeight = FontWeight.Bold)
            Text(if (Training.dirty) "Є несинхронізовані зміни" else "Усе синхронізовано",
                color = if (Training.dirty) EoAmber else EoGreen)
            if (Training.lastSync.isNotBlank()) Text("Остання синхронізація: ${Training.lastSync}")
            if (Training.syncError.isNotBlank()) Text("Помилка синхронізації: ${Training.syncError}", color = EoRed)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each press launches a new SyncTrainingTask in the screen's coroutine scope.
                Button({ scope.launch { SyncTrainingTask()(this) } }) { Text("Синхронізувати") }
                OutlinedButton(remember { PwdFill(pwdInput, pwdDialog) }) { Text("Пароль") }
            }
        }
        GlassCard {
            Text("Групи", fontWeight = FontWeight.Bold)
            for (g in Training.groups) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(g.name + (g.distanceM?.let { " · $it м" } ?: ""), Modifier.weight(1f))
                // Deletion is not immediate: RemoveGroupRequest receives requestConfirm together
                // with the group.
                IconButton(RemoveGroupRequest(requestConfirm, g)) { Icon(Icons.Default.Delete, "Видалити групу ${g.name}") }
            }
            OutlinedTextField(grpName.value, remember { GroupNameChange(grpName) }, Modifier.fillMaxWidth(),
                label = { Text("Назва групи") }, singleLine = true)
            OutlinedTextField(grpDist.value, remember { GroupDistChange(grpDist) }, Modifier.fillMaxWidth(),
                label = { Text("Дистанція, м") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Button(remember { GroupAdd(grpName, grpDist) }) { Text("Додати групу") }
        }
        GlassCard {
            Text("Учасники", fontWeight = FontWeight.Bold)
            OutlinedTextField(chipValue(chip), { setChip(chip, it) }, Modifier.fillMaxWidth(),
                label = { Text("Чип") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedButton({
                // Empty or non-numeric input gives null and shows only a hint; no network call is
                // made.
                val card = chipValue(chip).toLongOrNull()
                if (card == null) setLookupMsg(lookupMsg, "Введіть номер чипа") else scope.launch {
                    try {
                        // A null reply means the server does not know the chip. A found name is
                        // written into the name field and replaces anything already typed.
                        val n = withContext(Dispatchers.IO) { Api.athleteByChip(Config.serverUrl, card) }
                        if (n != null) { setName(name, n); setLookupMsg(lookupMsg, "Знайдено: $n") }
                        else setLookupMsg(lookupMsg, "Чип не зареєстровано на сервері")
                    } catch (e: Exception) { setLookupMsg(lookupMsg, "Помилка: ${e.message}") }
                }
            }) { Text("Знайти за чипом") }
            if (lookupMsg.value.isNotBlank()) Text(lookupMsg.value, color = EoGray)
            OutlinedTextField(nameValue(name), { setName(name, it) }, Modifier.fillMaxWidth(),
                label = { Text("Ім'я") }, singleLine = true)
            // grpMenuOpen is read and written here, so the menu's own expand requests and the
            // helper dismiss classes share one flag.
            ExposedDropdownMenuBox(grpMenuOpenValue(grpMenuOpen), { grpMenuOpen.value = it }) {
                // The content object is built once and invoked with the box's scope as receiver.
                with(remember { ExposedDropdownMenuBoxContent(selGroup, grpMenuOpen) }) { invoke() }
            }
            Button(remember { SaveEntryAction(chip, name, selGroup, lookupMsg) }) { Text("Зберегти учасника") }
            // Participants are listed by chip number, independently of the results order.
            for (e in Training.roster.values.sortedBy { it.card }) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${e.card} · ${e.name}" + (e.groupName?.let { " · $it" } ?: ""), Modifier.weight(1f))
                IconButton(RemoveEntryAction(e.card)) { Icon(Icons.Default.Delete, "Видалити ${e.card}") }
            }
        }
    }
    // The dialog exists only while confirm holds a request. Both buttons and the dismiss request
    // go through helper classes that receive confirm.
    confirm.value?.let { req ->
        AlertDialog(onDismissRequest = ConfirmDismiss(confirm), text = { Text(req.msg) },
            confirmButton = { TextButton(ConfirmAccept(req, confirm)) { Text("Видалити") } },
            dismissButton = { TextButton(ConfirmDismiss(confirm)) { Text("Скасувати") } })
    }
    // pwdDialog is opened by PwdFill from the sync card. The confirm handler gets the activity and
    // scope along with the entered text.
    if (pwdDialog.value) AlertDialog(onDismissRequest = remember { PwdDialogClose(pwdDialog) },
        title = { Text("Пароль сесії") },
        text = { OutlinedTextField(pwdInput.value, remember { PwdInputChange(pwdInput) }, label = { Text("Пароль") }, singleLine = true) },
        confirmButton = { TextButton(remember { PwdConfirm(activity, scope, pwdInput, pwdDialog) }) { Text("Зберегти пароль") } },
        dismissButton = { TextButton(remember { PwdDialogClose(pwdDialog) }) { Text("Скасувати") } })
}
