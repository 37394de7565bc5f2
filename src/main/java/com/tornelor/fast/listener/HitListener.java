package com.tornelor.fast.listener;

/**
 * Hears how a hit went: the response body, then its text; or a null response and the error.
 */
public interface HitListener {

    /**
     * On success response holds the text and error is null; on failure response is null and error
     * holds the reason.
     */
    void onResponse(String response, String error);

    void onBytes(byte[] body);
}
