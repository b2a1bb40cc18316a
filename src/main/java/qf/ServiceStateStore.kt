package qf

/** The foreground service's own settings: the id of its notification. */
class ServiceStateStore private constructor() : MapStore("foreground_task_service", listOf(SERVICE_ID)) {
    companion object {
        const val SERVICE_ID = "serviceId"
        val instance = ServiceStateStore()
    }
}
