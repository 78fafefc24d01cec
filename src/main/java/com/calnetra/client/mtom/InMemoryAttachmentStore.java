/*
 * Keeps each attachment's bytes in memory: createOutputStream registers a fresh buffer under a
 * content id, and openInputStream later returns a reader over a copy of whatever was written to
 * it.
 */
package com.calnetra.client.mtom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Implements <code>AttachmentStore</code> using Java in memory streams.
 *
 */
public final class InMemoryAttachmentStore implements AttachmentStore
{
	public Hashtable streams = new Hashtable();

	public final OutputStream createOutputStream(String contentId)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// A repeated content id replaces the earlier buffer.
		streams.put(contentId, os);
		
		return os;
	}

	public final InputStream openInputStream(String contentId)
	{
		// Expects createOutputStream to have been called for this id first.
		ByteArrayOutputStream os = (ByteArrayOutputStream) streams.get(contentId);
		return new ByteArrayInputStream(os.toByteArray());
	}
}
