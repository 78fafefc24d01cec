/*
 * Maps a file download response into a KvmSerializable object. The file content comes from the
 * FileByteStream element of the SOAP body, and the metadata (comment, file name, length, patient,
 * service, theme) comes from SOAP header elements found by name in the envelope. For
 * serialization, getPropertyCount, getProperty and getPropertyInfo describe the same seven
 * properties by index 0 to 6, so the three must stay in step. setProperty ignores its input, so
 * values come only from the constructor or from direct writes to the public fields.
 */
package com.teltator.mobisoins.entities;

import com.calnetra.client.mtom.ByteStream;
import com.calnetra.client.mtom.ParsedPart;
import com.teltator.mobisoins.service.SoapEnvelope2;
import com.teltator.mobisoins.service.SoapXmlUtils;

import java.io.Serializable;
import java.util.Hashtable;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class TeltatorRemoteFileInfo extends AttributeContainer implements Serializable, KvmSerializable {

    /**
     * Null when the body lacks FileByteStream or its value has an unhandled shape; getProperty
     * then makes the serializer skip the element.
     */
    public ByteStream FileByteStream;

    public String Comment;

    public String FileName;

    public Long Length;

    public String Patient;

    public String Service;

    public String Theme;

    public TeltatorRemoteFileInfo() {
        super();
    }

    /**
     * A null obj returns at once and leaves every field null, headers included. Otherwise obj must
     * be a SoapObject, or the casts below throw ClassCastException.
     */
    public TeltatorRemoteFileInfo(Object obj, SoapEnvelope2 envelope) {
        if (obj == null) {
            return;
        }

        AttributeContainer container = (AttributeContainer) obj;

        SoapObject soapObject = (SoapObject) container;
        if (soapObject.hasProperty("FileByteStream")) {
            Object property = soapObject.getProperty("FileByteStream");

            ByteStream stream = null;

            // The loop repeats only through the nested-SoapObject branch, which replaces property
            // with that object's first child. Every other branch ends in break, so wrappers are
            // peeled until base64 text, raw bytes or a multipart part is found. An empty nested
            // SoapObject or any other type reaches the final break with stream still null.
            while (stream == null) {
                if ((property != null) && (property.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive primitive = (SoapPrimitive) property;
                    if (primitive.toString() != null) {
                        // Text forms are base64-decoded into bytes, while a raw byte[] below is
                        // wrapped as is.
                        stream = new ByteStream(Base64.decode(primitive.toString()));
                    }

                    break;
                }

                if ((property != null) && (property.getClass().equals(String.class))) {
                    String text = (String) property;
                    if (text.toString() != null) {
                        stream = new ByteStream(Base64.decode(text.toString()));
                    }

                    break;
                }

                if ((property != null) && (property instanceof byte[])) {
                    byte[] buffer = (byte[]) property;
                    stream = new ByteStream(buffer);
                    break;
                }

                if ((property != null) && (property.getClass().equals(SoapObject.class))) {
                    SoapObject nested = (SoapObject) property;
                    if (nested.getPropertyCount() > 0) {
                        property = nested.getProperty(0);
                        continue;
                    }
                }

                // A multipart attachment arrives as a ParsedPart, and its content type is copied
                // so toString can report it.
                if (property instanceof ParsedPart) {
                    // multipart content
                    ParsedPart part = (ParsedPart) property;
                    stream = new ByteStream(part);
                    stream.contentType = part.contentType;
                    break;
                }

                break; /* unexpected */
            }
            this.FileByteStream = stream;
        }

        // Each header is looked up twice, once to test and once to convert, and the value from
        // elementToValue is turned into text with toString.
        if (SoapXmlUtils.findHeader("Comment", envelope) != null) {
            Object value = envelope.elementToValue(SoapXmlUtils.findHeader("Comment", envelope));
            this.Comment = value.toString();
        }

        if (SoapXmlUtils.findHeader("FileName", envelope) != null) {
            Object value = envelope.elementToValue(SoapXmlUtils.findHeader("FileName", envelope));
            this.FileName = value.toString();
        }

        if (SoapXmlUtils.findHeader("Length", envelope) != null) {
            Object value = envelope.elementToValue(SoapXmlUtils.findHeader("Length", envelope));
            // Length must be a decimal integer string; otherwise Long.valueOf throws
            // NumberFormatException and the constructor fails.
            this.Length = Long.valueOf(value.toString());
        }

        if (SoapXmlUtils.findHeader("Patient", envelope) != null) {
            Object value = envelope.elementToValue(SoapXmlUtils.findHeader("Patient", envelope));
            this.Patient = value.toString();
        }

        if (SoapXmlUtils.findHeader("Service", envelope) != null) {
            Object value = envelope.elementToValue(SoapXmlUtils.findHeader("Service", envelope));
            this.Service = value.toString();
        }

        if (SoapXmlUtils.findHeader("Theme", envelope) != null) {
            Object value = envelope.elementToValue(SoapXmlUtils.findHeader("Theme", envelope));
            this.Theme = value.toString();
        }
    }

    public Object getProperty(int propertyIndex) {
        switch (propertyIndex) {
            case 0:
                // A null stream maps to NullSkip, so the element is left out, while missing text
                // or length fields map to NullNilElement and are written as nil elements; indexes
                // outside 0 to 6 return null.
                return (FileByteStream != null) ? FileByteStream : SoapPrimitive.NullSkip;
            case 1:
                return (Comment != null) ? Comment : SoapPrimitive.NullNilElement;
            case 2:
                return (FileName != null) ? FileName : SoapPrimitive.NullNilElement;
            case 3:
                return (Length != null) ? Length : SoapPrimitive.NullNilElement;
            case 4:
                return (Patient != null) ? Patient : SoapPrimitive.NullNilElement;
            case 5:
                return (Service != null) ? Service : SoapPrimitive.NullNilElement;
            case 6:
                return (Theme != null) ? Theme : SoapPrimitive.NullNilElement;
        }
        return null;
    }

    public int getPropertyCount() {
        // Must equal the number of indexes handled in getProperty and getPropertyInfo.
        return 7;
    }

    /**
     * Ignores every write, so filling this object by index changes nothing; the SOAP constructor
     * reads the data instead.
     */
    public void setProperty(int arg0, Object arg1) {
    }

    @SuppressWarnings("rawtypes")
    public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
        switch (propertyIndex) {
            case 0:
                info.type = PropertyInfo.OBJECT_CLASS;
                info.name = "FileByteStream";
                info.namespace = "http://www.soins.example/ws/";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Comment";
                info.namespace = "http://www.soins.example/ws/";
                break;
            case 2:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "FileName";
                info.namespace = "http://www.soins.example/ws/";
                break;
            case 3:
                info.type = PropertyInfo.LONG_CLASS;
                info.name = "Length";
                info.namespace = "http://www.soins.example/ws/";
                break;
            case 4:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Patient";
                info.namespace = "http://www.soins.example/ws/";
                break;
            case 5:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Service";
                info.namespace = "http://www.soins.example/ws/";
                break;
            case 6:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Theme";
                info.namespace = "http://www.soins.example/ws/";
                break;
        }
    }

    public String getInnerText() {
        return null;
    }

    @Override
    public void setInnerText(String arg0) {
    }

    @Override
    public String toString() {
        // Reports only the stream's content type, which this class sets only for multipart parts;
        // with no stream it prints null.
        return String.format("TeltatorRemoteFileInfo : %s", (this.FileByteStream != null) ? this.FileByteStream.contentType : null);
    }
}
