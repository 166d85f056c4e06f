/*
 * Two dialog button handlers: one dismisses its dialog, the other starts a view intent for a fixed
 * store page through the given activity.
 */
package app.channel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

/** Closes the download dialog. */
class CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

/** Opens the companion app's store page. */
class DownloadClickListener(private val activity: Activity) : DialogInterface.OnClickListener {
    /**
     * The button index is ignored, and the dialog is left for the platform to close.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.happay.android.v2")
            )
        )
    }
}
