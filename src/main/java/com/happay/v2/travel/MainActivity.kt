package com.happay.v2.travel

import android.accounts.AccountManager
import android.content.SharedPreferences
import app.channel.MainChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The launcher activity: registers [MainChannelHandler] on the Flutter engine's channels and holds
 * what the handler reaches for.
 */
class MainActivity : FlutterActivity() {
    lateinit var engineGlobal: FlutterEngine
    val channelName = "app.channel/main"
    val minimizeChannelName = "app.channel/minimize"
    val accountManager: AccountManager by lazy { AccountManager.get(this) }

    /** The file that Flutter's shared_preferences plugin reads. */
    val sharedPreference: SharedPreferences by lazy {
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        engineGlobal = flutterEngine
        MethodChannel(flutterEngine.dartExecutor, channelName)
            .setMethodCallHandler(MainChannelHandler(this, 1))
        MethodChannel(flutterEngine.dartExecutor, minimizeChannelName)
            .setMethodCallHandler(MainChannelHandler(this, 0))
    }

    /** Removes every account of the old and the V2 type. */
    fun resetAccounts() {
        for (type in arrayOf("HAPPAY_AUTH", "HAPPAY_AUTH_V2")) {
            for (account in accountManager.getAccountsByType(type)) {
                accountManager.removeAccount(account, null, null)
            }
        }
    }

    /**
     * Copies the login of the first V2 account, when it is not logged out and holds a cid and a
     * token, into Flutter's preferences, and asks the Dart side to reload its web view.
     */
    fun checkAccountLogin() {
        val account = accountManager.getAccountsByType("HAPPAY_AUTH_V2").firstOrNull() ?: return
        if (accountManager.getUserData(account, "logout") == "true") return
        val cid = accountManager.getUserData(account, "cid")
        val token = accountManager.getUserData(account, "token")
        if (cid.isNullOrEmpty() || token.isNullOrEmpty()) return
        sharedPreference.edit().putString("flutter.PREF_IS_CID", cid)
            .putString("flutter.PREF_IS_TOKEN", token).putBoolean("flutter.IS_LOGGED_IN", true).apply()
        MethodChannel(engineGlobal.dartExecutor, channelName)
            .invokeMethod("ReloadWebView", "ReloadWebView", null)
    }
}
