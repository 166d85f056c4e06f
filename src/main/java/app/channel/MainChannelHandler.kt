/*
 * Dispatches Flutter method-channel calls to Android actions, and the constructor's kind picks
 * which set of calls is handled. Kind 0 handles only minimizing the app. Any other kind handles
 * storing and clearing credentials, a web view reload relayed back to Dart, and opening a URL or
 * another installed app. Credentials live in two account-manager account types and in the
 * activity's shared preferences, whose keys carry the "flutter." prefix. Each handled call answers
 * its Result once, with either success or error.
 */
package app.channel

import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.happay.v2.travel.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

/**
 * Handles the method calls coming from Flutter; [kind] selects which set of calls is handled.
 * @param activity holding a refrence for a activity to acess the UI and other system
 * resource.
 */
class MainChannelHandler(private val activity: MainActivity, private val kind: Int) :
    MethodCallHandler {
    /**
     * Replies are sent as soon as the action has been started; none of these branches waits for
     * the action to finish before answering Dart.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> {
                when (call.method) {
                    "minimizeApp" -> {
                        // Passing true moves the task back even when this activity is not the task
                        // root, so the app goes to the background without being finished.
                        activity.moveTaskToBack(true)
                        result.success(null)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            /*
            * This case handles the account, web view and app launch events
            * */
            else -> {
                // The raw arguments are left untyped here; each branch casts them to the shape it
                // expects.
                val arg = call.arguments
                when (call.method) {
                    "ReloadWebView" -> {
                        // A new channel on the activity's engine and channel name sends the call
                        // back into Dart, so the request goes from Flutter to native and back to
                        // Flutter. The null callback means Dart's reply is ignored.
                        MethodChannel(
                            activity.engineGlobal.dartExecutor,
                            activity.channelName
                        )
                            .invokeMethod("ReloadWebView", "ReloadWebView", null)
                        result.success(null)
                    }
                    /*
                    * Store the app credentials in the Android account manager
                    * */
                    "storeCredentials" -> {
                        // If the argument is not a map, both cid and token become null, and they
                        // are stored as null in the bundle and the user data.
                        val argData = arg as? Map<String, Any>
                        val cid: String? = argData?.get("cid") as String?
                        val token: String? = argData?.get("token") as String?
                        val account = Account("HAPPAY", "HAPPAY_AUTH")
                        val bundle = Bundle()
                        bundle.putString("cid", cid)
                        bundle.putString("token", token)
                        try {
                            activity.accountManager.addAccountExplicitly(
                                account,
                                cid,
                                bundle
                            )
                            // The token is stored under the auth token type "full_access" on the
                            // first account type.
                            activity.accountManager.setAuthToken(account, "full_access", token)
                            // Only the first account of the second type is updated, and only when
                            // one already exists; this branch never creates it. Writing logout
                            // "false" marks that record as signed in.
                            val accounts = activity.accountManager.getAccountsByType("HAPPAY_AUTH_V2")
                            if (accounts.size > 0) {
                                activity.accountManager.setUserData(accounts[0], "cid", cid)
                                activity.accountManager.setUserData(accounts[0], "token", token)
                                activity.accountManager.setUserData(accounts[0], "logout", "false")
                            }
                            result.success(Unit)
                        } catch (exception: Exception) {
                            // A failure is logged and reported to Dart as an error.
                            Log.d("storeCredentials() s", exception.toString())
                            result.error("storeCredentials", exception.toString(), null)
                        }
                    }
                    "deleteKeychains" -> {
                        activity.resetAccounts()
                        result.success(null)
                    }
                    /*
                    * Clear the stored credentials and mark the shared account as logged out
                    * */
                    "deleteKeychainsOnly" -> {
                        // The cid and token keys are overwritten with empty strings rather than
                        // removed. Each edit is a separate asynchronous apply.
                        activity.sharedPreference.edit().putString("flutter.PREF_IS_CID", "").apply()
                        activity.sharedPreference.edit().putString("flutter.PREF_IS_TOKEN", "").apply()
                        activity.sharedPreference.edit().putBoolean("flutter.IS_LOGGED_IN", false)
                            .apply()
                        try {
                            val mAccountManager = AccountManager.get(activity.baseContext)
                            val accounts = mAccountManager.getAccountsByType("HAPPAY_AUTH")
                            val accountsv2 = mAccountManager.getAccountsByType("HAPPAY_AUTH_V2")
                            // Every account of the first type is removed, with no callback or
                            // handler, so removal can still be in progress when success is
                            // returned.
                            if (accounts.size > 0) for (account in accounts) mAccountManager.removeAccount(
                                account,
                                null,
                                null
                            )
                            // An existing account of the second type is kept but blanked and
                            // flagged with logout "true". If none exists, a new one is created
                            // already in that logged-out state.
                            if (accountsv2.size > 0) {
                                mAccountManager.setUserData(accountsv2[0], "cid", "")
                                mAccountManager.setUserData(accountsv2[0], "token", "")
                                mAccountManager.setUserData(accountsv2[0], "logout", "true")
                            } else {
                                val account = Account("HAPPAY", "HAPPAY_AUTH_V2")
                                val bundle = Bundle()
                                bundle.putString("cid", "")
                                bundle.putString("token", "")
                                bundle.putString("logout", "true")
                                mAccountManager.addAccountExplicitly(account, "", bundle)
                            }
                            result.success(null)
                        } catch (e: Exception) {
                            result.error("deleteKeychainsOnly", e.toString(), null)
                        }
                    }
                    "checkForAccountLoggedInKeyChain" -> {
                        activity.checkAccountLogin()
                        result.success(null)
                    }
                    "OpenExpenseApp" -> {
                        // A non-String argument throws here, outside any try block, before any
                        // reply is sent.
                        val url = arg as String
                        Log.d("url passed: ", url)
                        // Only this exact string takes the installed-app path; any other string is
                        // opened with a VIEW intent.
                        if (url == "happayex://") {
                            // getPackageInfo throws NameNotFoundException when the package is
                            // absent, and that exception is turned into false.
                            val appInstalled = try {
                                activity.packageManager.getPackageInfo(
                                    "com.happay.android.v2",
                                    PackageManager.GET_ACTIVITIES
                                )
                                true
                            } catch (e: PackageManager.NameNotFoundException) {
                                false
                            }
                            if (appInstalled) {
                                val myAppLinkToGo = activity.packageManager.getLaunchIntentForPackage(
                                    "com.happay.android.v2"
                                )
                                activity.startActivity(myAppLinkToGo)
                            } else {
                                // The positive button shows "Cancel" with CancelClickListener, and
                                // the negative button shows "Ok" with DownloadClickListener, which
                                // receives the activity.
                                AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                    .setTitle("Acme Expense Management not downloaded.")
                                    .setMessage("Acme Expense Management application not downloaded in your device, press OK to download and continue.")
                                    .setPositiveButton("Cancel", CancelClickListener())
                                    .setNegativeButton("Ok", DownloadClickListener(activity))
                                    .show()
                            }
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            activity.startActivity(intent)
                        }
                        // Success is returned on all three paths, including when only the dialog
                        // is shown.
                        result.success(Unit)
                    }
                }
            }
        }
    }
}
