package com.jalnoria.eber.interfaces;

/**
 * Receives the answer of a parser.WebRequest or parser.MultipartUploader on the main thread.
 */
public interface ApiCallback {

    /**
     * @param response    the body of the server's answer, or "" when the request failed
     * @param serviceCode the code the request was sent with
     */
    void onResponse(String response, int serviceCode);

    /**
     * Not called by the requests, which report a failure as an empty response.
     */
    default void onError(int serviceCode) {
    }
}
