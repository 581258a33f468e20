package com.branerix.erpln.jca.connectivity.preferences;

import com.branerix.erpln.jca.connectivity.JCAPlugin;
import com.branerix.erpln.log.Log4jConfigurationManager;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * LoggingPreferencePage contains the user interface fields for the logging configuration.
 *
 */
public class LoggingPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage, SelectionListener {

	static Logger LOG = Logger.getLogger(JCAPreferencePage.class);
	/**
	 * Log file location directory field
	 */
	private DirectoryFieldEditor mLogFileLocationField;
	/**
	 * Log level radio button error mode
	 */
	private Button mLoglevelError;
	/**
	 * Log level radio button info mode
	 */
	private Button mLoglevelInfo;
	/**
	 * Log level radio button debug mode
	 */
	private Button mLoglevelDebug;
	/**
	 * Check box enabling the log file location field
	 */
	private Button mSelectLogfile;
	/**
	 * Group one - log file location field and check box
	 */
	private Group mGroup1;
	/**
	 * Manages the Log4j file.
	 */
	private Log4jConfigurationManager mLogManager;
	/**
	 * Absolute path of the Log4j config file
	 */
	private String mAbsolutePathLogConfigLocation = null;
	/**
	 * Log file location
	 */
	private String mLogFileLocation = "";
	/**
	 * Logging level
	 */
	private String mRootLogLevel = "";

	/**
	 * Constructor for PreferencePage.
	 */
	public LoggingPreferencePage() {
		super();
		setPreferenceStore(JCAPlugin.getDefault().getPreferenceStore());
		setDescription("Configure the log configuration for the Infor ERPLN Connectivity plug-in");
		noDefaultAndApplyButton();
		LOG.info("LoggingPreferencePage() : Constructor");
	}
	
	public void init(IWorkbench iWorkbench) {
		LOG.info("init()");

		// Load the contents of the configuration file into the Log4jConfigurationManager
		try {
			// If loading fails, mLogManager stays unset and both strings keep their "" defaults,
			// so setValues shows the location disabled and Error selected.
			mLogManager = new Log4jConfigurationManager("JcaPlugin",
					getLogConfigurationPath());
			mLogFileLocation = mLogManager.getLogFileLocation();
			// A null location becomes "" because setValues and isValid compare it against "" with
			// equals.
			if (mLogFileLocation == null){
				mLogFileLocation = "";
			}
			mRootLogLevel = mLogManager.getRootLogLevel();
		} catch(Exception e) {
			LOG.error("Exception occured during loading of the log4j configuration, " + e.getMessage());
		}

	}

	/**
	 * Returns the absolute path of the Log4j xml configuration file.
	 * @return absolute path to the Log4j.xml
	 */
	private String getLogConfigurationPath() {

		// The path is computed once and cached, so later calls, including the reload in performOk,
		// use the same path that init loaded.
		if (mAbsolutePathLogConfigLocation == null) {
			// The bundle's folder on disk: its location string ("initial@reference:file:../../")
			// may be a URL relative to the install area, which is not a path to the file.
			String bundleLocation = FileLocator.getBundleFileLocation(JCAPlugin.getDefault().getBundle())
					.get().getPath();

			// The bundle location may carry a prefix up to "@", and only the text after it is
			// used. With no "@", position is -1 and substring(position + 1) keeps the whole
			// string. For example, "x@/opt/jca/" gives "/opt/jca/log4j.xml" and "/opt/jca" gives
			// "/opt/jca/log4j.xml".
			int position = bundleLocation.indexOf("@");
			if (position != -1)
				mAbsolutePathLogConfigLocation = bundleLocation.substring(position + 1);
			else
				mAbsolutePathLogConfigLocation = bundleLocation;
			
			mAbsolutePathLogConfigLocation = mAbsolutePathLogConfigLocation.replace("\\", "/");

			if (mAbsolutePathLogConfigLocation.endsWith("/"))
				mAbsolutePathLogConfigLocation = mAbsolutePathLogConfigLocation + "log4j.xml";
			else
				mAbsolutePathLogConfigLocation = mAbsolutePathLogConfigLocation + "/log4j.xml";

		}
		
		return mAbsolutePathLogConfigLocation;

	}

	/**
	 * Creates and returns the SWT control for the customized body of this preference page.
	 */
	protected Control createContents(Composite iParent) {
		// Creates group 1 with direcory field editor and select button
		mGroup1 = createGroup(iParent, "Log file location", 3);

		// A DirectoryFieldEditor fills three columns (label, text, browse button), which is why
		// the group has three; the check box then wraps to its own row.
		mLogFileLocationField = new DirectoryFieldEditor("pathPreference",
				"&Location:", mGroup1);

		mSelectLogfile = new Button(mGroup1, SWT.CHECK);
		mSelectLogfile.setText("(System log file)");
		mSelectLogfile.addSelectionListener(this);

		// Creates group 2 with the Error, Info and Debug buttons
		Group group2 = createGroup(iParent, "Application log level", 1);

		Label loglevel = new Label(group2, SWT.NONE);
		loglevel.setText("(supported log levels)");

		mLoglevelError = new Button(group2, SWT.RADIO);
		mLoglevelError.setText("&Error");
		mLoglevelInfo = new Button(group2, SWT.RADIO);
		mLoglevelInfo.setText("&Info");
		mLoglevelDebug = new Button(group2, SWT.RADIO);
		mLoglevelDebug.setText("&Debug");
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.branerix.erpln.jca.connectivity.help.LoggingPreferencePage");

		// This must run after every widget above exists, because it sets their state directly.
		setValues();

		// Return a dummy Composite since we have been drawing the actual user interface components.
		return new Composite(iParent, SWT.NONE);
	}

