/*
 * Implements GSSManager by handing mechanism listing, name-type lookup and provider ordering to a
 * MechanismRegistry built for each manager from the given caller. The name, credential and context
 * objects it creates receive this manager, and they can call back into the create*Element and
 * createMech* helpers. Each helper looks up the MechanismFactory for a mechanism OID and reports
 * BAD_MECH when there is none. A static initializer builds the public mechanism OIDs from the
 * strings table, and two static helpers read system properties through privileged actions.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager {

    /**
     * Public, non-final, and assigned only in the static initializer; stays null if building its
     * Oid fails.
     */
    public static Oid MECH_TYPE_KRB5;

    public static Oid MECH_TYPE_KRB5_RFC1510;

    public static Oid MECH_TYPE_SPKM1;

    public static Oid MECH_TYPE_SPKM2;

    public static Oid MECH_TYPE_SPNEGO;

    public final static String GSS_PROVIDER_PROPERTY_PREFIX = "";

    public final static int GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX.length();

    /**
     * Each manager has its own registry, so providers added through one manager are registered
     * only in that manager's registry.
     */
    private MechanismRegistry delegate = null;

    /**
     * Nine entries: indices 4 to 8 are OID strings, 0 to 2 are message keys for BAD_MECH errors,
     * and 3 is the value useAllCreds compares against.
     */
    private static String[] strings = new String[]{xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars(""))};

    static {
        // One try covers all five assignments, so when one Oid fails, that field and those after
        // it stay null. The failure is logged under the credential category through a new Debug,
        // which parses the debug property itself.
        try {
            MECH_TYPE_KRB5 = new Oid(strings[5]);
            MECH_TYPE_KRB5_RFC1510 = new Oid(strings[8]);
            MECH_TYPE_SPKM1 = new Oid(strings[6]);
            MECH_TYPE_SPKM2 = new Oid(strings[4]);
            MECH_TYPE_SPNEGO = new Oid(strings[7]);
        } catch (Exception e) {
            new Debug().out(Debug.OPTS_CAT_CREDENTIAL, xorString(xorChars("")) + e);
        }
    }

    public GSSManagerImpl(GSSCaller caller) throws GSSException {
        delegate = new MechanismRegistry(caller);
    }

    /**
     * Uses CALLER_UNKNOWN as the caller for the registry.
     */
    public GSSManagerImpl() throws GSSException {
        delegate = new MechanismRegistry(GSSCaller.CALLER_UNKNOWN);
    }

    @Override
    public Oid[] getMechs() {
        return delegate.getMechs();
    }

    @Override
    public Oid[] getMechsForName(Oid name_type) {
        // The alias name type is mapped to the standard host-based service OID so both return the
        // same mechanisms; null is passed to the registry unchanged.
        if (name_type != null && name_type.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_ALIAS)) {
            name_type = GSSName.NT_HOSTBASED_SERVICE;
        }
        return delegate.getMechsForName(name_type);
    }

    @Override
    public Oid[] getNamesForMech(Oid mech) throws GSSException {
        return delegate.getNamesForMech(mech);
    }

    /**
     * Passing this lets the name later ask this manager for mechanism-specific elements.
     */
    @Override
    public GSSName createName(String nameStr, Oid nameType) throws GSSException {
        return new GSSNameImpl(this, nameStr, nameType);
    }

    @Override
    public GSSName createName(byte[] name, Oid nameType) throws GSSException {
        return new GSSNameImpl(this, name, nameType);
    }

    @Override
    public GSSName createName(String nameStr, Oid nameType, Oid mechType) throws GSSException {
        return new GSSNameImpl(this, nameStr, nameType, mechType);
    }

    @Override
    public GSSName createName(byte[] name, Oid nameType, Oid mechType) throws GSSException {
        return new GSSNameImpl(this, name, nameType, mechType);
    }

    @Override
    public GSSCredential createCredential(int usage) throws GSSException {
        return new GSSCredentialImpl(this, usage);
    }

    @Override
    public GSSCredential createCredential(GSSName aName, int lifetime, Oid mech, int usage) throws GSSException {
        return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
    }

    @Override
    public GSSCredential createCredential(GSSName aName, int lifetime, Oid[] mechs, int usage) throws GSSException {
        return new GSSCredentialImpl(this, aName, lifetime, mechs, usage);
    }

    /**
     * GSS-API initiator form, naming the peer; the form taking only a credential is the acceptor
     * form, and the byte[] form rebuilds a context from an inter-process token.
     */
    @Override
    public GSSContext createContext(GSSName peer, Oid mech, GSSCredential myCred, int lifetime) throws GSSException {
        return new GSSContextImpl(this, peer, mech, myCred, lifetime);
    }

    @Override
    public GSSContext createContext(GSSCredential myCred) throws GSSException {
        return new GSSContextImpl(this, myCred);
    }

    @Override
    public GSSContext createContext(byte[] interProcessToken) throws GSSException {
        return new GSSContextImpl(this, interProcessToken);
    }

    /**
     * Provider ordering for the mechanism is handled by the registry.
     */
    @Override
    public void addProviderAtFront(Provider p, Oid mech) throws GSSException {
        delegate.addProviderAtFront(p, mech);
    }

    @Override
    public void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
        delegate.addProviderAtEnd(p, mech);
    }

    /**
     * An unset property defaults to true; otherwise Boolean.parseBoolean gives true only for
     * "true" in any case, so "yes" yields false.
     */
    public static boolean useSubjectCredsOnly() {
        String useSubjectCredsOnlyProperty = AccessController.doPrivileged(new SubjectCredsPropertyAction());
        if (useSubjectCredsOnlyProperty == null) {
            return true;
        }
        return Boolean.parseBoolean(useSubjectCredsOnlyProperty);
    }

    /**
     * May return null if the static initializer failed to build this Oid.
     */
    static final Oid getKrb5MechType() {
        return MECH_TYPE_KRB5;
    }

    MechanismFactory getMechanismFactory(Oid mechOID) {
        return delegate.getMechFactory(mechOID);
    }

    /**
     * A missing factory is reported as BAD_MECH through I18NException with key strings[1] and the
     * mechanism OID's text as its argument.
     */
    GSSNameSpi createNameElement(String nameValue, Oid nameType, Oid mechType) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1], new String[]{mechType.toString()});
        }
        return factory.getNameElement(nameValue, nameType);
    }

    GSSNameSpi createNameElementFromBytes(byte[] nameBytes, Oid nameType, Oid mechType) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1], new String[]{mechType.toString()});
        }
        return factory.getNameElement(nameBytes, nameType);
    }

    /**
     * Same lookup as the name helpers but with key strings[2]; the factory gets separate initiate
     * and accept lifetimes.
     */
    public GSSCredentialSpi createMechCredential(GSSNameSpi userNameElement, int initLifetime, int acceptLifetime, int usage, Oid mechType) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2], new String[]{mechType.toString()});
        }
        return factory.getCredentialElement(userNameElement, initLifetime, acceptLifetime, usage);
    }

    /**
     * All four createMech Context variants report a missing factory with key strings[0]; they
     * differ only in which factory method they call.
     */
    public GSSContextSpi createMechContext(GSSNameSpi peerName, GSSCredentialSpi myCredElement, int lifetime, Oid mechType) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0], new String[]{mechType.toString()});
        }
        return factory.getMechanismContext(peerName, myCredElement, lifetime);
    }

    public GSSContextSpi createMechContext(GSSCredentialSpi myCredElement, Oid mechType) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0], new String[]{mechType.toString()});
        }
        return factory.getMechanismContext(myCredElement);
    }

    /**
     * The existing context is passed through to the factory.
     */
    public GSSContextSpi createMechContext(GSSCredentialSpi myCredElement, Oid mechType, GSSContext similarContext) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0], new String[]{mechType.toString()});
        }
        return factory.getMechanismContext(myCredElement, similarContext);
    }

    public GSSContextSpi createMechContext(byte[] inToken, Oid mechType) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0], new String[]{mechType.toString()});
        }
        return factory.getMechanismContext(inToken);
    }

    /**
     * Wraps an existing mechanism name element without any factory lookup.
     */
    public GSSNameImpl createName(GSSNameSpi iname) throws GSSException {
        return new GSSNameImpl(this, iname);
    }

    GSSCredentialImpl createCredentialImpl(GSSCredentialSpi mechCred) throws GSSException {
        return new GSSCredentialImpl(this, mechCred);
    }

    /**
     * Unlike useSubjectCredsOnly, an unset property gives false; only a case-insensitive match
     * with strings[3] gives true.
     */
    public static boolean useAllCreds() {
        String allCredsProperty = AccessController.doPrivileged(new AllCredsPropertyAction());
        return allCredsProperty != null && strings[3].equalsIgnoreCase(allCredsProperty);
    }

    // First stage of string decoding: a single character is masked on its own.
    private static char[] xorChars(String pw) {
        // Only a one-character array is changed, XORed with 35; longer input is returned
        // unchanged.
        char[] c = pw.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ 35);
        }
        return c;
    }

    // Second stage of string decoding: every character is masked with a rotating key.
    private static String xorString(char[] c) {
        // Changes the array in place, keys 126, 47, 74, 31, 35 by position modulo 5; a
        // one-character input gets 35 then 126, a net XOR of 93.
        char[] d = c;
        int i = 0;
        while (i < c.length) {
            switch(i % 5) {
                case 0: {
                    d[i] = (char) (d[i] ^ 126);
                    break;
                }
                case 1: {
                    d[i] = (char) (d[i] ^ 47);
                    break;
                }
                case 2: {
                    d[i] = (char) (d[i] ^ 74);
                    break;
                }
                case 3: {
                    d[i] = (char) (d[i] ^ 31);
                    break;
                }
                default: {
                    d[i] = (char) (d[i] ^ 35);
                }
            }
            i = i + 1;
        }
        return new String(d).intern();
    }
}
