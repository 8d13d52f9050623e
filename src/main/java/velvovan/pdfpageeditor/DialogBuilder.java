/*
 * Shows a modal error dialog with the given message, the app's close icon, the error title and a
 * single OK button. It is built and shown in one call, so nothing is kept afterwards.
 */
package velvovan.pdfpageeditor;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class DialogBuilder {
    public static void showError(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setPositiveButton(context.getString(R.string.ok_string), new DialogInterface.OnClickListener() {

                    // The body is empty; AlertDialog still dismisses itself when its positive
                    // button is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(R.drawable.ic_close)
                .setTitle(context.getString(R.string.error_title));


        builder.create().show();
    }
}
