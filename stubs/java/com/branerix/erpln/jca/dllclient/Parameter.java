/*
 * Stand-in for the JCA connector's DLL parameter (the connector can't be had): a typed value that
 * goes in to the function and comes back with the value the function left in it.
 */
package com.branerix.erpln.jca.dllclient;

public class Parameter
{
    private String mType;
    private String mValue;

    public Parameter(String type, String value)
    {
        mType = type;
        mValue = value;
    }

    public String getType()
    {
        return mType;
    }

    public String getValue()
    {
        return mValue;
    }

    public void setValue(String value)
    {
        mValue = value;
    }
}
