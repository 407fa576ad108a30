// Stand-in for the Flutter embedding's BinaryMessenger: no codec, engine or threads. It keeps the
// handlers set on each channel's name, and its call, listen and cancel are the Dart end.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    fun call(channel: String, call: MethodCall, result: MethodChannel.Result) =
        methodHandlers.getValue(channel).onMethodCall(call, result)

    fun listen(channel: String, events: EventChannel.EventSink) =
        streamHandlers.getValue(channel).onListen(null, events)

    fun cancel(channel: String) = streamHandlers.getValue(channel).onCancel(null)
}
