/*
 * Stand-in for the ERP backend (not to be had): a plain server on a loopback port. It takes logons
 * of one user, runs a few DLL functions and BDE methods on what it is sent, and answers the
 * client program's startjcadaemon with the address where it takes connections. Each connection
 * runs in a handler of its own. Start: java backend.Backend PORT USER PASSWORD
 */
package backend;

import com.branerix.erpln.jca.ConnectionImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend implements Runnable
{
    private static final List<String> BDES = Arrays.asList("BusinessPartner", "SalesOrder");
    private static final Pattern START_DAEMON = Pattern.compile("startjcadaemon\\(1,([01])\\)");

    private final ServerSocket mServer;
    private final String mUser;
    private final String mPassword;
    private final Set<Socket> mHandlers = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> mRecords = new ConcurrentHashMap<>();
    private final Thread mAcceptor = new Thread(this, "backend");
    private volatile String mTrace;

    public Backend(int port, String user, String password) throws IOException
    {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mUser = user;
        mPassword = password;
        mAcceptor.start();
    }

    public static void main(String[] args) throws IOException
    {
        Backend backend = new Backend(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Backend stand-in on port " + backend.getPort());
    }

    public int getPort()
    {
        return mServer.getLocalPort();
    }

    /**
     * @return the trace flag of the last startjcadaemon call
     */
    public String getTrace()
    {
        return mTrace;
    }

    /**
     * Stops taking connections and ends every handler, as a backend that goes down.
     */
    public void stop() throws IOException, InterruptedException
    {
        mServer.close();
        // the port is free once the accepting thread has left
        mAcceptor.join();
        for (Socket handler : mHandlers)
        {
            handler.close();
        }
    }

    public void run()
    {
        try
        {
            while (true)
            {
                Socket socket = mServer.accept();
                mHandlers.add(socket);
                new Thread(() -> handle(socket), "handler").start();
            }
        }
        catch (IOException e)
        {
            // stopped
        }
    }

    private void handle(Socket socket)
    {
        boolean loggedOn = false;
        try (Socket s = socket)
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true)
            {
                String[] request = ConnectionImpl.read(in);
                try
                {
                    if (request[0].equals("logon"))
                    {
                        loggedOn = request[1].equals(mUser) && request[2].equals(mPassword);
                        if (!loggedOn)
                        {
                            throw new IllegalArgumentException("Logon refused for user '" + request[1] + "'");
                        }
                        System.out.println("Logon of " + request[1] + ", company " + request[7] + " " + request[6]);
                        ConnectionImpl.write(out, "OK");
                    }
                    else if (request[0].equals("exec"))
                    {
                        ConnectionImpl.write(out, "OK", exec(request[1], request[2], socket));
                    }
                    else if (!loggedOn)
                    {
                        throw new IllegalStateException("Not logged on");
                    }
                    else if (request[0].equals("dll"))
                    {
                        String[] values = Arrays.copyOfRange(request, 4, request.length);
                        String result = dll(request[1], request[2], request[3], values);
                        List<String> answer = new ArrayList<>(Arrays.asList("OK", result));
                        answer.addAll(Arrays.asList(values));
                        ConnectionImpl.write(out, answer.toArray(new String[0]));
                    }
                    else
                    {
                        ConnectionImpl.write(out, "OK", bde(request[1], request[2], request[3]));
                    }
                }
                catch (RuntimeException e)
                {
                    ConnectionImpl.write(out, "ERR", e.getMessage());
                }
            }
        }
        catch (IOException e)
        {
            // the client or the backend closed the connection
        }
        finally
        {
            mHandlers.remove(socket);
        }
    }

    /**
     * Runs a DLL function: mathlib.add sums its parameters; textlib.upper turns each parameter
     * to upper case in place and returns them joined.
     */
    private String dll(String dll, String function, String returnType, String[] values)
    {
        switch (dll + "." + function)
        {
            case "mathlib.add":
                double sum = 0;
                for (String value : values)
                {
                    sum += Double.parseDouble(value);
                }
                return returnType.equals("long") ? String.valueOf((long) sum) : String.valueOf(sum);
            case "textlib.upper":
                for (int i = 0; i < values.length; i++)
                {
                    values[i] = values[i].toUpperCase();
                }
                return String.join("", values);
            default:
                throw new IllegalArgumentException("Unknown function '" + function + "' in DLL '" + dll + "'");
        }
    }

    /**
     * Runs a BDE method on the BDE's records: Create keeps the request as a record and returns its
     * number, Show returns the record with the number requested, List returns all, a line each.
     */
    private String bde(String bde, String method, String request)
    {
        if (!BDES.contains(bde))
        {
            throw new IllegalArgumentException("Unknown BDE '" + bde + "'");
        }
        List<String> records = mRecords.computeIfAbsent(bde, name -> Collections.synchronizedList(new ArrayList<>()));
        switch (method)
        {
            case "Create":
                synchronized (records)
                {
                    records.add(request);
                    return String.valueOf(records.size());
                }
            case "Show":
                return records.get(Integer.parseInt(request) - 1);
            case "List":
                return String.join("\n", records);
            default:
                throw new IllegalArgumentException("Unknown method '" + method + "' of BDE '" + bde + "'");
        }
    }

    /**
     * Runs the client program's function call: startjcadaemon(1,TRACE) answers the URI where
     * this backend takes connections.
     */
    private String exec(String dll, String functionCall, Socket socket)
    {
        Matcher matcher = START_DAEMON.matcher(functionCall);
        if (!dll.equals("ottstppubapi") || !matcher.matches())
        {
            throw new IllegalArgumentException("Unknown function call '" + functionCall + "' in '" + dll + "'");
        }
        mTrace = matcher.group(1);
        System.out.println("startjcadaemon, trace " + mTrace);
        return "tcp://" + socket.getLocalAddress().getHostAddress() + ":" + getPort();
    }
}
