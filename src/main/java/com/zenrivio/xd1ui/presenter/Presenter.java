package com.zenrivio.xd1ui.presenter;

/**
 * Base interface to be implemented
 * by all presenter
 *
 */
public interface Presenter {
    /**
     * Lifecycle hooks. Implementations register receivers in onStart or onResume and unregister
     * them in the matching onStop or onPause.
     */
    void onStart();

    void onResume();

    void onPause();

    void onStop();
}
