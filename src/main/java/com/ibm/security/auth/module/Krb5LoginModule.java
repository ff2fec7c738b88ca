package com.ibm.security.auth.module;

import com.ibm.security.auth.callback.CcacheFileTextInputCallback;
import com.ibm.security.auth.callback.DefaultCcacheTextInputCallback;
import com.ibm.security.auth.callback.DefaultKeytabTextInputCallback;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * This <code>LoginModule</code> authenticates users using
 * Kerberos protocols.
 */
public class Krb5LoginModule implements LoginModule
{
    // The username
    private String username = null;

    // The principal
    private PrincipalName principal;

    // The user input password
    private char[] password = null;

    // Authentication Mode; e.g. keytab, ccache, both
    private int authMode = MODE_CCACHE;

    /**
     * Values of authMode. MODE_BOTH needs keytab or password keys and also a TGT, MODE_CCACHE
     * needs only a cached or requested TGT, and MODE_KEYTAB needs only keys. MODE_CCACHE is the
     * default, and clearState restores it. authenticate, isCredentialSourceMissing,
     * validateOptions, getSourceMessage and getModeName all switch on these three values.
     */
    private static final int MODE_BOTH = 0;
    private static final int MODE_CCACHE = 1;
    private static final int MODE_KEYTAB = 2;

    // Ticket
    private KerberosTicket ticket;
    /**
     * Shared-state key under which authenticate publishes the KerberosTicket when storeKey is set;
     * clearState removes the entry when it destroys the ticket.
     */
    private static final String ticketKey;

    // Encryption Keys of Server Principal
    private KerberosKey[] serviceKeys;
    /**
     * Shared-state key for the converted service keys, written by authenticate under storeKey and
     * removed by clearState when this instance held keys.
     */
    private static final String serviceKeysKey;

    // Client Principal
    private KerberosPrincipal kerberosPrincipal;
    /**
     * Shared-state key for the client KerberosPrincipal; clearState removes any entry under it
     * whenever the shared map contains one.
     */
    private static final String clientPrincipalKey;

    /**
     * Opened by acquireFromKeytab from keytabPath or the default keytab. In MODE_BOTH it is set
     * back to null when it holds no keys for the principal. acquireTgtFromKeys uses it for the AS
     * request when no password is held, and authenticate's key conversion depends on whether it is
     * null.
     */
    private KeyTab keyTab = null;
    /**
     * Replaced in applyOptions when the debug option is present. Most call sites test debug.on for
     * the credential category before building a message.
     */
    private Debug debug = new Debug();

    // variables for the commit
    private boolean succeeded = false;
    /**
     * Set only after CommitAction completes in commit; abort and logout use it to decide whether
     * LogoutAction must run.
     */
    private boolean committed = false;
    /**
     * Recomputed at the end of applyOptions by isCredentialSourceMissing, so it is true only when
     * the mode's own credential source is not configured. It gates every user prompt and makes
     * acquireFromKeytab return null at once.
     */
    private boolean promptAllowed = true;
    /**
     * True when the corresponding option, or the prompted answer, matches strings[72] or
     * strings[64]. validateOptions rejects setting it together with an explicit URL or path.
     */
    private boolean useDefaultCcache = false;
    private boolean useDefaultKeytab = false;
    /**
     * Read in initialize from strings[83]; when true, authenticate copies the principal, keys and
     * ticket into sharedState.
     */
    private boolean storeKey = false;
    /**
     * Set together with the matching KDCOptions bit in applyOptions. validateOptions refuses any
     * of them when a cache source is set or in MODE_KEYTAB.
     */
    private boolean forwardable = false;
    private boolean proxiable = false;
    private boolean renewable = false;
    /**
     * Cache URL after applyCcacheOptions, or null when the option and the prompt are missing or
     * blank. validateOptions opens it into ticketCacheStream.
     */
    private String ticketCacheUrl;
    /**
     * Keytab file path after applyKeytabOptions, or null when blank; it takes precedence over
     * useDefaultKeytab in acquireFromKeytab.
     */
    private String keytabPath;
    /**
     * When set, login calls Config.refresh before any credentials are read.
     */
    private boolean refreshConfig = false;
    /**
     * When set, acquireFromCache renews an expired cached TGT instead of dropping it.
     * validateOptions requires a cache source with it.
     */
    private boolean renewTgt = false;

    // initial state
    private Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * Replaced only when initialize receives a non-null map. login (under useFirstPass or
     * storePassword) and authenticate (under storeKey) read and write it.
     */
    private Map<String,Object> sharedState;
    /**
     * Raw configuration map. initialize reads three flags from it, and every login passes it
     * through applyOptions again.
     */
    private Map options;
    /**
     * Rebuilt on each applyOptions call and passed to every KrbAsReqBuilder; clearState sets it
     * back to null.
     */
    private KDCOptions kdcOptions;

    /**
     * Shared-state keys for the user name and password that login reads under useFirstPass or
     * storePassword and writes under storePassword.
     */
    private static final String principalOption;
    private static final String passwordOption;

    /**
     * storePassword, useFirstPass and showInfo are set by applyOptions, and passwordProvided by
     * login when the shared map supplied a password. clearState does not touch these four.
     */
    boolean storePassword;
    boolean useFirstPass;
    boolean showInfo;
    boolean passwordProvided;

    /**
     * Opened in validateOptions from ticketCacheUrl, read by acquireFromCache, and closed by
     * clearState.
     */
    private InputStream ticketCacheStream;
    /**
     * One-slot array reused by the four prompt methods for their TextInputCallback; clearState
     * empties and drops it. promptForPrincipal uses its own local array instead.
     */
    private Callback[] callbacks;

    /**
     * Lookup table filled by the static initializer. Its entries serve as option keys, resource
     * keys and debug text throughout the class, so indexes must match that initializer.
     */
    private static String[] strings;

    /**
     * Returns s as a new char array. Only a one-character input has that character masked once
     * more before decodeString runs.
     */
    private static char[] xorChars(String s)
    {
        char[] chars = s.toCharArray();

        // only single-character strings get this extra mask
        if (chars.length == 1)
            chars[0] ^= 59;

        return chars;
    }

    /**
     * Applies a positional XOR: each character is combined with one of five fixed masks chosen by
     * its index modulo 5, so indexes 0, 5, 10 share the first mask and 4, 9, 14 share the last.
     * The input array is overwritten in place and becomes the result.
     */
    private static String decodeString(char[] xoredChars)
    {
        char[] decodedChars = new char[xoredChars.length];
        int i = 0;

        while (i < decodedChars.length)
        {
            char c = xoredChars[i];
            int xor = 0;
            switch (i % 5)
           {
                case 0:
                  xor = 44;
                  break;
                case 1:
                  xor = 94;
                  break;
                case 2:
                  xor = 24;
                  break;
                case 3:
                  xor = 80;
                  break;
                default:
                  xor = 59;
            }
            xoredChars[i] = ((char)(c ^ xor));
            i++;
        }
        // Interning makes equal results share one String instance, which HashMap keys and
        // equalsIgnoreCase comparisons then use.
        return new String(xoredChars).intern();
    }

    /**
     * Initialize this <code>LoginModule</code>.
     *
     * @param subject the Subject to be authenticated.
     * @param callbackHandler a <code>CallbackHandler</code> for
     * communicating with the end user (prompting for usernames and passwords,
     * for example).
     * @param sharedState shared <code>LoginModule</code> state.
     * @param options options specified in the login
     * <code>Configuration</code> for this particular
     * <code>LoginModule</code>.
     */
    public void initialize(Subject subject,
                           CallbackHandler callbackHandler,
                           Map sharedState,
                           Map options)
    {

        //clear out any state from a previous attempt
        clearState();

        // clearState runs before these assignments, so it sees the sharedState of the previous
        // attempt and removes the entries that attempt published.
        this.subject = subject;
        this.callbackHandler = callbackHandler;

        // With a null argument the previous map is kept, or the field stays null on a new
        // instance.
        if (sharedState != null)
        {
            this.sharedState = (Map<String, Object>) sharedState;
        }

        this.options = options;

        // Each flag is true only when its option equals strings[72] ignoring case. A missing
        // option gives false, because equalsIgnoreCase(null) returns false. These three are read
        // here, not in applyOptions, so they hold for the whole login.
        refreshConfig = strings[72].equalsIgnoreCase((String) options.get(strings[82]));
        renewTgt = strings[72].equalsIgnoreCase((String) options.get(strings[81]));
        storeKey = strings[72].equalsIgnoreCase((String) options.get(strings[83]));
    }

