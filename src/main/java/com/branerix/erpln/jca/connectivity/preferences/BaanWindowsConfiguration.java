package com.branerix.erpln.jca.connectivity.preferences;

/**
 * A configuration file class found in the Windows registry: its class ID, its class name
 * (ProgID) and the LocalServer32 command that opens its .bwc file
 */
public class BaanWindowsConfiguration
{
    private String mClassId;
    private String mClassName;
    private String mLocalServerCommand;

    public BaanWindowsConfiguration(String classId, String className, String localServerCommand)
    {
        mClassId = classId;
        mClassName = className;
        mLocalServerCommand = localServerCommand;
    }

    public String getClassName()
    {
        return mClassName;
    }

    /**
     * @return the .bwc file's full path in the LocalServer32 command, without quotes
     */
    public String getConfigurationFile()
    {
        int end = mLocalServerCommand.toLowerCase().indexOf(".bwc") + 4;
        boolean quoted = end < mLocalServerCommand.length() && mLocalServerCommand.charAt(end) == '"';
        int start = mLocalServerCommand.lastIndexOf(quoted ? '"' : ' ', end - 1) + 1;
        return mLocalServerCommand.substring(start, end);
    }
}
