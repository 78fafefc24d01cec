package com.calnetra.client.mtom;

import java.io.InputStream;
import java.util.UUID;

/**
* Represents an attachment being added to the outgoing message.
*/
public final class AttachmentPart
{		
   public String contentId;
   public String contentType;
	public boolean inline;
	public InputStream content;
		
	/**
	 * Each part gets a random content id and defaults to octet-stream until changed.
	 */
	public AttachmentPart(InputStream data)
	{
   		this.contentId = UUID.randomUUID().toString();
   		this.contentType = "application/octet-stream";
		this.content = data;
	}
}
