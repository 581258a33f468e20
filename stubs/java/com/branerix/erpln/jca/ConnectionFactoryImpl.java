/*
 * Stand-in for the JCA connector's connection factory (the connector can't be had): opens a
 * socket to the backend stand-in and logs on with the spec's settings, or listens on a loopback
 * port for an ActivationSpecBDE.
 */
package com.branerix.erpln.jca;

import com.branerix.erpln.util.ConnectionPointsManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;

public class ConnectionFactoryImpl
{
    private IExternalActivation mExternalActivation;
    private ConnectionPointsManager mConnectionPointsManager = new ConnectionPointsManager();

    public ConnectionFactoryImpl(IExternalActivation externalActivation)
    {
        mExternalActivation = externalActivation;
    }

    public ConnectionPointsManager getConnectionPointsManager()
    {
        return mConnectionPointsManager;
    }

    /**
     * An activation type "EA:<name>" has the backend started through IExternalActivation, and
     * the connection goes to the URI that it returns.
     * @throws ResourceException the backend can't be reached or refuses the logon
     */
    public Connection getConnection(ConnectionSpec connectionSpec) throws ResourceException
    {
        try
        {
            if (connectionSpec instanceof ActivationSpecBDE)
            {
                return new ConnectionImpl(new ServerSocket(((ActivationSpecBDE) connectionSpec).getPort(),
                                                           50,
                                                           InetAddress.getLoopbackAddress()));
            }
            ConnectionSpecImpl spec = (ConnectionSpecImpl) connectionSpec;
            String host = spec.getHost();
            int port = spec.getPort();
            if (spec.getActivationType().startsWith("EA:"))
            {
                String uri = mExternalActivation.startBackend(spec.getActivationType());
                if (uri == null || uri.isEmpty())
                {
                    throw new ResourceException("No backend started for '" + spec.getActivationType() + "'");
                }
                URI address = new URI(uri);
                host = address.getHost();
                port = address.getPort();
            }
            ConnectionImpl connection = new ConnectionImpl(new Socket(host, port));
            String[] answer = connection.call("logon",
                                              spec.getUser(),
                                              spec.getPassword(),
                                              spec.getBse(),
                                              spec.getBshell(),
                                              spec.getEnvironment(),
                                              spec.getDaemonOptions(),
                                              String.valueOf(spec.getCompany()));
            if (!"OK".equals(answer[0]))
            {
                connection.close();
                throw new ResourceException(answer[1]);
            }
            return connection;
        }
        catch (IOException | URISyntaxException | IllegalArgumentException e)
        {
            throw new ResourceException(e.toString(), e);
        }
    }
}
