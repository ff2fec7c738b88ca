/*
 * Holds a GSS-API name as a printable string with its name type, plus a cache of per-mechanism
 * elements keyed by mechanism OID. A name built from text stays unbound (mech null) unless a
 * mechanism is given. A name built from an exported token or from an element is bound to that
 * element's mechanism. getElement fills the cache lazily through the manager. equals, hashCode and
 * export all work through the element of the bound mechanism or, for an unbound name, the
 * manager's first mechanism.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSS-API name: a printable name and its type, with the elements that mechanisms make of it.
 * A mechanism name (MN) belongs to one mechanism; other names get the element of a mechanism
 * the first time it is asked for, and the preferred mechanism's where none is named.
 */
public class GSSNameImpl implements GSSName {

    public static final Oid NT_HOSTBASED_SERVICE_RFC2743 = oid("1.3.6.1.5.6.2");

    public static final Oid NT_HOSTBASED_SERVICE_ALIAS = NT_HOSTBASED_SERVICE_RFC2743;

    private static final byte[] EXPORT_TOKEN_ID = {0x04, 0x01};

    private final GSSManagerImpl manager;

    private String printableName;

    private Oid printableType;

    /**
     * Mechanism this name is bound to, or null for a name that is not a mechanism name;
     * defaultMech, isMN and isAnonymous all read it.
     */
    private Oid mech;

    /**
     * Cached element of each mechanism, keyed by its OID; duplicate copies the entries, so a name
     * and its copies share the same element objects.
     */
    private final Map<Oid, GSSNameSpi> elements = new HashMap<>();

    private static Oid oid(String value) {
        try {
            return new Oid(value);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType) throws GSSException {
        this(manager, nameStr, nameType, (Oid) null);
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType) throws GSSException {
        this(manager, name, nameType, null);
    }

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType, Oid mech) throws GSSException {
        this.manager = manager;
        init(nameStr, nameType, mech);
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech) throws GSSException {
        this.manager = manager;
        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "null name");
        }
        // Bytes of type NT_EXPORT_NAME are parsed as an exported-name token and bind the name to
        // the token's mechanism; any other type is decoded as UTF-8 text of that type.
        if (GSSName.NT_EXPORT_NAME.equals(nameType)) {
            importName(name, mech);
        } else {
            init(new String(name, StandardCharsets.UTF_8), nameType, mech);
        }
    }

    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element) throws GSSException {
        this.manager = manager;
        setElement(element);
    }

    private void init(String nameStr, Oid nameType, Oid mech) throws GSSException {
        if (nameStr == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "null name");
        }
        printableName = nameStr;
        printableType = nameType;
        // With a mechanism given, its element is made at once, so text that mechanism rejects
        // fails here instead of on first use.
        if (mech != null) {
            this.mech = mech;
            elements.put(mech, manager.createNameElement(nameStr, nameType, mech));
        }
    }

    private void setElement(GSSNameSpi element) {
        mech = element.getMechanism();
        printableName = element.toString();
        printableType = element.getStringNameType();
        elements.put(mech, element);
    }

    // RFC 2743 section 3.2: 04 01, the length of the mechanism's OID, the OID, then the
    // mechanism's own part, which it reads back itself.
    private void importName(byte[] name, Oid expectedMech) throws GSSException {
        if (name.length < 4 || name[0] != EXPORT_TOKEN_ID[0] || name[1] != EXPORT_TOKEN_ID[1]) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "not an exported name");
        }
        // The OID length is two big-endian bytes, and the length < 4 check above keeps bytes 2 and
        // 3 in range. For a token starting 04 01 00 0B, the OID spans bytes 4 to 14 and oidEnd is
        // 15.
        int oidEnd = 4 + (((name[2] & 0xFF) << 8) | (name[3] & 0xFF));
        if (oidEnd > name.length) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "not an exported name");
        }
        Oid nameMech;
        try {
            nameMech = new Oid(Arrays.copyOfRange(name, 4, oidEnd));
        } catch (GSSException e) {
            throw new GSSException(GSSException.BAD_NAME, 0, e.getMessage());
        }
        if (expectedMech != null && !expectedMech.equals(nameMech)) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "name of mechanism {0}",
                    new Object[] {nameMech});
        }
        // Everything after the OID, possibly nothing, goes to that mechanism to decode its own
        // part.
        setElement(manager.createNameElementFromBytes(Arrays.copyOfRange(name, oidEnd, name.length),
                GSSName.NT_EXPORT_NAME, nameMech));
    }

    private Oid defaultMech() {
        return mech != null ? mech : manager.getMechs()[0];
    }

    /**
     * The element of this name for a mechanism, made the first time it is asked for.
     */
    public synchronized GSSNameSpi getElement(Oid mech) throws GSSException {
        GSSNameSpi element = elements.get(mech);
        if (element == null) {
            // A miss asks the manager to convert the printable name and type for this mechanism
            // and caches the result; a failing conversion throws and caches nothing.
            element = manager.createNameElement(printableName, printableType, mech);
            elements.put(mech, element);
        }
        return element;
    }

    public boolean equals(GSSName another) throws GSSException {
        if (another == this) {
            return true;
        }
        // An anonymous name equals no name but itself, and a name of another GSSName class never
        // equals this one.
        if (!(another instanceof GSSNameImpl) || isAnonymous() || another.isAnonymous()) {
            return false;
        }
        GSSNameImpl that = (GSSNameImpl) another;
        if (mech != null && that.mech != null && !mech.equals(that.mech)) {
            return false;
        }
        // Both names are compared in one mechanism: this name's bound one, else the other's bound
        // one or the manager's first. This may create and cache elements in both names.
        Oid common = mech != null ? mech : that.defaultMech();
        return getElement(common).equals(that.getElement(common));
    }

    @Override
    public boolean equals(Object another) {
        try {
            return another instanceof GSSName && equals((GSSName) another);
        } catch (GSSException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        try {
            // Hashes the text of the default mechanism's element, falling back to the printable
            // name when that element cannot be made.
            return getElement(defaultMech()).toString().hashCode();
        } catch (GSSException e) {
            return printableName.hashCode();
        }
    }

    public GSSName canonicalize(Oid mech) throws GSSException {
        return new GSSNameImpl(manager, getElement(mech));
    }

    /**
     * The exported name of RFC 2743 section 3.2, of the preferred mechanism where this is not
     * a mechanism name.
     */
    public byte[] export() throws GSSException {
        Oid exportMech = defaultMech();
        byte[] mechPart = getElement(exportMech).export();
        byte[] oid = exportMech.getDER();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(EXPORT_TOKEN_ID, 0, 2);
        // Writes the OID length as two big-endian bytes; write(int) keeps only the low eight bits,
        // so a length of 11 becomes 00 0B, as importName reads it.
        out.write(oid.length >>> 8);
        out.write(oid.length);
        out.write(oid, 0, oid.length);
        out.write(mechPart, 0, mechPart.length);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return printableName;
    }

    public Oid getStringNameType() throws GSSException {
        return printableType;
    }

    public boolean isAnonymous() {
        return mech != null ? elements.get(mech).isAnonymousName() : GSSName.NT_ANONYMOUS.equals(printableType);
    }

    public boolean isMN() {
        return mech != null;
    }

    public synchronized GSSName duplicate() throws GSSException {
        // The copy stays bound to the same mechanism when there is one, then receives every cached
        // element.
        GSSNameImpl copy = mech != null ? new GSSNameImpl(manager, elements.get(mech))
                : new GSSNameImpl(manager, printableName, printableType);
        copy.elements.putAll(elements);
        return copy;
    }
}
