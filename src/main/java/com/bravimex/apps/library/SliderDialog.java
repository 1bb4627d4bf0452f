package com.bravimex.apps.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravimex.apps.networkbrowser.R;

/**
 * A dialog with a message, a slider and a label for its value. The owner sets it up in the
 * ready listener, once the views exist, and dismisses it from the result listener.
 */
public class SliderDialog extends DialogFragment {

    public interface ReadyListener {
        void onReady();
    }

    public interface ResultListener {
        /** The pressed button's code; null when cancelled. */
        void onResult(String returnCode);
    }

    public interface ValueChangedListener {
        void onValueChanged(int value);
    }

    private ReadyListener readyListener;
    private ResultListener resultListener;
    private ValueChangedListener valueChangedListener;
    private AlertDialog dialog;
    private SeekBar slider;
    private TextView valueLabel;
    private int min = 0;

    /**
     * dark picks a dark or a light dialog. Nothing here reads the theme name.
     */
    public static SliderDialog newInstance(String title, String message, boolean dark, String theme) {
        SliderDialog dialog = new SliderDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("dark", dark);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnReadyListener(ReadyListener listener) {
        this.readyListener = listener;
    }

    public void setOnResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    public void setOnValueChangedListener(ValueChangedListener listener) {
        this.valueChangedListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = OptionsDialog.builder(this);
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.slider_dialog, null);
        slider = view.findViewById(R.id.sbSlider);
        valueLabel = view.findViewById(R.id.tvSliderValue);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (valueChangedListener != null) {
                    valueChangedListener.onValueChanged(progress + min);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        dialog = builder.setTitle(args.getString("title")).setMessage(args.getString("message")).setView(view).create();

        // Buttons and icon can still be set here, before the dialog is shown.
        if (readyListener != null) {
            readyListener.onReady();
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        sendResult(null);
    }

    private void sendResult(String returnCode) {
        if (resultListener != null) {
            resultListener.onResult(returnCode);
        }
    }

    /**
     * The slider counts from 0 (SeekBar.setMin needs API 26), so min is added back to its values.
     */
    public void setupSlider(int min, int max, int value, String label) {
        this.min = min;
        slider.setMax(max - min);
        slider.setProgress(value - min);
        valueLabel.setText(label);
    }

    public void setIcon(int resId) {
        dialog.setIcon(resId);
    }

    /**
     * A null text leaves that button out. The negative button reports null, like a cancel.
     */
    public void setButtons(String positive, String negative, String positiveCode) {
        if (positive != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive, (d, which) -> sendResult(positiveCode));
        }
        if (negative != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative, (d, which) -> sendResult(null));
        }
    }

    public void setValueLabel(String label) {
        valueLabel.setText(label);
    }
}
