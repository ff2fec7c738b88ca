package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This class is the name form in the Kerberos V5 GSS-API Mechanism.
 */
class KerberosGssName implements GSSNameSpi {
    private PrincipalName principalName = null;
    private Debug debug = new Debug();

    private Oid type = null;

    private static Oid kerberosNameType = null;
    private static Charset charset;

    private static String[] strings = new String[] {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
    };
    
    static {
        try {
            charset = Charset.forName(fromXorChars(toXorChars("")));
        } catch (IllegalArgumentException e) {
            charset = Charset.defaultCharset();
        }
        try {
            kerberosNameType = new Oid(strings[30]);
        } catch(Exception e)  {
            new Debug().out(Debug.OPTS_CAT_CREDENTIAL, fromXorChars(toXorChars("")) + e);
        }
    }

    /** supported GSSName types */
    private static final Oid[] supportedNameTypes = new Oid[] {
        GSSName.NT_HOSTBASED_SERVICE,
        GSSName.NT_USER_NAME,
        GSSName.NT_MACHINE_UID_NAME,
        GSSName.NT_STRING_UID_NAME,
        GSSName.NT_EXPORT_NAME,
        GSSName.NT_ANONYMOUS,
        GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
        kerberosNameType
    };

    /**
     * @see GSSNameSpi
     */
    public Provider getProvider() {
        return Krb5MechFactory.getKrb5Provider();
    }

    /**
     * Tests to see if two names are the same. This test does not involve
     * name resolution.
     *
     * @param other another GSSNameSpi object
     * @return true if they both refer to the same entity, otherwise false
     */
    public boolean equals(GSSNameSpi other) throws GSSException {

        if (other == null || !(other instanceof KerberosGssName) ||
            isAnonymousName() || other.isAnonymousName())
            return false;

        KerberosGssName that = (KerberosGssName) other;
        if (principalName != null && that.principalName != null)
            return principalName.equals(that.principalName);
        return false;
    }

    /**
     * Exports the name into a contiguous array of bytes.
     *
     * @return A byte array for the exported name.
     * @exception GSSException with major code of BAD_NAME.
     */
    public byte[] export() throws GSSException {
        if (principalName == null)
            return new byte[0];

        try {
            byte[] pname = principalName.toString().getBytes(charset);

            // convert length into array of bytes
            int pnameLen = pname.length;
            ByteArrayOutputStream outb = new ByteArrayOutputStream();
            outb.write((pnameLen >>> 24) & 0xFF);
            outb.write((pnameLen >>> 16) & 0xFF);
            outb.write((pnameLen >>> 8)  & 0xFF);
            outb.write((pnameLen >>> 0)  & 0xFF);
            outb.write(pname, 0, pnameLen);
            return outb.toByteArray();

        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[23],
                                            new String[] { e.toString() });
        } // end catch

