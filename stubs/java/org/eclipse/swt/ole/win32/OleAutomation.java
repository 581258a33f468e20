/*
 * Stand-in for SWT's OLE automation on the client program's automation object, which exist only
 * on Windows (a host program, not rebuilt): ParseExecFunction passes the function call to the
 * backend stand-in at the address that the system property backend.address (host:port) gives,
 * and ReturnValue gives its answer. A class whose local server is not the client program (bw.exe
 * with a configuration file) has no type library here and throws SWTException.
 */
package org.eclipse.swt.ole.win32;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.connectivity.preferences.WindowsRegistry;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWTException;

public class OleAutomation
{
    private static final List<String> NAMES = Arrays.asList("ParseExecFunction", "ReturnValue");

    private String mReturnValue;

    public OleAutomation(OleClientSite clientSite)
    {
        if (WindowsRegistry.getLocalServer(clientSite.mClassId) == null)
        {
            throw new SWTException("No type library for '" + clientSite.getProgramID() + "'");
        }
    }

    public int[] getIDsOfNames(String[] names)
    {
        int id = NAMES.indexOf(names[0]);
        return id < 0 ? null : new int[] {id};
    }

    /**
     * Runs ParseExecFunction(dll, function call)
     * @return null when the call failed
     */
    public Variant invoke(int dispId, Variant[] args)
    {
        String[] address = System.getProperty("backend.address", "").split(":");
        try (Socket socket = new Socket(address[0], Integer.parseInt(address[1])))
        {
            String[] answer = new ConnectionImpl(socket).call("exec", args[0].getString(), args[1].getString());
            if (!"OK".equals(answer[0]))
            {
                return null;
            }
            mReturnValue = answer[1];
            return new Variant(mReturnValue);
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    /**
     * @return the ReturnValue property, null when no call returned one
     */
    public Variant getProperty(int dispId)
    {
        return mReturnValue == null ? null : new Variant(mReturnValue);
    }

    public void dispose()
    {
    }
}
