/*
 * Receives single or multiple share intents and passes them on to SelectPdfActivity. When the MIME
 * type looks like a PDF or a wildcard, the shared items are copied over and the forwarded action
 * is set to ACTION_VIEW. From Jelly Bean on the items come from the ClipData; on older versions
 * only the intent data Uri is copied. In every case SelectPdfActivity is started and this activity
 * finishes at once.
 */
package velvovan.multiplepdfmerger;

import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * @see AppCompatActivity
 * Activity that forwards shared PDF files to SelectPdfActivity
 */

public class ShareActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, SelectPdfActivity.class);
        // If SelectPdfActivity is already in the task, the activities above it are cleared and it
        // gets this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent receivedIntent = getIntent();

        String action = receivedIntent.getAction();
        String type = receivedIntent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.contains("pdf") || type.startsWith("*/*")) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    ClipData clipData = receivedIntent.getClipData();
                    // If the ClipData is missing or empty, the intent is sent without an action or
                    // data.
                    if(clipData != null && clipData.getItemCount() > 0){
                        intent.setClipData(clipData);
                        intent.setAction(Intent.ACTION_VIEW);
                    }
                }else {
                    intent.setData(receivedIntent.getData());
                    intent.setAction(Intent.ACTION_VIEW);
                }

            }
        }else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Here the wildcard only has to appear somewhere in the type, not at the start.
            if (type.contains("pdf") || type.contains("*/*")) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    ClipData clipData = receivedIntent.getClipData();
                    if(clipData != null && clipData.getItemCount() > 0){
                        intent.setClipData(clipData);
                        intent.setAction(Intent.ACTION_VIEW);
                    }
                }else {
                    intent.setData(receivedIntent.getData());
                    intent.setAction(Intent.ACTION_VIEW);
                }

            }
        }

        // Runs even when nothing matched, so SelectPdfActivity then opens with no shared items.
        startActivity(intent);

        finish();

    }

}
