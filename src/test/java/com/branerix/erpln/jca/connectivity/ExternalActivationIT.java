/*
 * Tests activation type BW, where the backend is started by the client program registered for the
 * configuration file class instead of being reached over host and port: first a class that works,
 * then classes that cannot start it.
 */
package com.branerix.erpln.jca.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.swt.SWTException;
import org.junit.Test;

public class ExternalActivationIT extends PluginTestSupport
{
    @Test
    public void bwPointStartsTheBackendThroughTheClientProgram() throws Exception
    {
        // Host and port are emptied so the connection cannot come from socket settings; the
        // backend then reports trace "1" for traceBackend "true".
        store(point("bw", "activationType", "BW", "hostName", "", "port", "",
                    "configFileClassId", "Baan.Development", "traceBackend", "true"));
        assertEquals("42", add(JCAPlugin.getDefault().getDllManager("bw"), "40", "2"));
        assertEquals("1", sBackend.getTrace());
        JCAPlugin.getDefault().getBdeManager("bw").execute("BusinessPartner", "Create", "through BW");
    }

    @Test
    public void classWithoutClientProgramFailsConnectionCreation()
    {
        // not in the registry; in the registry, but not served by the client program
        for (String progId : new String[] {"Unknown.Class", "Baan.Viewer"})
        {
            // @Before clears the log only once per test, so it is cleared for each class tried
            // here.
            sLogged.clear();
            store(point("bw", "activationType", "BW", "configFileClassId", progId));
            try
            {
                JCAPlugin.getDefault().getDllManager("bw");
                fail();
            }
            catch (Exception e)
            {
                assertEquals("Connection creation failed", e.getMessage());
            }
            // Each failure logs exactly one status, and its exception must be an SWTException.
            assertEquals(1, sLogged.size());
            assertTrue(sLogged.get(0).getException() instanceof SWTException);
        }
    }
}
