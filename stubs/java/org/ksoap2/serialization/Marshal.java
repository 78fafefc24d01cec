/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.serialization.Marshal (ksoap2
 * is not served by Maven). Reads and writes the text of one mapped XML type.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface Marshal {

    /**
     * Called on the element's start tag; must leave the parser on its end tag.
     */
    Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException;

    /**
     * Writes the content of the element; the start tag (and its xsi:type) is already written.
     */
    void writeInstance(XmlSerializer writer, Object instance) throws IOException;

    /**
     * Registers the mappings of this marshal with the envelope (addMapping).
     */
    void register(SoapSerializationEnvelope envelope);
}
