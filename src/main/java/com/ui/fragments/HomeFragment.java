package com.ui.fragments;

/**
 * Root of the home tab. MainMenuActivity has a handler for that tab but never adds it, so only
 * the member it calls is here.
 */
public class HomeFragment extends BaseFragment {

    public HomeFragment() {
    }

    public void scrollToTop() {

    }
}
