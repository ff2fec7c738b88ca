package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks for whether the default keytab is used, or its file.
 */
public class DefaultKeytabTextInputCallback extends TextInputCallback {

    private static final long serialVersionUID = 1L;

    /**
     * The prompt goes to TextInputCallback, and the handler sets the answer as text.
     */
    public DefaultKeytabTextInputCallback(String prompt) {
        super(prompt);
    }
}
