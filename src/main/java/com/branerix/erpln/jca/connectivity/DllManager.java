package com.branerix.erpln.jca.connectivity;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Instances of this class execute functions in ActiveX DLL's provided in ERP LN
 * <br>
 * To get an instance of this class, see <code>JCAPlugin.getDllManager</code>
 * To execute functions in a DLL use <code>execute</code>
 * Close the connection by calling <code>closeConnection</code>
 */
public class DllManager 
{
    /**
     * Creates DllManager for the execution of functions in ErpLN ActiveX DLL
     * @param connection the JCA connection
     * @param connectionPointName name of the connectionPoint
     * @param spec connection specification of the JCA connection
     */
    public DllManager(Connection connection,
                      String connectionPointName,
                      ConnectionSpec spec)
    {
       mConnection = connection;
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
     * Sets a new Connection. This method is only called on connection 
     * reinitializations.
     * @param connection the new connection
     */
    void setConnection(Connection connection)
    {
    	// Called from JCAPlugin.reinitializeHandler after a handler crash, so later execute calls
    	// run on the new connection.
    	mConnection = connection;
    }
   
    /**
     * Executes the specified function in the specified ActiveX DLL
     * @param iDllName name of the ActiveX DLL
     * @param iFunctionName name of the function
     * @param iReturnType the returntype
     * @param parameters an array of parameters
     * @return the return parameter
     * @throws Exception execution failed
     */
    public Parameter  execute(String iDllName,
                              String iFunctionName,
                              String iReturnType,
                              Parameter[] parameters)
    throws Exception
    {
        try 
        {
            BaanDLLCall baanDLLCall = new BaanDLLCall();
            baanDLLCall.setDLL(iDllName);
            baanDLLCall.setFunction(iFunctionName);
            baanDLLCall.setParameters(parameters);
            baanDLLCall.setReturnType(iReturnType);
            // The connection is attached only for the duration of this one call and detached after
            // execute.
            baanDLLCall.attachConnection(mConnection);
            baanDLLCall.execute();
            baanDLLCall.detachConnection();
            return (baanDLLCall.getReturnParameter());
        } 
        catch (BaanDLLCallException e) 
        {
        	// After a handler crash the connection is replaced for later calls. This call still
        	// fails with the exception below.
        	if (e.isCausedByHandlerCrash())
        	{
        		JCAPlugin.getDefault().reinitializeHandler(this);
        	}
                       
        	IStatus error = new Status(IStatus.ERROR, 
        							   JCAPlugin.PLUGIN_ID, 
        							   1, 
        							   "Error in execution of function '" + 
        							   iFunctionName + "', on DLL '" + iDllName + 
        							   "';" + e.toString(), 
        							   e);
        	JCAPlugin.getDefault().getLog().log(error);
            // The full BaanDLLCallException goes to the plug-in log with its stack trace. The
            // rethrown Exception carries only its message.
            throw new Exception("Error in execution of function '" +
            					iFunctionName + "', on DLL '" + iDllName +
            					"'; " + e.getMessage());
        }
    }
    
    /**
     * closes the underlying JCA connection 
     */
    public void closeConnection()
    {
        try
        {
            // Close failures are logged to the plug-in log and not passed on to the caller.
            mConnection.close();
        }
        catch (ResourceException e)
        {
            IStatus error = new Status(IStatus.ERROR, 
                    JCAPlugin.PLUGIN_ID, 
                    1, 
                    "Close connection failed: " + e.toString(),
                    e);
            JCAPlugin.getDefault().getLog().log(error);
        }        
    }    
    
    private String mConnectionPointName;
    private Connection mConnection;
    private ConnectionSpec mSpec;
}
