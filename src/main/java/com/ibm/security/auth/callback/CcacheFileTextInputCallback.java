/*
 * A TextInputCallback whose own subclass type lets a callback handler tell the ticket-cache-file
 * prompt apart from other text prompts.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks for the ticket cache file.
 */
public class CcacheFileTextInputCallback extends TextInputCallback {

    private static final long serialVersionUID = 1L;

    public CcacheFileTextInputCallback(String prompt) {
        super(prompt);
    }
}
