// Stand-in for the Flutter engine's DartExecutor: keeps each channel's handler and lets the Dart side (the start
// runner, the tests) send a call to a named channel. As in Flutter, a handler's exception becomes an error reply
// and a channel without a handler answers notImplemented.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun invokeMethod(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: Exception) {
            reply.error("error", e.message ?: e.toString(), null)
        }
    }
}
