/*
 * Stand-in for the JCA connector's BDE exception (the connector can't be had).
 */
package com.branerix.erpln.jca.bdeclient;

public class BdeException extends Exception
{
    private boolean mCausedByHandlerCrash;

    public BdeException(String message, Throwable cause, boolean causedByHandlerCrash)
    {
        super(message, cause);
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
