/*
 * Writes SOAP request bodies to a ksoap2 connection and unwraps multipart responses. send writes
 * either the plain serialized bytes at a fixed length or, for an MtomSoapEnvelope with MTOM on, a
 * chunked multipart/related body. That body has the XML as its first part and the envelope's
 * attachments as the later parts. parseResponse checks the response headers and, for
 * multipart/related, copies each part into the envelope's store and attachments table. It then
 * returns a stream over the root part, so cid references in that XML can be resolved from the
 * table.
 */
package com.calnetra.client.mtom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import com.calnetra.util.StreamCopier;
import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.stream.EntityState;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeTokenStream;
import org.apache.james.mime4j.stream.RawField;
import org.apache.james.mime4j.stream.RawFieldParser;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.ServiceConnection;

public final class MtomHelper
{
    public static void send(byte[] buffer, org.ksoap2.transport.ServiceConnection con, SoapEnvelope envelope) throws IOException
    {
    	if (envelope instanceof MtomSoapEnvelope)
    	{
    		MtomSoapEnvelope mtomEnvelope = (MtomSoapEnvelope) envelope;
			// Attachments can only travel as MIME parts, so an envelope holding any with MTOM off
			// is rejected before anything is sent; with MTOM off and no attachments it falls
			// through to the plain path below.
			if (mtomEnvelope.mtomMode == MtomSoapEnvelope.Off && mtomEnvelope.attachments.size() > 0)
				throw new IllegalArgumentException("To use attachments, you must turn on MTOM transfer by setting mtomMode to Manual or Automatic mode");
			else if (mtomEnvelope.mtomMode != MtomSoapEnvelope.Off)
			{
	    		// The body length is not known in advance because attachment streams are copied as
	    		// they are read, so chunked mode replaces the Content-Length used on the plain
	    		// path.
	    		con.setChunkedStreamingMode();
				
				con.setRequestProperty("Accept", envelope.version == SoapEnvelope.VER12 ? "application/soap+xml;charset=utf-8" : "text/xml;charset=utf-8, multipart/related,application/xop+xml");
				con.setRequestProperty("MIME-Version", "1.0");
				
				// Random values keep the boundary from appearing inside the content and give the
				// root part an id that the start parameter below points at.
				String boundary = "uuid:" + UUID.randomUUID().toString();
				String contentId = "<rootpart*" + UUID.randomUUID().toString() + "@client.example>";
				
				// start-info carries the SOAP content type of the root part, matching the type
				// written in that part's own header.
				con.setRequestProperty("Content-Type", "multipart/related; start=\"" + contentId + "\"; type=\"application/xop+xml\"; start-info=\"" + (envelope.version == SoapEnvelope.VER12 ? "application/soap+xml" : "text/xml") + "\"; boundary=\"" + boundary + "\"");
	    		
				OutputStream stream = con.openOutputStream();
				try
				{
					writeMultipartBody(stream, mtomEnvelope, buffer, boundary, contentId);
					stream.flush();
				}
				finally
				{
					stream.close();
				}
				
				return;
			}
    	}
    	
		// Used for non-MTOM envelopes and for an MtomSoapEnvelope with MTOM off and no
		// attachments; the whole buffer goes out in one write.
		con.setRequestProperty("Content-Length", "" + buffer.length);
		con.setFixedLengthStreamingMode(buffer.length);
		OutputStream stream = con.openOutputStream();
		try
		{
			stream.write(buffer, 0, buffer.length);
			stream.flush();
		}
		finally
		{
			stream.close();
		}
    }
    

    /**
     * write http multipart body
     */
	private static void writeMultipartBody(OutputStream outputStream, MtomSoapEnvelope envelope, byte[] body, String boundary, String contentId) throws IOException
	{	
		if (envelope.mtomMode != MtomSoapEnvelope.Off)
		{
			// write body
			String xmlBody;

			// Root part first: delimiter line, headers, blank line, then the serialized XML bytes
			// unchanged.
			xmlBody = "--" + boundary + "\r\n";
			xmlBody += "Content-Id: " + contentId + "\r\n";
			xmlBody += "Content-Type: application/xop+xml; charset=utf-8; type=\"" + (envelope.version == SoapEnvelope.VER12 ? "application/soap+xml" : "text/xml") + "\"\r\n";
			xmlBody += "Content-Transfer-Encoding: binary\r\n\r\n";

	        outputStream.write(xmlBody.getBytes("US-ASCII"));
	        outputStream.write(body, 0, body.length);
	        outputStream.write("\r\n".getBytes("US-ASCII"));
				
			// Keys and values come from the same unmodified Hashtable and are advanced together,
			// so each content id is paired with its own AttachmentPart.
			Enumeration keys = envelope.attachments.keys();
			Enumeration values = envelope.attachments.elements();

			while(keys.hasMoreElements())
			{
				// write attachment header
				String key = (String) keys.nextElement();
				AttachmentPart part = (AttachmentPart) values.nextElement();

				StringBuilder attachment = new StringBuilder();
				// The leading CRLF ends the previous part's content before the next delimiter
				// line.
				attachment.append("\r\n--" + boundary + "\r\n");
				attachment.append("Content-Id: <" + key + ">\r\n");
				attachment.append("Content-Type: " + (part.contentType == null ? "application/octet-stream" : part.contentType) + "\r\n");
				attachment.append("Content-Transfer-Encoding: binary\r\n\r\n");

				outputStream.write(attachment.toString().getBytes("US-ASCII"));
				
				// Write content
				byte[] buffer = new byte[2048];
				int count;
				
				// Copies in 2048-byte chunks until read returns no bytes; the attachment stream is
				// read once and is not closed here.
				do
				{
					count = part.content.read(buffer);
					
					if (count > 0)
					{
						outputStream.write(buffer, 0, count);					
					}
				}
				while (count > 0);
			}

			// The closing delimiter adds two dashes after the boundary to end the multipart body.
			outputStream.write(("\r\n--" + boundary + "--\r\n").getBytes("US-ASCII"));
		}	
		
		// Clearing after the write means a later send of the same envelope carries no stale
		// attachments; serializing again refills the table.
		envelope.attachments.clear();
	}
	