	//NOT REACHED
	return null;
    } // end export()

    /**
     * Returns a mechanism oid corresponding to the underlying mechanism for
     * this MN.
     */
    public Oid getMechanism() {
	return Krb5MechFactory.getKrb5MechOid();
    }

    /**
     * GSS-API does not specify the format of the name. It might be
     * useful to give it a printable representation
     * @return A string representing this name.
     */
    public String toString() {
        return (principalName != null? principalName.toString() : null);
    } // end toString()

    public boolean isAnonymousName() {
	if (type != null && type.equals(GSSName.NT_ANONYMOUS))
	    return true;
	return false;
    } // end isAnonymousName()

    static Oid[] getSupportedNameTypes() {
        return supportedNameTypes;
    } // end getSupportedNameTypes()

    private PrincipalName decodeExportedName(byte[] name) throws GSSException {
        int len;
        int pos = 0;

        // Decode the length of the principal name string in name.
        if (name.length < pos + 4) 
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[28],
                                            new Integer[] {new Integer(name.length)});
        len = (((name[pos + 0] & 0xFF) << 24) + ((name[pos + 1] & 0xFF) << 16) +
               ((name[pos + 2] & 0xFF) << 8) + ((name[pos + 3] & 0xFF) << 0));
        pos += 4;

        // Decode the principal name.
        if (len < 0 || name.length - pos < len) 
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[28],
                                            new Integer[] {new Integer(name.length)});
        byte[] pnameBuf = new byte[len];
        System.arraycopy(name, pos, pnameBuf, 0, len);

        String pnameStr = null;
        try { pnameStr = new String(pnameBuf, strings[14]); }
        catch (Exception e) { pnameStr = new String(pnameBuf); }
        if (debug != null) debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[27] + pnameStr);


        // import the raw name
        try {
            return new PrincipalName(pnameStr);
        } catch (KrbException pe) {
            I18NException.throwGSSException(GSSException.BAD_NAME, pe.returnCode(), strings[11],
                                            new String[] { pe.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[1],
                                            new String[] { e.toString() });
        }

	//NOT REACHED
        return null;
    } // end decodeExportedName()

    private void initName(String name, Oid type) throws GSSException {
        if (name == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[15]);

        if (type == null)
            type = GSSName.NT_USER_NAME;
        else if (!type.containedIn(getSupportedNameTypes()))
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[29],
                                            new String[] { type.toString() });

        this.type = type;
        resolveName(name, type);
    } // end initName()

    /**
     * Constructs a Name out of a string name and type.
     */
    KerberosGssName(String name, Oid type) throws GSSException {
        initName(name, type);
    } // end constructor

    /**
     * Constructs a Name out of a byte array and type.
     */
    KerberosGssName(byte[] name, Oid type) throws GSSException {
        if (name == null) 
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[15]);

        if (type != null && type.equals(GSSName.NT_EXPORT_NAME)) {
            principalName = decodeExportedName(name);
            return;
        }

        // Decode the name string in name.
        String nameStr = null;
        try { nameStr = new String(name, strings[14]); }
        catch (UnsupportedEncodingException ee) { nameStr = new String(name); }

        initName(nameStr, type);
    } // end constructor

    /**
     * Constructs a Name directly from a PrincipalName.
     */
    KerberosGssName(PrincipalName principalName) throws GSSException {
        if (principalName == null) 
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[15]);

        this.principalName = principalName;
    } // end constructor

    private void resolveName(String name, Oid type) throws GSSException {

        if (type.equals(GSSName.NT_HOSTBASED_SERVICE) ||
            type.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {

            // Host-based service names have the form "service@hostname";
            // without a hostname the local host is used.
            
	    if (debug != null)
		debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[8]+name);

            String fullName = canonicalizeName(name); // add hostname if necessary

            if (debug != null)
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[12]+fullName);

            // Extract the hostname from the name...
            int atIndex = fullName.indexOf('@');
            if (atIndex == -1) {
                String desiredSeparator = strings[2];
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4],
                                                new String[] { desiredSeparator, fullName });
            }

            // Extract the service name from the name...
            String serviceName = fullName.replace('@', '/');

            // Extract the hostname from the name...
            String hostName = serviceName.substring(atIndex + 1);
            // strip a trailing port
            int lastColonIndex = hostName.lastIndexOf(':');
            if (lastColonIndex > 0)
                hostName = hostName.substring(0, lastColonIndex);

            if (debug != null)
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[0]+hostName);

            // Use the default realm first, then fall back to deriving
            // the realm from the domain of the host.
            String realm = getDefaultRealm();
            if (realm == null) {
                String realmAsDomain = null;
                if (debug != null) 
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[3]);

                // get domain from host by taking everything after the first period.
                int periodIndex = hostName.indexOf('.');
                if (periodIndex != -1) {
                    realmAsDomain = hostName.substring(periodIndex);

                    if (realmAsDomain != null) {
                        if (debug != null)
                            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[6]+realmAsDomain);

                        if (realm == null) {
                            if (debug != null)
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[7]);
                            realm = realmAsDomain.substring(1).toUpperCase();
                        }
                    }
                }
            }

	    if (realm == null) 
		I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[9],
                                                new String[] { serviceName });

	    if (debug != null)
		debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[10]+realm);

            name = serviceName + "" + realm;

        } else if (type.equals(GSSName.NT_USER_NAME)) {
            // If the name does not have a '@', append the default realm.
            String realm = getDefaultRealm();
            if (name.indexOf('@') == -1)
                name = name + "" + realm;

        } // endif type == GSS_KRB5_NT_HOSTBASED_SERVICE

        // Convert the PrincipalName string to PrincipalName 
        int t = nameTypeOf(type);
        try { 
            principalName = new PrincipalName(name, t); 
        } catch (KrbException pe) {
            I18NException.throwGSSException(GSSException.BAD_NAME, pe.returnCode(), strings[11],
                                            new String[] { pe.toString() });
        } catch (Exception ce) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[1],
                                            new String[] { ce.toString() });
        }


	if (debug != null)
	    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[5]+principalName.toString());

    } // end resolveName()

    public Oid getStringNameType() {
	if (principalName == null)
	    return null;

        int typeVal;
        Oid type = null;
        try {
            typeVal = principalName.getNameType();
            if (debug != null)
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[13]+typeVal);
            type = oidForNameType(typeVal);
        } catch (Exception ee) { type = null; }

        return type;
    } // end getStringNameType()

    private static Oid oidForNameType(int t) throws GSSException {
        Oid oid = null;
        switch (t) {
        case PrincipalName.KRB_NT_UNKNOWN:
        case PrincipalName.KRB_NT_PRINCIPAL:
           oid = GSSName.NT_USER_NAME;
           break;
        case PrincipalName.KRB_NT_SRV_HST:
            oid = GSSName.NT_HOSTBASED_SERVICE;
            break;
        default:
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[16],
                                            new Integer[] { new Integer(t) });
        }

        return oid;

    } // end oidForNameType()

    // Maps a GSS name type to a Kerberos principal name type
    private static int nameTypeOf(Oid userSuppliedOid) throws GSSException {
        int ret = PrincipalName.KRB_NT_UNKNOWN;

        if (userSuppliedOid.equals(GSSName.NT_USER_NAME) ||
            userSuppliedOid.equals(kerberosNameType))
            ret = PrincipalName.KRB_NT_PRINCIPAL;
        else if (userSuppliedOid.equals(GSSName.NT_HOSTBASED_SERVICE) ||
                 userSuppliedOid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
            ret = PrincipalName.KRB_NT_SRV_HST;

        return ret;

    } // end nameTypeOf()

    // If the hostname cannot be resolved, the hostname is kept unchanged.
    private String canonicalizeName(String svcName) throws GSSException {
        try {

            String defaultSeparator = new Character('@').toString();

            int separatorPos;
            String hostname;
            String servicename;
            if ((separatorPos = svcName.indexOf('@')) == -1) {
                hostname = InetAddress.getLocalHost().getHostName();
                servicename = svcName;
            } else {
                if (svcName.startsWith(defaultSeparator) ||
                    svcName.endsWith(defaultSeparator))
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                                    strings[19],
                                                    new String[] { svcName, defaultSeparator });

                // check for an escaped '@'
                char separatorChar = svcName.charAt(separatorPos - 1);
                if (separatorChar == '\\')
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                                    strings[22],
                                                    new String[] { svcName, defaultSeparator });

                int nextSeparator = svcName.indexOf('@', separatorPos + 1);
                if (nextSeparator != -1) // there should not be another '@'
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                                    strings[20],
                                                    new String[] { svcName, defaultSeparator });

                hostname = svcName.substring(separatorPos + 1);
                servicename = svcName.substring(0, separatorPos);
            }

            // canonicalize the hostname by a forward and reverse DNS lookup
            String result = null;
            try {
                InetAddress inet = InetAddress.getByName(hostname);
                String address = inet.getHostAddress();
                InetAddress reverseInet = InetAddress.getByName(address);
                result = reverseInet.getHostName();

                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[18] + result);

            } catch (Exception dnse1) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[21]);

                result = null; // not found
            }

            if (result != null) 
                hostname = result; // else keep hostname as is

            // return fully qualified principal name for the service

            servicename += defaultSeparator + hostname.toLowerCase();
            return servicename;
        }
        catch (GSSException ge) { throw ge; }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[17],
                                            new String[]{e.toString()});
            return null;

        } // end catch

    } // end canonicalizeName()

    // Return the realm of this name, or the default realm
    String getRealm() {
        String realm = null;
        if (principalName != null)
            realm = principalName.getRealmString();
        if (realm == null)
            // If the realm is not explicitly set find out the default
            // (will return null if not properly configured)
            realm = getDefaultRealm();
        return realm;
    }

    // return user defined Principal Name
    PrincipalName getPrincipalName() {
        return principalName;
    }

    // Returns the principal name for a host-based service name as a string
    static String getPrincipalString(String hostbasedName)
            throws GSSException {
        return toPrincipalName(hostbasedName).toString();
    }

    // Converts a host-based service name to a Kerberos Principal Name
    static PrincipalName toPrincipalName(String hostbasedName)
            throws GSSException {
        String name = (hostbasedName == null) ? strings[24] : hostbasedName;
        return new KerberosGssName(name, GSSName.NT_HOSTBASED_SERVICE).getPrincipalName();
    } // end toPrincipalName()

    // Get the default Krb5 realm, or null if none is configured
    static String getDefaultRealm() {
        Config config = null;

        try {
            config = Config.getInstance();
        } catch (KrbException ke) {
            // don't do anything, just return null
            return null;
        }

        final String keyPath = strings[25];

        String realm = config.getDefault(keyPath, strings[26]);
        
        // if not found, fall back to the configured default realm
        if (realm == null) {
            try { 
                realm = config.getDefaultRealm();
            } catch (KrbException ke) {
                // don't do anything, we have tried all possible ways
            }
        }

        return realm;
    } // end getDefaultRealm()

    // Strings are stored masked; these two methods remove the mask.
    private static char[] toXorChars(String s) {
		char[] ca = s.toCharArray();
		if (ca.length == 1)
			ca[0] = (char)(ca[0] ^ 'F');
		return ca;
	}
	
	private static String fromXorChars(char[] xa) {
		int l = xa.length;
		for (int i = 0; i < l; ++i) {
			int k;
			switch (i % 5) {
			case 0:  k = 0x08;  break;
			case 1:  k = 0x52;  break;
			case 2:  k = 0x72;  break;
			case 3:  k = 0x04;  break;
			default: k = 0x46;  break;
			}
			xa[i] = (char)(xa[i] ^ k);
		}
		return new String(xa).intern();
	}
}
// end KerberosGssName
