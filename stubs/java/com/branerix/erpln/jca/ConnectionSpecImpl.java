/*
 * Stand-in for the JCA connector's connection spec (the connector can't be had): the settings a
 * connection to the backend is made with.
 */
package com.branerix.erpln.jca;

import javax.resource.cci.ConnectionSpec;

public class ConnectionSpecImpl implements ConnectionSpec
{
    private String mHost;
    private String mActivationType;
    private int mPort;
    private String mBse;
    private String mBshell;
    private String mEnvironment;
    private String mDaemonOptions;
    private int mCompany;
    private String mUser;
    private String mPassword;
    private int mBdeManagerCompany;
    private int mMaxConnections;
    private int mMaxReferences;
    private int mTimerDelay;

    public ConnectionSpecImpl(String host,
                              String activationType,
                              int port,
                              String bse,
                              String bshell,
                              String environment,
                              String daemonOptions,
                              int company)
    {
        mHost = host;
        mActivationType = activationType;
        mPort = port;
        mBse = bse;
        mBshell = bshell;
        mEnvironment = environment;
        mDaemonOptions = daemonOptions;
        mCompany = company;
    }

    public String getHost()
    {
        return mHost;
    }

    public String getActivationType()
    {
        return mActivationType;
    }

    public int getPort()
    {
        return mPort;
    }

    public String getBse()
    {
        return mBse;
    }

    public String getBshell()
    {
        return mBshell;
    }

    public String getEnvironment()
    {
        return mEnvironment;
    }

    public String getDaemonOptions()
    {
        return mDaemonOptions;
    }

    public int getCompany()
    {
        return mCompany;
    }

    public String getUser()
    {
        return mUser;
    }

    public void setUser(String user)
    {
        mUser = user;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public void setPassword(String password)
    {
        mPassword = password;
    }

    public int getBdeManagerCompany()
    {
        return mBdeManagerCompany;
    }

    public void setBdeManagerCompany(int bdeManagerCompany)
    {
        mBdeManagerCompany = bdeManagerCompany;
    }

    public void setMaxConnections(int maxConnections)
    {
        mMaxConnections = maxConnections;
    }

    public void setMaxReferences(int maxReferences)
    {
        mMaxReferences = maxReferences;
    }

    public void setTimerDelay(int timerDelay)
    {
        mTimerDelay = timerDelay;
    }
}
