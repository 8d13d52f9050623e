package velvovan.filemanagment.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import velvovan.filemanagment.R;

/**
 * Dialog helpers shared by the screens.
 */
public class UtilFactory {

    /**
     * The request code the screens' onRequestPermissionsResult expects for storage access.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 24;

    /**
     * Tells the user, after an earlier refusal, why storage access is needed and asks for it again
     * when they agree. The answer arrives in the activity's onRequestPermissionsResult with request
     * code 24; cancelling asks nothing.
     */
    public static void showPermissionExplanation(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.storage_permission_title)
                .setMessage(R.string.storage_permission_explanation)
                .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                STORAGE_PERMISSION_REQUEST);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
