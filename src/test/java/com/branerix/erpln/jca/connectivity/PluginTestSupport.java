/*
 * Base class for the plug-in integration tests. It starts a Backend for each test class with user
 * "demo" and password "secret", points the backend.address system property at it, and collects
 * every platform log status in sLogged, which is cleared before each test. point and store write
 * connection points through ConnectionPreferenceManager, replacing all stored ones; add calls the
 * backend's add in "mathlib"; find walks a widget tree.
 */
package com.branerix.erpln.jca.connectivity;

import backend.Backend;

import com.branerix.erpln.jca.connectivity.preferences.ConnectionPointProperties;
import com.branerix.erpln.jca.connectivity.preferences.ConnectionPreferenceManager;
import com.branerix.erpln.jca.dllclient.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the backend stand-in for the tests and records what the platform logs.
 */
public abstract class PluginTestSupport
{
    /**
     * Shared by all tests of a class; restartBackend replaces it.
     */
    protected static Backend sBackend;
    protected static final List<IStatus> sLogged = new ArrayList<IStatus>();
    private static final ILogListener LISTENER = (status, plugin) -> sLogged.add(status);

    @BeforeClass
    public static void startBackend() throws Exception
    {
        // Port 0 lets the backend choose a free port; getPort returns the one chosen.
        sBackend = new Backend(0, "demo", "secret");
        System.setProperty("backend.address", "localhost:" + sBackend.getPort());
        Platform.addLogListener(LISTENER);
    }

    @AfterClass
    public static void stopBackend() throws Exception
    {
        Platform.removeLogListener(LISTENER);
        sBackend.stop();
    }

    @Before
    public void clearLog()
    {
        sLogged.clear();
    }

    /**
     * Stops the backend and starts it again on the same port: the handlers are gone.
     */
    protected static void restartBackend() throws Exception
    {
        int port = sBackend.getPort();
        sBackend.stop();
        // The same port keeps stored connection points and existing managers addressed to the new
        // backend.
        sBackend = new Backend(port, "demo", "secret");
    }

    /**
     * @return a connection point to the backend stand-in, with the settings given as key, value
     */
    protected static ConnectionPointProperties point(String name, String... settings)
    {
        ConnectionPointProperties props = new ConnectionPointProperties(name);
        // Defaults are applied first and settings after, so a later pair overrides; for example
        // point("dll", "password", "wrong") gives password "wrong" and keeps every other default.
        // Settings must come in key, value pairs.
        String[] defaults = {"activationType", "socket", "hostName", "localhost", "port",
            String.valueOf(sBackend.getPort()), "user", "demo", "password", "secret", "company", "570"};
        for (String[] pairs : new String[][] {defaults, settings})
        {
            for (int i = 0; i < pairs.length; i += 2)
            {
                props.set(pairs[i], pairs[i + 1]);
            }
        }
        return props;
    }

    protected static void store(ConnectionPointProperties... points)
    {
        // Replaces every stored point, so a test sees only the points it stores.
        new ConnectionPreferenceManager().setConnectionPoints(Arrays.asList(points));
    }

    protected static String add(DllManager manager, String a, String b) throws Exception
    {
        // Two long arguments and a long result; the result's value is returned as a string.
        return manager.execute("mathlib", "add", "long",
                               new Parameter[] {new Parameter("long", a), new Parameter("long", b)}).getValue();
    }

    /**
     * @return the widgets of the type under the control, in their order
     */
    protected static <T> List<T> find(Control control, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        // Depth-first, the control before its children and children in getChildren order, which is
        // how the tests index fields by position.
        if (type.isInstance(control))
        {
            found.add(type.cast(control));
        }
        if (control instanceof Composite)
        {
            for (Control child : ((Composite) control).getChildren())
            {
                found.addAll(find(child, type));
            }
        }
        return found;
    }
}
