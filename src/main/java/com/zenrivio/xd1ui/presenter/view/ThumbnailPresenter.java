package com.zenrivio.xd1ui.presenter.view;

import com.zenrivio.storage.ThumbnailList;

import java.util.ArrayList;
import java.util.List;

/**
 * View side of a thumbnail screen: it receives thumbnail lists, gets its Context through
 * ContextProvider, and shows and hides its progress.
 */
public interface ThumbnailPresenter extends ContextProvider {

    /**
     * Set the non-selected thumbnails
     *
     * @param thumbnails The list of ThumbnailList
     */
    void setThumbnails(ArrayList<ThumbnailList> thumbnails, ArrayList<ThumbnailList> alThumbnailSelected);

    /**
     * Set the selected thumbnails
     *
     * @param thumbnails The list of ThumbnailList
     */
    void setSelectedThumbnails(List<ThumbnailList> thumbnails);

    void showProgress();

    void hideProgress();
}
