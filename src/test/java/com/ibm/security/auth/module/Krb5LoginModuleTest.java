/*
 * Checks that the Kerberos login module fails its login with an IllegalArgumentException and
 * leaves the subject with no principals or private credentials, whether it is reached through a
 * JAAS configuration or driven directly. A temporary JAAS file declares two entries, one with no
 * options and one with debug and principal options, and each entry is run through its own
 * LoginContext. The module is then called directly in the order LoginContext uses: initialize,
 * login, abort, logout.
 */
package com.ibm.security.auth.module;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.URIParameter;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Krb5LoginModuleTest {

    @Test
    void loginFailsOnItsHiddenPropertyNameAndLeavesTheSubjectEmpty(@TempDir Path dir) throws Exception {
        String module = Krb5LoginModule.class.getName();
        // Both entries mark the module required, so its failure fails the whole login; the second
        // entry shows that the debug and principal options do not change the outcome.
        Path file = Files.writeString(dir.resolve("jaas.conf"), "Plain { " + module + " required; };\n"
                + "Options { " + module + " required debug=\"true\" principal=\"alice@EXAMPLE.COM\"; };\n");
        // JavaLoginConfig is the standard Configuration type for this file syntax, and passing the
        // instance to LoginContext leaves the global JAAS configuration untouched.
        Configuration config = Configuration.getInstance("JavaLoginConfig", new URIParameter(file.toUri()));
        // The handler ignores every callback, so the outcome cannot depend on answers to prompts.
        CallbackHandler handler = callbacks -> { };

        for (String name : new String[] {"Plain", "Options"}) {
            Subject subject = new Subject();
            LoginContext context = new LoginContext(name, subject, handler, config);
            LoginException e = assertThrows(LoginException.class, context::login);
            // the module loaded and its login() met the JDK's refusal of an empty property name
            assertTrue(e.getMessage().contains(IllegalArgumentException.class.getName())
                    && e.getMessage().contains(module + ".login"), e.getMessage());
            // Logout after the failed login must return normally and add nothing to the subject.
            context.logout();
            assertTrue(subject.getPrincipals().isEmpty() && subject.getPrivateCredentials().isEmpty(), name);
        }

        // LoginContext drops what abort() answers: call the module as LoginContext does
        Subject subject = new Subject();
        Krb5LoginModule loginModule = new Krb5LoginModule();
        // A mutable shared-state map and empty options, matching the Plain entry.
        loginModule.initialize(subject, handler, new HashMap<String, Object>(), Map.of());
        // Called directly, login throws the IllegalArgumentException itself rather than a
        // LoginException that wraps it.
        assertThrows(IllegalArgumentException.class, loginModule::login);
        // Abort and logout must each answer true after the failed login.
        assertTrue(loginModule.abort() && loginModule.logout());
        assertTrue(subject.getPrincipals().isEmpty() && subject.getPrivateCredentials().isEmpty());
    }
}
