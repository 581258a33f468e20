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
        store(point("bw", "activationType", "BW", "hostName", "", "port", "",
                    "configFileClassId", "Baan.Development", "traceBackend", "true"));
        assertEquals("42", add(JCAPlugin.getDefault().getDllManager("bw"), "40", "2"));
        assertEquals("1", sBackend.getTrace());
        JCAPlugin.getDefault().getBdeManager("bw").execute("BusinessPartner", "Create", "through BW");
    }

    @Test
    public void unregisteredClassFailsConnectionCreation()
    {
        store(point("bw", "activationType", "BW", "configFileClassId", "Unknown.Class"));
        try
        {
            JCAPlugin.getDefault().getDllManager("bw");
            fail();
        }
        catch (Exception e)
        {
            assertEquals("Connection creation failed", e.getMessage());
        }
        assertTrue(sLogged.get(0).getException() instanceof SWTException);
    }
}
