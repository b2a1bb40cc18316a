package qf

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences holding the given keys of the foreground service's argument map. */
open class MapStore(private val name: String, private val keys: List<String>) {
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun save(context: Context, data: Map<*, *>?) {
        clear(context)
        update(context, data)
    }

    /** Writes only the keys that data holds. */
    fun update(context: Context, data: Map<*, *>?) {
        val editor = prefs(context).edit()
        for (key in keys) {
            when (val value = data?.get(key)) {
                null -> {}
                is Int -> editor.putInt(key, value)
                else -> editor.putString(key, value.toString())
            }
        }
        editor.commit()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().commit()
    }
}
