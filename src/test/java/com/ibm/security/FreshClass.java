package com.ibm.security;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

/** Loads a class anew, so that its static initializer reads a property again; calls it reflectively. */
public final class FreshClass {

    private FreshClass() {
    }

    /** Loads the class with the property set to the value (cleared for null), then restores the property. */
    public static Class<?> load(Class<?> type, String property, String value) throws Exception {
        String old = System.getProperty(property);
        setProperty(property, value);
        try {
            // The loader's parent is the platform loader, so the application loader's copy is not
            // reused and the static initializer runs again.
            URL[] classes = {type.getProtectionDomain().getCodeSource().getLocation()};
            // Initialized now, while the property still holds the test value.
            return Class.forName(type.getName(), true, new URLClassLoader(classes, ClassLoader.getPlatformClassLoader()));
        } finally {
            // The old value is put back, and cleared if it was unset.
            setProperty(property, old);
        }
    }

    private static void setProperty(String property, String value) {
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }

    /** Calls the public method of that name whose parameters take the arguments (int for Integer). */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            boolean fits = method.getName().equals(name) && types.length == args.length;
            for (int i = 0; fits && i < types.length; i++) {
                // An int parameter accepts an Integer, because isInstance is false for primitive
                // types; other primitive parameters never match.
                fits = types[i] == int.class ? args[i] instanceof Integer : types[i].isInstance(args[i]);
            }
            if (fits) {
                // The first fitting method wins, and getMethods() returns methods in no set order.
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** What the call prints to standard output; standard error is dropped. */
    public static String stdout(Callable<?> call) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        // Whatever the call writes to standard error is discarded.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            call.call();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Decoded with the default charset.
        return buffer.toString();
    }
}
