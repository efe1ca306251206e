package com.zenrivio.xd1ui.presenter.view;

import com.zenrivio.xd1ui.data.ImagePreviewAdapter;

/**
 * View side of one data row: a title given as text or as a resource id, a progress flag, and the
 * ImagePreviewAdapter that holds its data.
 */
public interface DataPresenter extends ContextProvider {

    /**
     * Set the title of the row
     *
     * @param title the row title
     */
    void setTitle(String title);

    /**
     * Show or hide the progress
     *
     * @param visible true if visible otherwise false
     */
    void setProgressVisible(boolean visible);

    /**
     * Set the title of the row as string resource id
     *
     * @param titleId The string resource id for the row title
     */
    void setTitleResource(int titleId);

    /**
     * The actual data
     *
     * @return {@link ImagePreviewAdapter}
     */
    ImagePreviewAdapter getSummary();

}
