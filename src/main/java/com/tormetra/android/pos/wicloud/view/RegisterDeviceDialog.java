/*
 * Shows an edit field prefilled with the device model and passes its text to the view model's
 * register when the positive button is tapped. The view model is scoped to the activity, so the
 * registration result outlives this dialog and the activity can observe it. Errors come back
 * through LiveData and appear on the field.
 */
package com.tormetra.android.pos.wicloud.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

/** Asks for the device's name and registers the device through the activity's RegisterDeviceDialogViewModel. */
public class RegisterDeviceDialog extends DialogFragment {

    public static RegisterDeviceDialog newInstance() {
        return new RegisterDeviceDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RegisterDeviceDialogViewModel viewModel = new ViewModelProvider(requireActivity()).get(RegisterDeviceDialogViewModel.class);
        EditText name = new EditText(requireContext());
        name.setHint("Gerätename");
        name.setText(Build.MODEL);
        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setTitle("Gerät bei wicloud registrieren").setView(name)
                .setPositiveButton("Registrieren", null).setNegativeButton("Abbrechen", null).create();
        // the dialog stays open until the registration is done; its owner closes it
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> viewModel.register(name.getText().toString())));
        // The fragment is the lifecycle owner, so the observer is dropped when the fragment is
        // destroyed; setError with null clears the field's error.
        viewModel.getError().observe(this, name::setError);
        return dialog;
    }
}
