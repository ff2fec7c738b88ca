/*
 * Gates debug output by level. One class-wide BitSet of enabled levels decides whether each
 * instance's out and exception calls print to System.out. It is filled once at class load from a
 * property read under doPrivileged. Instances hold only a label prefix and a hex encoder, so set
 * or unset on any instance changes output for all of them. A failing print path prints a note,
 * clears every level and rebuilds the summary that toString returns.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
   public static final int ALL = 1;
   public static final int OFF = 2;
   public static final int CCACHE = 3;
   public static final int AS = 4;
   public static final int CONFIG = 5;
   public static final int EXCEPTION = 6;
   public static final int CRYPTO = 7;
   public static final int KTAB = 8;
   public static final int KDC = 9;
   public static final int RCACHE = 10;
   public static final int TGS = 11;
   public static final int TOOL = 12;
   public static final int UTIL = 13;
   /**
    * LAST is the highest valid level; isValidLevel accepts ALL through LAST, so any other number
    * passed to set or unset is ignored.
    */
   public static final int LAST = 13;
   /**
    * Index 0 is never used as a level, so the set needs room for indices 0 to 13, which is 14
    * bits.
    */
   private static final int numFlags = 14;
   /**
    * Shared by all instances. Resets replace the object instead of clearing it, so a reader may
    * briefly see the old set.
    */
   private static BitSet enabledFlags = new BitSet(numFlags);
   private static String debugProperty;
   private static String helpMessage;
   private HexDumpEncoder hexEncoder = new HexDumpEncoder();
   private static String summary;
   /**
    * Indexed directly by level number, so it needs an entry for every index up to LAST.
    */
   private static final String[] levelPrefixes;
   private String prefix;
   /**
    * Built before the static block runs, because the static block's parseConfig and buildSummary
    * read entries from this array by index.
    */
   private static String[] strings = new String[]{xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
         xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
         xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
         xorToString(xorChars("")),
         xorToString(xorChars("")),
         xorToString(xorChars("")),
         xorToString(xorChars("")),
         xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
         xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
         xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
         xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars(""))};


   public Krb5Debug() {
      this(null);
   }

   /**
    * A null name becomes the empty prefix, so instance methods never see a null prefix.
    */
   public Krb5Debug(String name) {
      if(name != null) {
         this.prefix = name;
      } else {
         this.prefix = "";
      }

   }

   public void out(int level, String message) {
      String threadName = Thread.currentThread().getName();
      // ALL and OFF are switches, not message levels, so messages sent at them print nothing.
      switch(level) {
      case ALL:
      case OFF:
         break;
      default:
         try {
            String line;
            if(!on(level)) {
               return;
            }

            if(this.prefix != null) {
               // The thread name is left out when the prefix already contains it. With prefix
               // "worker-1" on thread "worker-1", the line is the level prefix, "worker-1", two
               // spaces, then the message.
               line = levelPrefixes[level] + this.prefix + " " + (this.prefix.indexOf(threadName) >= 0?"":threadName) + " " + message;
            } else {
               line = levelPrefixes[level] + " " + (this.prefix.indexOf(threadName) >= 0?"":threadName) + " " + message;
            }

            System.out.println(line);
            System.out.flush();
         } catch (Exception ex) {
            System.out.println(strings[16] + ex.toString());
            // After any failure, debug output is turned off for the whole process and the summary
            // is rebuilt to match.
            enabledFlags = new BitSet(numFlags);
            buildSummary();
         }
      }

   }

   public void out(int level, byte[] data) {
      String threadName = Thread.currentThread().getName();
      switch(level) {
      case ALL:
      case OFF:
         break;
      default:
         try {
            if(!on(level)) {
               return;
            }

            String line = null;
            if(data == null) {
               if(this.prefix != null) {
                  line = levelPrefixes[level] + this.prefix + strings[37];
               } else {
                  line = levelPrefixes[level] + strings[37];
               }
            } else {
               // Only non-null data is hex-encoded. Null data prints a fixed text after the prefix
               // instead, with no thread name.
               String dump = this.hexEncoder.encodeBuffer(data);
               if(this.prefix != null) {
                  line = levelPrefixes[level] + this.prefix + " " + (this.prefix.indexOf(threadName) >= 0?"":threadName) + " " + dump;
               } else {
                  line = levelPrefixes[level] + " " + (this.prefix.indexOf(threadName) >= 0?"":threadName) + " " + dump;
               }
            }

            System.out.println(line);
            System.out.flush();
         } catch (Throwable ex) {
            enabledFlags = new BitSet(numFlags);
            buildSummary();
         }
      }

   }

   /**
    * Both lines use the same level check, so the label and the dump are printed together or not at
    * all.
    */
   void logBytes(int level, byte[] data, String label) {
      this.out(level, label);
      this.out(level, data);
   }

   public static boolean on() {
      // Tests every level bit except OFF. That bit is set when no property exists, but it must not
      // count as enabled output.
      return enabledFlags.get(ALL) || enabledFlags.get(KDC) || enabledFlags.get(CCACHE) || enabledFlags.get(CONFIG) || enabledFlags.get(EXCEPTION) || enabledFlags.get(CRYPTO) || enabledFlags.get(AS) || enabledFlags.get(TGS) || enabledFlags.get(KTAB) || enabledFlags.get(RCACHE) || enabledFlags.get(UTIL) || enabledFlags.get(TOOL);
   }

   public static boolean on(int level) {
      // ALL overrides every single level, so on(KTAB) is true when only ALL is set.
      return enabledFlags.get(level) || enabledFlags.get(ALL);
   }

   public void set(int level) {
      // Locks on the class, as buildSummary does, so that changing the flags and rebuilding the
      // summary happen as one step for all instances.
      synchronized(Krb5Debug.class) {
         if(level == OFF) {
            // Setting OFF clears everything, including ALL.
            enabledFlags = new BitSet(numFlags);
         } else if(this.isValidLevel(level)) {
            enabledFlags.set(level);
         }

         buildSummary();
      }
   }

   private boolean isValidLevel(int level) {
      return level >= ALL && level <= LAST;
   }

   public void unset(int level) {
      synchronized(Krb5Debug.class) {
         // Unsetting OFF has no effect, but the summary is still rebuilt.
         if(level == OFF) {
            ;
         } else if(level == ALL) {
            // Unsetting ALL clears every level, not just the ALL bit.
            enabledFlags = new BitSet(numFlags);
         } else if(this.isValidLevel(level)) {
            enabledFlags.clear(level);
         }

         buildSummary();
      }
   }

   @Override
   public String toString() {
      return summary;
   }

   private static synchronized void buildSummary() {
      String head = strings[13];
      // ALL gives a fixed summary, whichever single levels are also set.
      if(enabledFlags.get(ALL)) {
         summary = head + strings[1];
      } else if(!on()) {
         summary = head + strings[4];
      } else {
         StringBuffer buffer = new StringBuffer(head);
         if(enabledFlags.get(KDC)) {
            buffer.append(strings[9]);
         }

         if(enabledFlags.get(CONFIG)) {
            buffer.append(strings[10]);
         }

         if(enabledFlags.get(EXCEPTION)) {
            buffer.append(strings[11]);
         }

         if(enabledFlags.get(CCACHE)) {
            buffer.append(strings[0]);
         }

         if(enabledFlags.get(AS)) {
            buffer.append(strings[2]);
         }

         if(enabledFlags.get(TGS)) {
            buffer.append(strings[3]);
         }

         if(enabledFlags.get(CRYPTO)) {
            buffer.append(strings[5]);
         }

         if(enabledFlags.get(KTAB)) {
            buffer.append(strings[6]);
         }

         if(enabledFlags.get(RCACHE)) {
            buffer.append(strings[7]);
         }

         if(enabledFlags.get(UTIL)) {
            buffer.append(strings[8]);
         }

         if(enabledFlags.get(TOOL)) {
            buffer.append(strings[12]);
         }

         // If the built text ends in a space (char 32), that space becomes a closing bracket.
         // Otherwise the text is kept as built.
         int last = buffer.length() - 1;
         if(last >= 0 && buffer.charAt(last) == 32) {
            buffer.setCharAt(last, ']');
         } else {
            buffer.append("");
         }

         summary = buffer.toString();
      }
   }

   public void out(int level, Exception error) {
      if(error != null) {
         try {
            // EXCEPTION-level errors print even when no level is enabled. Other levels need
            // on(level).
            if(level == EXCEPTION || this.on(level)) {
               System.out.println(error.toString());
               System.out.flush();
            }
         } catch (Exception ex) {
            System.out.println(strings[14] + ex.toString());
            enabledFlags = new BitSet(numFlags);
            buildSummary();
         }
      }

   }

   public void exception(int level, Exception error) {
      if(error != null) {
         try {
            if(level == EXCEPTION || this.on(level)) {
               String line = null;
               if(this.prefix != null) {
                  line = levelPrefixes[level] + this.prefix;
               } else {
                  line = levelPrefixes[level];
               }

               System.out.println(line);
               // printStackTrace writes to System.err, while the prefix line goes to System.out,
               // so the two can interleave differently.
               error.printStackTrace();
               System.out.flush();
            }
         } catch (Exception ex) {
            System.out.println(strings[15] + ex.toString());
            enabledFlags = new BitSet(numFlags);
            buildSummary();
         }
      }

   }

   // Turns the tokens of the debug property into enabled levels; a help token prints the help text and exits.
   private static void parseConfig() {
      if(debugProperty == null) {
         // No property leaves only the OFF bit set. on() ignores that bit, so nothing prints, and
         // the fallback to KDC below is skipped.
         enabledFlags.set(OFF);
      } else {
         String token = null;
         // StringTokenizer never yields empty tokens, so separator runs in the property are
         // skipped.
         StringTokenizer tokenizer = new StringTokenizer(debugProperty, strings[34]);

         while(tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            if(token.equalsIgnoreCase(strings[24])) {
               // This token discards every level set by earlier tokens and stops parsing. The
               // empty set then falls back to KDC below.
               enabledFlags = new BitSet(numFlags);
               break;
            }

            if(token.equalsIgnoreCase(strings[27])) {
               // ALL stops parsing, but levels set by earlier tokens stay set.
               enabledFlags.set(ALL);
               break;
            }

            if(token.equalsIgnoreCase(strings[29])) {
               enabledFlags.set(KDC);
            } else if(token.equalsIgnoreCase(strings[31])) {
               enabledFlags.set(CCACHE);
            } else if(token.equalsIgnoreCase(strings[33])) {
               enabledFlags.set(AS);
            } else if(token.equalsIgnoreCase(strings[36])) {
               enabledFlags.set(TGS);
            } else if(token.equalsIgnoreCase(strings[18])) {
               enabledFlags.set(CRYPTO);
            } else if(!token.equalsIgnoreCase(strings[20]) && !token.equalsIgnoreCase(strings[22])) {
               if(token.equalsIgnoreCase(strings[23])) {
                  enabledFlags.set(KTAB);
               } else if(!token.equalsIgnoreCase(strings[26]) && !token.equalsIgnoreCase(strings[28])) {
                  if(token.equalsIgnoreCase(strings[30])) {
                     enabledFlags.set(RCACHE);
                  } else if(token.equalsIgnoreCase(strings[32])) {
                     enabledFlags.set(UTIL);
                  } else if(!token.equalsIgnoreCase(strings[35]) && !token.equalsIgnoreCase(strings[17])) {
                     // Tokens matching no level are ignored, unless they are one of these help
                     // tokens, which end the process.
                     if(token.equalsIgnoreCase(strings[19]) || token.equalsIgnoreCase(strings[21]) || token.equalsIgnoreCase("") || token.equalsIgnoreCase(strings[25])) {
                        System.out.println(helpMessage);
                        System.out.flush();
                        System.exit(0);
                     }
                  } else {
                     enabledFlags.set(TOOL);
                  }
               } else {
                  enabledFlags.set(EXCEPTION);
               }
            } else {
               enabledFlags.set(CONFIG);
            }
         }

         // If no recognised level token was found, KDC is enabled by default.
         if(enabledFlags.isEmpty()) {
            enabledFlags.set(KDC);
         }

      }
   }

   // First step of string decoding: a single character is XORed with a fixed key.
   private static char[] xorChars(String value) {
      // Only a one-character array is changed. Arrays of any other length, including empty ones,
      // are returned at once without change.
      char[] chars = value.toCharArray();

      int length;
      do {
         length = chars.length;
         if(length != 1) {
            return chars;
         }
      } while(length == 0);

      // The single character is XORed with 43, which is '+'.
      chars[0] = (char)(chars[0] ^ 43);
      return chars;
   }

   // Second step of string decoding: every character is XORed with a five-character rolling key.
   private static String xorToString(char[] chars) {
      int length = chars.length;
      int index = 0;

      while(index < length) {
         // The key depends on index mod 5. Positions 0 to 3 use '3', 'R', '4' and 'e', and
         // position 4 keeps the default '+'. For example, index 7 gives 7 % 5 = 2, so key '4'.
         int key = '+';
         switch(index % 5) {
         case 0:
            key = '3';
            break;
         case 1:
            key = 'R';
            break;
         case 2:
            key = '4';
            break;
         case 3:
            key = 'e';
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      // Interning means equal results share one String instance.
      return (new String(chars)).intern();
   }

   static {
      levelPrefixes = new String[]{xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars(""))};
      String help = xorToString(xorChars(""));

      try {
         helpMessage = help;
         // The property is read inside doPrivileged through DebugPropertyAction, and may come back
         // null.
         debugProperty = AccessController.doPrivileged(new DebugPropertyAction());
         // Parsing must finish before buildSummary, since the summary reflects the parsed flags.
         parseConfig();
         buildSummary();
      } catch (Exception ex) {
         System.err.println(xorToString(xorChars("")) + ex.toString());
         // On failure only KDC is added to whatever flags were already set. buildSummary is not
         // rerun, so toString returns the last summary built, or null if none was.
         enabledFlags.set(KDC);
         debugProperty = null;
      }

   }

}
