package com.zenrivio.xd1Base;

import android.app.Dialog;

/**
 * DialogButtonListener interface defines callbacks used by AlertDialogView class.
 */
public interface DialogButtonListener {
    /**
     * Callback when dialog button clicked
     * @param view       Current dialog
     * @param btn_index   Index of the button which is clicked
     */
	public void onButtonClick(@SuppressWarnings("unused") Dialog view,
                              @SuppressWarnings("unused") int btn_index);
}
