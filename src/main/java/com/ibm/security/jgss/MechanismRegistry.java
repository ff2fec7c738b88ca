/*
 * Keeps an ordered list of mechanism factories, beginning with a Kerberos V5 factory made in the
 * constructor; providers insert more at the front or the back. Lookups walk the list in order, so
 * where several factories serve one OID, the earliest wins. Provider factories come from
 * properties whose key is the prefix plus a dotted OID and whose value is a class name, built with
 * this registry's GSSCaller. Reads and changes of the list hold the registry's monitor.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms a GSSManagerImpl knows, in the order of preference: Kerberos V5, and those
 * that providers add. A provider names the MechanismFactory class of a mechanism in its
 * property GSS_PROVIDER_PROPERTY_PREFIX followed by the mechanism's OID.
 */
class MechanismRegistry {

    private final GSSCaller caller;

    private final List<MechanismFactory> factories = new ArrayList<>();

    MechanismRegistry(GSSCaller caller) throws GSSException {
        this.caller = caller;
        factories.add(new Krb5MechFactory(caller));
    }

    synchronized Oid[] getMechs() {
        // A LinkedHashSet lists each OID once, at the position of its first factory.
        Set<Oid> mechs = new LinkedHashSet<>();
        for (MechanismFactory factory : factories) {
            mechs.add(factory.getMechanismOid());
        }
        return mechs.toArray(new Oid[0]);
    }

    synchronized Oid[] getMechsForName(Oid nameType) {
        List<Oid> mechs = new ArrayList<>();
        for (Oid mech : getMechs()) {
            try {
                // A mechanism whose factory throws while listing its name types is left out
                // instead of failing the whole query.
                if (nameType.containedIn(getMechFactory(mech).getNameTypes())) {
                    mechs.add(mech);
                }
            } catch (GSSException e) {
                // a mechanism that cannot tell its name types supports none
            }
        }
        return mechs.toArray(new Oid[0]);
    }

    Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "unknown mechanism {0}", new Object[] {mech});
        }
        return factory.getNameTypes();
    }

    /**
     * The preferred factory of a mechanism, or null.
     */
    synchronized MechanismFactory getMechFactory(Oid mech) {
        for (MechanismFactory factory : factories) {
            if (factory.getMechanismOid().equals(mech)) {
                return factory;
            }
        }
        return null;
    }

    void addProviderAtFront(Provider provider, Oid mech) throws GSSException {
        addProvider(provider, mech, true);
    }

    void addProviderAtEnd(Provider provider, Oid mech) throws GSSException {
        addProvider(provider, mech, false);
    }

    // mech null: every mechanism that the provider names
    private void addProvider(Provider provider, Oid mech, boolean atFront) throws GSSException {
        List<MechanismFactory> added = new ArrayList<>();
        for (String key : provider.stringPropertyNames()) {
            if (!key.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)) {
                continue;
            }
            Oid keyMech;
            try {
                // The text after the prefix must parse as an OID; other keys with the prefix are
                // skipped.
                keyMech = new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
            } catch (GSSException e) {
                continue; // a property of the provider that names no mechanism
            }
            if (mech == null || mech.equals(keyMech)) {
                // A factory that fails to load throws out of this method before the list is
                // touched, so a failed call adds nothing.
                added.add(loadFactory(provider, provider.getProperty(key), keyMech));
            }
        }
        if (mech != null && added.isEmpty()) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "provider {0} has no mechanism {1}",
                    new Object[] {provider.getName(), mech});
        }
        // Only the insertion holds the monitor; loading happens before it. addAll at index 0 keeps
        // the added factories together, in the order they were found, ahead of all others.
        synchronized (this) {
            if (atFront) {
                factories.addAll(0, added);
            } else {
                factories.addAll(added);
            }
        }
    }

    private MechanismFactory loadFactory(Provider provider, String className, Oid mech) throws GSSException {
        try {
            // A provider class from the bootstrap loader has a null loader, so the system loader
            // is used instead.
            ClassLoader loader = provider.getClass().getClassLoader();
            Class<?> factoryClass = Class.forName(className, true,
                    loader != null ? loader : ClassLoader.getSystemClassLoader());
            // The class needs a public constructor taking a GSSCaller; a class that is not a
            // MechanismFactory ends as a ClassCastException.
            MechanismFactory factory = (MechanismFactory) factoryClass.getConstructor(GSSCaller.class)
                    .newInstance(caller);
            if (!mech.equals(factory.getMechanismOid())) {
                I18NException.throwGSSException(GSSException.BAD_MECH, 0, "{0} is not a factory of {1}",
                        new Object[] {className, mech});
            }
            return factory;
        } catch (ReflectiveOperationException | ClassCastException e) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "cannot load {0}: {1}",
                    new Object[] {className, e});
            // The helper always throws; this return only satisfies Java's rule that the method end
            // in a return or throw.
            return null;
        }
    }
}
