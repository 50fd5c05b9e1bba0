/*
 * Fetches a resource over HTTP on a low-priority worker thread and buffers it as ints from 0 to
 * 255. load starts run on the worker, then polls every 100 ms on the calling thread, repainting
 * the screen, until the worker reports STATE_DONE, an error code appears or the timeout passes.
 * The two threads share state, errorCode, data and startTime through plain fields, with no other
 * handshake. After a successful load, readNext hands out the buffered bytes in order and release
 * drops them. progress and statusText report the current phase.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Worker-thread resource loader with timeout and progress tracking.
 *
 * The calling thread polls until the load finishes, an error occurs, or the
 * configured timeout elapses.
 */
public class StreamLoader implements Runnable
{
    public HttpConnection httpConn = null;
    public DataInputStream dataIn = null;

    public Thread worker;
    public int[] data;

    public String url;
    public String trace = "";

    public boolean waiting;
    public boolean finished;
    public boolean active;
    public int readPos;
    public long timeoutMs;
    public long elapsedMs;

    public int errorCode;
    public int state;
    public long startTime;

    /**
     * States rise in steps of 10 so that progress can add an error code from 0 to 4 without
     * overlap.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_OPEN = 10;
    public static final int STATE_STREAM = 20;
    public static final int STATE_READ = 30;
    public static final int STATE_DONE = 40;

    public static final int ERR_NONE = 0;
    public static final int ERR_TIMEOUT = 1;
    public static final int ERR_IO = 2;
    public static final int ERR_PARSE = 3;
    public static final int ERR_CLOSE = 4;
    public int expectedSize;

    /**
     * Counts polling rounds in load, each about 100 ms; load resets it to 0.
     */
    public int ticks = -200;

    /**
     * @param timeout     maximum wait in milliseconds
     * @param estimateLen expected buffer length
     */
    public StreamLoader(long timeout, int estimateLen)
    {
        timeoutMs = timeout;
        active = false;
        errorCode = ERR_NONE;
        expectedSize = estimateLen;
    }

    /**
     * Begin streaming from the given address.  Blocks until the data is read,
     * an error occurs or the timeout elapses.
     *
     * @param address full URI to fetch
     * @return true on success, false on timeout or error
     */
    public boolean load(String address)
    {
        ticks = 0;
        trace = "";
        state = STATE_IDLE;
        errorCode = ERR_NONE;
        url = address;
        // Starting buffer of the estimated size; the unknown-length path in run doubles it from
        // here, so it needs expectedSize above zero.
        data = new int[expectedSize];
        active = true;
        worker = new Thread(this);
        finished = false;
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
        // run also resets startTime at each phase, so the timeout counts from the latest phase
        // change rather than from this call.
        startTime = System.currentTimeMillis();
        waiting = true;
        boolean timedOut = false;

        while (!timedOut && errorCode == ERR_NONE && state != STATE_DONE)
        {
            ticks++;
            elapsedMs = System.currentTimeMillis() - startTime;

            if (elapsedMs > timeoutMs)
            {
                timedOut = true;
                errorCode = ERR_TIMEOUT;
            }

            // Repainting from the waiting thread lets the screen show progress while load blocks.
            PowerBabe.gameScreen.serviceRepaints();

            try
            {
                Thread.sleep(100);
            } catch (Exception e)
            {
            }
        }

        waiting = false;

        if (errorCode != ERR_NONE)
        {
            // On timeout the worker is not stopped; it keeps running and sets finished when it
            // ends.
            return false;
        }

        readPos = 0;
        return true;
    }

    /**
     * Read the next buffered value.  Returns -1 at end of stream.
     */
    public int readNext()
    {
        // Bytes are stored from 0 to 255, so -1 only signals the end of data, a released loader or
        // no buffer.
        if (active && data != null && readPos < data.length)
        {
            return data[readPos++];
        }
        return -1;
    }

    /**
     * Sum of the error code and the current load state.
     */
    public int progress()
    {
        // For example, a timeout during STATE_STREAM gives 20 + 1 = 21.
        return errorCode + state;
    }

