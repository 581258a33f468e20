/*
 * Stand-in for SWT's OLE frame, which exists only on Windows (a host part, not rebuilt): it hosts
 * nothing here.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.widgets.Composite;

public class OleFrame
{
    public OleFrame(Composite parent, int style)
    {
    }

    public void dispose()
    {
    }
}
