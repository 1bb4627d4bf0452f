package com.bravimex.apps.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravimex.apps.networkbrowser.R;

import common.OptionItem;

import java.util.ArrayList;

/**
 * Lists options with their icon, title and description. A tap hands the option to the listener
 * and closes the dialog; the cancel button just closes it.
 */
public class OptionsDialog extends DialogFragment {

    public interface OptionSelectedListener {
        void onOptionSelected(OptionItem option);
    }

    private ArrayList<OptionItem> options = new ArrayList<OptionItem>();
    private OptionSelectedListener listener;

    /**
     * dark picks a dark or a light dialog. Nothing here reads the theme name or the last flag.
     */
    public static OptionsDialog newInstance(String title, String cancelText, boolean dark, String theme, boolean flag) {
        OptionsDialog dialog = new OptionsDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("cancelText", cancelText);
        args.putBoolean("dark", dark);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOptions(ArrayList<OptionItem> options) {
        this.options = options;
    }

    public void setOnOptionSelectedListener(OptionSelectedListener listener) {
        this.listener = listener;
    }

    /** A dark or a light dialog, as the fragment's "dark" argument says. */
    static AlertDialog.Builder builder(DialogFragment fragment) {
        return new AlertDialog.Builder(fragment.requireActivity(), fragment.requireArguments().getBoolean("dark")
                ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = builder(this);

        ArrayAdapter<OptionItem> adapter = new ArrayAdapter<OptionItem>(builder.getContext(), R.layout.option_item, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.option_item, parent, false);
                OptionItem option = getItem(position);
                ((ImageView) row.findViewById(R.id.ivOptionIcon)).setImageResource(option.getIcon());
                ((TextView) row.findViewById(R.id.tvOptionTitle)).setText(option.getTitle());
                ((TextView) row.findViewById(R.id.tvOptionDescription)).setText(option.getDescription());
                return row;
            }
        };

        // A list item click closes the AlertDialog by itself after the listener runs.
        return builder.setTitle(args.getString("title"))
                .setAdapter(adapter, (dialog, which) -> {
                    if (listener != null) {
                        listener.onOptionSelected(options.get(which));
                    }
                })
                .setNegativeButton(args.getString("cancelText"), null)
                .create();
    }
}
