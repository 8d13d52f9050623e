/*
 * Lets the user pick a whole-number scale from 1 to 100 and reports it as a float to the hosting
 * activity, which must implement OnScaleFactorSelected. onNewIntent stores an image Uri.
 * onCreateDialog passes it to getImageInfo, which has Glide decode the image at full size and
 * records its width and height on the main thread. A watcher on the scale field then shows that
 * size multiplied by the typed scale. The gold flag from PurchasePreferences decides whether the
 * field and the 2x, 3x and 4x presets work; without it the scale stays 1 and a purchase panel
 * leads to startPurchaseFlow.
 */
package velvovan.multiplepdfmerger.editor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import velvovan.multiplepdfmerger.R;
import velvovan.pdfpageeditor.preferences.PdfPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvovan.android.purchase.preferences.PurchasePreferences;

public class GeneratePngFileDialog extends DialogFragment {

    public static final String TAG = "SetSplitMultiplePdfDocuments";

    public static final String URI_PARAM = "uri_param";

    /**
     * Read in onCreate; its getGoldApp value decides which controls are enabled in onCreateDialog.
     */
    public PurchasePreferences purchasePreferences;

    private OnScaleFactorSelected onScaleFactorSelectedListener;

    private AppCompatEditText scaleInput;
    private PdfPreferences pdfPreferences;
    private TextView pageInfo;
    /**
     * Pixel size of the decoded image; both stay 0 until Glide delivers it, and the watcher skips
     * the size text while either is 0.
     */
    private int imageWidth;
    private int imageHeight;