    /**
     * Authenticate the user.
     *
     * @return true if the authentication succeeded, false otherwise
     * @exception LoginException if the authentication fails
     */
    public boolean login() throws LoginException
    {
       // The system property named by strings[99] fills the name only when none is held.
       // clearState resets username, and applyOptions fills it from strings[78] only if still
       // null, so this property wins over the configured principal.
       String propUser = System.getProperty(strings[99]);
       //cache the user name
       if ((propUser != null) && (username == null)){
           username = propUser;
       }

       //apply the options
       applyOptions(options);

       // Refresh the configuration
       if (refreshConfig) {
           // The Kerberos configuration is reloaded before applyOptions' results are used to read
           // caches or keytabs. A KrbException becomes a LoginException carrying only its message.
           try {
               if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                     debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[97]);
               }
               Config.refresh();
           } catch (KrbException e) {
               throw new LoginException (e.getMessage());
           }
       }

       //first pass, use the shared state, if any available
       if (useFirstPass || storePassword) {
            // A blank or missing name is taken from the shared map under principalOption. A
            // RealmException is swallowed here and principal keeps its old value;
            // promptForPrincipal or acquireFromKeytab build it again later.
            if ((username == null) || "".equals(username.trim())) {
                 username = (String)sharedState.get(principalOption);
                 if ((username != null) &&
                    !"".equals(username.trim())) {
                     try {
                         principal = new PrincipalName(username);
                     } catch (RealmException re) {
                         // realm not found, wait until later to throw a login
                         // exception
                     }
                }
            }

            // A char[] is cloned, so clearPassword zeroes only this module's copy; a String is
            // converted. Either marks passwordProvided, which enables the retry below. Any other
            // type, or no entry, is only logged.
            Object temp = sharedState.get(passwordOption);
            if (temp != null) {
                if (temp instanceof char[]) {
                    password = ((char[]) temp).clone();
                    passwordProvided = true;
                } else if (temp instanceof String) {
                    password = ((String) temp).toCharArray();
                    passwordProvided = true;
                } else {
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[102]);
                    }
                }
            } else {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                       debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[94]);
                }
            }
       }

       // A LoginException from authenticate is swallowed only when the password came from the
       // shared map under storePassword, so the second pass can run. Otherwise the password is
       // wiped and the exception rethrown. Any other exception is wrapped in a LoginException
       // after wiping.
       try {
          //try to authenticate
          succeeded = authenticate();
        } catch (LoginException le) {
            if (storePassword && passwordProvided) {
                succeeded = false;
            } else {
                clearPassword();
                throw le;
            }
         } catch (Exception e) {
             // clear the password from this attempt
             clearPassword();
             throw new LoginException(e.toString());
         }

         // Second pass: the shared password is dropped, so promptForPrincipal can ask for a fresh
         // one through the handler. For example, with storePassword set and a wrong shared
         // password, the first authenticate fails, the password is cleared, and authenticate runs
         // again with a prompt.
         if ((succeeded == false) && storePassword && passwordProvided) {
             // next pass
             clearPassword();
             if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                 debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[98]);
             }
             try {
                 succeeded = authenticate();
             } catch (LoginException e) {
                 succeeded = false;
                 clearPassword();
                 throw e;
             }
         }

         // On failure the password is wiped and false returned; succeeded stays false, so a later
         // commit clears state.
         if (succeeded == false) {
             clearPassword();
             return false;
         }

        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
        {
           debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[100]);
        }

        // After success with storePassword, the name and a clone of the password are published
        // only when the map has no entry under those keys, so values from an earlier module are
        // kept. Any exception here is only logged and does not change the result.
        if (storePassword) {
            try {
                if ((username != null) &&
                    !sharedState.containsKey(principalOption)) {
                  sharedState.put(principalOption, username);
                  if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                  {
                     debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[95] + username + strings[96]);
                  }
                }

                 if ((password != null) &&
                    !sharedState.containsKey(passwordOption)) {
                  sharedState.put(passwordOption, password.clone());
                  if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                  {
                     debug.out(Debug.OPTS_CAT_CREDENTIAL,strings[101]);
                  }
                }
            } catch (Exception e) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                {
                   debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[93] + e);
                }
            }
        }

        // The password is wiped on every return path of login; only the clone placed in the shared
        // map survives.
        clearPassword();
        return succeeded;
    }

    /**
     * Clears the password
     */
    private void clearPassword() {
        // The characters are zeroed before the reference is dropped, so they do not stay in memory
        // until collection. A null password makes this a no-op.
        if (password == null) return;
        try {
            Arrays.fill(password,(char)0);
            password = null;
        } catch (Exception e) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
            {
               debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[109]);
            }
        }
    }

    /**
     * Perform authentication
     */
    private boolean authenticate() throws LoginException {
        Credentials creds = null;
        Credentials kCreds = null;

        // An authMode outside the three constants raises a LoginException through I18NException,
        // with the mode value as the message argument.
        switch (authMode){
            default:
                I18NException.throwLoginException(strings[125], new Integer[]{new Integer(authMode)});
                break;
            case (MODE_BOTH):  // keytab keys plus a TGT from the cache or the KDC
             {
                // Keys come from the keytab when a keytab source is configured, or from the
                // password when prompting is allowed. If neither yields credentials, the attempt
                // ends with false before any cache is read.
                kCreds = acquireFromKeytab(MODE_BOTH, promptAllowed);
                if (promptAllowed && kCreds == null) {
                  kCreds = buildCredentialsFromPassword();
                }
                if (kCreds == null) {
                  if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                      String srcMsg = promptAllowed ? strings[123] : strings[124];
                      debug.out(Debug.OPTS_CAT_CREDENTIAL, srcMsg + strings[126]);
                  }
                  succeeded = false;
                  return false;
                }
                // A TGT is read from the cache first. Only when no cache URL and no default cache
                // are configured and nothing was found is a TGT requested from the KDC with the
                // keys just obtained.
                creds = acquireFromCache();
                if ((ticketCacheUrl == null) && (!useDefaultCcache) && (creds == null)) {
                    creds = acquireTgtFromKeys(kCreds);
                }
                if (creds != null) {
                    try {
                        // The keytab or password keys are copied onto the TGT credentials, so the
                        // conversion below finds both ticket and keys in one object. A failure
                        // becomes a LoginException with the cause's text.
                        creds.setServiceKeys(kCreds.getServiceKeys());
                    } catch (Exception e) {
                        I18NException.throwLoginException(strings[122], new String[]{e.toString()});
                    }
                }
              }
              break;
            case (MODE_CCACHE):  // Acquire from Cache
              {
                // The cache is tried first; with prompting allowed and no cached TGT, the password
                // prompt feeds an AS request.
                creds = acquireFromCache();
                if (promptAllowed && creds == null) {
                    creds = requestTgtWithPassword();
                }
              }
              break;
            case (MODE_KEYTAB):  // Acquire from Keytab
              {
                // With a configured keytab this only checks for keys; with prompting allowed,
                // password-derived keys are used instead.
                creds = acquireFromKeytab(MODE_KEYTAB, promptAllowed);
                if (promptAllowed && creds == null) {
                    creds = buildCredentialsFromPassword();
                }
              }
              break;
        }

        // Missing credentials end the attempt with false, except in MODE_KEYTAB, where the method
        // continues past this check.
        if((creds == null) && (authMode != MODE_KEYTAB)){
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
            {
               debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[127]);
            }
            return false;
        }

        try {
            // A ticket is built only for modes that hold a TGT. Its client and server principals,
            // session key and type, flags, times and addresses all come from creds.
            if ((authMode == MODE_CCACHE) || (authMode == MODE_BOTH)) {
                kerberosPrincipal =
                    new KerberosPrincipal(creds.getClient().toString());
                ticket= new KerberosTicket
                    (
                        creds.getEncoded(),
                        kerberosPrincipal,
                        new KerberosPrincipal
                            (
                                (creds.getServer()).toString()
                            ),
                        creds.getSessionKey().getBytes(),
                        creds.getSessionKey().getEType(),
                        creds.getFlags(),
                        creds.getAuthTime(),
                        creds.getStartTime(),
                        creds.getEndTime(),
                        creds.getRenewTill(),
                        creds.getClientAddresses()
                    );
            }
            // Keys are converted in MODE_BOTH, and in MODE_KEYTAB when no keytab was opened (the
            // password-derived case). A missing key array fails the login. A key without a version
            // number gets version 0.
            if (((keyTab == null) && (authMode == MODE_KEYTAB)) || (authMode == MODE_BOTH)) {
                EncryptionKey[] eKeys = creds.getServiceKeys();
                if (eKeys == null) {
                    I18NException.throwFailedLoginException(strings[128]);
                }
                serviceKeys = new KerberosKey[eKeys.length];
                for (int i = 0; i < eKeys.length; i++) {
                   int versionNum = 0;
                   Integer temp = eKeys[i].getKeyVersionNumber();
                   if (temp != null) {
                       versionNum = temp.intValue();
                   }

                   serviceKeys[i] = new KerberosKey(
                       kerberosPrincipal,
                       eKeys[i].getBytes(),
                       eKeys[i].getEType(),
                       versionNum);
                }
            }
            // With storeKey, the client principal, and the keys and ticket when present, go into
            // the shared map under the three static keys; clearState removes them again.
            if (storeKey) {
                sharedState.put(clientPrincipalKey, kerberosPrincipal);
                if (serviceKeys != null) {
                    sharedState.put(serviceKeysKey, serviceKeys);
                }
                if (ticket != null) {
                    sharedState.put(ticketKey, ticket);
                }
                if (kerberosPrincipal != null) {
                    sharedState.put(clientPrincipalKey, kerberosPrincipal);
                }
            }
        } catch (Exception e) {
            // Any exception while building the ticket or keys becomes a FailedLoginException whose
            // argument is the exception's text.
            I18NException.throwFailedLoginException(strings[129], new String[]{e.toString()});
        }

        // With storePassword, username becomes the principal's full name, so login publishes that
        // form to the shared map.
        if (storePassword) {
            username = kerberosPrincipal.getName();
        }
        return true;
    }

    /**
     * Prompt for name of Keytab
     */
    private String promptKeytabName()
        throws LoginException,
            javax.security.auth.login.FailedLoginException {
        // Asks the handler for the keytab choice through the reused callbacks slot. A missing
        // handler is a LoginException, which applyKeytabOptions catches.
        String value = strings[0];
        TextInputCallback inputCallback = null;

        if (callbackHandler == null) {
            throw new LoginException(strings[2]);
        }

        // Any failure from the resource lookup or handle, including an unsupported callback, is
        // swallowed, and strings[0] is returned in place of a null answer.
        try {
            String prompt = PropertyResource.getGeneralInstance().getString(strings[130]);
            inputCallback = new DefaultKeytabTextInputCallback(prompt);
            if (callbacks == null || callbacks.length == 0) {callbacks = new Callback[1];}
            callbacks[0] = inputCallback;
            callbackHandler.handle(callbacks);
            value = inputCallback.getText();
        } catch (Exception e) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){;}
        }
        return (value != null ? value : strings[0]);
    }

    /**
     * Prompt for Name of Keytab File
     */
    private String promptKeytabFile()
        throws LoginException,
            javax.security.auth.login.FailedLoginException {

        // Unlike promptKeytabName, this returns null when the handler fails or gives no text, and
        // applyKeytabOptions then leaves keytabPath unset.
        String value = null;
        TextInputCallback inputCallback = null;

        if (callbackHandler == null) {
            throw new LoginException(strings[2]);
        }

        try {
            String prompt = PropertyResource.getGeneralInstance().getString(strings[135]);
            inputCallback = new DefaultKeytabTextInputCallback(prompt);
            if (callbacks == null || callbacks.length == 0) {callbacks = new Callback[1];}
            callbacks[0] = inputCallback;
            callbackHandler.handle(callbacks);
            value = inputCallback.getText();
        } catch (Exception e) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){;}
        }
        return value;
    }

    /**
     * Prompt for Name of CCache
     */
    private String promptCcacheName()
        throws LoginException,
            javax.security.auth.login.FailedLoginException {

        // Same pattern as promptKeytabName, but for the cache choice, using a
        // DefaultCcacheTextInputCallback and the resource key strings[1]; it falls back to
        // strings[0].
        String value = strings[0];
        TextInputCallback inputCallback = null;

        if (callbackHandler == null) {
            throw new LoginException(strings[2]);
        }

        try {
            String prompt = PropertyResource.getGeneralInstance().getString(strings[1]);
            inputCallback = new DefaultCcacheTextInputCallback(prompt);
            if (callbacks == null || callbacks.length == 0) {callbacks = new Callback[1];}
            callbacks[0] = inputCallback;
            callbackHandler.handle(callbacks);
            value = inputCallback.getText();
        } catch (Exception e) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){;}
        }
        return (value != null ? value : strings[0]);
    }

    /**
     * Prompt for Name of CCache File
     */
    private String promptCcacheFile()
        throws LoginException,
            javax.security.auth.login.FailedLoginException {

        // Asks for the cache URL with a CcacheFileTextInputCallback; returns null on failure or no
        // answer, so ticketCacheUrl stays null.
        String value = null;
        TextInputCallback inputCallback = null;

        if (callbackHandler == null) {
            throw new LoginException(strings[2]);
        }

        try {
            String prompt = PropertyResource.getGeneralInstance().getString(strings[10]);
            inputCallback = new CcacheFileTextInputCallback(prompt);
            if (callbacks == null || callbacks.length == 0) {callbacks = new Callback[1];}
            callbacks[0] = inputCallback;
            callbackHandler.handle(callbacks);
            value = inputCallback.getText();
        } catch (Exception e) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){;}
        }
        return value;
    }

    /**
     * <p>This method is called if the LoginContext's
     * overall authentication succeeded
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
     * succeeded).
     *
     * @return true if this LoginModule's own login and commit
     * attempts succeeded, or false otherwise.
     */
    public boolean commit() throws LoginException {
        // A failed login leaves nothing to commit: state is cleared and false returned, which also
        // removes anything published under storeKey.
        if (succeeded == false) {
            clearState();
            return false;
        } else {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[13] + kerberosPrincipal);
            // CommitAction runs with this instance under doPrivileged. Its checked exception is
            // unwrapped, and any failure becomes a LoginException, leaving committed false.
            try {

                AccessController.doPrivileged
                    (new CommitAction(this));
            } catch (PrivilegedActionException e) {
                throw new LoginException (e.getException().toString());
            } catch (Exception e) {
                throw new LoginException (e.toString());
            }

            // committed is set only after the action returns, so abort calls logout only for a
            // completed commit.
            committed = true;
            return true;
        }
    }

    /**
     * Abort the authentication attempt
     * by cleaning up the state used by the commit operation.
     *
     * @return true always
     */
    public boolean abort() throws LoginException {
        // After a commit, abort undoes it through logout; otherwise it only clears local state. It
        // returns true either way, even when logout returns false.
        if (committed) {
            logout();
        } else {
            clearState();
        }
        return true;
    }

    /**
     * Logout the user
     * by cleaning up the state of this <code>LoginModule</code>.
     *
     * @return true
     */
    public boolean logout() throws LoginException {
        // LogoutAction runs only if this module committed, and its result is returned. State is
        // cleared in every case, so a second logout just clears again and returns true.
        boolean destroySuccess = true;
        if (committed) {
            destroySuccess = AccessController.doPrivileged
                (new LogoutAction(this));
        }
        clearState();
        return destroySuccess;
    }

    /**
     * Applies configuration options for this sign-on session
     */
    private void applyOptions(Map options) throws LoginException
    {
          // Unknown option keys are rejected before any option is read.
          validateOptionKeys(options);

          // strings[72] or strings[64] enables every debug category, strings[0] or strings[70]
          // turns them off, and any other value is rejected. The new Debug replaces the previous
          // one, and clearState does not reset it.
          String debugOption = (String)options.get(strings[60]);
          if (debugOption != null)
          {
             if ((debugOption.equalsIgnoreCase(strings[72])) ||
                 (debugOption.equalsIgnoreCase(strings[64])))
             {
                BitSet debugLevel = new BitSet();
                debugLevel.set(Debug.OPTS_ALL);
                debug = new Debug(debugLevel);
             }
             else if ((debugOption.equalsIgnoreCase(strings[0])) ||
                      (debugOption.equalsIgnoreCase(strings[70])))
             {
                BitSet debugLevel = new BitSet();
                debugLevel.set(Debug.OPTS_OFF);
                debug = new Debug(debugLevel);
             }
             else
             {
                I18NException.throwLoginException(strings[73], new String[]{debugOption});
             }
             if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
             {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[76] + debugOption);
             }
           }

          // The configured principal fills the name only when neither the system property nor an
          // earlier step has set it.
          String prin = (String) options.get(strings[78]);
          if ((prin != null) && (username == null))
          {
             username = prin;
             if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
             {
                debug.out(Debug.OPTS_CAT_CREDENTIAL,strings[41] + username);
             }
          }

          // strings[45] selects MODE_KEYTAB, strings[48] MODE_CCACHE, and strings[51] or
          // strings[54] MODE_BOTH; any other value is rejected. Without the option the current
          // authMode stays, which clearState resets to MODE_CCACHE.
          String modeOption = (String) options.get(strings[43]);
          if (modeOption != null)
          {
             if (modeOption.equalsIgnoreCase(strings[45]))
             {
                authMode = MODE_KEYTAB;
             }
             else if (modeOption.equalsIgnoreCase(strings[48]))
             {
                authMode = MODE_CCACHE;
             }
             else if ((modeOption.equalsIgnoreCase(strings[51]))
                || (modeOption.equalsIgnoreCase(strings[54])))
             {
                authMode = MODE_BOTH;
             }
             else
             {
                I18NException.throwLoginException(strings[56], new String[]{modeOption});
             }
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
            {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[58] + getModeName(authMode));
            }
          }
          else
          {
             // Debug Mode
             if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                  debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[58] + getModeName(authMode) + strings[63]);
             }
          }

          // ticket cache options
          applyCcacheOptions(options);
          // keytab options
          applyKeytabOptions(options);


          // Cache and keytab options are applied only after the mode is known, because both prompt
          // only in modes that use that source. kdcOptions is rebuilt here, so KDC flags from an
          // earlier login do not carry into this one's AS requests.
          kdcOptions = new KDCOptions();

          // Forwardable uses the same boolean scheme as the debug option: strings[72]/strings[64]
          // set the flag and KDC bit, strings[0]/strings[70] leave it, and anything else is
          // rejected.
          String option = (String) options.get(strings[74]);
          if (option != null){
              if ((option.equalsIgnoreCase(strings[72])) ||
                  (option.equalsIgnoreCase(strings[64]))){
                   forwardable = true;
                   kdcOptions.set(KDCOptions.FORWARDABLE, true);
                   if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[80] + forwardable);
                   }
               } else if (option.equalsIgnoreCase(strings[0]) ||
                          option.equalsIgnoreCase(strings[70])) {
                   if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                       debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[44]);
                   }
               } else {
                   I18NException.throwLoginException(strings[47], new String[]{option});
               }
           } else {
               // Debug Mode
               if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                   debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[80] + forwardable + strings[63]);
               }
           }

           // Renewable follows the same scheme and sets KDCOptions.RENEWABLE.
           option = (String) options.get(strings[50]);
           if (option != null){
               if ((option.equalsIgnoreCase(strings[72])) ||
                  (option.equalsIgnoreCase(strings[64]))){
                   renewable = true;
                   kdcOptions.set(KDCOptions.RENEWABLE, true);
                   if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                       debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[53] + renewable);
                   }
               }
               else if (option.equalsIgnoreCase(strings[0]) ||
                       option.equalsIgnoreCase(strings[70])) {
                   if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                       debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[55]);
                   }
               } else {
                   I18NException.throwLoginException(strings[47], new String[]{option});
               }
           } else {
               // Debug Mode
               if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                   debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[53] + renewable + strings[63]);
               }
           }

           // Proxiable follows the same scheme and sets KDCOptions.PROXIABLE.
           option = (String) options.get(strings[57]);
           if (option != null){
               if ((option.equalsIgnoreCase(strings[72])) ||
                  (option.equalsIgnoreCase(strings[64]))){
                   proxiable = true;
                   kdcOptions.set(KDCOptions.PROXIABLE, true);
                   if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                       debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[59] + proxiable);
                   }
               } else if (option.equalsIgnoreCase(strings[0]) ||
                          option.equalsIgnoreCase(strings[70])) {
                   if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                       debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[62]);
                   }
               } else {
                   I18NException.throwLoginException(strings[65], new String[]{option});
               }
           } else {
               // Debug Mode
               if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                   debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[59] + proxiable + strings[63]);
               }
           }

          // storePassword follows the same scheme; login uses it to publish the name and password
          // and to retry with a prompt.
          option = (String) options.get(strings[66]);
          if (option != null){
              if ((option.equalsIgnoreCase(strings[72])) ||
                 (option.equalsIgnoreCase(strings[64]))){
                   storePassword = true;
                   if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[67] + storePassword);
                   }
               } else if (option.equalsIgnoreCase(strings[0]) ||
                          option.equalsIgnoreCase(strings[70])) {
                   if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                       debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[68]);
                   }
               } else {
                   I18NException.throwLoginException(strings[69], new String[]{option});
               }
          } else {
              // Debug Mode
               debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[67] + storePassword + strings[63]);
          }

          // useFirstPass follows the same scheme; validateOptions later rejects it together with
          // any cache or keytab source.
          option = (String) options.get(strings[71]);
          if (option != null){
               if ((option.equalsIgnoreCase(strings[72])) ||
                  (option.equalsIgnoreCase(strings[64]))){
                   useFirstPass = true;
                   debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[75] + useFirstPass);
               } else if (option.equalsIgnoreCase(strings[0]) ||
                          option.equalsIgnoreCase(strings[70])) {
                   debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[77]);
               } else {
                   I18NException.throwLoginException(strings[79], new String[]{option});
               }
           } else {
               // Debug Mode
               debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[75] + useFirstPass + strings[63]);
           }

           // showInfo follows the same scheme; it makes promptForPrincipal send an informational
           // TextOutputCallback before prompting.
           option = (String) options.get(strings[42]);
           if (option != null){
               if ((option.equalsIgnoreCase(strings[72])) ||
                  (option.equalsIgnoreCase(strings[64]))){
                   showInfo = true;
                   debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[46] + showInfo);
               } else if (option.equalsIgnoreCase(strings[0]) ||
                          option.equalsIgnoreCase(strings[70])) {
                   debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[49]);
               } else {
                   I18NException.throwLoginException(strings[52], new String[]{option});
               }
           } else {
               // Debug Mode
               debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[46] + showInfo + strings[63]);
           }

           // validateOptions runs only after every source and flag is known, and as a side effect
           // opens the cache URL stream.
           validateOptions();

           // Computed last because it depends on keytabPath, ticketCacheUrl and the default flags
           // set above. For example, MODE_CCACHE with no cache URL and no default cache gives
           // true, so the password prompt may be used.
           promptAllowed = isCredentialSourceMissing();
           debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[61] +
             (promptAllowed ? strings[64] : strings[70]));
   }

    /**
     * Applies Ccache configuration options
     */
    private void applyCcacheOptions(Map options) throws LoginException
    {
        // When the default-cache option is blank and the mode uses a cache, the user is asked. Any
        // failure, including a missing handler, falls back to strings[0].
        String option = (String) options.get(strings[92]);
        if (option == null || "".equals(option.trim())) {
             if (authMode == MODE_CCACHE || authMode == MODE_BOTH) {
                 String value = strings[0];
                 try {
                     value = promptCcacheName();
                 } catch (Throwable e) {
                     value = strings[0];
                 }
                 if (value != null) { option = value; }
             }
         }

         // The option or answer is matched with the same boolean scheme as the other options; a
         // blank result leaves useDefaultCcache false.
         if (option != null && !"".equals(option.trim()))
         {
             if ((option.equalsIgnoreCase(strings[72])) ||
                  (option.equalsIgnoreCase(strings[64])))
             {
                   useDefaultCcache = true;
             }
             else if (option.equalsIgnoreCase(strings[0]) ||
                      option.equalsIgnoreCase(strings[70]))
             {
                 useDefaultCcache = false;
             }
             else
             {
                 I18NException.throwLoginException(strings[87], new String[]{option});
             }

             if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
             {
                 debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[88] + useDefaultCcache);
             }
         }
         else
         {
              useDefaultCcache = false;
              if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
              {
                 debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[89]);
              }
         }

         // The cache URL is asked for only when the default cache was not chosen, the option is
         // blank, and the mode uses a cache; a failed prompt counts as no answer.
         option = (String) options.get(strings[90]);
         if (useDefaultCcache == false &&
             (option == null || "".equals(option.trim()))) {
             String value = null;
             if (authMode == MODE_CCACHE || authMode == MODE_BOTH) {
                 try {
                     value = promptCcacheFile();
                 } catch (Throwable e) {
                     value = null;
                 }
                 if (value != null) {option = value;}
             }
         }
         // Blank values become null, so later checks need only test for null.
         ticketCacheUrl = (option == null || "".equals(option.trim())) ? null : option;

         if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
         {
             debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[91] + ticketCacheUrl);
         }

    }

    /**
     * Mirrors applyCcacheOptions for the keytab: a default-keytab choice from the option or a
     * prompt, then a keytab path from the option or a prompt, each prompt only in MODE_KEYTAB or
     * MODE_BOTH.
     */
    private void applyKeytabOptions(Map options) throws LoginException
    {
        // A blank default-keytab option triggers a prompt in keytab-using modes; failures fall
        // back to strings[0].
        String option = (String) options.get(strings[108]);
        if (option == null || "".equals(option.trim())) {
            if (authMode == MODE_KEYTAB || authMode == MODE_BOTH) {
                 String value = strings[0];
                 try {
                     value = promptKeytabName();
                 } catch (Throwable e) {
                     value = strings[0];
                 }
                 if (value != null) { option = value; }
            }
        }

        if (option != null && !"".equals(option.trim()))
        {
           if ((option.equalsIgnoreCase(strings[72])) ||
                   (option.equalsIgnoreCase(strings[64])))
              {
                 useDefaultKeytab = true;
              }
              else if (option.equalsIgnoreCase(strings[0]) |
                       option.equalsIgnoreCase(strings[70]))
              {
                  useDefaultKeytab = false;
              }
              else
              {
                  I18NException.throwLoginException
                      (
                          strings[103],
                          new String[]
                          {
                              option
                          }
                      );
              }

              if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
              {
                  debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[104] + useDefaultKeytab);
              }

        }
        else
        {
              useDefaultKeytab = false;
              if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
              {
                  debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[105]);
              }
        }

        // The path is asked for only when the default keytab was not chosen and the option is
        // blank.
        option = (String) options.get(strings[106]);
        if (useDefaultKeytab == false
            &&
            (
              option == null
              ||
              "".equals(option.trim())
            )
           )
        {
            String value = null;
            if (authMode == MODE_KEYTAB || authMode == MODE_BOTH) {
                try {
                   value = promptKeytabFile();
                } catch (Throwable e) {
                    value = null;
                }
                if (value != null) {option = value;}
            }
        }
        // Blank paths become null, which isCredentialSourceMissing and validateOptions treat as no
        // path.
        keytabPath = (option == null || "".equals(option.trim())) ? null : option;
        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
        {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[107] + keytabPath);
        }
    }


    /*
    * Checks that all configured Options are supported by this LoginModule.
    *
    * @param mapOpts - the map of options for this session
    * @throws LoginException if an Invalid Option is specified.
    */

    private void validateOptionKeys(Map mapOpts) throws LoginException {
        // Every key must be a String present in validOptions. A non-String key makes the cast
        // throw, reported under strings[120]; the first unknown key is reported under
        // strings[121].
        Set keySet = mapOpts.keySet();

        if (keySet == null)
            return;

        String key = null;
        for (Iterator iter = keySet.iterator(); iter.hasNext();) {
            try {
                key = (String)iter.next();
            } catch (Exception e) {
                I18NException.throwLoginException
                    (
                        strings[120],
                        new String[]{e.toString()}
                    );
            }

            if (!validOptions.containsKey(key)) {
                I18NException.throwLoginException
                    (
                        strings[121],
                        new String[]{key}
                    );
            }
        }
    }



    /**
     * Returns the instance to its pre-login state; called by initialize, a failed commit, abort
     * and logout.
     */
    private void clearState() {
        clearPassword();

        // Each service key is destroyed and its slot nulled. The loop stops at the first destroy
        // failure, but the array is dropped in either case.
        if (serviceKeys != null) {
            try {
                for (int i = 0; i < serviceKeys.length; i++) {
                    serviceKeys[i].destroy();
                    serviceKeys[i] = null;
                }
            } catch (Exception localException) {
            }
            serviceKeys = null;
            // The shared-map entry for keys is removed only when this instance held keys.
            if ((sharedState != null) &&
                (sharedState.containsKey(serviceKeysKey)))
            {
                sharedState.remove(serviceKeysKey);
            }

        }

        // The ticket is destroyed, ignoring failures, and its shared-map entry removed.
        if (ticket != null) {
            try {
                ticket.destroy();
            } catch (Exception localException1) {
            }
            ticket = null;
            if ((sharedState != null) &&
                (sharedState.containsKey(ticketKey)))
            {
                sharedState.remove(ticketKey);
            }

        }

        // The principal entry is removed whenever present, whether or not this instance held a
        // principal.
        if ((sharedState != null) &&
            (sharedState.containsKey(clientPrincipalKey)))
        {
            sharedState.remove(clientPrincipalKey);
        }

       // The reused prompt callbacks are emptied so no callback, and no text it holds, stays
       // reachable from this instance.
       if (callbacks != null) {
           Arrays.fill(callbacks, null);
           callbacks = null;
       }

        // Option-derived fields return to their defaults, so the next applyOptions starts from
        // MODE_CCACHE with no sources and prompting allowed.
        authMode = MODE_CCACHE;
        kerberosPrincipal = null;
        username = null;
        kdcOptions = null;
        ticketCacheUrl = null;
        keytabPath = null;
        useDefaultKeytab = false;
        useDefaultCcache = false;
        promptAllowed = true;
        // The cache stream opened by validateOptions is closed; close failures are ignored.
        if (ticketCacheStream != null) {
            try {
                ticketCacheStream.close();
            } catch (IOException localException2) {
            }
        }
        ticketCacheStream = null;
    }



    private boolean isCredentialSourceMissing()
        throws LoginException
    {
        // MODE_BOTH and MODE_KEYTAB look only at the keytab source, MODE_CCACHE only at the cache
        // source. For example, MODE_BOTH with keytabPath set gives false, so no prompts happen and
        // keys come from the keytab.
        switch (authMode)
        {
           case (MODE_BOTH):
           {
               // prompt only if no keytab source is configured
               return ((keytabPath == null) && (useDefaultKeytab == false));
           }
           case (MODE_CCACHE):
           {
              return ((ticketCacheUrl == null) && (useDefaultCcache == false));
           }
           case (MODE_KEYTAB):
           {
               return ((keytabPath == null) && (useDefaultKeytab == false));
           }
        }
        // An unknown mode raises a LoginException with the mode value as argument.
        I18NException.throwLoginException
            (
                strings[125],
                new Integer[]{new Integer(authMode)}
            );
        return false;
    }

    private void validateOptions() throws LoginException
    {
       // Outside MODE_BOTH, a cache source and a keytab source together are rejected under
       // strings[148].
       if  /* KeyTab = Y, CC = Y or D and not BOTH */
          (
               (
                 (authMode != MODE_BOTH)
                 &&
                 (
                    (ticketCacheUrl != null)
                    ||
                    (useDefaultCcache)
                 )
               )
               &&
               (
                  (keytabPath != null)
                  ||
                  (useDefaultKeytab)
               )
          )
       {
           I18NException.throwLoginException
               (
                   strings[148]
               );
       }

       // Each single-source mode rejects a source of the other kind: MODE_CCACHE with a keytab,
       // MODE_KEYTAB with a cache.
       if (authMode == MODE_CCACHE)  /* CCache mode and KeyTab = Y or D */
       {
           if ((keytabPath != null) || (useDefaultKeytab))
           {
              I18NException.throwLoginException
                  (
                      strings[150]
                  );
           }
       }

       else if (authMode == MODE_KEYTAB)  /* KeyTab mode and CCache = Y or D */
       {
           if ((ticketCacheUrl != null) || (useDefaultCcache))
           {
              I18NException.throwLoginException
                  (
                      strings[140]
                  );
           }
       }

       // Y and D
       if ((ticketCacheUrl != null) && (useDefaultCcache))
       {
           // A cache URL and the default cache together are rejected.
           I18NException.throwLoginException
               (
                   strings[141]
               );
       }


       // Y = refreshTGT  and N = CC and N = D
       if ( (ticketCacheUrl == null) && (renewTgt) && (!useDefaultCcache) )
       {
           // Renewing needs a cached TGT, so renewTgt without any cache source is rejected.
           I18NException.throwLoginException
               (
                   strings[143]
               );
       }

       // Y and D
       if ((keytabPath != null) && (useDefaultKeytab))
       {
           // A keytab path and the default keytab together are rejected.
           I18NException.throwLoginException
               (
                   strings[144]
               );
       }

       // forwardable or proxiable or renewable
       if ((forwardable) || (proxiable) || (renewable))
       {
             // kdcOptions is passed only to KrbAsReqBuilder, so ticket flags are rejected with a
             // cache source or in MODE_KEYTAB, where no AS request with them is made.
             if ((ticketCacheUrl != null) || (useDefaultCcache))
             {
                I18NException.throwLoginException
                    (
                        strings[145]
                    );
             }
             if (authMode == MODE_KEYTAB)
             {
                I18NException.throwLoginException
                    (
                        strings[147],
                        new String[]{getSourceMessage(authMode)}
                    );
             }
       }

       // useFirstPass is rejected together with any cache or keytab source.
       if ((useFirstPass) &&
           ((ticketCacheUrl != null) || (keytabPath != null) ||
            (useDefaultCcache) || (useDefaultKeytab)))
       {
           I18NException.throwLoginException
               (
                   strings[149]
               );
       }

       // open the ticket cache URL
       if (ticketCacheUrl != null)
       {
            // The cache URL is opened here, so a malformed URL or an unreadable resource fails
            // while options are processed. The stream stays open until clearState.
            try
            {
                 ticketCacheStream = new URL(ticketCacheUrl).openStream();
            }
            catch (MalformedURLException mue)
            {
               I18NException.throwLoginException
                   (
                       strings[142],
                       new String[]
                       {
                           ticketCacheUrl,
                           mue.toString()
                       }
                   );
            }
            catch (IOException ioe)
            {
                I18NException.throwLoginException
                    (
                        strings[146],
                        new String[]
                        {
                            ticketCacheUrl,
                            ioe.toString()
                        }
                    );
            }

        }

    }

    private Credentials requestTgtWithPassword()
        throws LoginException,
            javax.security.auth.login.FailedLoginException {

        // promptForPrincipal may fill the name, principal and password first. A principal without
        // a realm, or a missing or empty password, fails before the KDC is contacted.
        promptForPrincipal();
        String realm = null;
        PrincipalName servicePrincipal = null;
        Credentials creds = null;

        try {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[4] + principal);
            realm = principal.getRealmString();
            if (realm == null) {
                throw new LoginException(strings[9] + principal);
            }

            // The target principal is strings[3] followed by the client's realm.
            servicePrincipal = new PrincipalName(strings[3] + realm);
            if (password == null || password.length == 0) {
                I18NException.throwFailedLoginException(strings[6]);
            }
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[5] + principal);
            // The AS request uses the password, kdcOptions and that target. The builder is
            // destroyed after its credentials are taken.
            KrbAsReqBuilder krbAsRequester =
                new KrbAsReqBuilder(principal, password);

            krbAsRequester.setOptions(kdcOptions);
            krbAsRequester.setTarget(servicePrincipal);
            creds = krbAsRequester.action().getCreds();
            krbAsRequester.destroy();
        } catch (KrbException krb5Exception) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
            {
                krb5Exception.printStackTrace();
            }
            // Kerberos and other exceptions become FailedLoginException with the cause's text;
            // stack traces are printed only in debug mode.
            I18NException.throwFailedLoginException(strings[8], new String[]{krb5Exception.toString()});
        } catch (Exception ex) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
            {
                ex.printStackTrace();
            }
            I18NException.throwFailedLoginException(strings[8], new String[]{ex.toString()});
        }

        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[7]);

        return creds;
    }

    private Credentials acquireTgtFromKeys(Credentials kCreds)
       throws LoginException,
          javax.security.auth.login.FailedLoginException {

        PrincipalName servicePrincipal = null;
        Credentials creds = null;

        try {
            String realm = null;
            // The realm comes from the client principal inside kCreds; a principal without a realm
            // fails.
            PrincipalName clientPrincipal = kCreds.getClient();
            realm = clientPrincipal.getRealmString();
            if (realm == null) {
                I18NException.throwFailedLoginException(strings[12], new String[]{clientPrincipal.toString()});
            }
            servicePrincipal = new PrincipalName(strings[3] + realm);
            // The realm is also set explicitly on the target principal.
            servicePrincipal.setRealm(realm);
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[4] + clientPrincipal);
            // No keys means no TGT can be requested, so the login fails.
            EncryptionKey[] keys = kCreds.getServiceKeys();
            if (keys == null || keys.length == 0) {
                I18NException.throwFailedLoginException(strings[11]);
            }

           KrbAsReqBuilder krbAsRequester = null;
           LoginException err = null;
           Vector<Integer> eTypesVec = new Vector<Integer>(keys.length);

           Integer type = null;
           for (int i = 0; i < keys.length; i++) {
               type = new Integer(keys[i].getEType());
               if (eTypesVec.indexOf(type) == -1) {
                   eTypesVec.add(type);
               }
           }

           type = null;
           Integer[] types = eTypesVec.toArray(new Integer[0]);
           int[] eTypes = new int[types.length];
           for (int i = 0; i < eTypes.length; i++) {
              eTypes[i] = types[i].intValue();
           }

           // The AS request uses the password when one is held, otherwise the keytab opened by
           // acquireFromKeytab.
           if (null != password)
           {
               krbAsRequester =
                  new KrbAsReqBuilder(principal, password);
           }
           else
           {
               krbAsRequester =
                  new KrbAsReqBuilder(principal, keyTab);
           }

           krbAsRequester.setOptions(kdcOptions);
           krbAsRequester.setTarget(servicePrincipal);

           creds = krbAsRequester.action().getCreds();
           krbAsRequester.destroy();
           // A null result fails the login under strings[8].
           if (creds == null) {
               if (err != null)
                   throw err;
              else
                  I18NException.throwFailedLoginException(strings[8]);
           }
           debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[7]);
        } catch (FailedLoginException le) {
            throw le;
        } catch (KrbException krb5Exception) {
            I18NException.throwFailedLoginException(strings[8], new String[]{krb5Exception.toString()});
        } catch (Exception ex) {
            I18NException.throwFailedLoginException(strings[8], new String[]{ex.toString()});
        }
        return creds;
    }

    private Credentials acquireFromCache()
         throws FailedLoginException,
            LoginException {

        // promptForPrincipal may fill username and principal first; it returns at once when
        // prompting is not allowed.
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[23] + username);

         promptForPrincipal();
         Credentials creds = null;

         try {
            // Initialize the Principal.
            PrincipalName localPrin = null;
            // localPrin is built only for a non-blank name; when it is null, any principal found
            // in the cache is accepted.
            if (username != null && !"".equals(username.trim())) {
                localPrin = new PrincipalName(username);
            }

            // The cache is read only when a cache source is configured; otherwise creds stays null
            // and authenticate decides what follows.
            if (useDefaultCcache || (ticketCacheUrl != null)) {


             if (useDefaultCcache)
             {
                // a cache name may come from the environment
                String targetCcache = null;

                // When the environment variable named by strings[15] has at least five characters
                // and starts, ignoring case, with strings[27], the rest after that prefix names
                // the cache. Otherwise targetCcache stays null and acquireTGTFromCache picks the
                // cache.
                String envCCName = System.getenv(strings[15]);
                if (envCCName != null && envCCName.length() >= 5) {
                    String header = envCCName.substring(0, 5);
                    if (header.equalsIgnoreCase(strings[27])) {
                        targetCcache = envCCName.substring(strings[27].length());
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[21] + targetCcache + strings[24]);

                    }
                }
                creds = Credentials.acquireTGTFromCache(localPrin, targetCcache);
             }
             else if (ticketCacheUrl != null)
             {
                 try
                 {
                     // The stream opened in validateOptions is read; any failure is only logged,
                     // leaving creds null.
                     creds = Credentials.acquireTGTFromCache(localPrin, this.ticketCacheStream);
                 }
                 catch (IOException ioe)
                 {
                     debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[17] + ticketCacheStream.toString());
                 }
                 catch (Exception e)
                 {
                     debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[17] + ticketCacheStream.toString());
                 }
             }

             // When nothing was read, the native default credentials are tried. They are discarded
             // if their client differs from the requested principal.
             if( creds == null ) {
               debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[18]);
               creds = Credentials.getDefaultNativeCreds();
               if( creds != null ) {
                  PrincipalName cachedPrincipal = creds.getClient();
                  if (( localPrin != null) && (!cachedPrincipal.equals(localPrin)) ) {
                     creds = null;
                     debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[26] + cachedPrincipal + strings[14] + localPrin + strings[16]);
                  }
               }
             }
            }

             // An expired TGT is renewed when renewTgt is set, and dropped otherwise.
             // renewCredentials returns null on any failure, so an unrenewable TGT also counts as
             // none.
             if ((creds != null) && (!isNotExpired(creds)))
             {
                if (renewTgt)
                {
                   creds = renewCredentials(creds);
                }
                else
                {
                   //acquire from cache failed as TGT has expired
                   creds = null;
                   if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[19]);
                   }
                }
             }

             if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
             {
                if (creds != null) {
                  debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[20]);
                } else {
                  if (username != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[22] + username);
                  } else {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[25]);
                  }
                }
             }

         } catch (KrbException krb5CacheExcp) {
             // Kerberos and other exceptions become FailedLoginException with the cause's text.
             I18NException.throwFailedLoginException(strings[8], new String[]{krb5CacheExcp.toString()});
         } catch (Exception ex) {
             I18NException.throwFailedLoginException(strings[8], new String[]{ex.toString()});
         }

         return creds;
    }

    private Credentials acquireFromKeytab(int mode, boolean promptAllowed)
                         throws LoginException{

        // when prompting is allowed, the keytab is not read here

        if (promptAllowed){
            // promptAllowed is true only when no keytab source is configured (see
            // isCredentialSourceMissing), so there is nothing to read; callers then fall back to
            // password-derived keys.
            return null;
        }

        //the principal name is required to read the keytab
        if (username == null || "".equals(username.trim())) {
            // Keytab entries are looked up by principal, so a blank name fails the login.
            I18NException.throwFailedLoginException(strings[37]);
        }

        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[28] + username);

        int nameType = PrincipalName.KRB_NT_PRINCIPAL;
        try{
            // The principal is built as KRB_NT_PRINCIPAL; a RealmException becomes a
            // LoginException.
            principal= new PrincipalName(username, nameType);
        }catch(RealmException e){
           I18NException.throwLoginException(strings[33]);
        }

        // An existing kerberosPrincipal, for example one from promptForPrincipal, is kept.
        if (kerberosPrincipal == null) {
           kerberosPrincipal = new KerberosPrincipal(username, nameType);
        }

        try {
          // An explicit path takes precedence over the default keytab; with neither, keyTab keeps
          // its earlier value.
          Credentials creds = null;
          //check if auth method uses keytab
          if(keytabPath != null && !"".equals(keytabPath)){
              // Get Instance of the KeyTab
              keyTab = KeyTab.getInstance(new File(keytabPath));
          } else if (useDefaultKeytab){
              // Get Instance of the default KeyTab
              keyTab = KeyTab.getInstance();
          }

          if (keyTab != null){
             // Outside MODE_KEYTAB the keytab keys for the principal are wrapped in Credentials
             // holding keys only. When none are found, keyTab is dropped and null is returned,
             // which makes authenticate fail in MODE_BOTH.
             if (mode != MODE_KEYTAB){
                 // get the service keys from the keytab file
                 EncryptionKey[] keys =
                   Krb5Util.keysFromJavaxKeyTab(keyTab, principal);

                 if (keys == null || keys.length == 0){
                     keyTab = null;
                     if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                     {
                         System.out.println(strings[32]
                           + principal + strings[35]
                           + (keytabPath == null ? strings[36] : keytabPath));
                     }
                 } else {
                     creds = new Credentials(principal, keys);
                 }
             } else {
                 // In MODE_KEYTAB this only checks that the keytab has keys for the principal,
                 // failing otherwise. creds stays null, and authenticate skips the key conversion
                 // because keyTab is set.
                 KerberosKey[] keys = keyTab.getKeys(kerberosPrincipal);
                 if (keys == null || keys.length == 0) {
                      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[29] + username);
                      I18NException.throwFailedLoginException
                          (
                              strings[30],
                              new String[]{username}
                          );
                 }
             }
           }

           if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
           {
             if (creds != null) {
               debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[31]);
             } else {
               if (username != null) {
                 debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[29] + username);
               } else {
                 debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[34]);
               }
             }
           }

         return creds;
         } catch (Exception e) {
            // Any exception, including a FailedLoginException raised above, is printed and turned
            // into a FailedLoginException under strings[8].
            e.printStackTrace();
            I18NException.throwFailedLoginException
                (
                    strings[8],
                    new String[]
                    {
                        e.toString()
                    }
                );
         }
    return null;
    }

    private Credentials buildCredentialsFromPassword()
         throws LoginException {

         // Keys are derived from the password instead of a keytab: one key per encryption type
         // configured under strings[39], or one key of the default type when none is configured,
         // always salted with the principal's salt. For example, three configured types give three
         // keys. The result holds keys but no ticket.
         promptForPrincipal();
         debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[38] + principal);
         Credentials creds = null;

         try {
             int[] etype = Config.getInstance().defaultEtype(strings[39]);
             if (etype == null || etype.length == 0) {
                  EncryptionKey key = new EncryptionKey(String.valueOf(password), principal.getSalt());
                  creds = new Credentials(principal, key);
             } else {
                  EncryptionKey[] keys = new EncryptionKey[etype.length];
                  for (int i = 0; i < keys.length; i++) {
                      keys[i] = new EncryptionKey(String.valueOf(password), principal.getSalt(), etype[i]);
                  }
                  creds = new Credentials(principal, keys);
              }
         } catch (Exception e) {
             // Any failure during key derivation becomes a LoginException carrying the cause's
             // text.
             I18NException.throwLoginException(strings[40], new String[]{e.toString()});
         }
         return creds;
    }

    private Credentials renewCredentials(Credentials creds){
        Credentials returnCreds = null;
        try{
              // renew the cached credential if it is still renewable

              if(!creds.isRenewable()){
                  I18NException.throwFailedLoginException(strings[84]);
              }

              long now = System.currentTimeMillis();
              Date max = creds.getRenewTill();
              if(now > max.getTime()){
                  I18NException.throwFailedLoginException(strings[84]);
              }

              returnCreds = creds.renew();

              if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                  debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[85]);
              }
         }catch(Exception e){
             returnCreds = null;
             if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[86] + e.getMessage());
             }
         }

         return returnCreds;
    }

   /*
    * Determines whether the supplied credential is expired
    * @param creds Credentials to be tested
    * @return true if the supplied credentials have not expired yet
    */
    private boolean isNotExpired(Credentials creds){

         // Credentials without an end time count as valid. Otherwise they stay valid while the
         // current millis do not exceed the end, so a ticket ending exactly now still passes.
         Date endTime = creds.getEndTime();
         if(endTime != null){
            long current = System.currentTimeMillis();
            if(current > endTime.getTime()){
               return false;
            }else{
               return true;
            }
         }

         return true;
    }

    private void promptForPrincipal()
        throws LoginException {

        // Both decisions are taken from the fields as they stand on entry, before the prompting
        // check below.
        boolean promptForUserId = (username == null);
        boolean promptForPassword = (password == null);

        // Without prompting the method returns at once, leaving principal and password as set by
        // login or acquireFromKeytab.
        if (!promptAllowed){
          debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[110]);
          return;
        }

        // A missing handler is fatal only when a name or a password is still missing; the text
        // says whether the name was missing.
        if (promptForUserId ||
            promptForPassword) {
          if (callbackHandler == null) {
            throw new LoginException (strings[111] +
                        (promptForUserId ? strings[112] : " ") +
                        strings[115]);
          }
        }
          PasswordCallback pc = null;
          Callback[] callbacks = new Callback[1];
          //Show Message to Consumer
          if (showInfo) {
            // Failure to show the informational message is only logged, and prompting continues.
            try {
                callbacks[0] = new TextOutputCallback
                    (TextOutputCallback.INFORMATION,
                    strings[117]);
                callbackHandler.handle(callbacks);
            } catch (Exception e) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[118] + e);
            }
          }
          //Prompt for User Name and Password
          try {
              // The name is asked for only when none was held on entry.
              if(promptForUserId) {
                  String prompt =
                      PropertyResource.getGeneralInstance().getString(strings[119]);
                  NameCallback uc = new NameCallback(prompt);
                  callbacks[0] = uc;
                  callbackHandler.handle(callbacks);
                  username = uc.getName();
              }
              if(username != null) {
                  //Try to generate the Principal, if not, later on exception will be thrown.
                  int nameType = PrincipalName.KRB_NT_SRV_HST;
                  if (authMode == MODE_CCACHE) {
                      nameType = PrincipalName.KRB_NT_PRINCIPAL;
                  }
                  principal = new PrincipalName(username, nameType);
                  kerberosPrincipal = new KerberosPrincipal(username, nameType);
               } else {
                   I18NException.throwLoginException(strings[113]);
               }
              if (principal == null) {
                 I18NException.throwLoginException(strings[33]);
              }

              // The password is asked for only when none is held and no cache source is
              // configured.
              if (password == null && this.ticketCacheUrl == null && !this.useDefaultCcache) {
                String prompt = null;
                String principalName = principal.toString();
                // Principal names longer than 40 characters use the resource key strings[114],
                // shorter ones strings[116]; the principal name fills the formatted prompt.
                if (principalName.length() > 40) {
                    prompt = strings[114];
                } else {
                    prompt = strings[116];
                }
                prompt = PropertyResource.getGeneralInstance().getFormattedString
                    (prompt, new String[] {principalName});
                pc = new PasswordCallback(prompt, false);
                callbacks[0] = pc;
                callbackHandler.handle(callbacks);
                // The answer is copied, so clearing the callback in the finally block does not
                // wipe the module's copy. An empty answer leaves password null.
                char[] tmpPassword = (pc != null ? pc.getPassword() : null);
                if (tmpPassword != null && tmpPassword.length > 0) {
                    password = new char[tmpPassword.length];
                    System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
                }
              }
          } catch (LoginException e) {
              if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                  ;
              }
              throw e;
          } catch (Exception e) {
              if (debug.on(Debug.OPTS_CAT_CREDENTIAL)){
                 ;
             }
              throw new LoginException (e.toString());
          } finally {
              // The callback's own copy of the password is cleared on every exit, including
              // errors.
              if (pc != null) {
                pc.clearPassword();
              }
          }

    }
    /**
     * Localized description of a mode, used in validateOptions' error for ticket flags in
     * MODE_KEYTAB. Unknown modes get a formatted text that includes the number.
     */
    private String getSourceMessage(int mode) {
            PropertyResource res = PropertyResource.getGeneralInstance();

            switch (mode) {
                case MODE_BOTH:
                    return res.getString(strings[131]);
                case MODE_CCACHE:
                    return res.getString(strings[133]);
                case MODE_KEYTAB:
                    return res.getString(strings[134]);
                default:
                    return res.getFormattedString(strings[132], new Integer[] { new Integer(mode) });
            }
    }

    /**
     * Plain label for debug output; unknown modes get strings[137] followed by the number.
     */
    private String getModeName(int mode) {
        switch (mode) {
            case MODE_BOTH:
                return strings[136];
            case MODE_CCACHE:
                return strings[138];
            case MODE_KEYTAB:
                return strings[139];
            default:
                return strings[137] + mode;
        }
    }

    /**
     * Package-level accessors give other classes in this package the login results; each returns
     * the field itself, not a copy.
     */
    static KerberosPrincipal getPrincipal(Krb5LoginModule loginmodule)
    {
        return loginmodule.kerberosPrincipal;
    }

    static Subject getSubject(Krb5LoginModule loginmodule)
    {
        return loginmodule.subject;
    }

    static Debug getDebug(Krb5LoginModule loginmodule)
    {
        return loginmodule.debug;
    }

    static KerberosTicket getTicket(Krb5LoginModule loginmodule)
    {
        return loginmodule.ticket;
    }

    static KeyTab getKeyTab(Krb5LoginModule loginmodule)
    {
        return loginmodule.keyTab;
    }

    static KerberosKey[] getServiceKeys(Krb5LoginModule loginmodule)
    {
        return loginmodule.serviceKeys;
    }

    /**
     * Runs once at class load and fills strings and the five key constants. Static initializers
     * run in textual order, so this block finishes before the validOptions initializer below
     * indexes strings.
     */
    static 
    {
      strings = new String[151];
      passwordOption = decodeString(xorChars(""));
      principalOption = decodeString(xorChars(""));
      ticketKey = decodeString(xorChars(""));
      clientPrincipalKey = decodeString(xorChars(""));
      serviceKeysKey = decodeString(xorChars(""));
      strings[0] = decodeString(xorChars(""));
      strings[1] = decodeString(xorChars(""));
      strings[2] = decodeString(xorChars(""));
      strings[3] = decodeString(xorChars(""));
      strings[4] = decodeString(xorChars(""));
      strings[5] = decodeString(xorChars(""));
      strings[6] = decodeString(xorChars(""));
      strings[7] = decodeString(xorChars(""));
      strings[8] = decodeString(xorChars(""));
      strings[9] = decodeString(xorChars(""));
      strings[10] = decodeString(xorChars(""));
      strings[11] = decodeString(xorChars(""));
      strings[12] = decodeString(xorChars(""));
      strings[13] = decodeString(xorChars(""));
      strings[14] = decodeString(xorChars(""));
      strings[15] = decodeString(xorChars(""));
      strings[16] = decodeString(xorChars(""));
      strings[17] = decodeString(xorChars(""));
      strings[18] = decodeString(xorChars(""));
      strings[19] = decodeString(xorChars(""));
      strings[20] = decodeString(xorChars(""));
      strings[21] = decodeString(xorChars(""));
      strings[22] = decodeString(xorChars(""));
      strings[23] = decodeString(xorChars(""));
      strings[24] = decodeString(xorChars(""));
      strings[25] = decodeString(xorChars(""));
      strings[26] = decodeString(xorChars(""));
      strings[27] = decodeString(xorChars(""));
      strings[28] = decodeString(xorChars(""));
      strings[29] = decodeString(xorChars(""));
      strings[30] = decodeString(xorChars(""));
      strings[31] = decodeString(xorChars(""));
      strings[32] = decodeString(xorChars(""));
      strings[33] = decodeString(xorChars(""));
      strings[34] = decodeString(xorChars(""));
      strings[35] = decodeString(xorChars(""));
      strings[36] = decodeString(xorChars(""));
      strings[37] = decodeString(xorChars(""));
      strings[38] = decodeString(xorChars(""));
      strings[39] = decodeString(xorChars(""));
      strings[40] = decodeString(xorChars(""));
      strings[41] = decodeString(xorChars(""));
      strings[42] = decodeString(xorChars(""));
      strings[43] = decodeString(xorChars(""));
      strings[44] = decodeString(xorChars(""));
      strings[45] = decodeString(xorChars(""));
      strings[46] = decodeString(xorChars(""));
      strings[47] = decodeString(xorChars(""));
      strings[48] = decodeString(xorChars(""));
      strings[49] = decodeString(xorChars(""));
      strings[50] = decodeString(xorChars(""));
      strings[51] = decodeString(xorChars(""));
      strings[52] = decodeString(xorChars(""));
      strings[53] = decodeString(xorChars(""));
      strings[54] = decodeString(xorChars(""));
      strings[55] = decodeString(xorChars(""));
      strings[56] = decodeString(xorChars(""));
      strings[57] = decodeString(xorChars(""));
      strings[58] = decodeString(xorChars(""));
      strings[59] = decodeString(xorChars(""));
      strings[60] = decodeString(xorChars(""));
      strings[61] = decodeString(xorChars(""));
      strings[62] = decodeString(xorChars(""));
      strings[63] = decodeString(xorChars(""));
      strings[64] = decodeString(xorChars(""));
      strings[65] = decodeString(xorChars(""));
      strings[66] = decodeString(xorChars(""));
      strings[67] = decodeString(xorChars(""));
      strings[68] = decodeString(xorChars(""));
      strings[69] = decodeString(xorChars(""));
      strings[70] = decodeString(xorChars(""));
      strings[71] = decodeString(xorChars(""));
      strings[72] = decodeString(xorChars(""));
      strings[73] = decodeString(xorChars(""));
      strings[74] = decodeString(xorChars(""));
      strings[75] = decodeString(xorChars(""));
      strings[76] = decodeString(xorChars(""));
      strings[77] = decodeString(xorChars(""));
      strings[78] = decodeString(xorChars(""));
      strings[79] = decodeString(xorChars(""));
      strings[80] = decodeString(xorChars(""));
      strings[81] = decodeString(xorChars(""));
      strings[82] = decodeString(xorChars(""));
      strings[83] = decodeString(xorChars(""));
      strings[84] = decodeString(xorChars(""));
      strings[85] = decodeString(xorChars(""));
      strings[86] = decodeString(xorChars(""));
      strings[87] = decodeString(xorChars(""));
      strings[88] = decodeString(xorChars(""));
      strings[89] = decodeString(xorChars(""));
      strings[90] = decodeString(xorChars(""));
      strings[91] = decodeString(xorChars(""));
      strings[92] = decodeString(xorChars(""));
      strings[93] = decodeString(xorChars(""));
      strings[94] = decodeString(xorChars(""));
      strings[95] = decodeString(xorChars(""));
      strings[96] = decodeString(xorChars(""));
      strings[97] = decodeString(xorChars(""));
      strings[98] = decodeString(xorChars(""));
      strings[99] = decodeString(xorChars(""));
      strings[100] = decodeString(xorChars(""));
      strings[101] = decodeString(xorChars(""));
      strings[102] = decodeString(xorChars(""));
      strings[103] = decodeString(xorChars(""));
      strings[104] = decodeString(xorChars(""));
      strings[105] = decodeString(xorChars(""));
      strings[106] = decodeString(xorChars(""));
      strings[107] = decodeString(xorChars(""));
      strings[108] = decodeString(xorChars(""));
      strings[109] = decodeString(xorChars(""));
      strings[110] = decodeString(xorChars(""));
      strings[111] = decodeString(xorChars(""));
      strings[112] = decodeString(xorChars(""));
      strings[113] = decodeString(xorChars(""));
      strings[114] = decodeString(xorChars(""));
      strings[115] = decodeString(xorChars(""));
      strings[116] = decodeString(xorChars(""));
      strings[117] = decodeString(xorChars(""));
      strings[118] = decodeString(xorChars(""));
      strings[119] = decodeString(xorChars(""));
      strings[120] = decodeString(xorChars(""));
      strings[121] = decodeString(xorChars(""));
      strings[122] = decodeString(xorChars(""));
      strings[123] = decodeString(xorChars(""));
      strings[124] = decodeString(xorChars(""));
      strings[125] = decodeString(xorChars(""));
      strings[126] = decodeString(xorChars(""));
      strings[127] = decodeString(xorChars(""));
      strings[128] = decodeString(xorChars(""));
      strings[129] = decodeString(xorChars(""));
      strings[130] = decodeString(xorChars(""));
      strings[131] = decodeString(xorChars(""));
      strings[132] = decodeString(xorChars(""));
      strings[133] = decodeString(xorChars(""));
      strings[134] = decodeString(xorChars(""));
      strings[135] = decodeString(xorChars(""));
      strings[136] = decodeString(xorChars(""));
      strings[137] = decodeString(xorChars(""));
      strings[138] = decodeString(xorChars(""));
      strings[139] = decodeString(xorChars(""));
      strings[140] = decodeString(xorChars(""));
      strings[141] = decodeString(xorChars(""));
      strings[142] = decodeString(xorChars(""));
      strings[143] = decodeString(xorChars(""));
      strings[144] = decodeString(xorChars(""));
      strings[145] = decodeString(xorChars(""));
      strings[146] = decodeString(xorChars(""));
      strings[147] = decodeString(xorChars(""));
      strings[148] = decodeString(xorChars(""));
      strings[149] = decodeString(xorChars(""));
      strings[150] = decodeString(xorChars(""));
    }

    /**
     * Set of accepted option names for validateOptionKeys; only the keys matter, and every value
     * is null.
     */
    private static final HashMap<String,Object> validOptions = new HashMap(20);
    static
    {
        // Each key listed from strings is one that applyOptions, applyCcacheOptions,
        // applyKeytabOptions or initialize reads, so a new option must be added both here and
        // where it is read.
        validOptions.put(strings[78], null);
        validOptions.put(strings[43], null);
        validOptions.put(strings[74], null);
        validOptions.put(decodeString(xorChars("")), null);
        validOptions.put(strings[57], null);
        validOptions.put(strings[92], null);
        validOptions.put(strings[90], null);
        validOptions.put(strings[106], null);
        validOptions.put(strings[108], null);
        validOptions.put(strings[60], null);
        validOptions.put(strings[42], null);
        validOptions.put(strings[66], null);
        validOptions.put(strings[71], null);
        validOptions.put(strings[81], null);
        validOptions.put(strings[82], null);
        validOptions.put(strings[50], null);
        validOptions.put(strings[83], null);
    }

}
