/*
 * Tests LoggingPreferencePage and JCAPlugin's console logging against the plug-in's log4j.xml:
 * saving a level and a log file location, refusing to save without a configuration, rejecting a
 * relative path, and showing log lines in a console. Tests that change log4j.xml, or move it
 * aside, put it back in finally, and the first one also reconfigures log4j from it, so later tests
 * run with the same logging setup.
 */
package com.branerix.erpln.jca.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.jca.connectivity.preferences.LoggingPreferencePage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.junit.Test;

public class LoggingIT
{
    private static LoggingPreferencePage openPage()
    {
        // Builds the page as the workbench does: init first, then createControl on a new Shell.
        LoggingPreferencePage page = new LoggingPreferencePage();
        page.init(PlatformUI.getWorkbench());
        page.createControl(new Shell());
        return page;
    }

    private static Button button(LoggingPreferencePage page, String text)
    {
        // Matches the exact button text, mnemonic "&" included; the AssertionError names the text
        // that was not found.
        for (Button button : PluginTestSupport.find(page.getControl(), Button.class))
        {
            if (button.getText().equals(text))
            {
                return button;
            }
        }
        throw new AssertionError(text);
    }

    private static Path configFile() throws Exception
    {
        // FileLocator.toFileURL gives a file URL for the bundle entry, so log4j.xml can be read
        // and written as a path.
        return Paths.get(FileLocator.toFileURL(JCAPlugin.getDefault().getBundle().getEntry("log4j.xml")).getPath());
    }

    private static Text location(LoggingPreferencePage page)
    {
        // The location field is taken to be the first Text in the page's widget order.
        return PluginTestSupport.find(page.getControl(), Text.class).get(0);
    }

    @Test
    public void pageSavesLevelAndLocation() throws Exception
    {
        Path config = configFile();
        byte[] original = Files.readAllBytes(config);
        File log = File.createTempFile("jca", ".log");
        try
        {
            LoggingPreferencePage page = openPage();
            // setSelection changes state without sending selection events, so these tests depend
            // on the page reading the widgets when performOk runs.
            button(page, "(System log file)").setSelection(true);
            location(page).setText(log.getPath());
            // Info is cleared by hand so that Debug is the only level selected.
            button(page, "&Info").setSelection(false);
            button(page, "&Debug").setSelection(true);
            assertTrue(page.performOk());
            assertTrue(new String(Files.readAllBytes(config)).contains(log.getPath()));
            // The debug line reaching the file shows that log4j was reconfigured with the saved
            // level and location.
            Logger.getLogger(LoggingIT.class).debug("a debug line");
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains("a debug line"));
            // A fresh page must read the saved location and level back from the configuration.
            page = openPage();
            assertEquals(log.getPath(), location(page).getText());
            assertTrue(button(page, "&Debug").getSelection());
        }
        finally
        {
            // Restoring the bytes and reconfiguring log4j brings back the original logging for
            // later tests.
            Files.write(config, original);
            DOMConfigurator.configure(config.toString());
            log.delete();
        }
    }

    @Test
    public void missingConfigurationIsNotSaved() throws Exception
    {
        Path config = configFile();
        Path moved = config.resolveSibling("log4j.xml.moved");
        // With the file moved aside, the page cannot load its configuration.
        Files.move(config, moved);
        try
        {
            LoggingPreferencePage page = openPage();
            assertFalse(page.performOk());
            assertEquals("The log configuration could not be loaded", page.getErrorMessage());
            // A failed save must not create a new log4j.xml.
            assertFalse(Files.exists(config));
        }
        finally
        {
            Files.move(moved, config);
        }
    }

    @Test
    public void relativeLocationIsRefused()
    {
        LoggingPreferencePage page = openPage();
        button(page, "(System log file)").setSelection(true);
        // A relative name is rejected as soon as it is set, without calling performOk.
        location(page).setText("jca.log");
        assertFalse(page.isValid());
        assertEquals("Absolute path is necessary for 'log file location'", page.getErrorMessage());
    }

    @Test
    public void consoleShowsTheLogWithConsoleLogging()
    {
        // addLog4jConsoleAppender reads this property; it is cleared in finally so later tests run
        // without console logging.
        System.setProperty("CONSOLE_LOGGING", "ON");
        try
        {
            JCAPlugin.getDefault().addLog4jConsoleAppender();
            Logger.getLogger(LoggingIT.class).error("to the console");
            // The console text may appear only after queued UI work runs, so the loop dispatches
            // events for up to 5 seconds until it appears.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end && !consoleText().contains("to the console"))
            {
                Display.getCurrent().readAndDispatch();
            }
            // The line is expected as level, short logger name in brackets, then the message.
            assertTrue(consoleText().contains("ERROR [LoggingIT] to the console"));
        }
        finally
        {
            System.clearProperty("CONSOLE_LOGGING");
        }
    }

    private static String consoleText()
    {
        StringBuilder text = new StringBuilder();
        // Text from every MessageConsole is joined, since the appender's console is not looked up
        // by name.
        for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
        {
            if (console instanceof MessageConsole)
            {
                text.append(((MessageConsole) console).getDocument().get());
            }
        }
        return text.toString();
    }
}
