package com.calnetra.client.mtom;

import java.util.UUID;

/**
* Represents an individual part from a multipart MIME message.
*/
public final class ParsedPart
{		
  public String contentId;
  public String contentType;
  public AttachmentStore store;
		
	/**
	 * Starts with a random id, which is replaced when a Content-Id header is read.
	 */
	public ParsedPart(AttachmentStore store)
	{
		this.contentId = UUID.randomUUID().toString();
		this.contentType = "application/octet-stream";
		this.store = store;
	}
}
