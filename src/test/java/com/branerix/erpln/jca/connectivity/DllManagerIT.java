/*
 * Integration tests for the DllManager that JCAPlugin returns for a stored connection point. They
 * cover results computed by the backend, how backend errors and refused logons are reported and
 * logged, and recovery after a backend restart, up to closeConnection.
 */
package com.branerix.erpln.jca.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.erpln.jca.dllclient.Parameter;

import org.junit.Test;

public class DllManagerIT extends PluginTestSupport
{
    @Test
    public void executeReturnsWhatTheBackendComputes() throws Exception
    {
        store(point("dll"));
        DllManager manager = JCAPlugin.getDefault().getDllManager("dll");
        assertEquals("42", add(manager, "2", "40"));
        Parameter text = new Parameter("string", "abc");
        assertEquals("ABC", manager.execute("textlib", "upper", "string", new Parameter[] {text}).getValue());
        // The Parameter passed in is updated as well, so arguments are changed in place besides
        // the value returned.
        assertEquals("ABC", text.getValue());
        manager.closeConnection();
    }

    @Test
    public void backendErrorIsThrownAndLogged() throws Exception
    {
        store(point("dll"));
        DllManager manager = JCAPlugin.getDefault().getDllManager("dll");
        try
        {
            manager.execute("mathlib", "divide", "long", new Parameter[0]);
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown function 'divide' in DLL 'mathlib'"));
        }
        // sLogged is cleared before each test, so entry 0 comes from this failed call.
        assertTrue(sLogged.get(0).getMessage().contains("divide"));
    }

    @Test
    public void refusedLogonFailsConnectionCreation()
    {
        // Only the password overrides the defaults of point, so the logon is refused.
        store(point("dll", "password", "wrong"));
        try
        {
            JCAPlugin.getDefault().getDllManager("dll");
            fail();
        }
        catch (Exception e)
        {
            // The failure is wrapped: the outer message is fixed and the cause carries the
            // backend's refusal.
            assertEquals("Connection creation failed", e.getMessage());
            assertTrue(e.getCause().getMessage().contains("Logon refused"));
        }
    }

    @Test
    public void handlerCrashGivesANewConnection() throws Exception
    {
        store(point("dll"));
        DllManager manager = JCAPlugin.getDefault().getDllManager("dll");
        restartBackend();
        try
        {
            // The first call after the restart fails on the old connection.
            add(manager, "1", "2");
            fail();
        }
        catch (Exception e)
        {
            // the handler went away; the manager is given a new connection
        }
        assertEquals("3", add(manager, "1", "2"));
        // After closeConnection no replacement connection is made, so the next call must fail.
        manager.closeConnection();
        try
        {
            add(manager, "1", "2");
            fail();
        }
        catch (Exception e)
        {
            // closed
        }
    }
}
