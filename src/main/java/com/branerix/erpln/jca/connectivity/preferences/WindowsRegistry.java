package com.branerix.erpln.jca.connectivity.preferences;

import com.branerix.erpln.jca.connectivity.JCAPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WindowsRegistry
{

  // String constants
  private static final String REGQUERY_UTIL = "util\\";
  private static final String REGQUERY_LOCAL = "reg.exe query ";
  private static final String REGSTR_TOKEN = "REG_SZ";
  private static final String BAAN_CLASSES = "Classes\\Baan";
  private static final String BAAN_BWC = "LocalServer32";
  private static final String CLASS_ID = "CLSID";
  private static final String END_INDEX = "HKEY";
  private static final String SOFTWARE_CLASSES_CMD = "\"HKLM\\SOFTWARE\\Classes";
  private static final String CLASS_ID_CMD = SOFTWARE_CLASSES_CMD + "\\CLSID";

  static Logger LOG = Logger.getLogger(JCAPreferencePage.class);

  /**
   * Get all local BWC and Automation servers.
   * 
   * @return a List of BaanWindowsConfiguration.
   */
  public static List<BaanWindowsConfiguration> getBaanApplicationCommands()
  {
    String regClasses = readRegistry(SOFTWARE_CLASSES_CMD);
    List<BaanWindowsConfiguration> baanErpClasses = new ArrayList<BaanWindowsConfiguration>();
    int index = 0;
    int endIndex = 0;

    // Scans the text output of reg.exe. index+8 skips the 8 characters of "Classes\", so the name
    // starts at "Baan" and runs, trimmed, to the next "HKEY" line; the next search starts from
    // there.
    index = regClasses.indexOf(BAAN_CLASSES); // find first Application
    while (index >= 0)
    {
      endIndex = regClasses.indexOf(END_INDEX,index);
      String clsName = regClasses.substring(index+8,endIndex).trim();
      String clsId = getClassID (clsName);
      String localServer = getLocalServer (clsId);
      // Classes whose LocalServer32 is not a bw.exe command with a .bwc file are skipped.
      if (localServer != null)
      {
        BaanWindowsConfiguration bwc = new BaanWindowsConfiguration (clsId,clsName,localServer);
        baanErpClasses.add(bwc);
      }
      index = regClasses.indexOf(BAAN_CLASSES, endIndex); // find next Application
    }

    return baanErpClasses;
  }

  /**
   * Reads the class ID of the Baan Application
   * 
   * @param aBaanApplication  Baan Application Name
   * @return                   The class ID of the baan application, or null if not found
   *
   */
  public static String getClassID(String aBaanApplication)
  {
    String classIdKey = SOFTWARE_CLASSES_CMD + "\\" + aBaanApplication + "\\" + CLASS_ID + "\\";
    return readRegistry(classIdKey, REGSTR_TOKEN );
  }

  /**
   * Get Local Server command for the Baan registry record with this Class Id.
   * Returns null for any Class Id that does not have BWC and Bw in the Local Server.
   * @param aClassID the class ID of the Baan application
   * @return the Local Server command, or null
   */
  public static String getLocalServer(String aClassID)
  {
    int bwc, bx;
    String localServerKey = CLASS_ID_CMD + "\\" + aClassID + "\\" + BAAN_BWC + "\\";
    String automationCommand = readRegistry(localServerKey, REGSTR_TOKEN  );
    if (automationCommand == null) { return null; }
    String commandLower = automationCommand.toLowerCase();
    // Matched on a lower-cased copy, so ".BWC" and "\BW.EXE" also qualify.
    bwc = commandLower.indexOf(".bwc"); // bw command should contain BWC file
    bx = commandLower.indexOf("\\bw.exe"); // bw command should contain \\bw.exe
    if (bwc == -1 || bx == -1 )
    {
      return null;
    }
    return automationCommand;
  }

  /**
   * Reads the Registry folder or key.
   * @param aKey, registry folder or key
   * @param aToken, (REG_SZ), registry value
   * @return registry value
    */
  public static String readRegistry(String aKey, String aToken)
  {
    // Tries the reg.exe under the plugin's util folder first and falls back to the one on the
    // system path only when the first run throws. If both fail, the result is "" and an error is
    // logged.
    String commandKey = REGQUERY_UTIL + REGQUERY_LOCAL + aKey;
    String processKey = JCAPlugin.getAbsolutePath() + commandKey;
    String result = executeCommand(processKey);
    if (null == result)
    {
    	processKey = REGQUERY_LOCAL + aKey;
    	result = executeCommand(processKey);

    	if (null == result)
    	{
    		result = "";
    		logRegistryReadError();
    	}
    }
    // Returns everything after the first occurrence of the token, trimmed, or null when the token
    // is absent.
    int p  = result.indexOf(aToken);
    if (p == -1) return null;
    return result.substring(p + aToken.length()).trim();

  }

  /**
   * Reads the registry key.
   * @param aKey, registry folder or key
   * @return the registry key
    */
  public static String readRegistry(String aKey)
  {
    String commandKey = REGQUERY_UTIL + REGQUERY_LOCAL + aKey;
    String processKey = JCAPlugin.getAbsolutePath() + commandKey;
    String result = executeCommand(processKey);

    if (null == result)
    {
		processKey = REGQUERY_LOCAL + aKey;
		result = executeCommand(processKey);

		if (null == result)
		{
			result = "";
			logRegistryReadError();
		}
    }
    return result;

  }

  public static String executeCommand(String aCommandKey)
  {

    Process process = null;
    try
    {
      // Runtime.exec(String) splits the command on whitespace.
      process = Runtime.getRuntime().exec(aCommandKey);
      // Read the process output in a separate thread
      StreamReader reader = new StreamReader(process.getInputStream());

      // The output is drained on its own thread while waitFor blocks, so a full pipe cannot stall
      // the child. join makes the collected text complete before it is read. The exit code is not
      // checked.
      reader.start();
      process.waitFor();
      reader.join();

      return reader.getResult();
    }

    catch (Exception e)
    {
      // Any failure yields null, which readRegistry takes as the signal to try the fallback.
      return null;
    }
    finally
    {
      // Releases the process and its streams, also when waiting was interrupted.
      if (process != null)
      {
        process.destroy();
      }
    }
  }
  
  private static void logRegistryReadError()
  {
	LOG.error("Could not read the BWC configuration file from the Windows Registry.");	  
  }

}
