package com.ibm.security.jgss.mech.krb5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.ietf.jgss.MessageProp;

/**
 * The sequence numbers of the peer's tokens: the number expected next and which of the 64
 * numbers below it have been seen, for the duplicate, old, unsequenced and gap states of
 * RFC 2743 section 1.2.3.
 */
class TokenNumber {

    /**
     * The seen mask is one long, so numbers 64 or more below the last seen one are reported old.
     */
    private static final int WINDOW = 64;

    private final boolean replayDet;

    private final boolean sequenceDet;

    private long next;

    // bit i: the token numbered next - 1 - i has been seen
    private long seen;

    /**
     * The numbers of a peer whose first token has a number, with the detection that the
     * context grants.
     */
    TokenNumber(long first, boolean replayDet, boolean sequenceDet) {
        this.next = first;
        this.replayDet = replayDet;
        this.sequenceDet = sequenceDet;
    }

    /**
     * Records the number of a verified token and sets the supplementary states of its
     * MessageProp: duplicate and old with replay detection, unsequenced and gap with sequence
     * detection (old with either).
     */
    synchronized void check(long number, MessageProp msgProp) {
        boolean duplicate = false;
        boolean old = false;
        boolean unsequenced = false;
        boolean gap = false;
        if (number >= next) {
            long ahead = number - next;
            gap = ahead > 0;
            // Java takes a long shift count modulo 64, so a jump of 63 or more clears the mask
            // instead of shifting. Example: next 10, seen 1, number 12: ahead 2, seen becomes
            // 0b1001 and next becomes 13.
            seen = (ahead + 1 >= WINDOW ? 0 : seen << (ahead + 1)) | 1;
            next = number + 1;
        } else {
            long behind = next - 1 - number;
            // Such a number is outside the mask and cannot be told from a duplicate.
            if (behind >= WINDOW) {
                old = true;
            } else if ((seen & (1L << behind)) != 0) {
                duplicate = true;
            } else {
                seen |= 1L << behind;
                unsequenced = true;
            }
        }
        // Numbers are recorded whatever detection is granted; only the reported states depend on
        // it.
        msgProp.setSupplementaryStates(replayDet && duplicate, (replayDet || sequenceDet) && old,
                sequenceDet && unsequenced, sequenceDet && gap, 0, null);
    }

    /**
     * The order must match readFrom: two booleans, then next and seen.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeBoolean(replayDet);
        out.writeBoolean(sequenceDet);
        out.writeLong(next);
        out.writeLong(seen);
    }

    static TokenNumber readFrom(DataInputStream in) throws IOException {
        // The 0 is overwritten at once by the stored next.
        TokenNumber number = new TokenNumber(0, in.readBoolean(), in.readBoolean());
        number.next = in.readLong();
        number.seen = in.readLong();
        return number;
    }
}
