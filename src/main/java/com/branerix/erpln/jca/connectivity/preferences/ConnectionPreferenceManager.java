package com.branerix.erpln.jca.connectivity.preferences;

import com.branerix.erpln.jca.connectivity.JCAPlugin;

import java.util.Collection;
import java.util.StringJoiner;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Keeps the connection points in the plug-in's preference store: their names, separated by ",",
 * under "connectionPoints", and each property under "<name>.<key>".
 */
public class ConnectionPreferenceManager
{
    private static final String CONNECTION_POINTS = "connectionPoints";

    private IPreferenceStore mStore = JCAPlugin.getDefault().getPreferenceStore();

    public String[] getConnectionPointNames()
    {
        String names = mStore.getString(CONNECTION_POINTS);
        return names.isEmpty() ? new String[0] : names.split(",");
    }

    /**
     * @return the properties of the connection point, all "" when it is not stored
     */
    public ConnectionPointProperties getConnectionPointProperties(String name)
    {
        ConnectionPointProperties props = new ConnectionPointProperties(name);
        for (String key : ConnectionPointProperties.KEYS)
        {
            props.set(key, mStore.getString(name + "." + key));
        }
        return props;
    }

    /**
     * Replaces the stored connection points by the given ones
     */
    public void setConnectionPoints(Collection<ConnectionPointProperties> points)
    {
        for (String name : getConnectionPointNames())
        {
            for (String key : ConnectionPointProperties.KEYS)
            {
                mStore.setToDefault(name + "." + key);
            }
        }
        StringJoiner names = new StringJoiner(",");
        for (ConnectionPointProperties props : points)
        {
            names.add(props.getName());
            for (String key : ConnectionPointProperties.KEYS)
            {
                mStore.setValue(props.getName() + "." + key, props.get(key));
            }
        }
        mStore.setValue(CONNECTION_POINTS, names.toString());
    }
}
