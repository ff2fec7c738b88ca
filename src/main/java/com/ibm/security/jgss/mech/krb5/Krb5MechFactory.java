/*
 * Builds the Kerberos name, credential and context elements that the GSS framework asks this
 * mechanism for, and reports one shared OID and one shared Provider. Credential requests split by
 * usage: initiate-only goes to a ticket holder, accept-only goes to an acceptor credential, and
 * any other usage fails. Initiator contexts pair a peer name with a ticket holder, and a missing
 * credential is replaced by the default principal's TGT. Acceptor contexts use an acceptor
 * credential, also defaulted when missing. A similar context's target, lifetime and requested
 * states can be copied, and exported bytes can be rebuilt into a context.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The MechanismFactory of the Kerberos V5 mechanism (OID 1.2.840.113554.1.2.2).
 */
public final class Krb5MechFactory implements MechanismFactory {

    private static final Oid KRB5_MECH_OID;

    static {
        try {
            // The Oid constructor declares GSSException even for this constant string. Wrapping it
            // in ExceptionInInitializerError keeps the field final and makes class loading fail if
            // parsing ever fails.
            KRB5_MECH_OID = new Oid("1.2.840.113554.1.2.2");
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The constructors of Provider are protected, so an anonymous subclass is needed. It declares
     * a serialVersionUID because Provider is Serializable.
     */
    private static final Provider PROVIDER = new Provider("Krb5Mech", "1.0", "Kerberos V5 GSS-API mechanism") {
        private static final long serialVersionUID = 1L;
    };

    /**
     * Passed to every credential and context this factory creates.
     */
    private final GSSCaller caller;

    public Krb5MechFactory(GSSCaller caller) {
        this.caller = caller;
    }

    public static Provider getKrb5Provider() {
        return PROVIDER;
    }

    public static Oid getKrb5MechOid() {
        return KRB5_MECH_OID;
    }

    public Oid getMechanismOid() {
        return KRB5_MECH_OID;
    }

    public Provider getProvider() {
        return PROVIDER;
    }

    /**
     * Null entries from the supported list are dropped, so the array holds only non-null OIDs and
     * may be empty.
     */
    public Oid[] getNameTypes() throws GSSException {
        List<Oid> types = new ArrayList<>();
        for (Oid type : KerberosGssName.getSupportedNameTypes()) {
            if (type != null) {
                types.add(type);
            }
        }
        return types.toArray(new Oid[0]);
    }

    public GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException {
        return new KerberosGssName(nameStr, nameType);
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        return new KerberosGssName(name, nameType);
    }

    /**
     * The element of one usage: the framework asks for each usage separately.
     */
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime, int usage)
            throws GSSException {
        // The name is cast to KerberosGssName, and a name element of another class throws
        // ClassCastException. A null name passes through the cast unchanged.
        if (usage == GSSCredential.INITIATE_ONLY) {
            return Krb5TicketHolder.getInstance(caller, (KerberosGssName) name, initLifetime);
        }
        if (usage == GSSCredential.ACCEPT_ONLY) {
            return Krb5AcceptCredential.getInstance(caller, (KerberosGssName) name);
        }
        throw new GSSException(GSSException.FAILURE, 0, "unsupported credential usage " + usage);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myInitiatorCred, int lifetime)
            throws GSSException {
        // Without a credential, the default principal's TGT is acquired, with the context lifetime
        // as the requested init lifetime. A supplied credential must be a Krb5TicketHolder or the
        // cast throws.
        Krb5TicketHolder holder = myInitiatorCred == null
                ? Krb5TicketHolder.getInstance(caller, null, lifetime) : (Krb5TicketHolder) myInitiatorCred;
        return new Krb5Context(caller, (KerberosGssName) peer, holder, lifetime);
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred) throws GSSException {
        // A null credential yields the default acceptor credential, and any other credential must
        // be a Krb5AcceptCredential.
        Krb5AcceptCredential cred = myAcceptorCred == null
                ? Krb5AcceptCredential.getInstance(caller, null) : (Krb5AcceptCredential) myAcceptorCred;
        return new Krb5Context(caller, cred);
    }

    /**
     * An initiator's context for the target of an initiator's similar context, with its
     * lifetime and requested states; else an acceptor's context.
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext similarContext) throws GSSException {
        if (!similarContext.isInitiator()) {
            return getMechanismContext(myCred);
        }
        // The framework's name wrapper is asked for its element of this mechanism, which becomes
        // the peer of the new context.
        GSSNameSpi target = ((GSSNameImpl) similarContext.getTargName()).getElement(KRB5_MECH_OID);
        GSSContextSpi context = getMechanismContext(target, myCred, similarContext.getLifetime());
        // Each state the similar context reports is requested on the new context before it is
        // returned.
        context.requestMutualAuth(similarContext.getMutualAuthState());
        context.requestReplayDet(similarContext.getReplayDetState());
        context.requestSequenceDet(similarContext.getSequenceDetState());
        context.requestConf(similarContext.getConfState());
        context.requestInteg(similarContext.getIntegState());
        context.requestCredDeleg(similarContext.getCredDelegState());
        context.requestAnonymity(similarContext.getAnonymityState());
        return context;
    }

    public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
        // The context is rebuilt from bytes produced by an earlier export.
        return new Krb5Context(caller, exportedContext);
    }
}
