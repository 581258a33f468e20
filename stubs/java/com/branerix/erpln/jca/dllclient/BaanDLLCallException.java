/*
 * Stand-in for the JCA connector's DLL call exception (the connector can't be had).
 */
package com.branerix.erpln.jca.dllclient;

public class BaanDLLCallException extends Exception
{
    private boolean mCausedByHandlerCrash;

    public BaanDLLCallException(String message, boolean causedByHandlerCrash)
    {
        super(message);
        mCausedByHandlerCrash = causedByHandlerCrash;
    }

    /**
     * @return true when the backend's handler for the connection went away
     */
    public boolean isCausedByHandlerCrash()
    {
        return mCausedByHandlerCrash;
    }
}
