package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * The messages of the library. No message bundle is shipped: a key is its own
 * pattern, formatted with its arguments.
 */
public class PropertyResource {

    private static final PropertyResource general = new PropertyResource();

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public String getString(String key) {
        return key;
    }

    public String getFormattedString(String key, Object[] args) {
        // The key is a MessageFormat pattern. {0} takes args[0], and a single quote starts quoted
        // text, so a literal quote must be written twice.
        return MessageFormat.format(getString(key), args);
    }
}
