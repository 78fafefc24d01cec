package com.calnetra.client.mtom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MtomSoapEnvelope extends org.ksoap2.serialization.SoapSerializationEnvelope
{
	/**
	 * Any mode other than Off turns on attachment output. Manual also lets raw byte arrays and
	 * streams become attachments.
	 */
	public static final int Manual = 2;
	public static final int Off = 0;

	/**
	 * Maps each content id to its part. It is filled while writing outgoing parts and while
	 * unwrapping a multipart response, and cleared once a multipart request body has been written.
	 */
	public Hashtable attachments = new Hashtable();
	AttachmentStore store = new InMemoryAttachmentStore();

	public int mtomMode = MtomSoapEnvelope.Off;
	/**
	 * Byte arrays shorter than this stay inline through the base envelope. With 0, every array
	 * becomes an attachment.
	 */
	public int minAttachmentSize = 0;
	/**
	 * 2 selects SOAP 1.2; any other value keeps the version of the constructor (1.1). Applied
	 * when the envelope is written, before the transport picks the content type.
	 */
	public int soapVersion;

	/**
	 * Creates an envelope using SOAP 1.1 and registers base64 marshalling.
	 */
	public MtomSoapEnvelope()
	{
		super(SoapEnvelope.VER11);

		MarshalBase64 marshal = new MarshalBase64();
		marshal.register(this);
	}


	public void write(XmlSerializer writer) throws IOException
	{
		if (soapVersion == 2)
		{
			version = SoapEnvelope.VER12;
			env = SoapEnvelope.ENV2003;
			enc = SoapEnvelope.ENC2003;
		}
		super.write(writer);
	}

	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// References are resolved only after the base parse, so the hrefs read from the body can
		// be matched against the parts already held in attachments.
		super.parse(parser);
		
		Enumeration keys = attachments.keys();
		
		while (keys.hasMoreElements())
		{	
			String key = (String) keys.nextElement();
			resolveReference(key, attachments.get(key));
		}
	}

    /**
     * Retrieves the id from a href.
     * 
     * @param href the reference
     * @return the id
     */
    public String getIdFromHref(String href) {
    	String trimmed = href.trim();
    	// An href such as "cid:abc" yields "abc", because the prefix and its colon are dropped.
    	// Other forms go to the base lookup.
    	if (trimmed.substring(0, 3).equalsIgnoreCase("cid")) {
    		return trimmed.substring(4);
    	}
        return super.getIdFromHref(trimmed);
    }

    private boolean writeStreamAttachment(XmlSerializer writer, InputStream stream, boolean inline, String contentType) throws IOException
	{
		if (mtomMode!= Off)
		{
			AttachmentPart part = new AttachmentPart(stream);
			part.inline = inline;
			part.contentType = contentType;
			writeAttachmentPart(writer, part);
		}
		
		return true;
	}
	
	private boolean writeBytesAttachment(XmlSerializer writer, byte[] bytes, boolean inline, String contentType) throws IOException
	{
		if (bytes.length >= minAttachmentSize && mtomMode != Off)
		{
			AttachmentPart part = new AttachmentPart(new ByteArrayInputStream(bytes));
			part.inline = inline;
			part.contentType = contentType;
			writeAttachmentPart(writer, part);
			
			return true;
		}	
		
		return false;
	}
	
	public void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException
	{
		// With MTOM off, a ByteStream is unwrapped to its raw value and the property type is
		// updated, so the base envelope serializes it as plain content.
		if ((obj instanceof ByteStream) && mtomMode == Off)
		{
			obj = ((ByteStream) obj).getValue();
			type.type = obj.getClass();
		}
		super.writeProperty(writer, obj, type);
	}
	
	public void writeElement(XmlSerializer writer, Object element, PropertyInfo type, Object anyType) throws IOException
	{
		if (element instanceof ByteStream)
		{
			ByteStream byteStream = (ByteStream) element;
			Object attachment = byteStream.getValue();
			
			if (attachment instanceof InputStream)
			{
				writeStreamAttachment(writer, (InputStream) attachment, byteStream.inline, byteStream.contentType);
			}	
			else if  (attachment instanceof byte[])
			{
				// Bytes not sent as an attachment (MTOM off, or below minAttachmentSize) go inline, through the base64 marshal.
				if (writeBytesAttachment(writer, (byte[]) attachment, byteStream.inline, byteStream.contentType)) return;
				super.writeElement(writer, attachment, type, getInfo(null, attachment)[3]);
			} else if	(attachment instanceof AttachmentPart)
			{
				writeAttachmentPart(writer, (AttachmentPart) attachment);
			}	
		}
		else if (mtomMode != Off)
		{
			if (element instanceof AttachmentPart)
			{
				writeAttachmentPart(writer, (AttachmentPart) element);
				return;
			}	
			else if (element instanceof byte[] && mtomMode == Manual)
			{
				// A false return means the array is below minAttachmentSize, and it falls through
				// to the base writer.
				if (writeBytesAttachment(writer, (byte[]) element, false, null)) return;
			}	
			else if (element instanceof InputStream && mtomMode == Manual)
			{
				writeStreamAttachment(writer, (InputStream) element, false, null);
				return;
			}
			
			super.writeElement(writer, element, type, anyType);
		}
		else
		{
			super.writeElement(writer, element, type, anyType);
		}
	}
	
	private void writeAttachmentPart(XmlSerializer writer, AttachmentPart attachment) throws IOException
	{
		// Add to attachments
		if (!attachments.containsKey(attachment.contentId))
		{
			// A part already registered under this id keeps its first entry.
			attachments.put(attachment.contentId, attachment);
		}	
        
        // Inline parts write the cid reference as element text. Others write an xop:Include
        // element that points at the part.
        if (attachment.inline)
		{
        	writer.text("cid:" + attachment.contentId);
		}
		else
		{
			writer.startTag("http://www.w3.org/2004/08/xop/include", "Include");
			writer.attribute("", "href", "cid:" + attachment.contentId);
			writer.endTag("http://www.w3.org/2004/08/xop/include", "Include");
		}
	}
}
