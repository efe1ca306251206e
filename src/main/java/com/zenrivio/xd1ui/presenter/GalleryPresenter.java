/*
 * Declares the gallery screen operations: building and toggling a sort panel, and fetching,
 * deleting and syncing files, on top of the Presenter lifecycle.
 */
package com.zenrivio.xd1ui.presenter;

import android.view.View;

import com.zenrivio.xd1ui.view.SortBySelectionView;

/**
 * Presenter interface for
 * Gallery View use cases
 *
 */
public interface GalleryPresenter extends Presenter {
    public void setSortVisible(boolean value, View element);

    void fetchFiles();

    void deleteFiles();

    boolean isSortVisible();

    void syncFiles();

    void showSortOptions(SortBySelectionView.SelectionListener selectionListener);
}
