// Stand-in for Flutter's embedding: an engine that runs no Dart code, only carries its messenger.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = BinaryMessenger()
}
