package com.facebook;

/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook), part of the Facebook sign-in
 * stand-in. The stand-in's login answers without a login screen, so no activity result carries
 * it: onActivityResult has nothing to take.
 */

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
