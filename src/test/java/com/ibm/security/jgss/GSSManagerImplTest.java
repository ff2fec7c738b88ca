/*
 * Exercises the GSS manager against a test KDC: creating, exporting and comparing names, acquiring
 * Kerberos credentials inside a subject or outside one, and listing mechanisms, including one
 * added through a Provider. Failures are checked by their GSSException major code through major.
 * Credential calls run inside Subject.doAs through as, which unwraps PrivilegedActionException so
 * that the action's own GSSException reaches major. OtherFactory is the mechanism the added
 * provider maps its OID to: it hands names to the Kerberos factory and records the last name
 * string it was given.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.TestKdc;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.util.Arrays;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class GSSManagerImplTest {

    private static final Oid KRB5 = Krb5MechFactory.getKrb5MechOid();

    /**
     * JUnit makes one test instance per test method, so each test gets a fresh manager and a
     * provider added in one test does not carry over to another.
     */
    private final GSSManagerImpl manager;

    GSSManagerImplTest() throws GSSException {
        manager = new GSSManagerImpl();
    }

    @BeforeAll
    static void startKdc() throws Exception {
        // Only the side effect of TestKdc.get is needed here, and its result is dropped.
        TestKdc.get();
    }

    /**
     * Runs call, requires it to throw GSSException, and returns the major status so that callers
     * can compare it with constants such as BAD_NAME.
     */
    private static int major(Executable call) {
        return assertThrows(GSSException.class, call).getMajor();
    }

    /**
     * A checked exception thrown by the action comes back wrapped in PrivilegedActionException,
     * and rethrowing its cause lets major see the original GSSException.
     */
    private static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    @Test
    void namesPrintExportAndCompare() throws Exception {
        GSSName alice = manager.createName(TestKdc.USER, GSSName.NT_USER_NAME);
        assertEquals(TestKdc.USER, alice.toString());
        // An exported name read back as NT_EXPORT_NAME becomes a mechanism name that equals the
        // original and hashes the same.
        GSSName imported = manager.createName(alice.export(), GSSName.NT_EXPORT_NAME);
        assertTrue(imported.isMN());
        assertEquals(alice, imported);
        assertEquals(alice.hashCode(), imported.hashCode());
        assertNotEquals(alice, manager.createName("bob@EXAMPLE.COM", GSSName.NT_USER_NAME));
        // A null name string is refused with BAD_NAME.
        assertEquals(GSSException.BAD_NAME, major(() -> manager.createName((String) null, GSSName.NT_USER_NAME)));
        // Three bytes cannot hold the exported-name header of a two-byte token id, a two-byte OID
        // length and the OID itself.
        assertEquals(GSSException.BAD_NAME, major(() -> manager.createName(new byte[] {4, 1, 0}, GSSName.NT_EXPORT_NAME)));
        byte[] badOid = alice.export();
        // Byte 4 is the first byte of the DER-encoded mechanism OID, after the 04 01 token id and
        // the two-byte OID length, so changing it makes the OID unreadable.
        badOid[4] = 0x05;
        assertEquals(GSSException.BAD_NAME, major(() -> manager.createName(badOid, GSSName.NT_EXPORT_NAME)));
        byte[] badLength = alice.export();
        // The name follows a four-byte big-endian length, so this index is the high byte of that
        // length, and 0xFF there claims far more name bytes than the token holds.
        badLength[badLength.length - 4 - TestKdc.USER.length()] = (byte) 0xFF;
        assertEquals(GSSException.BAD_NAME, major(() -> manager.createName(badLength, GSSName.NT_EXPORT_NAME)));
        // an anonymous name stays anonymous as an MN, and equals no name
        GSSName anonymous = manager.createName("anonymous", GSSName.NT_ANONYMOUS).canonicalize(KRB5);
        assertTrue(anonymous.isMN() && anonymous.isAnonymous());
        assertNotEquals(anonymous, manager.createName("anonymous", GSSName.NT_ANONYMOUS).canonicalize(KRB5));
        // An OID with no registered mechanism gives BAD_MECH.
        assertEquals(GSSException.BAD_MECH, major(() -> manager.createName("x", null, new Oid("1.2.3.4"))));
    }

    @Test
    void credentialsFromSubjectAndCache() throws Exception {
        GSSName alice = manager.createName(TestKdc.USER, GSSName.NT_USER_NAME);
        // The credential is created inside doAs with the user's subject.
        GSSCredential initiator = as(TestKdc.userSubject(),
                () -> manager.createCredential(alice, GSSCredential.DEFAULT_LIFETIME, KRB5, GSSCredential.INITIATE_ONLY));
        assertEquals(alice, initiator.getName());
        assertTrue(initiator.getRemainingLifetime() > 0);
        assertEquals(GSSCredential.INITIATE_ONLY, initiator.getUsage());
        // A credential that already holds a Kerberos element for this name and usage refuses a
        // second one with DUPLICATE_ELEMENT.
        assertEquals(GSSException.DUPLICATE_ELEMENT,
                major(() -> initiator.add(alice, 0, 0, KRB5, GSSCredential.INITIATE_ONLY)));

        GSSName service = manager.createName(TestKdc.SERVICE, GSSName.NT_USER_NAME);
        GSSCredential acceptor = as(TestKdc.serviceSubject(),
                () -> manager.createCredential(service, GSSCredential.DEFAULT_LIFETIME, KRB5, GSSCredential.ACCEPT_ONLY));
        assertEquals(service, acceptor.getName());
        assertTrue(acceptor.getRemainingAcceptLifetime(KRB5) > 0);
        assertEquals(GSSCredential.ACCEPT_ONLY, acceptor.getUsage(KRB5));

        PrivilegedExceptionAction<GSSCredential> fromEmptySubject =
                () -> manager.createCredential(alice, 0, KRB5, GSSCredential.INITIATE_ONLY);
        // With useSubjectCredsOnly true, an empty subject yields NO_CRED; with false, the manager
        // may use credentials from outside the subject and finds alice's.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
        try {
            assertEquals(GSSException.NO_CRED, major(() -> as(new Subject(), fromEmptySubject)));
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
            assertEquals(alice, as(new Subject(), fromEmptySubject).getName());
        } finally {
            // Cleared in finally so that later tests are not affected by the property.
            System.clearProperty("javax.security.auth.useSubjectCredsOnly");
        }
    }

    @Test
    void mechanismsAndProviders() throws Exception {
        // Only Kerberos is listed before any provider is added.
        assertArrayEquals(new Oid[] {KRB5}, manager.getMechs());
        assertTrue(Arrays.asList(manager.getNamesForMech(KRB5)).contains(GSSName.NT_USER_NAME));
        // The alias OID for host-based service names also maps to Kerberos.
        assertArrayEquals(new Oid[] {KRB5}, manager.getMechsForName(GSSNameImpl.NT_HOSTBASED_SERVICE_ALIAS));
        Oid other = new Oid("1.3.6.1.4.1.42.2.99");
        assertEquals(GSSException.BAD_MECH, major(() -> manager.getNamesForMech(other)));

        Provider provider = new Provider("TestMech", "1.0", "a test mechanism") {
            private static final long serialVersionUID = 1L;
        };
        // The provider entry maps the mechanism's OID string to the factory's class name.
        provider.put(other.toString(), OtherFactory.class.getName());
        // Adding the provider for an OID it has no entry for fails with BAD_MECH.
        assertEquals(GSSException.BAD_MECH, major(() -> manager.addProviderAtEnd(provider, new Oid("1.2.3.4"))));
        // Added at the front, the new mechanism is listed before Kerberos.
        manager.addProviderAtFront(provider, other);
        assertArrayEquals(new Oid[] {other, KRB5}, manager.getMechs());
        // toString shows the string as given, and lastName confirms that OtherFactory, not
        // Kerberos alone, built the element.
        assertEquals("carol", manager.createName("carol", GSSName.NT_USER_NAME, other).toString());
        assertEquals("carol", OtherFactory.lastName);
    }

    /** The factory of a mechanism that a provider names: it makes Kerberos names under its own OID. */
    public static class OtherFactory implements MechanismFactory {

        /**
         * Static, because the manager makes the factory instance and the test has no reference to
         * it.
         */
        static String lastName;

        private final Krb5MechFactory krb5;

        public OtherFactory(GSSCaller caller) {
            krb5 = new Krb5MechFactory(caller);
        }

        public Oid getMechanismOid() {
            try {
                // Must match the OID that the provider entry is keyed by in
                // mechanismsAndProviders.
                return new Oid("1.3.6.1.4.1.42.2.99");
            } catch (GSSException e) {
                // Oid's constructor declares GSSException even for a valid literal, so it is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        public Provider getProvider() {
            return krb5.getProvider();
        }

        public Oid[] getNameTypes() {
            return new Oid[] {GSSName.NT_USER_NAME};
        }

        public GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException {
            lastName = nameStr;
            return krb5.getNameElement(nameStr + "@EXAMPLE.COM", nameType);
        }

        public GSSNameSpi getNameElement(byte[] name, Oid nameType) {
            throw new UnsupportedOperationException();
        }

        public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime, int usage) {
            throw new UnsupportedOperationException();
        }

        public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myInitiatorCred, int lifetime) {
            throw new UnsupportedOperationException();
        }

        public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred) {
            throw new UnsupportedOperationException();
        }

        public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext similarContext) {
            throw new UnsupportedOperationException();
        }

        public GSSContextSpi getMechanismContext(byte[] exportedContext) {
            throw new UnsupportedOperationException();
        }
    }
}
