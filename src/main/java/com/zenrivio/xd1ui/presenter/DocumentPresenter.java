package com.zenrivio.xd1ui.presenter;

/**
 * Presenter interface for
 * Document View use cases
 *
 */
public interface DocumentPresenter extends Presenter {
}
