/*
 * Asks for a page number within a PDF's page count and reports it, zero-based, to the hosting
 * activity together with the document's Uri. onNewIntent stores the lowest allowed page and the
 * Uri as arguments. onCreateDialog shows the entry field with a watcher that flags out-of-range
 * text. In the background it asks PdfOperations.getPdfSize for the page count, which replaces the
 * temporary upper bound and fills the info line when it arrives on the main thread. That
 * subscription lives in a CompositeDisposable created in onCreate and cleared in onDestroyView,
 * and the result goes to the activity's OnSplitPageSelected, found in onAttach.
 */
package velvovan.multiplepdfmerger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.filemanagment.PdfOperations;
import velvovan.multiplepdfmerger.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class SetPDFSplitDialog extends DialogFragment {

    public static final String TAG = "SetPDFPageDialog";

    /**
     * Key for splitPageValue in the saved instance state bundle.
     */
    public static final String PAGE_PARAM = "page_param";

    private OnSplitPageSelected onPageSplitSelectedListener;

    /**
     * Last in-range page typed; it starts at 1 and resets to 1 when the text cannot be parsed.
     */
    private int splitPageValue;

    private EditText pageInput;

    /**
     * One-based bounds; maxPage is replaced by the document's page count once it has loaded.
     */
    private int minPage;
    private int maxPage;

    public static final String MIN_PAGE_PARAM = "min_page_param";
    public static final String PDF_URI_PARAM = "pdf_uri_param";

    /**
     * Holds the page-count subscription so it can be cancelled along with the view.
     */
    private CompositeDisposable compositeSubscription;

    public static SetPDFSplitDialog onNewIntent(int minPage, Uri pdfUri) {

        SetPDFSplitDialog splitDialog = new SetPDFSplitDialog();

        Bundle args = new Bundle();

        args.putInt(MIN_PAGE_PARAM, minPage);
        args.putParcelable(PDF_URI_PARAM, pdfUri);
        splitDialog.setArguments(args);

        return splitDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onCreate runs before onCreateDialog, which adds to it.
        compositeSubscription = new CompositeDisposable();
        /* Restore the position value, if possible */
        if (savedInstanceState == null) {
            splitPageValue = 1;
        } else {
            splitPageValue = savedInstanceState.getInt(PAGE_PARAM, 1);

        }

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PAGE_PARAM, splitPageValue);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.set_pdf_split_dialog, null);

        pageInput = view.findViewById(R.id.pdf_page);
        TextView pageInfo = view.findViewById(R.id.pdf_page_info);
        // The info line shows "-" until the page count has been read.
        pageInfo.setText(getString(R.string.split_pdf_document_starting_from_page, "-"));

        minPage = 1;
        // 100000 is the upper bound until the page count arrives. Anything typed before then is
        // checked against it; the split button checks the page again against the count.
        maxPage = 100000;

        if (getArguments() != null) {
            // Only the lower bound comes from the arguments; the upper bound comes from the
            // document itself.
            minPage = getArguments().getInt(MIN_PAGE_PARAM, 1);
        }

        // The default split page is 2. It is set before the watcher is attached, so it starts with
        // no error; the split button still checks it against the count.
        pageInput.setText("2");
        pageInput.setSelection(pageInput.getText().length());

        pageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                try {

                    // Under 8 characters means at most 9,999,999, which fits in an int. Only
                    // non-digit text makes parseInt throw, which resets splitPageValue to 1 and
                    // leaves the error unchanged.
                    if (s.toString().length() > 0 &&
                            s.toString().length() < 8) {
                        int position = Integer.parseInt(s.toString());
                        if (position <= maxPage && position >= minPage) {
                            splitPageValue = position;
                            pageInput.setError(null);
                        } else {
                            // The message is formatted with maxPage, which is 100000 until the
                            // count has loaded.
                            pageInput.setError(getContext().getString(R.string.data_type_error, maxPage));
                        }
                    } else {
                        pageInput.setError(getContext().getString(R.string.invalid_data));
                    }
                } catch (Exception e) {
                    splitPageValue = 1;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.split_file, (dialog, id) -> {
                    if (onPageSplitSelectedListener != null) {
                        // The watcher's rule is applied again, since Android hides the error
                        // when a key leaves the text as it is (a "-" on the number keyboard).
                        String text = pageInput.getText().toString();
                        int newPage = text.length() > 0 && text.length() < 8 ? Integer.parseInt(text) : 0;
                        if(newPage >= minPage && newPage <= maxPage) {
                            // The Uri is read back from the arguments rather than kept in a field,
                            // so it is the one given to onNewIntent even after recreation.
                            Uri pdfUri = getArguments().getParcelable(PDF_URI_PARAM);
                            // Pages leave zero-based: for a 10-page document, typing 4 passes 3.
                            onPageSplitSelectedListener.onSplitPageSelected(newPage - 1, pdfUri);
                        } else {
                            Toast.makeText(getContext(), R.string.invalid_data,Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel_string, (dialog, id) -> dialog.dismiss());

        Uri pdfUri = getArguments().getParcelable(PDF_URI_PARAM);

        if (pdfUri != null) {
            // The count is computed on the io scheduler and delivered on the main thread, where
            // the watcher and the positive button read maxPage and pageInfo can be changed. The
            // empty error handler leaves maxPage at 100000 and the info line at "-".
            Disposable pageCountSubscription = PdfOperations.getPdfSize(getContext(), pdfUri)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(pdfPages -> {
                        maxPage = pdfPages;
                        pageInfo.setText(getString(R.string.split_pdf_document_starting_from_page, String.valueOf(maxPage)));
                    }, e -> {

                    });
            // Kept so onDestroyView can cancel a count that is still running, and the result will
            // not write to a view that is gone.
            compositeSubscription.add(pageCountSubscription);
        }

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onPageSplitSelectedListener = (OnSplitPageSelected) context;
        } catch (ClassCastException e) {
            // The hosting activity does not implement our listener interface, do nothing at all
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear, unlike dispose, leaves the composite able to take the subscription of a later
        // onCreateDialog.
        compositeSubscription.clear();
    }

    /**
     * Implemented by the hosting activity; newPage is zero-based.
     */
    public interface OnSplitPageSelected {
        void onSplitPageSelected(int newPage, Uri pdfUri);
    }
}
