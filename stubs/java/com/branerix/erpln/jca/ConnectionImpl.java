/*
 * Stand-in for the JCA connector's connection (the connector can't be had): a socket to the
 * backend stand-in (backend.Backend), or for an ActivationSpecBDE a loopback port that a
 * BdeEventReceiver listens on.
 */
package com.branerix.erpln.jca;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

public class ConnectionImpl implements Connection
{
    private Socket mSocket;
    private ServerSocket mServerSocket;
    private DataInputStream mIn;
    private DataOutputStream mOut;

    public ConnectionImpl(Socket socket) throws IOException
    {
        mSocket = socket;
        mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    ConnectionImpl(ServerSocket serverSocket)
    {
        mServerSocket = serverSocket;
    }

    /**
     * Sends one request to the backend and returns its answer: "OK" and the results, or "ERR"
     * and the backend's message.
     * @throws IOException the backend's handler for this connection went away
     */
    public synchronized String[] call(String... request) throws IOException
    {
        write(mOut, request);
        return read(mIn);
    }

    /**
     * Waits up to timeout milliseconds for a sender on the listening port.
     */
    public Socket accept(int timeout) throws IOException
    {
        mServerSocket.setSoTimeout(timeout);
        return mServerSocket.accept();
    }

    /**
     * Writes one message: the number of its parts, then each part.
     */
    public static void write(DataOutputStream out, String... message) throws IOException
    {
        out.writeInt(message.length);
        for (String part : message)
        {
            out.writeUTF(part == null ? "" : part);
        }
        out.flush();
    }

    public static String[] read(DataInputStream in) throws IOException
    {
        String[] message = new String[in.readInt()];
        for (int i = 0; i < message.length; i++)
        {
            message[i] = in.readUTF();
        }
        return message;
    }

    public void close() throws ResourceException
    {
        try
        {
            if (mSocket != null)
            {
                mSocket.close();
            }
            if (mServerSocket != null)
            {
                mServerSocket.close();
            }
        }
        catch (IOException e)
        {
            throw new ResourceException(e.getMessage(), e);
        }
    }

    public Interaction createInteraction() throws ResourceException
    {
        throw new NotSupportedException("createInteraction");
    }

    public LocalTransaction getLocalTransaction() throws ResourceException
    {
        throw new NotSupportedException("getLocalTransaction");
    }

    public ConnectionMetaData getMetaData() throws ResourceException
    {
        throw new NotSupportedException("getMetaData");
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException
    {
        throw new NotSupportedException("getResultSetInfo");
    }
}
