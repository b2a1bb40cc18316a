/*
 * An installed app's package, icon and label, plus a visibility flag that starts true.
 */
package model

import android.graphics.drawable.Drawable

class AppInfo(val packageName: String, val icon: Drawable?, var name: CharSequence) {
    var visible = true
}
