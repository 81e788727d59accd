/*
 * Fetches one training session's JSON from the configured server, by its id.
 */
package tech.belteria.kp

import org.json.JSONObject

suspend fun fetchTrainingSession(session: Api.TrainSession): JSONObject {
    return Api.trainingSession(Config.serverUrl, session.id)
}
