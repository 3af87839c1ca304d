/*
 * Output stream filter that counts bytes as the upload body is written and, after each write,
 * reports the running count against the expected total through Result.progress with end false.
 */
package com.ralretro.android.clientAPI;

import android.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CountingOutputStream extends FilterOutputStream
{
    private long total;
    private long transferred;
    private final Result result;
    private final Session session;
    
    /**
     * Overridden so a block is forwarded in one call and counted once; FilterOutputStream's
     * default would write and report it byte by byte.
     */
    @Override
	public void write(byte[] b, int off, int len) throws IOException 
	{
		out.write(b, off, len);
		transferred += len;
		result.progress(false, null, transferred, total, session);
		// The percent is an integer and truncated: 512 of 2048 bytes logs 25 %.
		Log.d("RalretroAPIClient", "sessionUpload: " + transferred + " / " + total + " (" + (transferred * 100) / total  + " %)");
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
		transferred += 1;
		result.progress(false, null, transferred, total, session);
		Log.d("RalretroAPIClient", "sessionUpload: " + transferred + " / " + total + " (" + (transferred * 100) / total  + " %)");
	}

	public CountingOutputStream(final OutputStream out, long total, Result result, final Session session) 
    {
        super(out);
        this.result = result;
        this.session = session;
        this.total = total;
        transferred = 0;
    }
}
