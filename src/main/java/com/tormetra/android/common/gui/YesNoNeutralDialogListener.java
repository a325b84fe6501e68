/*
 * Adds the neutral-button callback that Dialog.yesNoNeutral needs.
 */
package com.tormetra.android.common.gui;

public interface YesNoNeutralDialogListener extends YesNoDialogListener {
    void onNeutral();
}
