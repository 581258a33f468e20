/*
 * Integration tests that drive BdeManager through JCAPlugin against the backend started by
 * PluginTestSupport. They cover record creation over a stored connection point and over directly
 * given settings, the error for an unknown method, recovery after the backend restarts, events
 * delivered to a BdeEventReceiver, and closing the receiver's port when the bundle stops.
 */
package com.branerix.erpln.jca.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.erpln.jca.bdeclient.BdeEventReceiver;
import com.branerix.erpln.jca.bdeclient.BdeException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.osgi.framework.Bundle;
import org.junit.Test;

public class BdeManagerIT extends PluginTestSupport
{
    private static void createTwoAndList(BdeManager manager, String bde) throws BdeException
    {
        // Create returns the record number that Show takes; List is checked only at its end, so
        // records created earlier on the same backend do not matter.
        String number = manager.execute(bde, "Create", "first");
        manager.execute(bde, "Create", "second");
        assertEquals("first", manager.execute(bde, "Show", number));
        assertTrue(manager.execute(bde, "List", "").endsWith("first\nsecond"));
    }

    @Test
    public void recordsThroughConnectionPoint() throws Exception
    {
        store(point("bde"));
        createTwoAndList(JCAPlugin.getDefault().getBdeManager("bde"), "BusinessPartner");
    }

    @Test
    public void recordsThroughAdHocConnection() throws Exception
    {
        // The connection settings are passed directly, with no stored connection point.
        BdeManager manager = JCAPlugin.getDefault().getBdeManager("socket", "localhost", sBackend.getPort(),
                                                                 "demo", "secret", "bse", 570, "bshell");
        createTwoAndList(manager, "SalesOrder");
    }

    @Test
    public void unknownMethodThrows() throws Exception
    {
        store(point("bde"));
        try
        {
            JCAPlugin.getDefault().getBdeManager("bde").execute("SalesOrder", "Delete", "1");
            fail();
        }
        catch (BdeException e)
        {
            assertEquals("Unknown method 'Delete' of BDE 'SalesOrder'", e.getMessage());
            // An ordinary backend error is not a handler crash, so execute does not ask the
            // plug-in to reinitialize the handler.
            assertFalse(e.isCausedByHandlerCrash());
        }
    }

    @Test
    public void handlerCrashGivesANewConnection() throws Exception
    {
        store(point("bde"));
        BdeManager manager = JCAPlugin.getDefault().getBdeManager("bde");
        // The restart drops the backend's handlers, so the manager's current connection no longer
        // works.
        restartBackend();
        try
        {
            manager.execute("SalesOrder", "List", "");
            fail();
        }
        catch (BdeException e)
        {
            // This call fails even though execute replaces the connection on a handler crash.
            assertTrue(e.isCausedByHandlerCrash());
        }
        // The same manager now works over the replaced connection; numbering is expected to start
        // again at 1 on the restarted backend.
        assertEquals("1", manager.execute("SalesOrder", "Create", "after the crash"));
    }

    @Test
    public void receiverGetsTheEventsSentToItsPort() throws Exception
    {
        int port = freePort();
        BdeEventReceiver receiver = JCAPlugin.getDefault().getBdeEventReceiver(port);
        try (Socket sender = new Socket(InetAddress.getLoopbackAddress(), port))
        {
            // Closing the socket at the end of the try ends the stream after the two lines.
            sender.getOutputStream().write("created 1\ncreated 2\n".getBytes());
        }
        assertEquals("created 1", receiver.receiveEvent(5000));
        assertEquals("created 2", receiver.receiveEvent(5000));
        // With nothing more sent, a 200 ms wait returns null.
        assertNull(receiver.receiveEvent(200));
    }

    @Test
    public void pluginStopClosesTrackedConnections() throws Exception
    {
        int port = freePort();
        JCAPlugin.getDefault().getBdeEventReceiver(port);
        Bundle bundle = JCAPlugin.getDefault().getBundle();
        // Stopping the bundle must close the receiver's listening socket, so a refused connection
        // passes; the finally block restarts the bundle for the tests that follow.
        bundle.stop();
        try
        {
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            fail("port " + port + " still open");
        }
        catch (IOException e)
        {
            // refused: the receiver's connection is closed
        }
        finally
        {
            bundle.start();
        }
    }

    private static int freePort() throws IOException
    {
        // Port 0 makes the operating system choose a free port; the socket is closed on return so
        // the receiver can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
}
