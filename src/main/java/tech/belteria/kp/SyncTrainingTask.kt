package tech.belteria.kp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sync the training data with the session on the IO dispatcher. */
class SyncTrainingTask : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs on the IO dispatcher, reading session id and password at call time; any Exception
        // is swallowed here.
        try { withContext(Dispatchers.IO) {
            Training.sync(Config.serverUrl, TrainingConfig.sessionId, TrainingConfig.pwd) } }
        catch (_: Exception) { /* sync failures are ignored */ }
    }
}
