/*
 * Maps the type named guid in the envelope's xsd namespace to java.util.UUID, in both directions,
 * once register has been called on a ksoap2 envelope.
 */
package com.teltator.mobisoins.service;

import java.io.IOException;
import java.util.UUID;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class GuidMarshal implements Marshal {
    @Override
    public final Object readInstance(XmlPullParser parser, String namespace, String name,
                                     PropertyInfo expected) throws IOException, XmlPullParserException {
        // UUID.fromString throws IllegalArgumentException on text that is not five
        // hyphen-separated hex groups, so a bad value stops the parse.
        return UUID.fromString(parser.nextText());
    }

    @Override
    public final void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(envelope.xsd, "guid", UUID.class, this);
    }

    @Override
    public final void writeInstance(XmlSerializer writer, Object instance) throws IOException {
        // Expects a UUID; toString gives the lowercase 8-4-4-4-12 hex form.
        writer.text(instance.toString());
    }
}
