/*
 * Fills a row-based button: a small white spinner while the shared loading flag is true, otherwise
 * a refresh icon, a gap and a label.
 */
package tech.belteria.kp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.RefreshButtonContent(
    loading: MutableState<Boolean>
) {
    // Reading loading.value here makes this composable redraw when LoadFeedsAction or SubmitAction
    // flips the flag.
    if (loading.value) {
        CircularProgressIndicator(Modifier.size(18.dp),
            color = Color.White, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Filled.Refresh, null)
        Spacer(Modifier.width(8.dp))
        Text("Завантажити стрічки")
    }
}
