package qf

import android.content.Context

/** Stores the action the foreground service carries out on its next start command. */
class ActionSender private constructor() {
    fun send(context: Context, action: String) {
        prefs(context).edit().putString(KEY, action).commit()
    }

    fun action(context: Context): String? = prefs(context).getString(KEY, null)

    private fun prefs(context: Context) = context.getSharedPreferences("foreground_task_action", Context.MODE_PRIVATE)

    companion object {
        private const val KEY = "action"
        val instance = ActionSender()
    }
}
