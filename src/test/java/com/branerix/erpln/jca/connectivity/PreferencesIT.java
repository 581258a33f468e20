/*
 * Tests connection point preferences end to end: a field edited on JCAPreferencePage is read back
 * from the store and from a new page, a point shared with another keeps only its own company, and
 * the configuration files are listed from the Windows registry.
 */
package com.branerix.erpln.jca.connectivity;

import static org.junit.Assert.assertEquals;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.connectivity.preferences.BaanWindowsConfiguration;
import com.branerix.erpln.jca.connectivity.preferences.ConnectionPreferenceManager;
import com.branerix.erpln.jca.connectivity.preferences.JCAPreferencePage;
import com.branerix.erpln.jca.connectivity.preferences.WindowsRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class PreferencesIT extends PluginTestSupport
{
    private static List<Text> openPage(JCAPreferencePage page)
    {
        page.init(PlatformUI.getWorkbench());
        page.createControl(new Shell());
        // The combo is not a Text, so the fields come in KEYS order: index 1 is hostName and index
        // 2 is port.
        return find(page.getControl(), Text.class);
    }

    @Test
    public void pageStoresAndReadsBackAConnectionPoint()
    {
        store(point("page", "hostName", "backendhost"));
        JCAPreferencePage page = new JCAPreferencePage();
        List<Text> fields = openPage(page);
        assertEquals("backendhost", fields.get(1).getText());
        fields.get(2).setText("7777");
        // performOk first copies the edited field into the shown point, then writes every point to
        // the store.
        page.performOk();
        assertEquals("7777", new ConnectionPreferenceManager().getConnectionPointProperties("page").getPort());
        assertEquals("7777", openPage(new JCAPreferencePage()).get(2).getText());
    }

    @Test
    public void sharedPointTakesAllButItsCompanyFromTheOther() throws Exception
    {
        // The shared point's host name and password cannot work, so the successful call shows that
        // these settings come from "main".
        store(point("main"), point("shared", "sharedWith", "main", "hostName", "nowhere", "password", "wrong",
                                    "company", "200"));
        DllManager manager = JCAPlugin.getDefault().getDllManager("shared");
        assertEquals("42", add(manager, "40", "2"));
        ConnectionSpecImpl spec = (ConnectionSpecImpl) manager.getConnectionSpec();
        // The connection company 570 comes from "main"; the BDE manager company 200 comes from the
        // shared point.
        assertEquals(570, spec.getCompany());
        assertEquals(200, spec.getBdeManagerCompany());
    }

    @Test
    public void registryListsTheConfigurationFiles()
    {
        List<String> found = new ArrayList<String>();
        for (BaanWindowsConfiguration bwc : WindowsRegistry.getBaanApplicationCommands())
        {
            found.add(bwc.getClassName() + "=" + bwc.getConfigurationFile());
        }
        // "Test.BWC" keeps its case because getConfigurationFile lowercases only to search for
        // ".bwc"; the space in "Client Config" survives only when the command quotes the path.
        assertEquals(Arrays.asList("Baan.Development=C:\\Client Config\\development.bwc",
                                   "Baan.Production=C:\\Config\\production.bwc",
                                   "Baan.Test=D:\\Config\\Test.BWC"), found);
    }
}
