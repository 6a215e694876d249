/*
 * Checks and requests the microphone recording permission. When the system says a rationale should
 * be shown, an explanatory dialog comes first; otherwise the permission is requested directly.
 * Both routes use request code 1, so the activity's permission-result handling must recognize that
 * code.
 */
package chat.myassistant.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import chat.myassistant.R

object PermissionUtils {

    fun isAudioRecordPermissionGranted(context: Context): Boolean {
        return isPermissionGranted(context, Manifest.permission.RECORD_AUDIO)
    }

    fun requestAudioPermission(activity: Activity, finishActivity: Boolean) {
        // Returns at once when the permission is already granted, so neither a dialog nor a system
        // prompt appears.
        if (isAudioRecordPermissionGranted(activity)) {
            return
        }
        // This is true after the user has denied the permission before without blocking further
        // prompts.
        if (needExplainAudioRecordPermission(activity)) {
            explainAudioRecordPermission(activity, finishActivity)
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                1
            )
        }
    }

    private fun explainAudioRecordPermission(activity: Activity, finishActivity: Boolean) {
        explainPermission(
            activity,
            finishActivity,
            Manifest.permission.RECORD_AUDIO,
            R.string.permission_audio_request,
            R.string.permission_request_audio
        )
    }

    private fun explainPermission(
        activity: Activity,
        finishActivity: Boolean,
        permission: String,
        title: Int,
        message: Int
    ) {
        val builder = AlertDialog.Builder(activity)
        // The request is made only from the OK button, so dismissing the dialog any other way
        // sends no request.
        builder.setTitle(title).setMessage(message).setPositiveButton(
            android.R.string.ok
        ) { _: DialogInterface, _: Int ->
            ActivityCompat.requestPermissions(activity, arrayOf(permission), 1)
        }
        builder.show()
    }

    private fun needExplainAudioRecordPermission(activity: Activity): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.RECORD_AUDIO
        )
    }

    private fun isPermissionGranted(context: Context, permission: String): Boolean {
        // Any result other than PERMISSION_GRANTED counts as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
