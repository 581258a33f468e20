/*
 * Stand-in for SWT's OLE client site, which exists only on Windows, and for the client program
 * registered for a ProgID (a host program, not rebuilt): a ProgID that the registry does not list
 * throws SWTException, as with the real one.
 */
package org.eclipse.swt.ole.win32;

import com.branerix.erpln.jca.connectivity.preferences.WindowsRegistry;

import org.eclipse.swt.SWTException;

public class OleClientSite
{
    private String mProgId;
    /**
     * The class ID that the registry lists for the ProgID
     */
    String mClassId;

    public OleClientSite(OleFrame frame, int style, String progId)
    {
        mClassId = WindowsRegistry.getClassID(progId);
        if (mClassId == null)
        {
            throw new SWTException("Class ID not found in the registry for '" + progId + "'");
        }
        mProgId = progId;
    }

    public String getProgramID()
    {
        return mProgId;
    }

    public void deactivateInPlaceClient()
    {
    }

    public void dispose()
    {
    }
}
