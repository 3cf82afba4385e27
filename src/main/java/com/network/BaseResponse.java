package com.network;

import java.util.Map;

/**
 * The server's envelope {"data": ..., "meta": {...}}. Numbers in meta are parsed as Double.
 */
public class BaseResponse<T> {
    public T data;
    public Map<String, Object> meta;
}
