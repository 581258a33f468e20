/*
 * Stand-in for the JCA connector's BDE event receiver (the connector can't be had): hands on each
 * line of text that a sender writes to the connection's loopback port.
 */
package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.jca.ConnectionImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class BdeEventReceiver
{
    private ConnectionImpl mConnection;
    private Socket mSender;
    private BufferedReader mReader;

    public BdeEventReceiver(ConnectionImpl connection)
    {
        mConnection = connection;
    }

    /**
     * @return the next event, or null when none arrives within timeout milliseconds
     */
    public String receiveEvent(int timeout) throws IOException
    {
        long end = System.currentTimeMillis() + timeout;
        try
        {
            while (true)
            {
                int left = (int) Math.max(1, end - System.currentTimeMillis());
                if (mReader == null)
                {
                    mSender = mConnection.accept(left);
                    mReader = new BufferedReader(new InputStreamReader(mSender.getInputStream(),
                                                                       StandardCharsets.UTF_8));
                }
                mSender.setSoTimeout(left);
                String event = mReader.readLine();
                if (event != null)
                {
                    return event;
                }
                // the sender closed, the next event comes from a new one
                mSender.close();
                mReader = null;
            }
        }
        catch (SocketTimeoutException e)
        {
            return null;
        }
    }
}
