/*
 * Requests the session JSON from the configured server for the stored session id.
 */
package tech.belteria.kp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Fetch the training session. */
class TrainingSessionFetch : suspend (CoroutineScope) -> JSONObject {
    /**
     * Exceptions from the request are not caught here and reach the caller.
     */
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        Api.trainingSession(Config.serverUrl, TrainingConfig.sessionId)
}