	/**
	 * Returns a group corresponding to the given name and number of columns.
	 * @param iParent - SWT Parent
	 * @param iName - name of the group
	 * @param iNumColumns - number of columns in the group
	 * @return a Group corresponding to the name and the number of columns
	 */
	private Group createGroup(Composite iParent, String iName, int iNumColumns) {

		Group group = new Group(iParent, SWT.NONE);
		group.setText(iName);

		GridLayout layout = new GridLayout();
		layout.numColumns = iNumColumns;
		group.setLayout(layout);

		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;

		group.setLayoutData(data);

		return group;
	}

	/**
	 * Sets the SWT values according the mLogManager
	 */
	private void setValues() {

		// An empty stored location leaves the check box unchecked, matching the disabled field.
		if (mLogFileLocation.equals("")) {
			mLogFileLocationField.setEnabled(false, mGroup1);
		} else {
			mLogFileLocationField.setEnabled(true, mGroup1);
			mLogFileLocationField.setStringValue(mLogFileLocation);
			mSelectLogfile.setSelection(true);
		}

		// The level is matched case-insensitively; any other value, including "", falls through to
		// Error.
		if (mRootLogLevel.equalsIgnoreCase("info")) {
			mLoglevelInfo.setSelection(true);
		} else {
			if (mRootLogLevel.equalsIgnoreCase("debug")) {
				mLoglevelDebug.setSelection(true);
			} else {
				// Default selection if the value is not valid
				mLoglevelError.setSelection(true);
			}
		}

	}

	/**
	 * Validation method for the log file location. Make sure it ends with .log and is readable/writable.
	 * @return false when it is invalid & else true
	 */
	public boolean isValid() {
		// Only validate if we will enable the user interface component for the
		// log file location.
		if (mSelectLogfile.getSelection()) {

			// Check whether a log file location has been entered
			String fileLocation = mLogFileLocationField.getStringValue();

			if (fileLocation.equals("")) {
				setErrorMessage("Log file location required");
				return false;
			}

			File file = new File(fileLocation);

			if (file.exists()) {

				// endsWith is case-sensitive, so "app.LOG" is rejected.
				if (!fileLocation.endsWith(".log")) {
					setErrorMessage("Given 'Log file location' must end with the '.log' extension");
					return false;
				}

				if (!file.canRead()) {

					setErrorMessage("Given 'Log file location' can not be read");
					return false;
				}

				if (!file.canWrite()) {

					setErrorMessage("Given 'Log file location' is readOnly");
					return false;
				}

			} else {

				if (!fileLocation.endsWith(".log")) {
					setErrorMessage("Given 'Log file location' must end with the '.log' extension");
					return false;
				}

				// Check whether the absolute path has been given.
				if (!file.isAbsolute()) {

					setErrorMessage("Absolute path is necessary for 'log file location'");
					return false;
				}

				// Write access is probed by creating the file and deleting it again. If
				// createNewFile returns false, the file appeared in the meantime and is left
				// alone. An IOException, such as for a missing parent directory, rejects the
				// location.
				try {

					if (file.createNewFile()) {
						file.delete();
					}

				} catch (IOException e) {

					setErrorMessage("Cannot write file at given location");
					return false;

				}
			}
			// When everything is validated, set the error message to null.
			setErrorMessage(null);

		}

		return true;
	}

	/**
	 * Called when the OK button has been pushed. Persists the log configuration and returns
	 * true when the changes are saved else false.
	 */
	public boolean performOk() {

		// Validation is repeated here because nothing re-runs isValid while the user edits the
		// field.
		if (!isValid())
			return false;

		// Nothing can be saved when init could not load the configuration file.
		if (mLogManager == null) {
			setErrorMessage("The log configuration could not be loaded");
			return false;
		}

		// An unchecked box stores "" as the file location, the same value init treats as no file.
		if (mSelectLogfile.getSelection()) {

			String originalFile = mLogFileLocationField.getStringValue();

			// Replace the separator "\" by "/", otherwise the log4j Configurator cannot find the file.
			originalFile = originalFile.replace("\\", "/");
			
			mLogManager.setLogFileLocation(originalFile);
		} else
			mLogManager.setLogFileLocation("");

		if (mLoglevelError.getSelection())
			mLogManager.setRootLogLevel("ERROR");
		else if (mLoglevelInfo.getSelection())
			mLogManager.setRootLogLevel("INFO");
		else if (mLoglevelDebug.getSelection())
			mLogManager.setRootLogLevel("DEBUG");

		// The configuration is saved before it is applied. If saving fails, the page stays open
		// and the running log4j setup is unchanged.
		try {

			mLogManager.saveLog4jConfiguration();

		} catch(Exception e) {
			setErrorMessage(e.getMessage());
			return false;
		}

		// Reloads log4j from the file just written, using the cached path.
		DOMConfigurator.configure(getLogConfigurationPath());
		// Re-add the console appender, otherwise it will be lost in the process
		JCAPlugin.getDefault().addLog4jConsoleAppender();

		return true;
	}

	/**
	 * Called when a selection has occurred
	 */
	public void widgetSelected(SelectionEvent iEvent) {

		// Only the check box registers this listener; the field's enabled state follows its
		// selection.
		if (iEvent.widget == mSelectLogfile) {

			if (mSelectLogfile.getSelection()) {
				mLogFileLocationField.setEnabled(true, mGroup1);
			} else {
				mLogFileLocationField.setEnabled(false, mGroup1);
			}
		}

	}

	public void widgetDefaultSelected(SelectionEvent iEvent) {
	}

}