	/**
	 * Returns the input unchanged unless a Content-Type header, matched case-insensitively,
	 * contains multipart/related; in that case envelope must be an MtomSoapEnvelope, and the
	 * result reads the root part from its store.
	 */
	public static InputStream parseResponse (SoapEnvelope envelope, InputStream input, List headers) throws IOException
    {
		StringBuilder headerString = new StringBuilder();
		
		// need to know if it's possible multipart
		String multipartContentType = null;
		for (int i = 0; i < headers.size(); i++) 
		{
			HeaderProperty hp = (HeaderProperty)headers.get(i);

			// the content type contains the boundary sometime, need to parse it
			if (hp.getKey() != null && hp.getKey().equalsIgnoreCase("Content-Type") && hp.getValue().contains("multipart/related"))
			{
				multipartContentType = hp.getValue();
			}	
			headerString.append(hp.getKey() + ":" + hp.getValue() + "\r\n");
		}	
		
		if (multipartContentType != null)
			return unwrapMultipart(multipartContentType, input, (MtomSoapEnvelope) envelope); 
		else
			return input;
    }
    
	private static InputStream unwrapMultipart(String contentType, InputStream stream, MtomSoapEnvelope envelope) throws IOException
	{
        // now parse the content type
		String[] types = contentType.replace("multipart/related;", "").split(";|=");
        Hashtable table = new Hashtable();
        for (int i = 0; i < types.length - 1; i+=2)
            table.put(types[i].trim(), types[i+1].replace("\"", ""));

        // look for the start
        String start = null;
        if (table.containsKey("start"))
            start = (String) table.get("start");
        
        Hashtable _parsedAttachments = new Hashtable();
        ParsedPart rootPart = null;
        
        try
        {
	        MimeTokenStream mpr = new MimeTokenStream();
	        mpr.parseHeadless(stream, contentType);
	        
	        // index of the current part
	        int part = 0;
			ParsedPart attachment = null;
			EntityState eventType = mpr.getState();
					
			// A body-part start opens a new ParsedPart, a Content-Id field names it and may mark
			// it as root, and the body state stores its content and closes it.
			while(eventType != EntityState.T_END_OF_STREAM)
			{
				if (eventType == EntityState.T_START_BODYPART)
				{
					// create mimepart
					attachment = new ParsedPart(envelope.store);
				}
				else if (eventType == EntityState.T_FIELD)
				{
					Field messagePart = mpr.getField();
					
					if (attachment != null && messagePart.getName().equalsIgnoreCase("Content-Id"))
					{
						RawFieldParser parser = new RawFieldParser();
						RawField rawField = (RawField) messagePart;
						String id = parser.parseRawBody(rawField).getValue();
						
						// If it's the first part and we have no start info then it's the root
						// If not first but it matches the start info then it's the root
						if ((id == null && rootPart == null) || (id != null && id.equals(start)) || (start == null && part == 0))
                        {
                            rootPart = attachment;
                        }
                        else if (attachment.contentId != null)
                        {
                            _parsedAttachments.put(attachment.contentId, attachment);
                        }
						
						// Angle brackets are stripped so the id matches the bare cid: references
						// in the XML and the keys used by the store.
						attachment.contentId = id.replace("<", "").replace(">", "");
					}	
				}
				else if (eventType == EntityState.T_BODY)
				{
					attachment.contentType = mpr.getBodyDescriptor().getMimeType();
					// Every part, the root included, is registered under its id and its bytes
					// copied into the store, so MtomSoapEnvelope.parse can later resolve cid
					// references to these ParsedPart objects.
					envelope.attachments.put(attachment.contentId, attachment);
					
					// Write to store
					OutputStream outputStream = envelope.store.createOutputStream(attachment.contentId);
					StreamCopier.copy(mpr.getInputStream(), outputStream);
					
					// A part without a Content-Id field still becomes root when it is first and no
					// start parameter was given, since the field branch never ran for it.
					if (start == null && part == 0) rootPart = attachment;
					
					part++;
					attachment = null;
				}
				
				eventType = mpr.next();
			}
        }
        catch (MimeException e)
        {
        	e.printStackTrace();
        	// MIME parse errors reach callers as an IOException with the same message.
        	throw new IOException(e.getMessage());
        }
			
        // If no part was chosen as root, the original stream is returned as the response body.
        if (rootPart != null)
        {
			return envelope.store.openInputStream(rootPart.contentId);
        }
        
        return stream;
	}
}
