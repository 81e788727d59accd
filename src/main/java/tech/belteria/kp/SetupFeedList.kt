/*
 * Suspends while fetching the feed list from the server URL currently held in Config.
 */
package tech.belteria.kp

internal suspend fun fetchSetupFeeds(): List<Api.Feed> = Api.fetchFeeds(Config.serverUrl)
