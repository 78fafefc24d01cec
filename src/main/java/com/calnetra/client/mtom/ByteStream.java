package com.calnetra.client.mtom;

/**
* Binary content of a message property: raw bytes to send, or a part read from a multipart MIME
* response. MtomSoapEnvelope writes it inline or as an attachment.
*/
public final class ByteStream
{
	public String contentType;
	public boolean inline;
	private Object value;

	/**
	 * Bytes to send. The content type defaults to octet-stream until changed.
	 */
	public ByteStream(byte[] data)
	{
		this.contentType = "application/octet-stream";
		this.value = data;
	}

	/**
	 * A part received in a multipart response; the content type is the part's own.
	 */
	public ByteStream(ParsedPart part)
	{
		this.contentType = part.contentType;
		this.value = part;
	}

	/**
	 * @return the byte[] or the ParsedPart this stream was built from
	 */
	public Object getValue()
	{
		return value;
	}
}
