/*
 * Robolectric tests that act as the Dart side. Each test sends a MethodCall through the engine's
 * messenger and collects the replies in Reply. It then checks the accounts, the Flutter preference
 * file, the intents and dialogs that were started, and the messages recorded in sentToDart. A
 * fresh activity is built before each test, so no account or preference carries over between
 * tests.
 */
package com.happay.v2.travel

import android.accounts.Account
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * Account equality compares name and type, so this instance also matches a V2 account that the
     * handler creates with the same pair.
     */
    private val v2 = Account("HAPPAY", "HAPPAY_AUTH_V2")

    /** Records the answers, as the Dart side would see them. */
    private class Reply : MethodChannel.Result {
        // Each reply adds one entry: success adds its value, error only its code, and
        // notImplemented a marker string. A test tells the outcomes apart by the list contents,
        // and an empty list means no reply.
        val answers = ArrayList<Any?>()
        override fun success(result: Any?) { answers.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(errorCode) }
        override fun notImplemented() { answers.add("notImplemented") }
    }

    @Before
    fun launch() {
        // setup() runs onCreate, which calls configureFlutterEngine, so engineGlobal and both
        // channel handlers exist before any test body runs.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The messenger calls the handler directly, so any reply given during that call is already in
     * the returned list. The main channel is the default.
     */
    private fun send(method: String, arguments: Any? = null, channel: String = activity.channelName) =
        Reply().also { activity.engineGlobal.dartExecutor.send(channel, MethodCall(method, arguments), it) }.answers

    /**
     * Keeps only the channel and method name of each outgoing message and drops the arguments.
     */
    private fun sentToDart() = activity.engineGlobal.dartExecutor.sentToDart.map { it.first to it.second.method }

    private fun data(account: Account, key: String) = activity.accountManager.getUserData(account, key)

    private fun v2Data() = listOf(data(v2, "cid"), data(v2, "token"), data(v2, "logout"))

    /**
     * Tests compare this whole map, so any extra key written by the handler fails them.
     */
    private fun prefs() = activity.sharedPreference.all

    /**
     * If the account already exists, adding it again has no effect, but the three user-data values
     * are still overwritten.
     */
    private fun addV2(logout: String, cid: String = "c1", token: String = "t1") {
        activity.accountManager.addAccountExplicitly(v2, "", null)
        for ((key, value) in mapOf("cid" to cid, "token" to token, "logout" to logout)) {
            activity.accountManager.setUserData(v2, key, value)
        }
    }

    @Test
    fun minimizeAppOnItsOwnChannel() {
        // The channel registered with 0 serves only minimizeApp: it replies success(null) and
        // moves the task back, while other methods get notImplemented.
        assertEquals(listOf(null), send("minimizeApp", channel = activity.minimizeChannelName))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertEquals(listOf("notImplemented"), send("storeCredentials", channel = activity.minimizeChannelName))
    }

    @Test
    fun reloadWebViewIsSentBackToDart() {
        assertEquals(listOf(null), send("ReloadWebView"))
        assertEquals(listOf(activity.channelName to "ReloadWebView"), sentToDart())
    }

    @Test
    fun storeCredentialsFillsBothAccounts() {
        // Starts from a logged-out V2 account with empty values. storeCredentials answers Unit,
        // creates one old-type account (the password is the cid, with cid, token and a full_access
        // auth token) and rewrites V2 with logout "false".
        addV2("true", "", "")
        assertEquals(listOf(Unit), send("storeCredentials", mapOf("cid" to "c9", "token" to "t9")))
        val old = activity.accountManager.getAccountsByType("HAPPAY_AUTH").single()
        assertEquals(listOf("c9", "c9", "t9"), listOf(activity.accountManager.getPassword(old), data(old, "cid"), data(old, "token")))
        assertEquals("t9", activity.accountManager.peekAuthToken(old, "full_access"))
        assertEquals(listOf("c9", "t9", "false"), v2Data())
        // An argument that is not a map stores nulls.
        assertEquals(listOf(Unit), send("storeCredentials", "c9"))
        assertEquals(listOf(null, null), listOf(data(v2, "cid"), data(v2, "token")))
    }

    @Test
    fun deleteKeychainsRemovesBothAccountTypes() {
        addV2("false")
        send("storeCredentials", mapOf("cid" to "c", "token" to "t"))
        assertEquals(listOf(null), send("deleteKeychains"))
        // Both the old and the V2 types are removed, leaving no accounts at all.
        assertEquals(0, activity.accountManager.accounts.size)
    }

    @Test
    fun deleteKeychainsOnlyLogsOut() {
        send("storeCredentials", mapOf("cid" to "c", "token" to "t"))
        activity.sharedPreference.edit().putString("flutter.PREF_IS_CID", "c").apply()
        // Preferences are blanked, not removed: both strings become empty and the flag becomes
        // false. After this call, only the V2 account remains.
        assertEquals(listOf(null), send("deleteKeychainsOnly"))
        assertEquals(mapOf("flutter.PREF_IS_CID" to "", "flutter.PREF_IS_TOKEN" to "", "flutter.IS_LOGGED_IN" to false), prefs())
        // With no V2 account, one is created already logged out.
        assertEquals(listOf(v2), activity.accountManager.accounts.toList())
        assertEquals(listOf("", "", "true"), v2Data())
        // An existing logged-in V2 account is reset in place rather than removed.
        addV2("false")
        send("deleteKeychainsOnly")
        assertEquals(listOf("", "", "true"), v2Data())
    }

    @Test
    fun checkForAccountLoggedInKeyChainCopiesTheLogin() {
        addV2("true")
        // While logout is "true", the check writes no preferences and sends nothing to Dart.
        assertEquals(listOf(null), send("checkForAccountLoggedInKeyChain"))
        assertEquals(emptyMap<String, Any>(), prefs())
        assertEquals(emptyList<Any>(), sentToDart())
        activity.accountManager.setUserData(v2, "logout", "false")
        send("checkForAccountLoggedInKeyChain")
        assertEquals(mapOf("flutter.PREF_IS_CID" to "c1", "flutter.PREF_IS_TOKEN" to "t1", "flutter.IS_LOGGED_IN" to true), prefs())
        assertEquals(listOf(activity.channelName to "ReloadWebView"), sentToDart())
    }

    @Test
    fun openExpenseAppLaunchesTheInstalledApp() {
        val main = ComponentName("com.happay.android.v2", "com.happay.android.v2.Main")
        // Registers a launcher activity for the package so that a launch intent resolves to it.
        shadowOf(activity.packageManager).addActivityIfNotPresent(main)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals(listOf(Unit), send("OpenExpenseApp", "happayex://"))
        assertEquals(main, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun openExpenseAppOffersTheDownload() {
        assertEquals(listOf(Unit), send("OpenExpenseApp", "happayex://"))
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        // The negative button starts the store page. Idling the main looper runs the work posted
        // by the click before the intent is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://play.google.com/store/apps/details?id=com.happay.android.v2",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun openExpenseAppViewsAnyOtherUrl() {
        // A URL other than the scheme tested above is opened as a plain view intent.
        send("OpenExpenseApp", "https://example.com/a")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", intent.action to intent.dataString)
    }
}
