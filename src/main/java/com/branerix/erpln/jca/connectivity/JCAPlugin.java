package com.branerix.erpln.jca.connectivity;

import com.branerix.erpln.connectivity.activation.ExternalActivationImpl;
import com.branerix.erpln.jca.ActivationSpecBDE;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.bdeclient.BdeEventReceiver;
import com.branerix.erpln.jca.bdeclient.BdeException;
import com.branerix.erpln.jca.bdeclient.JcaBdeManager;
import com.branerix.erpln.jca.connectivity.preferences.ConnectionPointProperties;
import com.branerix.erpln.jca.connectivity.preferences.ConnectionPreferenceManager;
import com.branerix.erpln.util.ConnectionPointsManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.xml.DOMConfigurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Implements the activator of the JCA plugin<br>
 * Holds the JCA ConnectionFactory<br>
 * Supports getting a configured DllManager or BdeManager<br>
 */
public class JCAPlugin extends AbstractUIPlugin
{
    /**
     * Plugin ID
     */
	public static final String PLUGIN_ID = "com.branerix.erpln.jca.connectivity";
	
	private static Logger LOG = Logger.getLogger(JCAPlugin.class); 
	
	
    private static final String TRACEOPTION="-trace";
    /**
     * Set by the constructor and cleared in stop(). getDefault() returns null before construction
     * and after stop.
     */
    private static JCAPlugin sPlugin;

	/**
	 * List containing all open connections
	 */
	private Vector<Connection> mOpenConnections;

	private ConnectionFactoryImpl mConnectionFactory;

     
	/**
	 * the Console or null if not yet started
	 */
	private MessageConsole mConsole = null;
	

    /**
     * Retrieve the plug-in
     * @return the plug-in
     */
    public static JCAPlugin getDefault()
    {
        return sPlugin;
    }

    /**
     * 
     * Constructor to start the plugin
     */
	public JCAPlugin() 
	{
	    sPlugin = this;
		mOpenConnections = new Vector<Connection>();
	}
	

	/**
     * This method is called upon plug-in activation. Create an instance of the
     * ConnectionFactory
     * 
     * @param context the context for the plugin
     * @throws Exception if can't be started
     */
	public void start(BundleContext context) throws Exception 
	{
		Bundle bundle = context.getBundle();
	    URL url = FileLocator.find(bundle, new Path("log4j.xml"), null);
	    // log4j is configured from the bundle's log4j.xml before anything logs, so the start()
	    // message below already uses that configuration.
	    DOMConfigurator.configure(url);	
	    
	    //enable the Eclipse console
	    addLog4jConsoleAppender();
	    
	    LOG.info("start()");
		
		// The factory receives ExternalActivationImpl so it can start BW-type backends through OLE
		// automation.
		mConnectionFactory = new ConnectionFactoryImpl(new ExternalActivationImpl());
				
		super.start(context);
	}
	
	
	/**
	 * helper method to redirect the log4j output to the eclipse console
	 */
	public void addLog4jConsoleAppender() 	{

		//check if the Eclipse Console should be enabled
        String console_logging = System.getProperty("CONSOLE_LOGGING");
        // Console logging is opt-in through the system property CONSOLE_LOGGING=ON (any case).
        // Without it, log4j output goes only to the appenders configured in log4j.xml.
        if (!("ON".equalsIgnoreCase(console_logging)) ) {
            return;
        }

        //create console and activate it 		
		if (mConsole == null) {
			// The console is created once and reused when this method runs again.
			mConsole = new MessageConsole("Infor ERPLN Connectivity log", null); 
		}
		mConsole.activate();
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[]{mConsole});
				
		//create log4j writerAppender
		MessageConsoleStream stream = mConsole.newMessageStream();
		WriterAppender appender = null;
		try {
			PatternLayout layout = new PatternLayout();
			// ABSOLUTE prints the time as HH:mm:ss,SSS. %-5p pads the level to five characters,
			// and %c{1} keeps only the last part of the logger name, e.g. "[JCAPlugin]".
			layout.setConversionPattern("%d{ABSOLUTE} %-5p [%c{1}] %m%n");
			appender = new WriterAppender(layout, stream);
		} catch(Exception e) {
			LOG.error("error occured during adding of WriterAppender, cause " + e.getMessage());
		}

