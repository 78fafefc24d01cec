/*
 * Plugs into a ksoap2 envelope so xsd dateTime elements are read and written as java.util.Date.
 * register must run on an envelope before it parses or serializes such values, and the pattern
 * work itself sits in SoapXmlUtils.
 */
package com.teltator.mobisoins.service;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Maps xsd "dateTime" to Date. Unparseable text is read as null rather than raising an error.
 * Writing drops milliseconds and uses UTC.
 */
public final class DateMarshal implements Marshal {
    @Override
    public final Object readInstance(XmlPullParser parser, String namespace, String name,
                                     PropertyInfo expected) throws IOException, XmlPullParserException {
        // nextText consumes the element's text and its end tag. A zone offset in the text is
        // honoured only when milliseconds come before it, since only the first parseDate pattern
        // has an offset.
        return SoapXmlUtils.parseDate(parser.nextText());
    }

    @Override
    public final void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(envelope.xsd, "dateTime", Date.class, this);
    }

    @Override
    public final void writeInstance(XmlSerializer writer, Object instance) throws IOException {
        // The output carries no zone suffix, so a reader has to take it as UTC, which is what
        // parseDate does with the matching pattern.
        SimpleDateFormat formatter = SoapXmlUtils.isoDateFormat();
        writer.text(formatter.format((Date) instance));
    }
}
