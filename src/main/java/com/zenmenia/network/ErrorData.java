/*
 * Maps an error reply whose nested error object carries a code and a message.
 */
package com.zenmenia.network;

/**
 * Error body: {"error":{"code":409,"message":"..."}}.
 */
public class ErrorData {
    public ErrorBody error;

    public static class ErrorBody {
        public int code;
        public String message;
    }
}
