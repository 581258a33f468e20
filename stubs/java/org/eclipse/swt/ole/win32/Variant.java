/*
 * Stand-in for SWT's OLE Variant, which exists only on Windows (a host part, not rebuilt): holds
 * a text.
 */
package org.eclipse.swt.ole.win32;

public class Variant
{
    private String mValue;

    public Variant(String value)
    {
        mValue = value;
    }

    public String getString()
    {
        return mValue;
    }

    public void dispose()
    {
    }
}
