/*
 * Checks the Kerberos debug levels read from com.ibm.security.krb5.debug, on fresh copies of
 * Krb5Debug that FreshClass loads with the property unset or set to all. The methods are called
 * reflectively, and standard output is captured for each call. Set to all, only the KDC level is
 * on, and an exception prints at the EXCEPTION level even when no level is set.
 */
package com.ibm.security.krb5;

import static com.ibm.security.FreshClass.call;
import static com.ibm.security.FreshClass.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.FreshClass;

import org.junit.jupiter.api.Test;

class Krb5DebugTest {

    private static final String PROPERTY = "com.ibm.security.krb5.debug";

    @Test
    void noLevelIsOnUnsetAndTheKdcLevelIsOnSet() throws Exception {
        // made after the property is restored: the levels stay as it was read at class load
        Object unset = FreshClass.load(Krb5Debug.class, PROPERTY, null).getConstructor().newInstance();
        Object set = FreshClass.load(Krb5Debug.class, PROPERTY, "all").getConstructor().newInstance();
        assertEquals(false, call(unset, "on"));
        // Every level from CCACHE through LAST is checked in both copies.
        for (int level = Krb5Debug.CCACHE; level <= Krb5Debug.LAST; level++) {
            assertEquals(false, call(unset, "on", level), "unset " + level);
            assertEquals(level == Krb5Debug.KDC, call(set, "on", level), "set " + level);
        }
    }

    @Test
    void printsPerLevelAndExceptionsAlways() throws Exception {
        // The String constructor sets a tag that appears in the output.
        Object debug = FreshClass.load(Krb5Debug.class, PROPERTY, null).getConstructor(String.class).newInstance("tag");
        Exception error = new Exception("boom");
        // With no level on, plain output and the exception call at level AS print nothing.
        assertEquals("", stdout(() -> call(debug, "out", Krb5Debug.CCACHE, "hello")));
        assertEquals("", stdout(() -> call(debug, "out", Krb5Debug.AS, error)));
        assertEquals("", stdout(() -> call(debug, "exception", Krb5Debug.AS, error)));
        // Level EXCEPTION prints an exception as one line with its message, even with no level
        // set.
        String out = stdout(() -> call(debug, "out", Krb5Debug.EXCEPTION, error));
        assertTrue(out.lines().count() == 1 && out.contains("boom"), out);
        // The exception method at EXCEPTION level prints only the tag.
        assertEquals("tag", stdout(() -> call(debug, "exception", Krb5Debug.EXCEPTION, error)).strip());

        call(debug, "set", Krb5Debug.CCACHE);
        String line = stdout(() -> call(debug, "out", Krb5Debug.CCACHE, "hello"));
        assertTrue(line.lines().count() == 1 && line.contains("tag") && line.contains("hello"), line);
        // Bytes print as one line of hex pairs, so {1, 2, 'A'} gives 01 02 41.
        String dump = stdout(() -> call(debug, "out", Krb5Debug.CCACHE, new byte[] {1, 2, 'A'}));
        assertTrue(dump.lines().count() == 1 && dump.contains("01 02 41"), dump);
        call(debug, "unset", Krb5Debug.CCACHE);
        // Unsetting the only level that was set leaves none on.
        assertEquals(false, call(debug, "on"));
        call(debug, "set", Krb5Debug.ALL);
        // After ALL is set, the exception call at level AS prints the tag, where before it printed
        // nothing.
        assertEquals("tag", stdout(() -> call(debug, "exception", Krb5Debug.AS, error)).strip());
    }
}
