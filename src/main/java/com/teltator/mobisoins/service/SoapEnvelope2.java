/*
 * Serializes and deserializes the service's DataContract-style messages on top of
 * DotNetSerializationEnvelope. Writing gives each IdentifiableObject a generated Id the first time
 * and writes later occurrences as a Ref to it, and adds an xsi:type hint unless implicit typing
 * makes it unnecessary, naming the type from knownTypes when the class is listed there. Reading
 * goes the other way: findChildObject and elementToValue turn kdom Elements into SoapObject or
 * SoapPrimitive values, and wrapValue turns those into typed objects, resolving Ref attributes
 * through idObjects and knownTypes. objectIds and idObjects are inherited maps held by the
 * envelope.
 */
package com.teltator.mobisoins.service;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import com.calnetra.client.serialization.DotNetSerializationEnvelope;
import com.wsdl.runtime.serialization.IdentifiableObject;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.AttributeInfo;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope2 extends DotNetSerializationEnvelope {
    /**
     * Keys are a namespace and a local type name joined by ^^. Writing searches it by exact class
     * for a type hint, reading looks up by key to pick the class, and subclasses of a listed class
     * do not match.
     */
    static HashMap<String, Class> knownTypes;

    static {
        knownTypes = new HashMap<>();
        knownTypes.put("http://schemas.datacontract.org/2004/07/System.ServiceModel.Security^^MessageSecurityException",
                MessageSecurityFault.class);
        knownTypes.put("http://schemas.datacontract.org/2004/07/System.ServiceModel^^CommunicationException", SoapRecord.class);
        knownTypes.put("http://schemas.datacontract.org/2004/07/System^^SystemException", SystemFault.class);
        knownTypes.put("http://schemas.datacontract.org/2004/07/System^^Exception", BaseFault.class);
        knownTypes.put("http://schemas.datacontract.org/2004/07/WsMobisoins^^MobisoinsException", MobisoinsFault.class);
    }

    public SoapEnvelope2() {
        // The byte argument is not read.
        this((byte) 0);
    }

    public SoapEnvelope2(byte ignored) {
        // With implicitTypes set, writeProperty leaves out the type hints it can skip, as listed
        // further down.
        implicitTypes = true;
        setAddAdornments(false);
        // Date, UUID and floating-point values need their marshals registered before the envelope
        // writes or parses them, so they are added at construction.
        new GuidMarshal().register(this);
        new DateMarshal().register(this);
        new MarshalFloat().register(this);
    }

    @Override
    public void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
        // Null and the nil marker become xsi:nil for SOAP 1.2 (VER12) or above, otherwise
        // xsi:null, with no content.
        if (obj == null || obj == SoapPrimitive.NullNilElement) {
            writer.attribute(xsi, version >= VER12 ? "nil" : "null", "true");
            return;
        }

        // An object already written is emitted as a reference to its id
        boolean skip = false;
        if (obj != null && obj != SoapPrimitive.NullNilElement) {
            // Only IdentifiableObject instances are recorded in objectIds; any other object is
            // written in full each time it occurs.
            if (!objectIds.containsKey(obj)) {
                if (obj instanceof IdentifiableObject) {
                    // Ids count up from the map size: the first recorded object gets i1, the third
                    // gets i3.
                    String objId = String.format("i%d", objectIds.size() + 1);
                    objectIds.put(obj, objId);
                    writer.attribute("http://schemas.microsoft.com/2003/10/Serialization/",
                            "Id",
                            objId);
                }
            } else {
                // A reference carries only the Ref attribute, with no type hint and no content.
                skip = true;
                String objId = objectIds.get(obj);
                writer.attribute("http://schemas.microsoft.com/2003/10/Serialization/",
                        "Ref",
                        objId);
            }
        } else {
            skip = true;
            writer.attribute(xsi, version >= VER12 ? "nil" : "null", "true");
        }

        if (skip) {
            return;
        }

        // When the property is multiRef or getInfo fills slot 2, the base envelope's writeProperty
        // handles it; otherwise a type hint may be added and writeElement writes the content using
        // slot 3.
        Object[] qName = getInfo(null, obj);
        if (type.multiRef || qName[2] != null) {
            super.writeProperty(writer, obj, type);
        } else {
            // Example: a String for a String property gets no hint, while a MobisoinsFault for a
            // property declared as BaseFault gets one, as the classes differ.
            if (implicitTypes && (
                    (obj.getClass() == type.type) ||
                            (obj instanceof Vector) ||
                            (type.type == String.class))
                    ) {
                // No type hint needed
            } else {
                String typeHint = null;
                // A listed class wins over the declared type. For MobisoinsFault the key splits
                // into the WsMobisoins namespace and MobisoinsException, giving xsi:type
                // prefix:MobisoinsException.
                for (Map.Entry<String, Class> entry : knownTypes.entrySet()) {
                    if (obj.getClass().equals(entry.getValue())) {
                        typeHint = entry.getKey();
                        break;
                    }
                }
                if (typeHint != null) {
                    String[] parts = typeHint.split("\\^\\^");
                    // getPrefix with true declares a new prefix when the namespace has none in
                    // scope yet.
                    String prefix = writer.getPrefix(parts[0], true);
                    writer.attribute(xsi, "type", String.format("%s:%s", prefix, parts[1]));
                } else {
                    String ns = xsd;

                    // A declared type given as a name string is either namespace^^name, which uses
                    // that namespace, or a bare name placed in the xsd namespace.
                    if (type.type instanceof String) {
                        ns = writer.getPrefix(ns, true);
                        String name = (String) type.type;
                        String[] parts = name.split("\\^\\^");
                        if (parts.length == 2) {
                            ns = writer.getPrefix(parts[0], true);
                            name = parts[1];
                        }
                        writer.attribute(xsi, "type", String.format("%s:%s", ns, name));
                    } else {
                        // Otherwise the hint uses the value's simple class name, not the declared
                        // type's, in the property's namespace.
                        ns = writer.getPrefix(type.namespace, true);
                        writer.attribute(xsi, "type", String.format("%s:%s", ns, obj.getClass().getSimpleName()));
                    }
                }
            }

            writeElement(writer, obj, type, qName[3]);
        }
    }

    /**
     * Looks for the first child of parentElem with the given namespace and name; the result is
     * null when there is none or when the conversion fails.
     */
    public final SoapObject findChildObject(final Element parentElem, final String childNS, final String childName) {
        int idx = parentElem.indexOf(childNS, childName, 0);
        if (idx >= 0) {
            return elementToSoapObject(parentElem.getElement(idx));
        }
        return null;
    }

    private SoapObject elementToSoapObject(Element element) {
        try {
            // The element is written out to text and parsed again so that the inherited
            // readSerializable, which reads from a pull parser, can build the SoapObject.
            XmlSerializer writer = XmlPullParserFactory.newInstance().newSerializer();
            StringWriter w = new StringWriter();
            writer.setOutput(w);
            element.write(writer);
            writer.flush();
            XmlPullParser parser = new KXmlParser();
            // Namespace processing lets readSerializable see each child's namespace URI instead of
            // a raw prefix.
            parser.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(w.toString()));
            // Moves the parser from the start of the document to the root start tag.
            parser.nextTag();
            SoapObject obj = new SoapObject(element.getNamespace(), element.getName());
            readSerializable(parser, obj);
            return obj;
        } catch (Exception e) {
            // Any error is printed and ends as a null result.
            e.printStackTrace();
        }
        return null;
    }

    public final Object elementToValue(Element element) {
        // An element whose first child is text becomes a SoapPrimitive holding that text; any
        // other, including an empty one, goes through elementToSoapObject. Example:
        // <Token>abc</Token> yields a primitive with value abc.
        if (element.getChildCount() > 0 && element.getText(0) != null) {
            return new SoapPrimitive(element.getNamespace(), element.getName(), element.getText(0));
        }
        return elementToSoapObject(element);
    }

    /**
     * cls needs a public (Object, SoapEnvelope2) constructor. A non-vector that is not an
     * AttributeContainer fails the cast, and the method returns null. A Ref attribute resolves to
     * the object already registered under that id. A SoapObject whose type is in knownTypes is
     * built as that class instead of cls, through its (Object) constructor.
     */
    public final Object wrapValue(Object obj, Class cls) {
        if (obj == null) {
            return null;
        }
        try {
            // Vectors skip the Ref and knownTypes checks and go straight to cls.
            if (obj instanceof Vector) {
                return cls.getConstructor(Object.class, SoapEnvelope2.class).newInstance(obj, this);
            }
            AttributeContainer anotherContainer = (AttributeContainer) obj;
            Object idRef = null;
            // Only a Ref in the same serialization namespace that writeProperty uses for Id and
            // Ref counts, and the scan stops at the first one.
            for (int i = 0; anotherContainer != null && i < anotherContainer.getAttributeCount(); i++) {
                AttributeInfo attr = new AttributeInfo();
                anotherContainer.getAttributeInfo(i, attr);
                if (attr.name.equals("Ref") && attr.namespace.equals("http://schemas.microsoft.com/2003/10/Serialization/")) {
                    idRef = attr.getValue();
                    break;
                }
            }
            // An id not yet in idObjects falls through, and the object is built anew from its own
            // content.
            if (idRef != null) {
                Object refObj = idObjects.get((String) idRef);
                if (refObj != null) {
                    return refObj;
                }
            }
            if (obj instanceof SoapObject) {
                // Example: a SoapObject named MobisoinsException in the WsMobisoins namespace
                // forms a key listed in knownTypes and becomes a MobisoinsFault, whatever cls is.
                String typeKey = String.format("%s^^%s", ((SoapObject) obj).getNamespace(), ((SoapObject) obj).getName());
                if (knownTypes.containsKey(typeKey)) {
                    return knownTypes.get(typeKey).getConstructor(Object.class).newInstance(obj);
                }
            }
            return cls.getConstructor(Object.class, SoapEnvelope2.class).newInstance(obj, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
