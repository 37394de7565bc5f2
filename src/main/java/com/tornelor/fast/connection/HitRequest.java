package com.tornelor.fast.connection;

import com.tornelor.fast.listener.HitListener;

/**
 * A hit as alternating keys and values, and who hears its response.
 */
public class HitRequest {
    /**
     * Read in pairs: an odd last key has no value and is left out of the body.
     */
    public String[] hits;
    public HitListener listener;
}
