/*
 * Checks the JGSS debug categories read from the com.ibm.security.jgss.debug property, using a
 * fresh copy of Debug that FreshClass loads with the property set to the given value, where null
 * means unset. The methods are called reflectively, and standard output is captured for each call.
 * With the property set to all, only the application category is on, and set, unset and OPTS_OFF
 * change the categories at runtime.
 */
package com.ibm.security.jgss;

import static com.ibm.security.FreshClass.call;
import static com.ibm.security.FreshClass.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.FreshClass;

import org.junit.jupiter.api.Test;

class DebugTest {

    private static final String PROPERTY = "com.ibm.security.jgss.debug";

    @Test
    void noCategoryIsOnUnsetAndTheApplicationCategoryIsOnSet() throws Exception {
        for (String value : new String[] {null, "all"}) {
            Object debug = FreshClass.load(Debug.class, PROPERTY, value).getConstructor().newInstance();
            // Every category from OPTS_ALL through OPTS_CAT_QOP is checked, and only the
            // application category may be on, and only when the property is set.
            for (int category = Debug.OPTS_ALL; category <= Debug.OPTS_CAT_QOP; category++) {
                assertEquals(value != null && category == Debug.OPTS_CAT_APPLICATION, call(debug, "on", category),
                        value + " " + category);
            }
            // toString must work whether the property is unset or set.
            assertNotNull(debug.toString());
        }
    }

    @Test
    void printsOneLineForAnEnabledCategoryOnly() throws Exception {
        Object debug = FreshClass.load(Debug.class, PROPERTY, "all").getConstructor().newInstance();
        byte[] data = {1, 2, 'A'};
        String line = stdout(() -> call(debug, "out", Debug.OPTS_CAT_APPLICATION, "hello"));
        assertTrue(line.lines().count() == 1 && line.contains("hello"), line);
        // Byte data in a category that is off prints nothing.
        assertEquals("", stdout(() -> call(debug, "out", Debug.OPTS_CAT_WRAP, data)));

        // Set turns on one more category at runtime, and the byte array then prints as one line of
        // hex pairs, so {1, 2, 'A'} shows as 01 02 41.
        call(debug, "set", Debug.OPTS_CAT_WRAP);
        String dump = stdout(() -> call(debug, "out", Debug.OPTS_CAT_WRAP, data));
        assertTrue(dump.lines().count() == 1 && dump.contains("01 02 41"), dump);
        assertNotNull(debug.toString());
        call(debug, "unset", Debug.OPTS_CAT_WRAP);
        assertEquals("", stdout(() -> call(debug, "out", Debug.OPTS_CAT_WRAP, "hello")));
        // OPTS_OFF turns every category off, so the no-argument on reports false and even the
        // application category goes quiet.
        call(debug, "set", Debug.OPTS_OFF);
        assertEquals(false, call(debug, "on"));
        assertEquals("", stdout(() -> call(debug, "out", Debug.OPTS_CAT_APPLICATION, "hello")));
        assertNotNull(debug.toString());
    }
}
