package com.ralvivo.aliexplorer;

import java.util.List;

/**
 * Starts and stops the stand-in servers (stubs/StubServer). They are loaded by the JVM's own class
 * loader, not Robolectric's, so one server on port 443 serves every test class.
 */
public final class Stubs {

    private Stubs() {}

    public static void start() {
        call("start");
    }

    public static void stop() {
        call("stop");
    }

    /** Host and path of each request the servers got. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        try {
            return (List<String>) server().getField("requests").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void call(String method) {
        try {
            server().getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> server() throws ClassNotFoundException {
        return ClassLoader.getSystemClassLoader().loadClass("StubServer");
    }
}
