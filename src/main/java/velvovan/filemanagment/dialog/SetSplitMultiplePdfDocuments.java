/*
 * Shows a dialog that asks how to split a list of PDF documents, either at a page number or at a
 * percentage, and reports the choice to the hosting activity. The list travels in the fragment
 * arguments set by the factory, and the activity becomes the listener when the fragment attaches.
 * onCreate loads the two preference stores that onCreateDialog then reads: the last percentage for
 * the input field, and the gold flag that unlocks the percentage controls. Each split button
 * checks its input, then either calls the listener or shows a toast, and dismisses the dialog in
 * both cases.
 */
package velvovan.filemanagment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.filemanagment.R;
import velvovan.filemanagment.model.PdfDocument;
import velvovan.filemanagment.preferences.PdfPreferences;

import com.velvovan.android.purchase.preferences.PurchasePreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosting activity must implement OnMultipleSplitPageSelected, since every button handler
 * calls the listener without a null check.
 */
public class SetSplitMultiplePdfDocuments extends DialogFragment {

    public static final String TAG = "SetSplitMultiplePdfDocuments";

    /**
     * Argument key for the ArrayList of PdfDocument that onNewIntent stores and onCreateDialog
     * reads back.
     */
    public static final String PDF_DOC_LIST = "pdf_doc_list";

    private EditText pageInput;

    private EditText percentageInput;

    private PdfPreferences pdfPreferences;

    private PurchasePreferences purchasePreferences;

    /**
     * Set in onAttach from the hosting context; stays null when that context does not implement
     * the interface.
     */
    private OnMultipleSplitPageSelected onMultiplePageSplitSelectedListener;

    public SetSplitMultiplePdfDocuments() {
        // Required empty public constructor
    }

