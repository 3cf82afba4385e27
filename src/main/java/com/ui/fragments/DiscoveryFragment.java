package com.ui.fragments;

/**
 * Root of the discovery tab. MainMenuActivity has a handler for that tab but never adds it, so
 * only the member it calls is here.
 */
public class DiscoveryFragment extends BaseFragment {

    public DiscoveryFragment() {
    }

    public void scrollToTop() {

    }
}
