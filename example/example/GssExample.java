/*
 * The library's example: a client and a service in one process, through GSSManagerImpl.
 * Arguments: the client principal, the service principal and a message. The client's TGT comes
 * from the ticket cache (KRB5CCNAME) and the service's keys from the default keytab, so run it
 * with -Djavax.security.auth.useSubjectCredsOnly=false and -Djava.security.krb5.conf (README).
 */
package example;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Runs both ends of one Kerberos context in this process, handing each token across directly
 * instead of over a network.
 */
public final class GssExample {

    private static final Debug debug = new Debug();

    public static void main(String[] args) throws Exception {
        // A usage error exits with 2, and a GSS failure exits with 1.
        if (args.length != 3) {
            System.err.println("usage: GssExample <client principal> <service principal> <message>");
            System.exit(2);
        }
        try {
            run(args[0], args[1], args[2]);
        } catch (GSSException e) {
            // The minor string is appended only when the mechanism supplies one.
            System.err.println("GSS error: " + e.getMajorString()
                    + (e.getMinorString() == null ? "" : " (" + e.getMinorString() + ")"));
            System.exit(1);
        }
    }

    private static void run(String clientName, String serviceName, String message) throws GSSException {
        GSSManager manager = new GSSManagerImpl();
        Oid krb5 = Krb5MechFactory.getKrb5MechOid();
        GSSName client = manager.createName(clientName, GSSName.NT_USER_NAME);
        GSSName service = manager.createName(serviceName, GSSName.NT_USER_NAME);

        // INITIATE_ONLY: the client only starts contexts, so only its TGT is needed.
        GSSCredential clientCred = manager.createCredential(client, GSSCredential.DEFAULT_LIFETIME, krb5,
                GSSCredential.INITIATE_ONLY);
        System.out.println("client credential: " + clientCred.getName() + ", "
                + clientCred.getRemainingLifetime() + " s left");
        GSSCredential serviceCred = manager.createCredential(service, GSSCredential.INDEFINITE_LIFETIME, krb5,
                GSSCredential.ACCEPT_ONLY);
        System.out.println("service credential: " + serviceCred.getName());

        GSSContext initiator = manager.createContext(service, krb5, clientCred, GSSContext.DEFAULT_LIFETIME);
        // Requested before the first initSecContext, which starts the exchange.
        initiator.requestMutualAuth(true);
        GSSContext acceptor = manager.createContext(serviceCred);
        // The first call takes no input token, so an empty range is passed.
        byte[] token = initiator.initSecContext(new byte[0], 0, 0);
        // Each side returns null once it has nothing more to send, and that ends the exchange.
        while (token != null) {
            show("client sends a context token", token);
            token = acceptor.acceptSecContext(token, 0, token.length);
            if (token != null) {
                show("service answers with a context token", token);
                token = initiator.initSecContext(token, 0, token.length);
            }
        }
        System.out.println("context established: " + acceptor.getSrcName() + " to " + acceptor.getTargName()
                + ", mutual authentication " + initiator.getMutualAuthState());

        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        // QOP 0 with confidentiality requested, so the message is encrypted as well as protected.
        byte[] wrapped = initiator.wrap(text, 0, text.length, new MessageProp(0, true));
        show("client wraps the message", wrapped);
        // unwrap fills this in; getPrivacy then reports whether the token was encrypted.
        MessageProp received = new MessageProp(0, false);
        byte[] unwrapped = acceptor.unwrap(wrapped, 0, wrapped.length, received);
        System.out.println("service unwraps it (confidential: " + received.getPrivacy() + "): "
                + new String(unwrapped, StandardCharsets.UTF_8));

        // The MIC goes the other way, from service to client. The client checks it against its own
        // text, which the unwrapped bytes must equal.
        byte[] mic = acceptor.getMIC(unwrapped, 0, unwrapped.length, new MessageProp(0, false));
        show("service sends a MIC of it", mic);
        initiator.verifyMIC(mic, 0, mic.length, text, 0, text.length, new MessageProp(0, false));
        System.out.println("client verifies the MIC");

        initiator.dispose();
        acceptor.dispose();
    }

    // A step, and the token as Debug's application category dumps it.
    private static void show(String step, byte[] token) {
        System.out.println(step + ": " + token.length + " bytes");
        debug.out(Debug.OPTS_CAT_APPLICATION, token);
    }
}
