/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.serialization.MarshalBase64
 * (ksoap2 is not served by Maven). Maps xsd:base64Binary to byte[].
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.kobjects.base64.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalBase64 implements Marshal {

    public Object readInstance(XmlPullParser parser, String namespace, String name,
                               PropertyInfo expected) throws IOException, XmlPullParserException {
        return Base64.decode(parser.nextText());
    }

    public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
        writer.text(Base64.encode((byte[]) instance));
    }

    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(envelope.xsd, "base64Binary", byte[].class, this);
    }
}
