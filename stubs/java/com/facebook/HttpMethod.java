package com.facebook;

/*
 * Stand-in for the Facebook SDK's HttpMethod (com.facebook), part of the Facebook sign-in
 * stand-in. The app only reads the graph.
 */
public enum HttpMethod {
    GET
}
