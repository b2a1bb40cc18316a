// Stand-in for the helpdesk chat SDK's callback of register and login.
package com.hyphenate.helpdesk.callback

interface Callback {
    fun onSuccess()
    fun onError(code: Int, error: String?)
    fun onProgress(progress: Int, status: String?)
}
