// Stand-in for Flutter's embedding: method channels over an in-process messenger. The Dart side is
// played by whoever calls BinaryMessenger.send and reads BinaryMessenger.sentToDart.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What the Android side sent to Dart, in order, each with its channel name. */
    val sentToDart = ArrayList<Pair<String, MethodCall>>()

    /** Delivers [call] from the Dart side on [channel]; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /** The played Dart side gives no reply, so [callback] is never called. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.sentToDart.add(name to MethodCall(method, arguments))
    }
}
