/*
 * Represents a principal as a list of name components, a realm that may be null, and a fixed name
 * type. It can be parsed from the component/component@realm text form or copied from a Kerby name,
 * and toKerbyName converts it back. toString rebuilds the text form, and equals and hashCode
 * compare only that text, so two names that differ only in name type are equal. getSalt derives
 * the default salt from the realm and the components.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.kerby.kerberos.kerb.type.base.NameType;

/**
 * A Kerberos principal: its name components, its realm and its name type.
 */
public class PrincipalName implements Cloneable {

    public static final int KRB_NT_UNKNOWN = 0;

    public static final int KRB_NT_PRINCIPAL = 1;

    public static final int KRB_NT_SRV_HST = 3;

    /**
     * Not final so clone can give the copy its own list.
     */
    private List<String> components;

    private String realm;

    private final int nameType;

    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    /**
     * A name written as component[/component]*[@realm]; without a realm the default one of
     * the configuration is taken.
     */
    public PrincipalName(String name, int nameType) throws RealmException {
        this.nameType = nameType;
        // The first '@' splits the text. For "a@B@C" the realm becomes "B@C", which the check
        // below rejects.
        int at = name.indexOf('@');
        if (at < 0) {
            try {
                // With no '@', the realm comes from the configuration; a missing configuration or
                // default realm becomes a RealmException.
                realm = Config.getInstance().getDefaultRealm();
            } catch (KrbException e) {
                throw new RealmException("no realm for " + name + ": " + e.getMessage());
            }
        } else {
            realm = name.substring(at + 1);
            name = name.substring(0, at);
            // An empty realm, as in "alice@", is rejected as well.
            if (realm.isEmpty() || realm.indexOf('@') >= 0) {
                throw new RealmException("bad realm in " + name + "@" + realm);
            }
        }
        // The limit of -1 keeps trailing empty parts: "HTTP/" gives ["HTTP", ""] and
        // "HTTP/localhost" gives ["HTTP", "localhost"]; the list has a fixed size.
        components = Arrays.asList(name.split("/", -1));
    }

    /**
     * The name of a Kerberos message, whose realm may be null.
     */
    public PrincipalName(org.apache.kerby.kerberos.kerb.type.base.PrincipalName name) {
        // The components are copied into a new list, so later changes to the Kerby name do not
        // reach this object.
        components = new ArrayList<>(name.getNameStrings());
        realm = name.getRealm();
        // A Kerby name with no name type becomes KRB_NT_UNKNOWN.
        nameType = name.getNameType() == null ? KRB_NT_UNKNOWN : name.getNameType().getValue();
    }

    public org.apache.kerby.kerberos.kerb.type.base.PrincipalName toKerbyName() {
        org.apache.kerby.kerberos.kerb.type.base.PrincipalName name =
                new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(components, NameType.fromValue(nameType));
        name.setRealm(realm);
        return name;
    }

    public String getRealm() {
        return getRealmString();
    }

    public String getRealmString() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public int getNameType() {
        return nameType;
    }

    /**
     * The default salt of RFC 4120: the realm and the components, with no separators.
     */
    public String getSalt() {
        // Realm EXAMPLE.COM with components HTTP and localhost gives "EXAMPLE.COMHTTPlocalhost"; a
        // null realm adds nothing.
        return (realm == null ? "" : realm) + String.join("", components);
    }

    @Override
    public String toString() {
        return String.join("/", components) + (realm == null ? "" : "@" + realm);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PrincipalName && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public Object clone() {
        try {
            PrincipalName copy = (PrincipalName) super.clone();
            // A new list gives the copy its own components, while the realm string stays shared.
            copy.components = new ArrayList<>(components);
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw this.
            throw new AssertionError(e);
        }
    }
}
