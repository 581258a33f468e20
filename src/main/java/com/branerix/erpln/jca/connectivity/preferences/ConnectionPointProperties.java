package com.branerix.erpln.jca.connectivity.preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of one connection point, each a string kept under one of the KEYS
 */
public class ConnectionPointProperties
{
    /**
     * The keys of the properties; JCAPreferencePage shows them in this order
     */
    public static final String[] KEYS = {"activationType", "hostName", "port", "bse", "bshell",
        "environment", "user", "password", "company", "traceBackend", "sharedWith",
        "maxConnections", "maxReferences", "timerDelay", "configFileClassId"};

    private String mName;
    private Map<String, String> mValues = new HashMap<String, String>();

    public ConnectionPointProperties(String name)
    {
        mName = name;
    }

    /**
     * @return the property under the key, "" when it is not set
     */
    public String get(String key)
    {
        String value = mValues.get(key);
        return value == null ? "" : value;
    }

    public void set(String key, String value)
    {
        mValues.put(key, value);
    }

    public String getName()
    {
        return mName;
    }

    public String getActivationType()
    {
        return get("activationType");
    }

    public String getHostName()
    {
        return get("hostName");
    }

    public String getPort()
    {
        return get("port");
    }

    public String getBse()
    {
        return get("bse");
    }

    public String getBshell()
    {
        return get("bshell");
    }

    public String getEnvironment()
    {
        return get("environment");
    }

    public String getUser()
    {
        return get("user");
    }

    public String getPassword()
    {
        return get("password");
    }

    public String getCompany()
    {
        return get("company");
    }

    public String getTraceBackend()
    {
        return get("traceBackend");
    }

    /**
     * @return true when the connection point takes its settings from another one
     */
    public boolean hasSharedWith()
    {
        return getSharedWith().length() > 0;
    }

    public String getSharedWith()
    {
        return get("sharedWith");
    }

    public String getMaxConnections()
    {
        return get("maxConnections");
    }

    public String getMaxReferences()
    {
        return get("maxReferences");
    }

    public String getTimerDelay()
    {
        return get("timerDelay");
    }

    /**
     * @return the class (ProgID) of the configuration file that starts the backend
     */
    public String getConfigFileClassId()
    {
        return get("configFileClassId");
    }
}
