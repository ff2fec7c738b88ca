package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks for whether the default ticket cache is used.
 */
public class DefaultCcacheTextInputCallback extends TextInputCallback {

    private static final long serialVersionUID = 1L;

    /**
     * The prompt goes to TextInputCallback, and the handler sets the answer as text.
     */
    public DefaultCcacheTextInputCallback(String prompt) {
        super(prompt);
    }
}
