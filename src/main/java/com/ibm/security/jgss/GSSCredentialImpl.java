/*
 * Holds a list of mechanism credential elements, each with a single role, initiating or accepting.
 * add asks the manager for one element per role the usage covers, so INITIATE_AND_ACCEPT puts two
 * elements of the same mechanism in the list. Every constructor but the one taking a ready element
 * goes through add, once per mechanism. GSSContextImpl fetches elements by mechanism and role
 * through getElement, and the per-mechanism queries fail with BAD_MECH when no element of that
 * mechanism exists. Each method that touches the list is synchronized on the instance.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSS-API credential: the credential elements of one or more mechanisms, one for initiating
 * and one for accepting at the most. Where no mechanism is named, the preferred one is taken,
 * or every one when GSSManagerImpl.useAllCreds() says so.
 */
public class GSSCredentialImpl implements GSSCredential {

    private final GSSManagerImpl manager;

    /**
     * Kept in the order added; getName and getElement answer from the first match.
     */
    private final List<GSSCredentialSpi> elements = new ArrayList<>();

    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        // The default credential: no name, DEFAULT_LIFETIME and the mechanisms chosen by the null
        // array.
        this(manager, null, DEFAULT_LIFETIME, (Oid[]) null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage) throws GSSException {
        this(manager, name, lifetime, mech == null ? null : new Oid[] {mech}, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
            throws GSSException {
        this.manager = manager;
        if (mechs == null) {
            Oid[] all = manager.getMechs();
            // Without named mechanisms, only the preferred one is used unless useAllCreds asks for
            // every mechanism.
            mechs = GSSManagerImpl.useAllCreds() ? all : new Oid[] {all[0]};
        }
        for (Oid mech : mechs) {
            // The single lifetime serves as both the initiate and the accept lifetime.
            add(name, lifetime, lifetime, mech, usage);
        }
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) throws GSSException {
        this.manager = manager;
        elements.add(element);
    }

    /**
     * The element of a mechanism that initiates (or else accepts), or null.
     */
    public synchronized GSSCredentialSpi getElement(Oid mech, boolean initiate) throws GSSException {
        for (GSSCredentialSpi element : elements) {
            if (element.getMechanism().equals(mech)
                    && (initiate ? element.isInitiatorCredential() : element.isAcceptorCredential())) {
                return element;
            }
        }
        return null;
    }

    private List<GSSCredentialSpi> elementsOf(Oid mech) throws GSSException {
        List<GSSCredentialSpi> found = new ArrayList<>();
        for (GSSCredentialSpi element : elements) {
            if (element.getMechanism().equals(mech)) {
                found.add(element);
            }
        }
        if (found.isEmpty()) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "no element of mechanism {0}",
                    new Object[] {mech});
        }
        return found;
    }

    public synchronized void dispose() throws GSSException {
        for (GSSCredentialSpi element : elements) {
            element.dispose();
        }
        // Cleared after disposing, so getName then fails with NO_CRED and getRemainingLifetime
        // answers 0.
        elements.clear();
    }

    public synchronized GSSName getName() throws GSSException {
        if (elements.isEmpty()) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "no credential");
        }
        return nameOf(elements.get(0));
    }

    public synchronized GSSName getName(Oid mech) throws GSSException {
        return nameOf(elementsOf(mech).get(0));
    }

    private GSSName nameOf(GSSCredentialSpi element) throws GSSException {
        GSSNameSpi name = element.getName();
        return name == null ? null : manager.createName(name);
    }

    public synchronized int getRemainingLifetime() throws GSSException {
        // Starts at INDEFINITE_LIFETIME and takes the minimum, each element counted by its own
        // role: elements of 3600 and indefinite give 3600.
        int lifetime = INDEFINITE_LIFETIME;
        for (GSSCredentialSpi element : elements) {
            lifetime = Math.min(lifetime, lifetimeOf(element));
        }
        return elements.isEmpty() ? 0 : lifetime;
    }

    private static int lifetimeOf(GSSCredentialSpi element) throws GSSException {
        return element.isInitiatorCredential() ? element.getInitLifetime() : element.getAcceptLifetime();
    }

    public synchronized int getRemainingInitLifetime(Oid mech) throws GSSException {
        // Called only for its BAD_MECH check; a mechanism present without an initiating element
        // then gives 0.
        elementsOf(mech);
        GSSCredentialSpi element = getElement(mech, true);
        return element == null ? 0 : element.getInitLifetime();
    }

    public synchronized int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        elementsOf(mech);
        GSSCredentialSpi element = getElement(mech, false);
        return element == null ? 0 : element.getAcceptLifetime();
    }

    public synchronized int getUsage() throws GSSException {
        return usageOf(elements);
    }

    public synchronized int getUsage(Oid mech) throws GSSException {
        return usageOf(elementsOf(mech));
    }

    private static int usageOf(List<GSSCredentialSpi> found) throws GSSException {
        boolean initiate = false;
        boolean accept = false;
        for (GSSCredentialSpi element : found) {
            initiate |= element.isInitiatorCredential();
            accept |= element.isAcceptorCredential();
        }
        return initiate && accept ? INITIATE_AND_ACCEPT : initiate ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    public synchronized Oid[] getMechs() throws GSSException {
        // A mechanism with two elements is listed once, in the order first added.
        Set<Oid> mechs = new LinkedHashSet<>();
        for (GSSCredentialSpi element : elements) {
            mechs.add(element.getMechanism());
        }
        return mechs.toArray(new Oid[0]);
    }

    /**
     * Adds the elements of a mechanism for a usage; an element of that mechanism and usage
     * that is there already is DUPLICATE_ELEMENT.
     */
    public synchronized void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
            throws GSSException {
        if (usage != INITIATE_ONLY && usage != ACCEPT_ONLY && usage != INITIATE_AND_ACCEPT) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "bad usage {0}", new Object[] {usage});
        }
        if (name != null && !(name instanceof GSSNameImpl)) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "foreign name {0}", new Object[] {name});
        }
        boolean initiate = usage != ACCEPT_ONLY;
        boolean accept = usage != INITIATE_ONLY;
        // The duplicate check runs before anything is created, so adding INITIATE_AND_ACCEPT where
        // an INITIATE_ONLY element of that mechanism exists fails as a whole and leaves the list
        // unchanged.
        if ((initiate && getElement(mech, true) != null) || (accept && getElement(mech, false) != null)) {
            I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT, 0, "element of {0} there already",
                    new Object[] {mech});
        }
        GSSNameSpi nameElement = name == null ? null : ((GSSNameImpl) name).getElement(mech);
        // Elements are collected first and appended together, so if the accepting element cannot
        // be created the initiating one is not kept either.
        List<GSSCredentialSpi> added = new ArrayList<>();
        if (initiate) {
            added.add(manager.createMechCredential(nameElement, initLifetime, acceptLifetime, INITIATE_ONLY, mech));
        }
        if (accept) {
            added.add(manager.createMechCredential(nameElement, initLifetime, acceptLifetime, ACCEPT_ONLY, mech));
        }
        elements.addAll(added);
    }

    @Override
    public synchronized boolean equals(Object another) {
        // Compares the element lists in order with List.equals, so the same elements added in a
        // different order make unequal credentials.
        return another instanceof GSSCredentialImpl && elements.equals(((GSSCredentialImpl) another).elements);
    }

    @Override
    public synchronized int hashCode() {
        return elements.hashCode();
    }
}
