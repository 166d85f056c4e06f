// Stand-in for Flutter's embedding: an Activity that builds its engine on creation and hands it to
// configureFlutterEngine; it draws nothing.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine(this))
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
