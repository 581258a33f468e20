/*
 * Stand-in for the JCA connector's DLL call (the connector can't be had): sends the DLL, the
 * function, the return type and the parameters' values over the attached connection, and takes
 * back the return value and the parameters' new values.
 */
package com.branerix.erpln.jca.dllclient;

import com.branerix.erpln.jca.ConnectionImpl;

import java.io.IOException;

import javax.resource.cci.Connection;

public class BaanDLLCall
{
    private String mDll;
    private String mFunction;
    private String mReturnType;
    private Parameter[] mParameters;
    private ConnectionImpl mConnection;
    private Parameter mReturnParameter;

    public void setDLL(String dll)
    {
        mDll = dll;
    }

    public void setFunction(String function)
    {
        mFunction = function;
    }

    public void setReturnType(String returnType)
    {
        mReturnType = returnType;
    }

    public void setParameters(Parameter[] parameters)
    {
        mParameters = parameters;
    }

    public void attachConnection(Connection connection)
    {
        mConnection = (ConnectionImpl) connection;
    }

    public void detachConnection()
    {
        mConnection = null;
    }

    /**
     * @throws BaanDLLCallException the backend answered an error, or its handler went away
     */
    public void execute() throws BaanDLLCallException
    {
        String[] request = new String[mParameters.length + 4];
        request[0] = "dll";
        request[1] = mDll;
        request[2] = mFunction;
        request[3] = mReturnType;
        for (int i = 0; i < mParameters.length; i++)
        {
            request[i + 4] = mParameters[i].getValue();
        }
        String[] answer;
        try
        {
            answer = mConnection.call(request);
        }
        catch (IOException e)
        {
            throw new BaanDLLCallException("Handler of the connection went away: " + e, true);
        }
        if (!"OK".equals(answer[0]))
        {
            throw new BaanDLLCallException(answer[1], false);
        }
        for (int i = 0; i < mParameters.length; i++)
        {
            mParameters[i].setValue(answer[i + 2]);
        }
        mReturnParameter = new Parameter(mReturnType, answer[1]);
    }

    public Parameter getReturnParameter()
    {
        return mReturnParameter;
    }
}