    /**
     * Puts the documents in the fragment arguments, so the list is kept when the system recreates
     * the fragment.
     */
    public static SetSplitMultiplePdfDocuments onNewIntent(ArrayList<PdfDocument> pdfList) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(PDF_DOC_LIST, pdfList);
        SetSplitMultiplePdfDocuments splitDialog = new SetSplitMultiplePdfDocuments();
        splitDialog.setArguments(args);
        return splitDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateDialog runs after onCreate and needs both stores, for the saved percentage and
        // for the gold flag.
        pdfPreferences=PdfPreferences.newInstance(getContext());
        purchasePreferences=PurchasePreferences.newInstance(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View mView = inflater.inflate(R.layout.set_multiple_pdf_split_dialog, null);

        pageInput=mView.findViewById(R.id.pdf_page);
        percentageInput=mView.findViewById(R.id.pdf_percentage);

        final Button splitByPage=mView.findViewById(R.id.split_by_page);
        Button splitByPercentage=mView.findViewById(R.id.split_by_percentage);

        Button preselected25Button=mView.findViewById(R.id.preselected_25);
        Button preselected50Button=mView.findViewById(R.id.preselected_50);
        Button preselected75Button=mView.findViewById(R.id.preselected_75);

        TextView percentageFeatureText=mView.findViewById(R.id.percentage_set_label);
        View purchaseView=mView.findViewById(R.id.purchase_view);
        Button buyGoldenAppButton=mView.findViewById(R.id.buy_golden_app);

        // The page field starts at "2", so splitting without editing passes position 1 to the
        // listener.
        pageInput.setText("2");
        pageInput.setSelection(pageInput.getText().length());

        // Restores the last value saved by the split-by-percentage button; setSelection puts the
        // cursor after the text.
        percentageInput.setText(pdfPreferences.getPreselectedPercentValue());
        percentageInput.setSelection(percentageInput.getText().length());

        // Without the gold flag, the preset buttons and the percentage field are disabled and the
        // purchase view is shown instead; the split-by-percentage button itself stays enabled.
        preselected25Button.setEnabled(purchasePreferences.getGoldApp());

        preselected50Button.setEnabled(purchasePreferences.getGoldApp());

        preselected75Button.setEnabled(purchasePreferences.getGoldApp());

        percentageFeatureText.setText(
                purchasePreferences.getGoldApp()?
                        R.string.specific_percentage_label
                        : R.string.specific_percentage_label_locked
        );

        purchaseView.setVisibility(
                purchasePreferences.getGoldApp()?
                View.GONE
                :View.VISIBLE
        );

        percentageInput.setEnabled(purchasePreferences.getGoldApp());

        // Both the buy button and the purchase view start the purchase flow and close the dialog.
        buyGoldenAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onMultiplePageSplitSelectedListener.startPurchaseFlow();

                if(getDialog()!=null){

                    getDialog().dismiss();
                }
            }
        });

        purchaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onMultiplePageSplitSelectedListener.startPurchaseFlow();

                if(getDialog()!=null){

                    getDialog().dismiss();
                }
            }
        });

        // Preset buttons only fill the field; the watcher then validates the value, and the user
        // still has to press the split button.
        preselected25Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                percentageInput.setText("25");
                percentageInput.setSelection(percentageInput.getText().length());
            }
        });

        preselected50Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                percentageInput.setText("50");
                percentageInput.setSelection(percentageInput.getText().length());
            }
        });

        preselected75Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                percentageInput.setText("75");
                percentageInput.setSelection(percentageInput.getText().length());
            }
        });

        // Accepts 1 to 7 characters that parse to at least 1, and seven digits keep the value
        // inside int range. Text that does not parse, such as "-", throws and is ignored, so
        // whatever error was shown stays as it was.
        pageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {

                    if (s.toString().length() > 0 && s.toString().length() < 8) {

                        if (Integer.parseInt(s.toString()) >= 1) {

                            pageInput.setError(null);

                        } else {
                            pageInput.setError(getContext().getString(R.string.invalid_data));
                        }

                    } else {
                        pageInput.setError(getContext().getString(R.string.invalid_data));
                    }

                } catch (Exception ignored) {

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        percentageInput.setSelection(percentageInput.getText().length());

        percentageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {

                    // The rule is 1 to 3 characters with a whole value from 1 to 100, so "0",
                    // "101" and text that is no whole number, such as "0.5", are rejected.
                    if (s.toString().length() > 0 && s.toString().length() <= 3) {

                        int value = Integer.parseInt(s.toString());
                        if (value >= 1 && value <= 100) {

                            percentageInput.setError(null);

                        } else {
                            percentageInput.setError(getString(R.string.split_percentage_error));
                        }

                    } else {

                        percentageInput.setError(getString(R.string.split_percentage_error));
                    }

                } catch (Exception ignored) {
                    // Reached when the text is no whole number; the error set here is what makes
                    // the split-by-percentage button reject a hand-edited decimal.
                    percentageInput.setError(getString(R.string.split_percentage_error));
                }


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        // Same rule as the first page watcher; both run on each change and set the same error.
        pageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {

                    if (s.toString().length() > 0 && s.toString().length() < 8) {

                        if (Integer.parseInt(s.toString()) >= 1) {

                            pageInput.setError(null);

                        } else {
                            pageInput.setError(getContext().getString(R.string.invalid_data));
                        }

                    } else {
                        pageInput.setError(getContext().getString(R.string.invalid_data));
                    }

                } catch (Exception ignored) {

                }


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        // With no arguments or no list under the key, the split buttons pass an empty list to the
        // listener.
        final List<PdfDocument> pdfDocumentList= getArguments()!=null
                && getArguments().containsKey(PDF_DOC_LIST)
                ?getArguments().getParcelableArrayList(PDF_DOC_LIST)
                :new ArrayList<PdfDocument>();

        splitByPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The watcher's rule is applied again, since Android hides the error when a key
                // leaves the text as it is (a "-" on the number keyboard).
                String text = pageInput.getText().toString();
                int pageNumber = text.length() > 0 && text.length() < 8 ? Integer.parseInt(text) : 0;
                if(pageNumber >= 1) {


                    // The listener gets a zero-based position, so "2" becomes 1, and a percentage
                    // of 0 to mark a split by page.
                    onMultiplePageSplitSelectedListener.onMultiSplitPageSelected(
                                    pdfDocumentList, pageNumber - 1
                                    , 0);

                }else{

                    Toast.makeText(getContext(),R.string.invalid_data, Toast.LENGTH_LONG).show();
                }

                // The dialog also closes after a rejected value, so the user has to reopen it to
                // try again.
                if(getDialog()!=null){

                    getDialog().dismiss();
                }

            }
        });

        splitByPercentage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The range is checked again, as for the page. The restored value, such as
                // "25.0", is kept as long as it is not edited.
                String text = percentageInput.getText().toString();
                // The pattern accepts whole or decimal digits, so "25" and "25.0" both give 25.0;
                // anything else, including "-5", gives 0 and fails the range check.
                float percentPage = text.matches("\\d+(\\.\\d+)?") ? Float.parseFloat(text) : 0;
                if(percentageInput.getError()==null && percentPage >= 1 && percentPage <= 100){


                    // Stored as a float string, so 50 is saved as "50.0" and shown that way the
                    // next time the dialog opens.
                    pdfPreferences.setPreselectedPercentValue(String.valueOf(percentPage));

                    // Position 0 marks a split by percentage.
                    onMultiplePageSplitSelectedListener.onMultiSplitPageSelected(
                            pdfDocumentList, 0
                            , percentPage);

                }else{

                    Toast.makeText(getContext(),R.string.invalid_data, Toast.LENGTH_LONG).show();
                }

                if(getDialog()!=null){

                    getDialog().dismiss();
                }
            }
        });


        builder.setView(mView)
                // Add action buttons
                .setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog; the listener is not called.
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // The cast succeeds only when the activity implements the interface; otherwise the
            // exception is swallowed and the listener keeps its previous value.
            onMultiplePageSplitSelectedListener =(OnMultipleSplitPageSelected) context;

        } catch (final ClassCastException e) {
            // The hosting context does not implement OnMultipleSplitPageSelected - ignore.
        }
    }


    /**
     * Callbacks the hosting activity implements: a split choice carrying the documents, a
     * zero-based page position and a percentage, one of which is 0 depending on the button
     * pressed; and a request to start the purchase flow.
     */
    public interface OnMultipleSplitPageSelected{

         void onMultiSplitPageSelected(final List<PdfDocument> pdfDocument
                ,int position,float splitPercentage);
        void startPurchaseFlow();

    }
}
