/*
 * Loads the server class through the system class loader, starts it once per JVM on port 0 and
 * publishes its base URL in system properties that every Robolectric sandbox sees alike. The
 * running URL is kept in a system property, not a static field, because each sandbox loads its own
 * copy of TestServer. The lock is the server's Class object, which all sandboxes share.
 */
package com.lantara.testsupport;

import java.lang.reflect.Method;

/**
 * Starts the replacement API server (fleetserver, the stand-in for the app's backend) once per
 * JVM on a free loopback port and points the app at it through the system properties
 * lantara.api.base and lantara.directions.base. Call it from @BeforeClass; later calls reuse the
 * running server.
 *
 * The server is loaded by the system class loader, outside Robolectric's sandbox: every sandbox
 * then shares the one server, and its code is not instrumented (its clock stays the real one).
 */
public final class TestServer {
    public static final String PROPERTY_API_BASE = "lantara.api.base";
    public static final String PROPERTY_DIRECTIONS_BASE = "lantara.directions.base";
    /**
     * Set only after the server has started; its presence tells later calls, from any sandbox, to
     * reuse that server.
     */
    private static final String PROPERTY_RUNNING = "fleetserver.test.base";

    private TestServer() {
    }

    /** Starts the server if needed, sets the two properties and returns the base URL. */
    public static String start() {
        try {
            Class<?> serverClass = Class.forName("fleetserver.FleetServer", true, ClassLoader.getSystemClassLoader());
            // Locking the shared Class keeps two sandboxes from both finding no property and
            // starting two servers.
            synchronized (serverClass) {
                String base = System.getProperty(PROPERTY_RUNNING);
                if (base == null) {
                    Method start = serverClass.getMethod("start", int.class);
                    // Calls a static start(int) with port 0 and then reads baseUrl from the object
                    // it returns.
                    Object server = start.invoke(null, 0);
                    base = (String) serverClass.getMethod("baseUrl").invoke(server);
                    System.setProperty(PROPERTY_RUNNING, base);
                }
                // Both properties are reset on every call, even when the server was already
                // running, so a test that changed them gets the server's URL back.
                System.setProperty(PROPERTY_API_BASE, base);
                System.setProperty(PROPERTY_DIRECTIONS_BASE, base);
                return base;
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or method, or an exception thrown inside start or baseUrl, arrives
            // as a ReflectiveOperationException and fails the caller.
            throw new IllegalStateException("fleetserver could not be started", e);
        }
    }
}
