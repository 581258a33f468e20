/*
 * Stand-in for the JCA connector's BDE manager (the connector can't be had): runs a method of a
 * BDE on the backend over its connection.
 */
package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.jca.ConnectionImpl;

import java.io.IOException;

import javax.resource.cci.Connection;

public class JcaBdeManager
{
    private ConnectionImpl mConnection;

    public JcaBdeManager(Connection connection)
    {
        mConnection = (ConnectionImpl) connection;
    }

    /**
     * @return the backend's response text
     * @throws BdeException the backend answered an error, or its handler went away
     */
    public String invoke(String bdeName, String method, String request) throws BdeException
    {
        String[] answer;
        try
        {
            answer = mConnection.call("bde", bdeName, method, request);
        }
        catch (IOException e)
        {
            throw new BdeException("Handler of the connection went away", e, true);
        }
        if (!"OK".equals(answer[0]))
        {
            throw new BdeException(answer[1], null, false);
        }
        return answer[1];
    }
}