		// link appender to the rootLogger		
		Logger logger = LogManager.getRootLogger();
		logger.addAppender(appender);		
	}
    
    

    /**
     * this method is called when the plug-in is stopped.<br>
     * close all open Connections. 
     * 
     * @param context the context of this bundle
     * @throws Exception if execution went wrong
     */
	public void stop(BundleContext context) throws Exception 
	{
		LOG.info("stop()");
		
		//close all open connections to the backend
		for (int i = 0; i < mOpenConnections.size(); i++)
		{
		    Connection connection = mOpenConnections.get(i);
		    // A failing close does not stop the loop, so every remaining connection is still
		    // tried.
		    try
		    {
		        connection.close();
		    }
		    catch (ResourceException e)
            {
		        // ignored, the plug-in is stopping
            }		
		}
		
		// Cleared before super.stop, so static helpers that use sPlugin can no longer reach this
		// instance.
		sPlugin = null;
		super.stop(context);
	}

	/**
	 * Reinitializes the Connection used in the DllManager by creating a new 
	 * one 
	 * @param existingManager the existing DllManager
	 */
	void reinitializeHandler(DllManager existingManager)
	{
		LOG.info("JCAPlugin, try to reinitialize the DllManager");
		
		try 
		{
			// A fresh connection built from the same spec replaces the crashed one. It is added to
			// mOpenConnections so stop() closes it.
			Connection connection = 
				mConnectionFactory.getConnection(existingManager.getConnectionSpec());
			mOpenConnections.add(connection);
			existingManager.setConnection(connection);
		} 
		catch (Exception e) 
		{
			// reinitialization failed, so there is no way to
			// continue
			LOG.info("JCAPlugin, Error occured reinitializing " +
					"DllManager; " + 
					e.getMessage());
		}
	}	
    
	
	/**
     * Reinitializes the Connection used in the BdeManager by creating a new one 
     * @param existingManager the existing BdeManager
     */
    void reinitializeHandler(BdeManager existingManager)
    {
        LOG.info("JCAPlugin, try to reinitialize the BdeManager");
        
        try 
        {
            Connection connection = 
                mConnectionFactory.getConnection(existingManager.getConnectionSpec());
            mOpenConnections.add(connection);
            // A BdeManager holds a JcaBdeManager, so a new one is built around the new connection
            // instead of only swapping the connection.
            existingManager.setJcaBdeManager(new JcaBdeManager(connection));
        } 
        catch (Exception e) 
        {
            // reinitialization failed, so there is no way to
            // continue
            LOG.info("JCAPlugin, Error occured reinitializing " +
                    "BdeManager; " + 
                    e.getMessage());
        }
    }   
        
	/**
	 * Get a BdeManager for the specified connection point properties
	 * @param iConnectionPointName the connection point name
	 * @return a BdeManager for the specified connection point properties
	 * @throws BdeException connection creation failed
	 */
	public BdeManager getBdeManager(String iConnectionPointName)
	throws BdeException
	{
		ConnectionSpecImpl spec = getConnectionSpec(iConnectionPointName);	
		try
		{
			Connection connection = 
				mConnectionFactory.getConnection(spec);
			// Tracked so that stop() closes it.
			mOpenConnections.add(connection);
			JcaBdeManager jcaBdeManager = new JcaBdeManager(connection);
            return new BdeManager(jcaBdeManager,
                                  iConnectionPointName,
                                  spec);
		} 
		catch (ResourceException e)
		{
			throw new BdeException("Connection creation failed",
								   e,
								   false);
		}
	}

	/**
	 * Get BdeEventReceiver for a specified port number
	 * @param portNumber the port number
	 * @return a BdeEventReceiver for the specified port number
	 * @throws BdeException connection creation failed<br>
	 */
	public BdeEventReceiver getBdeEventReceiver(int portNumber)
	throws  BdeException
	{
		// Event receivers are identified only by port. The cast below expects the factory to
		// return a ConnectionImpl for an ActivationSpecBDE and throws ClassCastException
		// otherwise.
		ActivationSpecBDE spec = new ActivationSpecBDE();
		spec.setPort(portNumber);
		
		try
		{
			// get a JCA connection
			ConnectionImpl connection = (ConnectionImpl)mConnectionFactory.getConnection(spec);
			mOpenConnections.add(connection);
			
			// create BdeEventReceiver
			return new BdeEventReceiver(connection);
		} 
		catch (ResourceException e)
		{
			throw new BdeException("BdeEventReceiver creation failed",
								   e,
								   false);
		}
	}
	
	/**
	 * Get a DllManager for the specified connection point name
	 * @param iConnectionPointName the connection point name
	 * @return a DllManager for the specified connection point name
	 * @throws Exception connection creation failed
	 */
	public DllManager getDllManager(String iConnectionPointName)
	throws Exception 
	{
		ConnectionSpecImpl spec = getConnectionSpec(iConnectionPointName);	
		try 
		{
			// This connection is not added to mOpenConnections, so stop() does not close it. The
			// DllManager's closeConnection() closes it.
			Connection connection = mConnectionFactory.getConnection(spec);
			return new DllManager(connection,
								  iConnectionPointName,
								  spec);
		} 
		catch (ResourceException e)
		{
			throw new Exception("Connection creation failed",e);
		}
	}
	
	   

	/**
	 * Retrieves the activation type
	 * @param props the connection point properties
	 * @return the activation type
	 */
    private String getActivationType(ConnectionPointProperties props)
    {
        String activationType = props.getActivationType();
        // BW activation becomes "EA:<name>", e.g. "bw" for point "Dev" gives "EA:Dev", which
        // ExternalActivationImpl splits back to "Dev". Any other type is passed on unchanged.
        if (activationType.equalsIgnoreCase("BW"))
        {
            return "EA:" + props.getName();
        }
        return activationType;
    }

    /**
     * Retrieves port number from the connection point properties
     * @param props the connection point properties
     * @return the port number
     */
	private int getPort(ConnectionPointProperties props) 
	{
        try {
            // A missing or non-numeric port gives -1.
            return Integer.parseInt(props.getPort());        
        } catch (NumberFormatException ex) {
            return -1;
        }
	}


	/**
     * Retrieves the trace option for the backend 
     * from the connection point properties
     * @param props the connection point properties
     * @return daemon options
     */
    private String getDaemonOptions(ConnectionPointProperties props) 
    {
        // Only "true" in any case adds "-trace". Any other value gives no daemon options.
        return props.getTraceBackend().equalsIgnoreCase("true") ? TRACEOPTION : "";
    }

	
    /**
     * Retrieves company from the connection point properties
     * @param props the connection point properties
     * @return the company
     */
	private int getCompany(ConnectionPointProperties props) 
	{
        try {
            // A missing or non-numeric company gives -1.
            return Integer.parseInt(props.getCompany());        
        } catch (NumberFormatException ex) {
            return -1;
        }
	}


    /**
	 * Returns the specified icon from the icons folder
	 * @param aName name of the icon
	 * @return the specified icon from the icons folder
	 */
	public static Image getImage(String aName) 
	{
		// Each call creates a new SWT Image, and the caller must dispose it.
		return getImageDescriptor(aName).createImage();
	}
	

	/**
	 * Returns the specified icon from the icons folder
	 * @param aName name of the icon
	 * @return the specified icon from the icons folder
	 */
	public static ImageDescriptor 
	getImageDescriptor(String aName) 
	{
		String iconPath = "icons/";
		try 
		{
			// Icons are resolved against the bundle root, e.g. aName "a.gif" gives <bundle
			// root>/icons/a.gif. This needs a started plug-in because sPlugin is used.
			URL installURL = sPlugin.getBundle().getEntry("/");
			URL url = new URL(installURL, iconPath + aName);
			return ImageDescriptor.createFromURL(url);
		} 
		catch (MalformedURLException e) 
		{
			// should not happen
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}


	/**
	 * Returns a connectionspec for the given connectionpointname
	 * @param iConnectionPointName the connection point name
	 * @return a connectionspec for the given connectionpointname
	 */
    private ConnectionSpecImpl getConnectionSpec(String iConnectionPointName)
    {
        ConnectionPreferenceManager cpm = new ConnectionPreferenceManager();        
        ConnectionPointProperties props = cpm.getConnectionPointProperties(iConnectionPointName);   
        boolean isShared = props.hasSharedWith();
        // The BdeManager company is read from the requested point before props may be replaced.
        // All other settings, including host, user, password and the activation name, then come
        // from the point it is shared with.
        String bdeManagerCompany = props.getCompany();
        if (isShared)
        {
        	props = cpm.getConnectionPointProperties(props.getSharedWith());
        }
        
        ConnectionSpecImpl spec = new ConnectionSpecImpl(props.getHostName(), 
        										  getActivationType(props), 
        										  getPort(props),
        										  props.getBse(),
        										  props.getBshell(),
        										  props.getEnvironment(),
        										  getDaemonOptions(props),
        										  getCompany(props));
        spec.setUser(props.getUser());
        spec.setPassword(props.getPassword());
        try
        {
        	// An empty or non-numeric value leaves the spec's own default for each of these
        	// optional settings.
        	spec.setBdeManagerCompany(Integer.parseInt(bdeManagerCompany));
        }
        catch (NumberFormatException e)
        {
        }
        try
        {
        	spec.setMaxConnections(Integer.parseInt(props.getMaxConnections()));
        }
        catch (NumberFormatException e)
        {
        }
		try
		{
			spec.setMaxReferences(Integer.parseInt(props.getMaxReferences()));
		}
		catch(NumberFormatException e)
		{
		}
		try
		{
			spec.setTimerDelay(Integer.parseInt(props.getTimerDelay()));
		}
		catch(NumberFormatException e)
		{
		}
		return spec;
    }
 
    /**
	 * Get a BdeManager for the specified call properties
	 * @param iActivationType the activation type
	 * @param iHostName the host name
	 * @param iConnectionPort the connection port
	 * @param iUser the user
	 * @param iPassword the password
	 * @param iBse the BSE
	 * @param iCompany the company
	 * @param iBshell the bshell
	 * @return a BdeManager for the specified call properties
	 * @throws BdeException connection creation failed
	 */
    public BdeManager getBdeManager(String iActivationType,
                                    String iHostName,
                                    int iConnectionPort, 
                                    String iUser,
                                    String iPassword,
                                    String iBse,
                                    int iCompany,
                                    String iBshell)
    throws BdeException
    {
 
        // Ad-hoc connection without a stored connection point: empty environment and no daemon
        // options. Below it gets a single connection, max references -1 and timer delay 0.
        ConnectionSpecImpl spec = new ConnectionSpecImpl(iHostName, 
                                           iActivationType, 
                                           iConnectionPort,
                                           iBse,
                                           iBshell,
                                           "",
                                           "",
                                           iCompany);
        spec.setUser(iUser);
        spec.setPassword(iPassword);
        try
        {
        	spec.setBdeManagerCompany(iCompany);
        }
        catch (NumberFormatException e)
        {
        }
        try
        {
        	spec.setMaxConnections(1);
        }
        catch (NumberFormatException e)
        {
        }
        try 
		{
            spec.setMaxReferences(-1);
		}
		catch(NumberFormatException e)
		{
		}
        try
        {
        	spec.setTimerDelay(0);
        }
        catch(NumberFormatException e)
        {
        }
        try
		{
			Connection connection = 
				mConnectionFactory.getConnection(spec);
			mOpenConnections.add(connection);
			JcaBdeManager jcaBdeManager = new JcaBdeManager(connection);
            // The manager gets an empty connection point name because no stored connection point
            // is involved.
            return new BdeManager(jcaBdeManager,
                                  "",
                                  spec);
		} 
		catch (ResourceException e)
		{
			throw new BdeException("Connection creation failed",
								   e,
								   false);
		}
    }
    
    /**
     * Retrieve the ConnectionPointsManager
     * @return the ConnectionPointsManager
     */
    public ConnectionPointsManager getConnectionPointsManager()
    {
        return mConnectionFactory.getConnectionPointsManager();
    }
    
    /**
     * Get the location of the plugin
     * @return the location of the plugin
     */
    public static String getAbsolutePath() 
    {
	    URL     installUrl = sPlugin.getBundle().getEntry("/");
	    URL     resolvedUrl = null;   
	    
		try {
		    resolvedUrl = FileLocator.resolve(installUrl);
		} catch (IOException e) {
		    LOG.error(e);
		}         
	    String path = resolvedUrl.getPath();
	    // The first character is dropped below, which expects the OS path to start with a
	    // separator.
	    String absolutePath = new Path(path).makeAbsolute().toOSString();
	    //remove leading seperator
	    absolutePath = absolutePath.substring(1);
	    return absolutePath;
    }
    
    
    /**
     * Retrieve the connection factory
     * @return the connection factory 
     */
    public ConnectionFactoryImpl getConnectionFactory()
    {
        return mConnectionFactory;
    }
    
}
