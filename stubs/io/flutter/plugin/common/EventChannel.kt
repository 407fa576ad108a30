// Stand-in for the Flutter embedding's EventChannel: sets the stream handler that the Dart end
// attaches its sink to.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler) {
        messenger.streamHandlers[name] = handler
    }
}
