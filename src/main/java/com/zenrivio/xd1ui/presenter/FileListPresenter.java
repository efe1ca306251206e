package com.zenrivio.xd1ui.presenter;

import com.zenrivio.storage.ThumbnailList;

import java.util.ArrayList;
import java.util.List;

/**
 * An interface for the presenter used for
 * the file list rendering use case.
 *
 */

public interface FileListPresenter extends Presenter {
    /**
     * Contract for presenters that hold a file list and its ordering.
     */
    void setSortOrder(int selected);

    void setFiles(ArrayList<ThumbnailList> files);

    List<ThumbnailList> getFiles();
}
