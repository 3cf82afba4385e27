/*
 * Pairs a deep link target type with the intent that opens it; the constructor leaves the fragment
 * field null.
 */
package com.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.utils.Enums;

public class DeepLinkTarget {

    Enums.DeepLinkTargetType type;
    Intent targetIntent;
    Fragment targetFragment;


    public DeepLinkTarget(Enums.DeepLinkTargetType type, Intent targetIntent){
        this.type = type;
        this.targetIntent = targetIntent;
    }
}
