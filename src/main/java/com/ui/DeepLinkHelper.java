/*
 * Keeps a string-keyed map of deep link targets; its private static factory returns an empty map.
 */
package com.ui;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkHelper {

    Map<String, DeepLinkTarget> targetMap = new HashMap<>();


    private static Map<String, DeepLinkTarget> createTargetMap()
    {
        Map<String, DeepLinkTarget> targets = new HashMap<>();

        return targets;
    }
}