    /** Deactivates the loader and drops the buffer. */
    public void release()
    {
        active = false;
        data = null;
        // The worker reference is dropped only once run has finished.
        if (finished)
        {
            worker = null;
            System.gc();
        }
    }

    /** Background thread body -- opens connection and streams data. */
    public void run()
    {
        try
        {
            startTime = System.currentTimeMillis();
            state = STATE_OPEN;
            httpConn = (HttpConnection) Connector.open(url, Connector.READ, true);

            // The polling thread may set ERR_TIMEOUT while Connector.open blocks; this check then
            // skips the later phases.
            if (errorCode == ERR_NONE)
            {
                startTime = System.currentTimeMillis();
                state = STATE_STREAM;
                dataIn = httpConn.openDataInputStream();

                if (errorCode == ERR_NONE)
                {
                    state = STATE_READ;
                    startTime = System.currentTimeMillis();
                    // HttpConnection.getLength returns -1 when the length is unknown, which sends
                    // the read down the byte-by-byte path.
                    int totalBytes = (int) httpConn.getLength();
                    if (totalBytes > 0)
                    {
                        int received = 0;
                        int chunk = 0;
                        byte[] rawBuf = new byte[totalBytes];
                        while (received != totalBytes && chunk != -1)
                        {
                            chunk = dataIn.read(rawBuf, received, totalBytes - received);
                            received += chunk;
                        }
                        data = new int[totalBytes];
                        for (chunk = 0; chunk < rawBuf.length; chunk++)
                        {
                            // Masking with 0xFF turns signed bytes into the range 0 to 255, so
                            // byte -1 becomes 255.
                            data[chunk] = rawBuf[chunk] & 0xFF;
                        }
                    } else
                    {
                        int idx = 0;
                        int b = 0;
                        while ((b = dataIn.read()) != -1)
                        {
                            // The buffer doubles when full and is trimmed to idx at the end: with
                            // expectedSize 4 and 9 bytes it grows 4, 8, 16 and ends at 9.
                            if (idx == data.length)
                                data = resize(data, idx * 2);
                            data[idx] = b;
                            idx++;
                        }
                        data = resize(data, idx);
                    }
                    // DONE is set only after data holds the full result, because load stops
                    // polling as soon as it sees DONE.
                    state = STATE_DONE;
                }
            }
        } catch (Exception ex)
        {
            // Any exception, including I/O failures, is reported as ERR_PARSE.
            errorCode = ERR_PARSE;
        } finally
        {
            closeStreams();
        }

        System.gc();
        // Set last, after the streams are closed, so release only drops the worker once it is
        // entirely done.
        finished = true;
    }

    private static int[] resize(int[] buffer, int size)
    {
        int[] resized = new int[size];
        // Copying the smaller of the two lengths lets the same helper both grow and shrink a
        // buffer.
        System.arraycopy(buffer, 0, resized, 0, Math.min(size, buffer.length));
        return resized;
    }

    private void closeStreams()
    {
        try
        {
            if (dataIn != null)
            {
                // trace records each successful close, input stream first and then connection; a
                // failing close sets ERR_CLOSE only if no earlier error is recorded.
                dataIn.close();
                System.gc();
                dataIn = null;
                trace += "in ";
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            if (errorCode == ERR_NONE)
                errorCode = ERR_CLOSE;
        }

        try
        {
            if (httpConn != null)
            {
                httpConn.close();
                System.gc();
                httpConn = null;
                trace += "con ";
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            if (errorCode == ERR_NONE)
                errorCode = ERR_CLOSE;
        }
    }

    /** Human-readable status string for the current load state. */
    public String statusText()
    {
        // An error outranks the state, so a timeout during STATE_READ shows the error text.
        if (errorCode != ERR_NONE)
        {
            return Strings.get("CON_ERROR");
        } else if (state == STATE_IDLE)
        {
            return "";
        } else if (state == STATE_OPEN)
        {
            return Strings.get("CON_OPEN");
        } else if (state == STATE_STREAM)
        {
            return Strings.get("CON_STREAM");
        } else if (state == STATE_READ)
        {
            return Strings.get("CON_READ");
        } else if (state == STATE_DONE)
        {
            return Strings.get("CON_DONE");
        }
        return "";
    }
}
