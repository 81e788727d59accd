package tech.belteria.kp

/**
 * Fetch errors propagate to the caller because nothing is caught here.
 */
private suspend fun fetchSetupFeeds(): List<Api.Feed> = Api.fetchFeeds("https://events.example")
