/*
 * Shows a dialog where the user picks a target page within a minimum–maximum range and reports the
 * move to the host. The factory stores the original, current, minimum and maximum page numbers as
 * arguments, and onCreateDialog reads them to fill the input. It also wires three shortcut buttons
 * that write the minimum, maximum or original page into the field. A text watcher marks
 * out-of-range or malformed input while typing. On confirm the text is checked again, and a host
 * that implements OnPageSelected receives zero-based from and to indexes.
 */
package velvovan.pdfpageeditor.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.pdfpageeditor.R;

public class SetPDFPageDialog extends DialogFragment {
    public static final String TAG = "SetPDFPageDialog";

    public static final String ORIGINAL_PAGE_PARAM = "original_page_param";
    public static final String CURRENT_PAGE_PARAM = "current_page_param";
    public static final String MIN_PAGE_PARAM = "min_page_param";
    public static final String MAX_PAGE_PARAM = "max_page_param";

    public static final String PAGE_PARAM = "page_param";

    private EditText pageInput;

    /**
     * The last in-range value the watcher accepted. It is 1 on a fresh start or after a parse
     * failure, and is saved under PAGE_PARAM so it survives recreation.
     */
    private int movePageValue;
    /**
     * The one-based page being moved, which is reduced by one before being reported.
     */
    private int currentPosition;
    private int originalPageIndex;
    private int maxPage;
    private int minPage;

    private OnPageSelected onPageSelectedListener;

    /**
     * Both arguments are zero-based, so moving page 3 to page 5 calls onPageSelected(2, 4).
     */
    public interface OnPageSelected {
        void onPageSelected(int fromPage, int toPage);
    }

    /**
     * All four values are one-based page numbers as shown to the user; keeping them in the
     * arguments bundle lets a recreated fragment read them back.
     */
    public static SetPDFPageDialog onNewIntent(int originalPage, int currentPage, int min, int max){
        SetPDFPageDialog dialog = new SetPDFPageDialog();
        Bundle args = new Bundle();
        args.putInt(ORIGINAL_PAGE_PARAM, originalPage);
        args.putInt(CURRENT_PAGE_PARAM, currentPage);
        args.putInt(MIN_PAGE_PARAM, min);
        args.putInt(MAX_PAGE_PARAM, max);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance takes the saved value and falls back to 1 if the key is absent.
        if (savedInstanceState == null) {
            movePageValue = 1;
        } else {
            movePageValue = savedInstanceState.getInt(PAGE_PARAM, 1);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PAGE_PARAM, movePageValue);
    }

    @NonNull
    @Override
    @SuppressLint("SetTextI18n")
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.set_pdf_page_dialog, null);
        pageInput = view.findViewById(R.id.pdf_page);
        Button firstPage = view.findViewById(R.id.first_page);
        Button lastPage = view.findViewById(R.id.last_page);
        Button originalPage = view.findViewById(R.id.original_page);

        // These defaults only matter without arguments, giving a range of 1 to 2 with the field
        // showing 1.
        minPage = 1;
        maxPage = 2;
        originalPageIndex = 1;

        if (getArguments() != null) {
            originalPageIndex = getArguments().getInt(ORIGINAL_PAGE_PARAM, 1);
            currentPosition = getArguments().getInt(CURRENT_PAGE_PARAM, 1);
            minPage = getArguments().getInt(MIN_PAGE_PARAM, 1);
            maxPage = getArguments().getInt(MAX_PAGE_PARAM, 2);
            pageInput.setText(String.valueOf(currentPosition));
        } else {
            pageInput.setText("1");
            currentPosition = 1;
        }

        firstPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageInput.setText(String.valueOf(minPage));
                // Puts the cursor after the new text so further typing appends to it.
                pageInput.setSelection(pageInput.getText().length());
            }
        });

        lastPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageInput.setText(String.valueOf(maxPage));
                pageInput.setSelection(pageInput.getText().length());
            }
        });

        originalPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageInput.setText(String.valueOf(originalPageIndex));
                pageInput.setSelection(pageInput.getText().length());
            }
        });

        // Puts the cursor at the end of the prefilled page number.
        pageInput.setSelection(pageInput.getText().length());
        pageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No need to implement it(this watcher is for only number data)
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Empty text and strings of eight or more characters are rejected before
                    // parsing, which keeps parseInt within int range. A seven-character string
                    // such as "-123456" still parses and is then rejected by the range check.
                    if (s.toString().length() > 0 && s.toString().length() < 8) {
                        int pageValue = Integer.parseInt(s.toString());
                        // With minPage 1 and maxPage 10, typing "12" sets the error, while "7"
                        // clears it and stores 7.
                        if (pageValue > maxPage || pageValue < minPage) {
                            // The error message is formatted with maxPage as its argument.
                            pageInput.setError(getContext().getString(R.string.data_type_error, maxPage));
                        } else {
                            movePageValue = pageValue;
                            pageInput.setError(null);
                        }
                    } else {
                        pageInput.setError(getContext().getString(R.string.invalid_data));
                    }
                } catch (Exception e) {
                    movePageValue = 1;
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // No need to implement it(this watcher is for only number data)
            }
        });

        builder.setView(view)
                .setPositiveButton(R.string.set_page, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(onPageSelectedListener != null){
                            // The watcher's rule is applied again, since Android hides the error
                            // when a key leaves the text as it is (a "-" on the number keyboard).
                            String text = pageInput.getText().toString();
                            // Text outside the length rule becomes 0, which the range check
                            // rejects whenever minPage is at least 1.
                            int movePage = text.length() > 0 && text.length() < 8 ? Integer.parseInt(text) : 0;
                            if(movePage >= minPage && movePage <= maxPage) {
                                // Zero-based indexes are passed, so currentPosition 4 and input 1
                                // give (3, 0).
                                onPageSelectedListener.onPageSelected(currentPosition - 1, movePage - 1);
                            } else {
                                // The toast explains the rejection because the dialog closes
                                // anyway.
                                Toast.makeText(getContext(), R.string.invalid_data, Toast.LENGTH_LONG).show();
                            }
                        }
                        // Dismissal runs in every case, so a rejected entry still closes the
                        // dialog.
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
            // If the host does not implement the interface, the cast throws and the listener stays
            // null; the positive button then only dismisses.
            onPageSelectedListener = (OnPageSelected) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, do nothing
        }
    }
}
