/*
 * Wraps the upload's FileEntity so the body is written through a CountingOutputStream whose total
 * is the file's content length, giving the upload its progress reports.
 */
package com.ralretro.android.clientAPI;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;
import org.apache.http.entity.HttpEntityWrapper;

// For ClientAPI.sessionUploadVideo()

class HttpProgressEntity extends HttpEntityWrapper
{
    private final Result result;
    private final Session session;
	
	public HttpProgressEntity(FileEntity fileEntity, final Result result, final Session session)
	{
		super(fileEntity);
		this.result = result;
		this.session = session;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException
	{
		Log.d("RalretroAPIClient", "HttpProgressEntity.writeTo");
		// Only the stream changes; the wrapped entity still writes the content.
		super.writeTo(new CountingOutputStream(out, wrappedEntity.getContentLength(), this.result, this.session));
	}

}
