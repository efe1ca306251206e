package com.zenrivio.xd1ui.presenter;

import com.zenrivio.storage.ThumbnailList;

import java.util.ArrayList;

/**
 * An interface for the presenter used
 * for the duplicate files user case
 *
 */
public interface DuplicateFilesPresenter extends Presenter {
    /**
     * Refreshes the group that the given item belongs to.
     */
    void refreshGroup(ThumbnailList tag);

    void deleteFiles(ArrayList<ThumbnailList> selectedItems);
}
