package com.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import fr.arnaudguyon.tabstacker.TabStacker;

/**
 * Base of the fragments that live in MainMenuActivity's tab stacks. TabStacker only accepts
 * fragments that implement TabStackInterface, so the callbacks have empty defaults here.
 */
public abstract class BaseFragment extends Fragment implements TabStacker.TabStackInterface {

    /**
     * Called by MainMenuActivity before the tab stack handles Back. Returning true consumes it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * True lays the screen out from the top of the display, with the status bar hidden; false
     * brings the normal layout back. Does nothing while the fragment has no activity.
     */
    public void toggleFullscreen(boolean fullscreen) {
        if (getActivity() == null) {
            return;
        }
        if (fullscreen) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason presentReason) {

    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason dismissReason) {

    }

    @Override
    public View onSaveTabFragmentInstance(Bundle outState) {
        return null;
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle savedInstanceState) {

    }
}
