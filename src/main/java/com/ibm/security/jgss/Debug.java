/*
 * Keeps a per-instance set of enabled debug categories in a BitSet and prints category-tagged
 * lines to standard output only for categories in that set. The system property is read once, when
 * the class loads, through a privileged action and kept in a static field that every instance
 * shares. Each new instance either adopts a caller-supplied BitSet or builds its set by tokenizing
 * that property in parseProperty. The out methods consult on(category); any failure while printing
 * replaces the set with an empty one, which turns that instance's output off.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

    /**
     * Bit index that on(category) treats as enabling every category; out refuses to print under it
     * directly.
     */
    public static final int OPTS_ALL = 1;

    /**
     * Never stored by set: set(OPTS_OFF) swaps in an empty set instead, and unset ignores it.
     */
    public static final int OPTS_OFF = 2;

    public static final int OPTS_CAT_APPLICATION = 3;

    public static final int OPTS_CAT_CONTEXT = 4;

    public static final int OPTS_CAT_CREDENTIAL = 5;

    public static final int OPTS_CAT_MARSHAL = 6;

    public static final int OPTS_CAT_MIC = 7;

    public static final int OPTS_CAT_PROVIDER = 8;

    public static final int OPTS_CAT_WRAP = 9;

    public static final int OPTS_CAT_UNMARSHAL = 10;

    public static final int OPTS_CAT_QOP = 11;

    /**
     * Initial BitSet size covering indices 0 to 11; BitSet grows if a larger index is set.
     */
    private final int bitCount = 12;

    /**
     * Replaced with a new empty BitSet, rather than cleared, whenever output is switched off or an
     * error occurs; nothing here synchronizes it.
     */
    private BitSet options = new BitSet(bitCount);

    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    private static String debugProperty = null;

    private static String exitMessage = null;

    /**
     * Indexed directly by the category constant, so its 12 entries cover indices 0 to 11; out uses
     * the entry as the line prefix.
     */
    private static final String[] categoryNames = new String[]{
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars(""))
    };

    /**
     * Thirty-six entries, indices 0 to 35; parseProperty matches tokens against some of them and
     * toString and the error paths append others.
     */
    private static String[] strings = new String[]{
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars(""))};

    static {
        // The read runs in a privileged block so it still works under a security manager; if it
        // fails, the property stays null and parseProperty leaves new instances with no
        // categories.
        try {
            debugProperty = AccessController.doPrivileged(new DebugPropertyAction());
        } catch (Exception e) {
            System.err.println(xorString(xorChars("")) + e.toString());
            debugProperty = null;
        }
        exitMessage = xorString(xorChars(""));
        // equalsIgnoreCase returns false for a null property; the notice prints once per class
        // load, only when the whole property matches the same keyword parseProperty maps to
        // OPTS_ALL.
        if (strings[13].equalsIgnoreCase(debugProperty)) {
            System.out.println(xorString(xorChars("")));
        }
    }

    /**
     * A parsing failure is reported and leaves this instance with an empty set, so it prints
     * nothing.
     */
    public Debug() {
        try {
            parseProperty();
        } catch (Exception e) {
            System.out.println(strings[35] + e.toString());
            options = new BitSet(bitCount);
        }
    }

    /**
     * A non-null BitSet becomes this instance's set as the same object, so later set and unset
     * calls change the caller's BitSet too; null falls back to the property.
     */
    public Debug(BitSet options) {
        try {
            if (options != null) {
                this.options = options;
            } else {
                parseProperty();
            }
        } catch (Exception e) {
            System.out.println(strings[35] + e.toString());
            options = new BitSet(bitCount);
        }
    }

    /**
     * The thread name is left out when the message already contains it; for thread "main" and
     * message "main ready", the output is the category prefix, two spaces, then "main ready". A
     * null message or a category index that categoryNames lacks throws inside the try, which
     * reports the error and disables all output for this instance.
     */
    public void out(int category, String message) {
        String threadName = Thread.currentThread().getName();
        if (category == Debug.OPTS_ALL || category == Debug.OPTS_OFF) {
            return;
        }
        try {
            if (on(category)) {
                System.out.println(categoryNames[category] + " " + ((message.indexOf(threadName) >= 0) ? "" : threadName) + " " + message);
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(strings[0] + e.toString());
            options = new BitSet(bitCount);
        }
    }

    /**
     * Unlike the String overload, this one catches every Throwable and silently disables output;
     * null data prints the category prefix followed by strings[1] instead of a hex dump.
     */
    public void out(int category, byte[] data) {
        String threadName = Thread.currentThread().getName();
        if (category == Debug.OPTS_ALL || category == Debug.OPTS_OFF) {
            return;
        }
        try {
            if (!on(category)) {
                return;
            }
            if (data != null) {
                String encodedData = hexEncoder.encodeBuffer(data);
                System.out.println(categoryNames[category] + " " + threadName + " " + encodedData);
                System.out.flush();
            } else {
                System.out.println(categoryNames[category] + strings[1]);
                System.out.flush();
            }
        } catch (Throwable t) {
            options = new BitSet(bitCount);
        }
    }

    /**
     * Produces two separate lines, label first, each gated by the same category check.
     */
    void outBytesLabeled(final int category, final byte[] messageBytes, final String label) {
        out(category, label);
        out(category, messageBytes);
    }

    /**
     * Bit 0 and OPTS_OFF are not checked, so a set holding only those bits counts as off.
     */
    public boolean on() {
        if (options.get(Debug.OPTS_ALL) || options.get(Debug.OPTS_CAT_APPLICATION) || options.get(Debug.OPTS_CAT_CONTEXT) || options.get(Debug.OPTS_CAT_CREDENTIAL) || options.get(Debug.OPTS_CAT_MARSHAL) || options.get(Debug.OPTS_CAT_MIC) || options.get(Debug.OPTS_CAT_PROVIDER) || options.get(Debug.OPTS_CAT_WRAP) || options.get(Debug.OPTS_CAT_UNMARSHAL) || options.get(Debug.OPTS_CAT_QOP)) {
            return true;
        }
        return false;
    }

    public boolean on(int category) {
        return (options.get(category) || options.get(Debug.OPTS_ALL));
    }

    /**
     * set(OPTS_ALL) stores only the ALL bit, yet on(category) then returns true for every
     * category.
     */
    public void set(int category) {
        if (category == Debug.OPTS_OFF) {
            options = new BitSet(bitCount);
        } else {
            options.set(category);
        }
    }

    /**
     * Unsetting OPTS_ALL clears every category, not only the ALL bit.
     */
    public void unset(int category) {
        if (category == Debug.OPTS_OFF) {
            return;
        } else if (category == Debug.OPTS_ALL) {
            options = new BitSet(bitCount);
        } else {
            options.clear(category);
        }
    }

    /**
     * With ALL set or nothing on, a localized text from the general resource is appended;
     * otherwise one fragment per enabled category is appended in a fixed order.
     */
    @Override
    public String toString() {
        String s = this.getClass().getName() + "";
        if (options.get(Debug.OPTS_ALL)) {
            PropertyResource rb = PropertyResource.getGeneralInstance();
            s += rb.getString(strings[31]) + "";
        } else if (!on()) {
            PropertyResource rb = PropertyResource.getGeneralInstance();
            s += rb.getString(strings[34]) + "";
        } else {
            if (options.get(Debug.OPTS_CAT_APPLICATION)) {
                s += strings[22];
            }
            if (options.get(Debug.OPTS_CAT_CONTEXT)) {
                s += strings[25];
            }
            if (options.get(Debug.OPTS_CAT_CREDENTIAL)) {
                s += strings[26];
            }
            if (options.get(Debug.OPTS_CAT_MARSHAL)) {
                s += strings[27];
            }
            if (options.get(Debug.OPTS_CAT_MIC)) {
                s += strings[28];
            }
            if (options.get(Debug.OPTS_CAT_PROVIDER)) {
                s += strings[29];
            }
            if (options.get(Debug.OPTS_CAT_WRAP)) {
                s += strings[30];
            }
            if (options.get(Debug.OPTS_CAT_UNMARSHAL)) {
                s += strings[32];
            }
            if (options.get(Debug.OPTS_CAT_QOP)) {
                s += strings[33];
            }
        }
        s += "";
        return s;
    }

    /**
     * Tokens are split on the delimiter characters in strings[9] and compared case-insensitively;
     * unknown tokens are ignored. The keywords for off and all end parsing immediately, so later
     * tokens are skipped; a token matching strings[16] followed by one matching strings[11] sets
     * CONTEXT and then clears it, returning before the fallback below and leaving the set empty. A
     * token matching strings[14] prints exitMessage and ends the JVM with status 1.
     */
    private void parseProperty() {
        if (debugProperty == null) {
            return;
        }

        StringTokenizer tok = new StringTokenizer(debugProperty, strings[9]);
        while (tok.hasMoreTokens()) {
            String nextToken = tok.nextToken();
            if (nextToken.equalsIgnoreCase(strings[11])) {
                options = new BitSet(bitCount);
                return;
            } else if (nextToken.equalsIgnoreCase(strings[13])) {
                options.set(Debug.OPTS_ALL);
                return;
            } else if (nextToken.equalsIgnoreCase(strings[15]) || nextToken.equalsIgnoreCase(strings[22])) {
                options.set(Debug.OPTS_CAT_APPLICATION);
            } else if (nextToken.equalsIgnoreCase(strings[16]) || nextToken.equalsIgnoreCase(strings[17])) {
                options.set(Debug.OPTS_CAT_CONTEXT);
            } else if (nextToken.equalsIgnoreCase(strings[18])) {
                options.set(Debug.OPTS_CAT_WRAP);
            } else if (nextToken.equalsIgnoreCase(strings[19])) {
                options.set(Debug.OPTS_CAT_MIC);
            } else if (nextToken.equalsIgnoreCase(strings[20]) || nextToken.equalsIgnoreCase(strings[21])) {
                options.set(Debug.OPTS_CAT_MARSHAL);
            } else if (nextToken.equalsIgnoreCase(strings[23]) || nextToken.equalsIgnoreCase(strings[24])) {
                options.set(Debug.OPTS_CAT_UNMARSHAL);
            } else if (nextToken.equalsIgnoreCase(strings[2]) || nextToken.equalsIgnoreCase(strings[3]) || nextToken.equalsIgnoreCase(strings[4]) || nextToken.equalsIgnoreCase(strings[5])) {
                options.set(Debug.OPTS_CAT_PROVIDER);
            } else if (nextToken.equalsIgnoreCase(strings[6]) || nextToken.equalsIgnoreCase(strings[7]) || nextToken.equalsIgnoreCase(strings[8]) || nextToken.equalsIgnoreCase(strings[10])) {
                options.set(Debug.OPTS_CAT_CREDENTIAL);
            } else if (nextToken.equalsIgnoreCase(strings[12])) {
                options.set(Debug.OPTS_CAT_QOP);
            } else if (nextToken.equalsIgnoreCase(strings[14])) {
                System.out.println(exitMessage);
                System.out.flush();
                System.exit(1);
            }
        }

        // no category recognized: fall back to the application category
        if (options.isEmpty()) {
            options.set(Debug.OPTS_CAT_APPLICATION);
        }
    }

    // First stage of string decoding: a single character is masked on its own.
    private static char[] xorChars(String pw) {
        // Only a one-character array is changed, XORed with 20; longer input is returned as its
        // char array unchanged.
        char[] c = pw.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ 20);
        }
        return c;
    }

    // Second stage of string decoding: every character is masked with a rotating key.
    private static String xorString(char[] c) {
        // Changes the passed array in place, since d and c are the same array, using a key picked
        // by position modulo 5; position 6 gives 6 % 5 = 1, key 106. A one-character input gets 20
        // from xorChars and then 7 here, a net XOR of 19. Interning lets equal results share one
        // String instance.
        char[] d = c;
        int i = 0;
        while (i < c.length) {
            switch(i % 5) {
                case 0: {
                    d[i] = (char) (d[i] ^ 7);
                    break;
                }
                case 1: {
                    d[i] = (char) (d[i] ^ 106);
                    break;
                }
                case 2: {
                    d[i] = (char) (d[i] ^ 36);
                    break;
                }
                case 3: {
                    d[i] = (char) (d[i] ^ 99);
                    break;
                }
                default: {
                    d[i] = (char) (d[i] ^ 20);
                }
            }
            i = i + 1;
        }
        return new String(d).intern();
    }
}
