package tech.belteria.kp

import android.app.Service
import android.content.Intent
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable fun TrainingSetupScreen(s: MutableState<String>) { Text("tr_setup") }
@Composable fun TrainingRunScreen(s: MutableState<String>) { Text("tr_run") }
fun fail(a: MutableState<Boolean>, b: MutableState<String>, c: MutableState<Boolean>, t: String) {}
fun setNewName(s: MutableState<String>, v: String) {}
fun setNewPwd(s: MutableState<String>, v: String) {}
fun newNameValue(s: MutableState<String>) = s.value
fun newPwdValue(s: MutableState<String>) = s.value
fun setLoading(s: MutableState<Boolean>, v: Boolean) {}
fun setMsg(s: MutableState<String>, v: String) {}
fun setMsgError(s: MutableState<Boolean>, v: Boolean) {}
fun chipValue(s: MutableState<String>) = s.value
fun nameValue(s: MutableState<String>) = s.value
fun selGroupValue(s: MutableState<String?>) = s.value
fun setChip(s: MutableState<String>, v: String) {}
fun setName(s: MutableState<String>, v: String) {}
fun setSelGroup(s: MutableState<String?>, v: String?) {}
fun setLookupMsg(s: MutableState<String>, v: String) {}
fun grpMenuOpenValue(s: MutableState<Boolean>) = s.value
val GroupFieldChangeIgnored: (String) -> Unit = {}
fun GroupFieldLabel(): @Composable () -> Unit = {}
fun GroupFieldPlaceholder(): @Composable () -> Unit = {}
fun ExposedDropdownMenuBoxScope.GroupMenuIcon(s: MutableState<Boolean>): @Composable () -> Unit = {}
class GroupMenuDismiss(s: MutableState<Boolean>) : () -> Unit { override fun invoke() {} }
fun GroupMenuNoneLabel(): @Composable () -> Unit = {}
class DropdownItemAction(s: MutableState<String?>, o: MutableState<Boolean>) : () -> Unit { override fun invoke() {} }
fun GroupItemContent(g: Training.Group): @Composable () -> Unit = {}
class GroupItemClick(g: Training.Group, s: MutableState<String?>, o: MutableState<Boolean>) : () -> Unit { override fun invoke() {} }
fun Long.buildTrainingRowsOrder() = Triple(0, 0L, "")
