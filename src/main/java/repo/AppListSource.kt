/*
 * load returns a Query, and query hands the app list to a callback.
 */
package repo

import android.content.Context
import model.AppInfo

interface AppListSource {
    fun load(context: Context): Query

    fun interface Query {
        fun query(callback: (List<AppInfo>) -> Unit)
    }
}
