/*
 * Callback for the two-button dialogs, one method per button.
 */
package com.tormetra.android.common.gui;

public interface YesNoDialogListener {
    void onYes();

    void onNo();
}
