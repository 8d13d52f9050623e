/*
 * Asks the user for a whole-number scale factor from 1 to 100 for an image. It shows the image's
 * pixel size, read through Glide, and the scaled size as the user types. The text field and the
 * 2x, 3x and 4x presets are enabled only when PurchasePreferences reports the gold purchase;
 * otherwise a purchase panel is shown, and tapping it hands off to startPurchaseFlow. The host
 * activity receives the result through OnScaleFactorSelected, stored in onAttach, and the image
 * Uri arrives through the arguments set by onNewIntent.
 */
package velvovan.filemanagment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.filemanagment.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvovan.android.purchase.preferences.PurchasePreferences;

public class GeneratePngFileDialog extends DialogFragment {

    public static final String TAG = "SetSplitMultiplePdfDocuments";
    public static final String URI_PARAM = "uri_param";

    private PurchasePreferences purchasePreferences;
    private EditText scaleInput;
    private OnScaleFactorSelected onScaleFactorSelectedListener;
    /**
     * Pixel size of the image, zero until the Glide load reports back; while either is zero,
     * typing a scale leaves the size label alone.
     */
    private int imageWidth;
    private int imageHeight;
    private TextView pageInfo;

    /**
     * The Uri travels in the arguments bundle, so it is still there when the framework re-creates
     * the fragment.
     */
    public static GeneratePngFileDialog onNewIntent(Uri imageUri) {
        GeneratePngFileDialog dialog = new GeneratePngFileDialog();
        Bundle args = new Bundle();
        args.putParcelable(URI_PARAM, imageUri);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Runs before onCreateDialog, which reads purchasePreferences several times.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        purchasePreferences = PurchasePreferences.newInstance(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.generate_png_dialog, null);

        scaleInput = dialogView.findViewById(R.id.render_quality);
        Button preselected2x = dialogView.findViewById(R.id.preselected_2x);
        Button preselected3x = dialogView.findViewById(R.id.preselected_3x);
        Button preselected4x = dialogView.findViewById(R.id.preselected_4x);
        pageInfo = dialogView.findViewById(R.id.page_size);
        View purchaseView = dialogView.findViewById(R.id.purchase_view);
        Button buyGoldenApp = dialogView.findViewById(R.id.buy_golden_app);

        // The default is set before the text watcher is attached, so it is not validated and the
        // label keeps the unscaled size.
        scaleInput.setText("1");
        scaleInput.setSelection(scaleInput.getText().length());
        // Without the gold purchase, the presets and the field are disabled and the purchase panel
        // shows, so such a user can only confirm the default of 1.
        preselected2x.setEnabled(purchasePreferences.getGoldApp());
        preselected3x.setEnabled(purchasePreferences.getGoldApp());
        preselected4x.setEnabled(purchasePreferences.getGoldApp());
        scaleInput.setHint(purchasePreferences.getGoldApp() ? R.string.image_render_quality : R.string.image_render_quality_locked);
        purchaseView.setVisibility(purchasePreferences.getGoldApp() ? View.GONE : View.VISIBLE);
        // The "-" placeholder stays if there are no arguments or the image never loads.
        pageInfo.setText(getString(R.string.current_image_size_s, "-"));
        if (getArguments() != null) {
            Uri imageUri = getArguments().getParcelable(URI_PARAM);
            getImageInfo(imageUri);
        }
        scaleInput.setEnabled(purchasePreferences.getGoldApp());
        // The button and the whole panel both start the purchase and close the dialog, calling the
        // host stored in onAttach.
        buyGoldenApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScaleFactorSelectedListener.startPurchaseFlow();
                if (getDialog() != null) getDialog().dismiss();
            }
        });

        purchaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScaleFactorSelectedListener.startPurchaseFlow();
                if (getDialog() != null) getDialog().dismiss();
            }
        });

        // Setting the text fires the watcher, which validates it and updates the scaled size; the
        // cursor moves to the end so further typing appends.
        preselected2x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleInput.setText("2");
                scaleInput.setSelection(scaleInput.getText().length());
            }
        });

        preselected3x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleInput.setText("3");
                scaleInput.setSelection(scaleInput.getText().length());
            }
        });

        preselected4x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleInput.setText("4");
                scaleInput.setSelection(scaleInput.getText().length());
            }
        });

        scaleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Input must be 1 to 3 characters long and parse to an integer from 1 to 100.
                // "1000" fails on length before parsing, "0" and "250" fail the range, and text
                // that is not an integer throws and is swallowed, leaving the error and label as
                // they were. With an 800 by 600 image, "3" shows "2400/1800".
                try {
                    if (s.toString().length() <= 0 || s.toString().length() > 3) {
                        scaleInput.setError(getString(R.string.scale_error));
                    } else {
                        int scale = Integer.parseInt(s.toString());
                        if (scale < 1 || scale > 100) {
                            scaleInput.setError(getString(R.string.scale_error));
                        } else {
                            if (imageWidth != 0 && imageHeight != 0) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(String.valueOf(imageWidth * scale)).append("/").append(String.valueOf(imageHeight * scale));
                                pageInfo.setText(getString(R.string.current_image_size_s, sb.toString()));
                            }
                            scaleInput.setError(null);
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // AlertDialog closes after any button click, so out-of-range input on OK closes the dialog
        // without a callback.
        builder.setView(dialogView)
                .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only input that passes the watcher's rule is delivered; the rule is
                        // applied again, since Android hides the error when a key leaves the text
                        // as it is (a "-" on the number keyboard). It is parsed as a float even
                        // though it was validated as an integer.
                        String text = scaleInput.getText().toString();
                        // Text outside 1 to 3 characters becomes 0 and fails the range check; "7"
                        // passes and reaches the host as 7.0.
                        int value = text.length() > 0 && text.length() <= 3 ? Integer.parseInt(text) : 0;
                        if (value >= 1 && value <= 100) {
                            float scaleFactor = Float.parseFloat(scaleInput.getText().toString());
                            onScaleFactorSelectedListener.scaleFactorSelected(scaleFactor);
                            dialog.dismiss();
                        }

                    }
                })
                .setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * submit() with no size loads the full, unscaled bitmap, so the dimensions are the image's
     * real pixel size. Nothing is loaded while the fragment is detached, because Glide is given
     * its context.
     */
    public void getImageInfo(Uri imageUri) {
        if (isAdded()) {
            Glide.with(getContext())
                    .asBitmap()
                    .load(imageUri)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // A failed load leaves the "-" placeholder and zero dimensions; false
                            // lets Glide finish its own failure handling.
                            return false;
                        }

                        // A submitted load calls back on a Glide worker thread, so the fields and
                        // the label are set on the main thread; the bitmap is then let go.
                        @Override
                        public boolean onResourceReady(final Bitmap resource, Object model, final Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            pageInfo.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageWidth = resource.getWidth();
                                    imageHeight = resource.getHeight();
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(String.valueOf(resource.getWidth())).append("/").append(String.valueOf(resource.getHeight()));
                                    pageInfo.setText(getString(R.string.current_image_size_s, sb.toString()));
                                    // Clearing the target releases the full-size bitmap once its
                                    // size has been read.
                                    Glide.with(pageInfo.getContext().getApplicationContext()).clear(target);
                                }
                            });
                            return false;
                        }
                    })
                    .submit();
        }
    }

    /**
     * The host activity is expected to implement OnScaleFactorSelected. A host that does not is
     * accepted here, leaving the listener null, while the purchase and OK handlers call it without
     * a check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onScaleFactorSelectedListener = (OnScaleFactorSelected) context;
        } catch (ClassCastException e) {
            // Ignore
        }
    }

    /**
     * scaleFactorSelected receives a whole number from 1 to 100 as a float; startPurchaseFlow is
     * called just before the dialog is dismissed.
     */
    public interface OnScaleFactorSelected {

        void scaleFactorSelected(float scaleFactor);

        void startPurchaseFlow();
    }
}
