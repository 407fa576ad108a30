// Stand-in for the Flutter engine: no Dart VM, only the messenger that the channels are set on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    class DartExecutor { val binaryMessenger = BinaryMessenger() }

    val dartExecutor = DartExecutor()
}
