package com.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.casualhookup.android.R;
import com.syvitra.GlobalDataManager;
import com.ui.activities.BaseActivity;
import com.ui.activities.ChangePasswordActivity;
import com.ui.activities.LoginOptionsActivity;

import fr.arnaudguyon.tabstacker.TabStacker;

/**
 * Pushed from the user's own profile: change the password, or log out.
 */
public class SettingsFragment extends BaseFragment {

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment_layout, container, false);

        // The profile screen below hides the action bar; this screen shows it.
        ((BaseActivity) getActivity()).showActionBar();

        rootView.findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
            }
        });

        rootView.findViewById(R.id.log_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout clears the caches, the token and ".isLoggedIn", so the login options
                // show their buttons instead of logging in again.
                GlobalDataManager.getInstance().logout(getActivity().getApplicationContext());
                Intent intent = new Intent(getActivity(), LoginOptionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Also called before the fragment is attached, when there is no activity yet.
     */
    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason presentReason) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showActionBar();
        }
    }
}
