package com.calnetra.client.mtom;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a store of message attachment parts.
 *
 */
public interface AttachmentStore
{
	/**
	 * Parts are written here and read back later by the same content id.
	 */
	OutputStream createOutputStream(String contentId);
	InputStream openInputStream(String contentId);
}
