/*
 * Shows how many files were selected, their combined size on disk and their distinct extensions,
 * for a list of file Uris. onNewIntent packs the list into the arguments, and onCreateDialog reads
 * it back, sums File lengths and collects extensions into the three labels. The labels start with
 * zero files and "-", and keep those values when no list was passed.
 */
package velvovan.filemanagment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.filemanagment.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class MoreInfoDialog extends DialogFragment {

    /**
     * Argument key for the Uri list, shared by onNewIntent and onCreateDialog.
     */
    public static final String SELECTED_INFO_FILES = "selected_info_files";
    public static final String TAG = "MoreInfoDialog";
    /**
     * Shown for size and type until the Uri list has been read.
     */
    public static final String DEFAULT_VALUE = "-";
    public static final String TYPE_LIST_SEPARATOR = ", ";

    public static MoreInfoDialog onNewIntent(ArrayList<Uri> files) {
        MoreInfoDialog dialog = new MoreInfoDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(SELECTED_INFO_FILES, files);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_file_info, null);

        TextView numSelectedFiles = dialogView.findViewById(R.id.number_of_files);
        TextView sizeInfo = dialogView.findViewById(R.id.file_sizes);
        TextView typeInfo = dialogView.findViewById(R.id.file_type);

        numSelectedFiles.setText(getString(R.string.files_selected_label, 0));
        sizeInfo.setText(getString(R.string.size_label, DEFAULT_VALUE));
        typeInfo.setText(getString(R.string.type_label, DEFAULT_VALUE));

        // Both checks guard against the fragment being created without onNewIntent, in which case
        // the placeholders stay.
        if (getArguments() != null && getArguments().containsKey(SELECTED_INFO_FILES)) {
            ArrayList<Uri> selectedFiles = getArguments().getParcelableArrayList(SELECTED_INFO_FILES);
            if (selectedFiles != null) {
                numSelectedFiles.setText(getString(R.string.files_selected_label, selectedFiles.size()));
                long totalSize = 0;
                List<String> typeList = new ArrayList<>();
                for (Uri selectedFile : selectedFiles) {
                    // Each Uri's path is read as a file path; File.length gives 0 for a path that
                    // is not an existing file, so such entries add nothing to the total.
                    File currentFile = new File(selectedFile.getPath());
                    totalSize = totalSize + currentFile.length();
                    // Extensions are taken from the whole Uri string and kept once each, in
                    // first-seen order and case-sensitively: a.pdf, b.png, c.pdf give "pdf, png",
                    // while x.PDF would add a separate entry.
                    if (!typeList.contains(FilenameUtils.getExtension(selectedFile.toString()))) {
                        typeList.add(FilenameUtils.getExtension(selectedFile.toString()));
                    }
                }
                // byteCountToDisplaySize rounds down to whole units, so 1,572,864 bytes show as 1
                // MB.
                sizeInfo.setText(getString(R.string.size_label, FileUtils.byteCountToDisplaySize(totalSize)));
                typeInfo.setText(getString(R.string.type_label, TextUtils.join(TYPE_LIST_SEPARATOR, typeList)));
            }
        }

        builder.setView(dialogView)
                .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.more_info_label);
        return builder.create();
    }
}
