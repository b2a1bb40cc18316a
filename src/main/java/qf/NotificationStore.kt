package qf

/** The foreground service's notification: its title and text. */
class NotificationStore private constructor() : MapStore("foreground_task_notification", listOf(TITLE, TEXT)) {
    companion object {
        const val TITLE = "title"
        const val TEXT = "text"
        val instance = NotificationStore()
    }
}
