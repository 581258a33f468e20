package com.branerix.erpln.jca.connectivity.preferences;

import java.io.IOException;
import java.io.InputStream;

/**
 * Collects, on its own thread, all that a process writes to one of its streams
 */
class StreamReader extends Thread
{
    private InputStream mStream;
    private String mResult = "";

    StreamReader(InputStream stream)
    {
        mStream = stream;
    }

    public void run()
    {
        try
        {
            mResult = new String(mStream.readAllBytes());
        }
        catch (IOException e)
        {
            // the result stays empty
        }
    }

    String getResult()
    {
        return mResult;
    }
}
