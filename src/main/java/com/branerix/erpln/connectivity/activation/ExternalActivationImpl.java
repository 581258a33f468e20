/*
 * Starts a backend daemon for a connection point through Windows OLE automation and returns the
 * URI that the daemon reports. startBackend reads the connection point's class id and trace flag
 * from the connection preferences, then runs a Backend task synchronously on the SWT display
 * thread. Backend embeds an OLE client for that class id in a frame on the active workbench
 * window's shell. It calls ParseExecFunction with the daemon DLL name and a startjcadaemon call,
 * then reads the ReturnValue property. If the client site or automation object cannot be created,
 * the error goes to the plug-in log and the URI stays empty instead of an exception being thrown.
 */
package com.branerix.erpln.connectivity.activation;

import com.branerix.erpln.jca.IExternalActivation;
import com.branerix.erpln.jca.connectivity.JCAPlugin;
import com.branerix.erpln.jca.connectivity.preferences.ConnectionPointProperties;
import com.branerix.erpln.jca.connectivity.preferences.ConnectionPreferenceManager;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Starts the backend through OLE automation in a BW environment.
 */
public class ExternalActivationImpl implements IExternalActivation 
{
    private static Logger LOG = 
        Logger.getLogger(ExternalActivationImpl.class);
    
 
    // DLL that provides the function to start the daemon
    private static final String START_DAEMON_DLL="ottstppubapi";
    
    public String startBackend(String activationType)
    {
        LOG.info("Start server for activationType '" +
                 activationType + 
                 "', using OLE-Automation via BW (parseExecFunction)");
        
        // get progId and traceBackend
        String id = activationType.split(":")[1]; //strip ID
        ConnectionPointProperties props = getConnectionPointProperties(id);
        String progId = props.getConfigFileClassId();
        // Any value other than "true" in any letter case, including null, turns tracing off.
        boolean trace = "true".equalsIgnoreCase(props.getTraceBackend());
        
        // Start the backend and retrieve the URI
        Backend backend = new Backend(progId, trace);
        // syncExec blocks until run has finished on the display thread, so the getURI call below
        // already sees the result; the shell and OLE objects are created and used on that thread.
        Display.getDefault().syncExec(backend);
        String uri = backend.getURI();
        LOG.info("Returned URI '" + uri + "'");
        return uri;
    }
    
    public ConnectionPointProperties getConnectionPointProperties(String id)
    {
        ConnectionPreferenceManager cpm = new ConnectionPreferenceManager();
        return cpm.getConnectionPointProperties(id);
    }
    
      
    
    /**
     * Carries the inputs into the display-thread task and the URI back out; a new instance is made
     * for each startBackend call, so no state is shared between calls.
     */
    private class Backend implements Runnable
    {
        
        private String m_progId;
        private boolean m_trace;
        
        private String m_uri;
        

