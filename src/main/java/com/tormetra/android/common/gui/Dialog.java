/*
 * Builds AlertDialogs with fixed button wiring: info has one OK button that only dismisses, while
 * yesNo and yesNoNeutral pass each button press to a listener method. The shorter overloads fill
 * in defaults, a null onClose or the labels Ja and Nein.
 */
package com.tormetra.android.common.gui;

import android.app.AlertDialog;
import android.content.Context;

/** Shows the app's plain dialogs; each factory shows its dialog and returns it. */
public class Dialog {

    public static AlertDialog info(Context context, String title, String message) {
        return info(context, title, message, null);
    }

    /** onClose runs when the dialog is closed, however that happens. */
    public static AlertDialog info(Context context, String title, String message, Runnable onClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null);
        if (onClose != null) {
            // Without onClose no dismiss listener is set at all.
            builder.setOnDismissListener(dialog -> onClose.run());
        }
        return builder.show();
    }

    public static AlertDialog yesNo(Context context, String title, String message, YesNoDialogListener listener) {
        return yesNo(context, title, message, "Ja", "Nein", listener);
    }

    public static AlertDialog yesNo(Context context, String title, String message, String yesText, String noText, YesNoDialogListener listener) {
        // Not cancelable, so back presses and outside touches cannot close it without one of the
        // listener callbacks running.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(yesText, (dialog, which) -> listener.onYes())
                .setNegativeButton(noText, (dialog, which) -> listener.onNo())
                .show();
    }

    public static AlertDialog yesNoNeutral(Context context, String title, String message, String yesText, String noText, String neutralText, YesNoNeutralDialogListener listener) {
        // Same non-cancelable wiring as yesNo, with a third button calling onNeutral.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(yesText, (dialog, which) -> listener.onYes())
                .setNegativeButton(noText, (dialog, which) -> listener.onNo())
                .setNeutralButton(neutralText, (dialog, which) -> listener.onNeutral())
                .show();
    }
}
