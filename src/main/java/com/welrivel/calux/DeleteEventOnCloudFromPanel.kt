/*
 * Asks the API to delete the event by id for this user.
 */
package com.welrivel.calux

internal suspend fun deleteEventOnCloudFromPanel(api: CloudflareApi, event: LocalEvent, cloudUserId: String) {
    api.deleteEvent(event.id, cloudUserId)
}