    public static GeneratePngFileDialog onNewIntent(Uri imageUri) {

        GeneratePngFileDialog dialog = new GeneratePngFileDialog();

        Bundle args = new Bundle();
        args.putParcelable(URI_PARAM, imageUri);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here because onCreate runs before onCreateDialog reads purchasePreferences.
        pdfPreferences = PdfPreferences.newInstance(getContext());
        purchasePreferences = PurchasePreferences.newInstance(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.generate_png_dialog, null);

        scaleInput = view.findViewById(R.id.render_quality);
        Button preSelected2x = view.findViewById(R.id.preselected_2x);
        Button preSelected3x = view.findViewById(R.id.preselected_3x);
        Button preSelected4x = view.findViewById(R.id.preselected_4x);
        pageInfo = view.findViewById(R.id.page_size);
        View purchaseView = view.findViewById(R.id.purchase_view);
        Button buyGolden = view.findViewById(R.id.buy_golden_app);

        // Set before the watcher is attached, so the starting scale of 1 is not checked.
        scaleInput.setText(String.valueOf(1));
        scaleInput.setSelection(scaleInput.getText().length());

        // Presets are enabled only with the gold flag; without it the field is disabled too at the
        // setEnabled call below, which leaves the scale fixed at 1.
        preSelected2x.setEnabled(purchasePreferences.getGoldApp());
        preSelected3x.setEnabled(purchasePreferences.getGoldApp());
        preSelected4x.setEnabled(purchasePreferences.getGoldApp());
        scaleInput.setHint(purchasePreferences.getGoldApp() ?
                R.string.image_render_quality : R.string.image_render_quality_locked);
        // The purchase panel appears only when the gold flag is false.
        purchaseView.setVisibility(purchasePreferences.getGoldApp() ? View.GONE : View.VISIBLE);

        pageInfo.setText(getString(R.string.current_image_size_s, "-"));

        if(getArguments() != null) {
            Uri imageUri = getArguments().getParcelable(URI_PARAM);
            // Starts loading the image size; the info line keeps "-" until the size arrives, or
            // for good if loading fails.
            getImageInfo(imageUri);
        }
        scaleInput.setEnabled(purchasePreferences.getGoldApp());

        buyGolden.setOnClickListener(v -> {
            // Both purchase controls hand off to the activity and then close the dialog.
            onScaleFactorSelectedListener.startPurchaseFlow();
            if(getDialog() != null) {
                getDialog().dismiss();
            }
        });

        purchaseView.setOnClickListener(v -> {
            onScaleFactorSelectedListener.startPurchaseFlow();
            if(getDialog() != null) {
                getDialog().dismiss();
            }
        });

        preSelected2x.setOnClickListener(v -> {
            // Each preset sets the text, which fires the watcher and updates the size line.
            scaleInput.setText(String.valueOf(2));
            scaleInput.setSelection(scaleInput.getText().length());
        });

        preSelected3x.setOnClickListener(v -> {
            scaleInput.setText(String.valueOf(3));
            scaleInput.setSelection(scaleInput.getText().length());
        });

        preSelected4x.setOnClickListener(v -> {
            scaleInput.setText(String.valueOf(4));
            scaleInput.setSelection(scaleInput.getText().length());
        });

        scaleInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                try {

                    // At most 3 characters allows up to 999, which parseInt handles, and values
                    // above 100 fail the range check. A lone "-" makes parseInt throw, and the
                    // empty catch leaves the error and the size text as they were.
                    if (s.toString().length() > 0 &&
                            s.toString().length() <= 3) {
                        int scale = Integer.parseInt(s.toString());
                        if (scale >= 1 && scale <= 100) {
                            if(imageWidth != 0 && imageHeight != 0) {
                                // Size is scaled on each axis: an 800 by 600 image at scale 3
                                // shows 2400/1800.
                                String res = imageWidth * scale + "/"+imageHeight * scale;
                                pageInfo.setText(getString(R.string.current_image_size_s, res));
                            }
                            scaleInput.setError(null);
                        } else {
                            scaleInput.setError(getString(R.string.scale_error));
                        }
                    } else {
                        scaleInput.setError(getString(R.string.scale_error));
                    }
                } catch (Exception e) {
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
                .setPositiveButton(R.string.ok_string, (dialog, id) -> {
                    // The button closes the dialog either way, so a field with an error is
                    // reported in a toast. The watcher's rule is applied again, since Android
                    // hides the error when a key leaves the text as it is (a "-" on the number
                    // keyboard).
                    String text = scaleInput.getText().toString();
                    int value = text.length() > 0 && text.length() <= 3 ? Integer.parseInt(text) : 0;
                    if(value >= 1 && value <= 100) {
                        // The same text has already parsed as an int from 1 to 100, so this float
                        // holds that whole number.
                        float scale = Float.parseFloat(scaleInput.getText().toString());
                        onScaleFactorSelectedListener.scaleFactorSelected(scale);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getContext(), R.string.scale_error, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.cancel_string, (dialog, id) -> dialog.dismiss());
        return builder.create();
    }

    public void getImageInfo(Uri uri) {
        if(isAdded()) {
            // isAdded guards the call because getContext is null while the fragment is not
            // attached. SIZE_ORIGINAL in submit asks Glide for the image at its own pixel size, so
            // the recorded width and height are the real ones.
            Glide.with(getContext())
                    .asBitmap()
                    .load(uri)
                    .listener(new RequestListener<Bitmap>() {

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // submit calls this on a Glide thread, so the size and its text are
                            // set on the main thread, where the watcher reads them.
                            pageInfo.post(() -> {
                                imageWidth = resource.getWidth();
                                imageHeight = resource.getHeight();
                                String res = resource.getWidth()+ "/"+resource.getHeight();
                                // The view's context is used because it stays valid even if the
                                // fragment has detached by the time the posted code runs.
                                pageInfo.setText(pageInfo.getContext().getString(R.string.current_image_size_s, res));
                            });
                            // Returning false lets Glide go on to deliver the bitmap to its target
                            // as usual.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // On failure the size stays 0, so the watcher never shows a scaled
                            // size.
                            return false;
                        }


                    }).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            onScaleFactorSelectedListener = (OnScaleFactorSelected) context;
        } catch (ClassCastException e) {
            // The hosting activity does not implement our listener interface, do nothing at all
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Implemented by the hosting activity: scaleFactorSelected receives the checked scale, and
     * startPurchaseFlow is called from either purchase control.
     */
    public interface OnScaleFactorSelected {
        void scaleFactorSelected(float scaleFactor);
        void startPurchaseFlow();
    }
}