        public Backend(String progId, boolean trace)
        {
            m_progId = progId;
            m_trace = trace;
            // Starting from an empty string means a failed client or automation creation returns
            // "" rather than null.
            m_uri = "";
        }
        
       
        public String getURI()
        {
            return m_uri;
        }
        
        
        public void run()
        {		
            Shell shell = getShell();
            OleFrame frame = new OleFrame(shell, SWT.NONE);
            try
            {
                OleClientSite clientSite = getOleClientSite(frame, m_progId);
                if (clientSite != null)
                {
                    OleAutomation automation = getOleAutomation(clientSite);
                    clientSite.deactivateInPlaceClient();
                                    
                    // Without a type library there is nothing to call, and m_uri stays empty.
                    if (automation != null)
                    {
                        // With tracing on this builds "startjcadaemon(1,1)"; with tracing off it
                        // builds "startjcadaemon(1,0)".
                        String functionCall = "startjcadaemon(1," +
                                              (m_trace ? "1" : "0") + 
                                              ")";
                        try
                        {
                            m_uri = parseExecFunction(automation, 
                                                      START_DAEMON_DLL, 
                                                      functionCall);
                        }
                        finally
                        {
                            // The automation object is released even if the OLE call throws,
                            // before the client site is disposed.
                            automation.dispose();
                        }
                    }
                    clientSite.dispose();
                }
            }
            finally
            {
                // The frame is disposed even when no client site was created or the call failed;
                // disposing it also disposes a client site that it still holds.
                frame.dispose();
            }
        }
        
        
        
        
        private Shell getShell()
        {
            return 
                JCAPlugin.getDefault()
                .getWorkbench()
                .getActiveWorkbenchWindow()
                .getShell();
        }
    
            
        
        
        /**
         * Returns null after logging an error status when SWT cannot create the client for the
         * class id; run checks for null and skips the call.
         */
        private OleClientSite getOleClientSite(OleFrame frame, String progId)
        {
            OleClientSite clientSite = null;
            LOG.info("Create OleClientSite for progID '" + progId + "'");
            try 
            {
                clientSite = new OleClientSite(frame, SWT.NONE, progId);
            } 
            catch (SWTException ex) 
            {
                // OLE client could not be created
                IStatus error = new Status(IStatus.ERROR, 
                                JCAPlugin.PLUGIN_ID, 
                                1, 
                                "ErpLnBackend.FailedOpenOLEClient", 
                                ex); 
                JCAPlugin.getDefault().getLog().log(error);
            }
            return clientSite;
        }
        
        
        
        
        /**
         * Returns null after logging when no automation interface is available; run then leaves
         * the URI unchanged.
         */
        private OleAutomation getOleAutomation(OleClientSite clientSite)
        {
            OleAutomation automation = null;
            LOG.info("Create OleAutomation for programID '" + clientSite.getProgramID() + "'");
            try 
            {
                automation = new OleAutomation(clientSite);
            } 
            catch (SWTException ex) 
            {
                // type library not found
                IStatus error = new Status(IStatus.ERROR, 
                                           JCAPlugin.PLUGIN_ID, 
                                           1, 
                                           "ErpLnBackend.FailedOpenTypeLibrary", 
                                           ex); 
                JCAPlugin.getDefault().getLog().log(error);
            }
            return automation;
        }
    
    
    
    
        /**
         * Resolves the dispatch id of ParseExecFunction and invokes it with the DLL name and call
         * string as two Variant arguments. It then resolves and reads the ReturnValue property,
         * whose string becomes the result.
         */
        private String parseExecFunction(OleAutomation automation, String dllName, String functionCall)
        {
	    String returnValue = null;
            int rgdispid[] = automation.getIDsOfNames(new String[]{"ParseExecFunction"});
            int ParseExecFunctionID = rgdispid[0];
           
            Variant rgvarg[] = new Variant[2];
            rgvarg[0] = new Variant(dllName);
            rgvarg[1] = new Variant(functionCall);
            Variant pVarResult = automation.invoke(ParseExecFunctionID, rgvarg);
                        
            // A null result is only logged; the ReturnValue property is still read afterwards.
            if (pVarResult == null)
            {
                // execution of the function failed
                IStatus error = new Status(IStatus.ERROR, 
                                           JCAPlugin.PLUGIN_ID, 
                                           1, 
                                           "ErpLnBackend.FailedExecute", 
                                           null); 
                JCAPlugin.getDefault().getLog().log(error);
            }   
            else
            {
                pVarResult.dispose();
            }
            
	    int rgdispid2[] = automation.getIDsOfNames(new String[]{"ReturnValue"});
            int ReturnValueID = rgdispid2[0];
	    Variant varReturnValue = automation.getProperty(ReturnValueID);
	    // If the property cannot be read, null is returned, so startBackend can return null as
	    // well as "".
	    if (varReturnValue != null)
	    {
   	        returnValue = varReturnValue.getString();
	        varReturnValue.dispose();
	    }
	    
	    return returnValue;
        }
    }
}
