/*
 * Runs GssExample against the test KDC and captures its standard output. It then checks the
 * printed steps for an established context, a confidential message the service unwraps, and a MIC
 * the client verifies.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.TestKdc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GssExampleTest {

    @Test
    void establishesWrapsAndVerifiesWithTheCacheAndTheKeytab() throws Exception {
        TestKdc.get();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Setting this to false lets JGSS obtain credentials without a JAAS Subject.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        try {
            GssExample.main(new String[] {TestKdc.USER, TestKdc.SERVICE, "hello, service"});
        } finally {
            System.setOut(out);
            System.clearProperty("javax.security.auth.useSubjectCredsOnly");
        }
        String steps = printed.toString();
        // The whole captured output is the failure message, so a failed check shows every printed
        // step.
        assertTrue(steps.contains("context established: " + TestKdc.USER + " to " + TestKdc.SERVICE)
                && steps.contains("service unwraps it (confidential: true): hello, service")
                && steps.contains("client verifies the MIC"), steps);
    }
}
