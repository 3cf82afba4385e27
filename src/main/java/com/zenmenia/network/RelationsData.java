package com.zenmenia.network;

import com.zenmenia.RelationResponse;

import java.util.List;

/**
 * Wrapper whose single field name is the JSON key "relations".
 */
public class RelationsData {
    public List<RelationResponse> relations;
}
