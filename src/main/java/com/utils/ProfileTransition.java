/*
 * Builds a transition set that runs a single ChangeTransform, which animates changes in view
 * scale, rotation and translation. The constructor needs API 21.
 */
package com.utils;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class ProfileTransition extends TransitionSet {

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ProfileTransition() {
        setOrdering(ORDERING_TOGETHER);

        addTransition(new ChangeTransform());
    }
}
