/*
 * Stand-in for the JCA connector's BDE activation spec (the connector can't be had): the loopback
 * port on which BDE events are received.
 */
package com.branerix.erpln.jca;

import javax.resource.cci.ConnectionSpec;

public class ActivationSpecBDE implements ConnectionSpec
{
    private int mPort;

    public int getPort()
    {
        return mPort;
    }

    public void setPort(int port)
    {
        mPort = port;
    }
}
