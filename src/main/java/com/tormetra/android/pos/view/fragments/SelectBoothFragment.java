/*
 * The host activity must implement SelectBoothFragmentListener: onAttach casts the context to it,
 * and the Spinner's list comes from its getDataset. refreshAdapter reloads that list while the
 * dialog is open. dismiss also refreshes a hosting LoginBaseActivity.
 */
package com.tormetra.android.pos.view.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.tormetra.android.pos.R;
import com.tormetra.android.pos.pojo.SelectBoothFragmentListItem;
import com.tormetra.android.pos.view.activities.LoginBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with one Spinner of the hosting activity's booths. The positive button goes to the
 * activity, which decides whether the dialog closes.
 */
public class SelectBoothFragment extends DialogFragment {

    /**
     * Used as the tag when showing this dialog, and to find one that is already shown.
     */
    public static String FRAGTAG = SelectBoothFragment.class.getCanonicalName();

    public interface SelectBoothFragmentListener {
        void onDialogPositivClick(DialogFragment dialogFragment);

        List<SelectBoothFragmentListItem> getDataset();
    }

    private SelectBoothFragmentListener listener;
    private ArrayAdapter<SelectBoothFragmentListItem> adapter;

    public SelectBoothFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement the listener.
        listener = (SelectBoothFragmentListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_select_booth, null);
        // The dataset is copied into a new list so that refreshAdapter's clear empties only this
        // copy and never the listener's own list.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(listener.getDataset()));
        ((Spinner) view.findViewById(R.id.spinner)).setAdapter(adapter);
        // The positive button gets a null listener here and its real one once the dialog is shown.
        // A listener set through the builder would close the dialog after every click.
        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setTitle("Stand auswählen").setView(view)
                .setPositiveButton("Übernehmen", null).setNegativeButton("Abbrechen", null).create();
        // getButton returns the button only after the dialog is shown, which is why this runs in
        // the show listener.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> listener.onDialogPositivClick(this)));
        return dialog;
    }

    /** The host dismisses the dialog once a pick is saved; the login screen then shows it at once. */
    @Override
    public void dismiss() {
        super.dismiss();
        if (getActivity() instanceof LoginBaseActivity) {
            ((LoginBaseActivity) getActivity()).resumeGUI();
        }
    }

    /** Reloads the booths from the listener. */
    public void refreshAdapter() {
        // adapter is null until onCreateDialog has run; a call before that does nothing.
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(listener.getDataset());
        }
    }
}
