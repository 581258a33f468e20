package com.branerix.erpln.jca.connectivity;

import com.branerix.erpln.jca.bdeclient.BdeException;
import com.branerix.erpln.jca.bdeclient.JcaBdeManager;

import javax.resource.cci.ConnectionSpec;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Instances of this class run methods of BDE's provided in ERP LN
 * <br>
 * To get an instance of this class, see <code>JCAPlugin.getBdeManager</code>
 * To run a method of a BDE use <code>execute</code>
 */
public class BdeManager
{
    /**
     * Creates BdeManager for running methods of BDE's
     * @param jcaBdeManager the JCA BDE manager on the connection
     * @param connectionPointName name of the connectionPoint, empty when there is none
     * @param spec connection specification of the JCA connection
     */
    public BdeManager(JcaBdeManager jcaBdeManager,
                      String connectionPointName,
                      ConnectionSpec spec)
    {
        mJcaBdeManager = jcaBdeManager;
        mConnectionPointName = connectionPointName;
        mSpec = spec;
    }

    /**
     * returns name of the connectionPoint
     * @return name of the connectionPoint
     */
    public String getConnectionPointName()
    {
        return mConnectionPointName;
    }

    /**
     * Retrieve the currently used ConnectionSpec
     * @return the currently used ConnectionSpec
     */
    public ConnectionSpec getConnectionSpec()
    {
        return mSpec;
    }

    /**
     * Sets a new JcaBdeManager. This method is only called on connection
     * reinitializations.
     * @param jcaBdeManager the new JcaBdeManager
     */
    void setJcaBdeManager(JcaBdeManager jcaBdeManager)
    {
        mJcaBdeManager = jcaBdeManager;
    }

    /**
     * Runs the specified method of the specified BDE
     * @param iBdeName name of the BDE
     * @param iMethodName name of the method
     * @param iRequest the request text
     * @return the response text
     * @throws BdeException execution failed
     */
    public String execute(String iBdeName,
                          String iMethodName,
                          String iRequest)
    throws BdeException
    {
        try
        {
            return mJcaBdeManager.invoke(iBdeName, iMethodName, iRequest);
        }
        catch (BdeException e)
        {
            // After a handler crash the connection is replaced for later calls. This call still
            // fails.
            if (e.isCausedByHandlerCrash())
            {
                JCAPlugin.getDefault().reinitializeHandler(this);
            }
            IStatus error = new Status(IStatus.ERROR,
                                       JCAPlugin.PLUGIN_ID,
                                       1,
                                       "Error in execution of method '" +
                                       iMethodName + "', on BDE '" + iBdeName +
                                       "';" + e.toString(),
                                       e);
            JCAPlugin.getDefault().getLog().log(error);
            throw e;
        }
    }

    private String mConnectionPointName;
    private JcaBdeManager mJcaBdeManager;
    private ConnectionSpec mSpec;
}
