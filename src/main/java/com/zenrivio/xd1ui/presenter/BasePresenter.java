package com.zenrivio.xd1ui.presenter;

/**
 * Base class of all presenters: each lifecycle hook does nothing until a
 * presenter overrides the ones it needs.
 *
 */
public abstract class BasePresenter implements Presenter {

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }
}
