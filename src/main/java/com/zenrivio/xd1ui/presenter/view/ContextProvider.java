/*
 * Supplies a Context to the views that implement it.
 */
package com.zenrivio.xd1ui.presenter.view;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
