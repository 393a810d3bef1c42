/*
 * Extends the Parse multipart entity to report upload progress and log each part as it is added.
 * writeTo wraps the output in a CountingOutputStream, which subtracts every written byte count
 * from a one-element array holding the bytes still expected and passes the counts to an IProgress
 * listener. The array is created on the first writeTo and shared with the stream, so both see the
 * same remaining count. addPart logs the part name with a preview: up to 512 characters of a
 * string body, the file path of a file body, or the body's string form otherwise.
 */
package com.evmedex.streetbee.webapi;

import android.util.Log;

import com.parse.entity.mime.HttpMultipartMode;
import com.parse.entity.mime.MultipartEntity;
import com.parse.entity.mime.content.ContentBody;
import com.parse.entity.mime.content.FileBody;
import com.parse.entity.mime.content.StringBody;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class MyMultipartEntity extends MultipartEntity {
	private final IProgress mListener;

    public MyMultipartEntity(final IProgress listener) {
        super();
        mListener = listener;
    }

    public MyMultipartEntity(final HttpMultipartMode mode, IProgress listener) {
        super(mode);
        mListener = listener;
    }

    public MyMultipartEntity(HttpMultipartMode mode, final String boundary,
            final Charset charset, final IProgress listener) {
        super(mode, boundary, charset);
        mListener = listener;
    }
    
    /**
	 * Bytes still to be written, shared with the counting stream.
	 */
	private long[] mContentLength;
    
    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
    	if (mContentLength == null) {
    		mContentLength = new long[1];
    		mContentLength[0] = getContentLength();
    	}
        super.writeTo(new CountingOutputStream(outstream, mContentLength, mListener));
    }
    
    @Override
    public void addPart(String name, ContentBody contentBody) {
        super.addPart(name, contentBody);
        if (contentBody instanceof StringBody) {
			final char[] target = new char[512];
			int r = 0;
			try {
				// One read fills at most 512 chars and returns -1 at end of stream, which Math.max
				// below turns into an empty preview.
				r = ((StringBody) contentBody).getReader().read(target);
			} catch (IOException e) {
				e.printStackTrace();
			}
			android.util.Log.v("MultipartEntity", "part " + name + ": " + new String(target, 0, Math.max(r, 0)));
		} else if (contentBody instanceof FileBody){
			android.util.Log.v("MultipartEntity", "part " + name + ": " + ((FileBody)contentBody).getFile().getPath());
		} else {
			android.util.Log.v("MultipartEntity", "part " + name + ": " + contentBody);
		}
    }

	public static class CountingOutputStream extends FilterOutputStream {

	    private final IProgress listener;
	    private final long[] contentLength;

		public CountingOutputStream(final OutputStream out, long[] contentLength, final IProgress listener) {
	        super(out);
	        this.listener = listener;
	        this.contentLength = contentLength;
		}

		public void write(final byte[] b, int off, int len) throws IOException {
		    out.write(b, off, len);
		    increment(len);
		}

		public void write(final int b) throws IOException {
		    out.write(b);
		    increment(1);
		}

		private void increment(int read) {
			if (listener != null) {
				// Once the counter is at or below zero, writes are only logged and subtracted,
				// never reported.
				if (contentLength[0] <= 0) {
					Log.v("MultipartEntity", "contentLength " + contentLength[0] + " read " + read + " miss");
					contentLength[0] -= read;
				} else {
					contentLength[0] -= read;
					// A write that crosses zero reports only the bytes that were still expected:
					// with 100 left and a 150-byte write the counter becomes -50, and 150 + (-50)
					// = 100 is reported.
					if (contentLength[0] >= 0) {
						listener.increment(read);
					} else {
						listener.increment((int) (read + contentLength[0]));
					}
				}
			}
		}
	}

	public interface IProgress {
		void increment(int progress);
	}
}
