package velvovan.pdfpageeditor.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.pdfpageeditor.R;

/**
 * Asks for the 1-based page at which the loaded document is split and reports it, zero-based, to
 * the host activity. The accepted range comes from the arguments.
 */
public class SetPDFSplitDialog extends DialogFragment {
    public static final String MIN_PAGE_PARAM = "min_page_param";
    public static final String MAX_PAGE_PARAM = "max_page_param";

    private EditText pageInput;

    private int minPage;
    private int maxPage;

    private OnSplitPageSelected onPageSplitSelectedListener;

    /**
     * splitPage is a zero-based page index: the last page of the first part.
     */
    public interface OnSplitPageSelected {
        void onSplitPageSelected(int splitPage);
    }

    /**
     * Both values are 1-based page numbers; they bound what the input accepts.
     */
    public static SetPDFSplitDialog onNewIntent(int minPage, int maxPage) {
        SetPDFSplitDialog dialog = new SetPDFSplitDialog();
        Bundle args = new Bundle();
        args.putInt(MIN_PAGE_PARAM, minPage);
        args.putInt(MAX_PAGE_PARAM, maxPage);
        dialog.setArguments(args);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.set_pdf_split_dialog, null);
        pageInput = view.findViewById(R.id.pdf_page);
        TextView pageInfo = view.findViewById(R.id.pdf_page_info);

        // These defaults apply only when no arguments were set.
        minPage = 1;
        maxPage = 2;

        if (getArguments() != null) {
            minPage = getArguments().getInt(MIN_PAGE_PARAM, 1);
            maxPage = getArguments().getInt(MAX_PAGE_PARAM, 2);
        }

        pageInfo.setText(getString(R.string.split_pdf_document_first_part_pages, String.valueOf(maxPage)));

        // The default split page is 2. It is set before the watcher is attached, so it starts
        // with no error.
        pageInput.setText("2");
        pageInput.setSelection(pageInput.getText().length());

        pageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No need to implement it(this watcher is for only number data)
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // At most seven digits keeps parseInt inside int range (9999999 at most);
                    // empty or longer input is flagged invalid.
                    if (s.toString().length() > 0 && s.toString().length() < 8) {
                        int pageValue = Integer.parseInt(s.toString());
                        if (pageValue > maxPage || pageValue < minPage) {
                            pageInput.setError(getContext().getString(R.string.data_type_error, maxPage));
                        } else {
                            pageInput.setError(null);
                        }
                    } else {
                        pageInput.setError(getContext().getString(R.string.invalid_data));
                    }
                } catch (Exception e) {
                    // Input parseInt rejects leaves the error shown unchanged.
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No need to implement it(this watcher is for only number data)
            }
        });

        builder.setView(view)
                .setPositiveButton(R.string.split_file, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a listener, the split button only dismisses the dialog.
                        if (onPageSplitSelectedListener != null) {
                            // The watcher's rule is applied again, since Android hides the error
                            // when a key leaves the text as it is (a "-" on the number keyboard).
                            String text = pageInput.getText().toString();
                            int splitPage = text.length() > 0 && text.length() < 8 ? Integer.parseInt(text) : 0;
                            if (splitPage >= minPage && splitPage <= maxPage) {
                                // The page is converted from 1-based to zero-based: entering 2
                                // sends 1.
                                onPageSplitSelectedListener.onSplitPageSelected(splitPage - 1);
                            } else {
                                Toast.makeText(getContext(), R.string.invalid_data, Toast.LENGTH_LONG).show();
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnSplitPageSelected; otherwise the listener stays
            // null and the split is dropped.
            onPageSplitSelectedListener = (OnSplitPageSelected) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, do nothing
        }
    }
}
