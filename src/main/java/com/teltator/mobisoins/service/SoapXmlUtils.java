/*
 * Converts objects into kdom Elements, finds received SOAP headers by name, and parses and formats
 * dateTime text. DateMarshal and toElement both format dates with isoDateFormat, so dates come out
 * the same way on both paths.
 */
package com.teltator.mobisoins.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public final class SoapXmlUtils {
    public static Element toElement(Object obj, String ns, String name) {
        Element elem = new Element().createElement(ns, name);

        if (obj == null) {
            return elem;
        }

        if (obj instanceof KvmSerializable) {
            KvmSerializable ks = (KvmSerializable) obj;

            // Example: a MobisoinsFault with message x gives one child, Message in the WsMobisoins
            // namespace, holding x; with no message its getProperty returns NullSkip and no child
            // is added.
            for (int i = 0; i < ks.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                ks.getPropertyInfo(i, new Hashtable(), info);
                Object val = ks.getProperty(i);

                if (val == null || val == SoapPrimitive.NullSkip || val == SoapPrimitive.NullNilElement) {
                    continue;
                }

                info.setValue(val);
                elem.addChild(Node.ELEMENT, toElement(info.getValue(), info.getNamespace(), info.getName()));
            }
        } else if (obj != null && obj != SoapPrimitive.NullSkip && obj != SoapPrimitive.NullNilElement) {
            String text = obj.toString();
            // Dates are written as UTC to the second with no zone suffix; any other value uses its
            // toString.
            if (obj instanceof Date) {
                Date d = (Date) obj;
                SimpleDateFormat formatter = isoDateFormat();
                text = formatter.format(d);
            }

            elem.addChild(Node.TEXT, text);
        }

        return elem;
    }

    /**
     * Matches on local name only, ignoring the namespace, and passes over headers with no
     * children; the first match wins, and null means there are no headers or no match.
     */
    public static Element findHeader(String name, SoapSerializationEnvelope envelope) {
        if (envelope.headerIn == null) {
            return null;
        }
        for (int i = 0; i < envelope.headerIn.length; i++) {
            Element elem = envelope.headerIn[i];
            if (elem.getName().equals(name) && elem.getChildCount() > 0) {
                return elem;
            }
        }
        return null;
    }

    public static Date parseDate(String date) {
        // Each pattern is tried in turn, the most precise first
        String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm",
                "yyyy-MM-dd"
        };

        // UTC applies to the patterns without an offset. parse(String) may stop before the end of
        // the text, so anything a pattern does not cover is ignored: seconds followed by an offset
        // but no fraction match the third pattern and are read as UTC. Null or unmatched text ends
        // as null.
        for (String pattern : formats) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                return formatter.parse(date);
            } catch (Exception e) {
                // try next pattern
            }
        }
        return null;
    }

    public static SimpleDateFormat isoDateFormat() {
        // A new instance on each call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }
}
