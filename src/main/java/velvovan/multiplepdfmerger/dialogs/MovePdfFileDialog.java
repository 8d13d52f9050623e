/*
 * Asks for a new one-based position within a range and reports the move to the hosting activity.
 * onNewIntent stores the current position and the allowed bounds as fragment arguments, and
 * onCreateDialog reads them back, fills the field, and wires the first/last shortcut buttons and a
 * watcher that flags out-of-range text. The positive button checks the text once more and passes
 * both positions, zero-based, to the activity. The activity must implement OnPositionSelected,
 * which onAttach looks for. movePositionValue survives recreation through the saved instance state
 * bundle.
 */
package velvovan.multiplepdfmerger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.multiplepdfmerger.R;

public class MovePdfFileDialog extends DialogFragment {

    public static final String TAG = "MovePdfFileDialog";

    /**
     * Key under which movePositionValue is kept in the saved instance state bundle.
     */
    public static final String POSITION_PARAM = "position_param";

    private OnPositionSelected onPositionSelectedListener;

    /**
     * Last in-range number typed into the field; it starts at 1 and falls back to 1 when the text
     * cannot be parsed.
     */
    private int movePositionValue;

    private EditText positionInput;

    /**
     * Bounds and starting position are one-based, as shown to the user; they default to 1, 2 and 1
     * when the dialog has no arguments.
     */
    private int minPosition;
    private int maxPosition;
    private int currentPosition;

    public static final String MIN_POSITION_PARAM = "min_position_param";
    public static final String MAX_POSITION_PARAM = "max_position_param";
    public static final String CURRENT_POSITION_PARAM = "current_position_param";

    /**
     * The values travel as arguments rather than constructor parameters, so they come back when
     * the system recreates the fragment.
     */
    public static MovePdfFileDialog onNewIntent(int currentPosition, int minPosition, int maxPosition) {

        MovePdfFileDialog moveFileDialog = new MovePdfFileDialog();

        Bundle args = new Bundle();

        args.putInt(CURRENT_POSITION_PARAM, currentPosition);
        args.putInt(MIN_POSITION_PARAM, minPosition);
        args.putInt(MAX_POSITION_PARAM, maxPosition);
        moveFileDialog.setArguments(args);

        return moveFileDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Restore the position value, if possible */
        if (savedInstanceState == null) {
            movePositionValue = 1;
        } else {
            // A bundle saved without the key still yields 1.
            movePositionValue = savedInstanceState.getInt(POSITION_PARAM, 1);

        }

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITION_PARAM, movePositionValue);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.set_pdf_position_dialog, null);

        positionInput = view.findViewById(R.id.pdf_position);
        Button firstPosition = view.findViewById(R.id.first_position);
        Button lastPosition = view.findViewById(R.id.last_position);

        minPosition = 1;
        maxPosition = 2;

        if (getArguments() != null) {
            currentPosition = getArguments().getInt(CURRENT_POSITION_PARAM, 1);
            minPosition= getArguments().getInt(MIN_POSITION_PARAM, 1);
            maxPosition= getArguments().getInt(MAX_POSITION_PARAM, 2);
            // The text is set before the watcher is attached further down, so the starting
            // position is shown without being checked.
            positionInput.setText(String.valueOf(currentPosition));
        } else {
            positionInput.setText("1");
            currentPosition = 1;
        }

        firstPosition.setOnClickListener(v -> {
            // Setting the text fires the watcher, which clears any error because the bound is in
            // range; the cursor is then moved to the end.
            positionInput.setText(String.valueOf(minPosition));
            positionInput.setSelection(positionInput.getText().length());
        });

        lastPosition.setOnClickListener(v -> {
            positionInput.setText(String.valueOf(maxPosition));
            positionInput.setSelection(positionInput.getText().length());
        });

        positionInput.setSelection(positionInput.getText().length());

        positionInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                try {

                    // Fewer than 8 characters keeps the number at 9,999,999 or less, so parseInt
                    // cannot overflow; a lone "-" still throws and lands in the catch, which
                    // resets movePositionValue to 1 without touching the error.
                    if (s.toString().length() > 0 &&
                            s.toString().length() < 8) {
                        int position = Integer.parseInt(s.toString());
                        if (position <= maxPosition && position >= minPosition) {
                            movePositionValue = position;
                            positionInput.setError(null);
                        } else {
                            // The message is formatted with maxPosition: typing 9 with a range of
                            // 1 to 5 shows it with 5.
                            positionInput.setError(getContext().getString(R.string.data_type_error,maxPosition));
                        }
                    } else {
                        positionInput.setError(getContext().getString(R.string.invalid_data));
                    }
                } catch (Exception e) {
                    movePositionValue = 1;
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
                .setPositiveButton(R.string.set, (dialog, id) -> {
                    // Without a listener the button only closes the dialog.
                    if (onPositionSelectedListener != null) {
                        // The watcher's rule is applied again, since Android hides the error
                        // when a key leaves the text as it is (a "-" on the number keyboard).
                        String text = positionInput.getText().toString();
                        // 0 stands for empty or over-long text and fails the range check below
                        // whenever minPosition is at least 1.
                        int newPosition = text.length() > 0 && text.length() < 8 ? Integer.parseInt(text) : 0;
                        if(newPosition >= minPosition && newPosition <= maxPosition) {
                           // Both positions leave as zero-based indices: moving from position 3 to
                           // position 1 calls onPositionSelected(2, 0).
                           onPositionSelectedListener.onPositionSelected(currentPosition -1 ,newPosition -1);
                        } else {
                            Toast.makeText(getContext(), R.string.invalid_data,Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel_string, (dialog, id) -> dialog.dismiss());
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // When the cast fails the listener stays null, so the positive button just dismisses.
            onPositionSelectedListener = (OnPositionSelected) context;
        } catch (ClassCastException e) {
            // The hosting activity does not implement our listener interface, do nothing at all
        }
    }



    /**
     * Implemented by the hosting activity; both arguments are zero-based.
     */
    public interface OnPositionSelected {
        void onPositionSelected(int currentPosition, int newPosition);
    }
}
