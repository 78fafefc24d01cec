/*
 * Stand-in for ksoap2 written for this project: replaces
 * org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 is not served by Maven). Writes the
 * body from SoapObject / KvmSerializable objects (with xsi:type hints, nil values and the
 * registered marshals) and reads the response body back: elements with children become
 * SoapObject, text-only elements SoapPrimitive, nil elements null, a Fault a SoapFault.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * .NET style: the body element declares its namespace as the default one, so properties
     * without a namespace of their own are written in it.
     */
    public boolean dotNet;
    /** When set, no xsi:type is written for values whose class is the declared property type. */
    public boolean implicitTypes;

    /** Writes id="o0" and c:root="1" on the body element. */
    protected boolean addAdornments = true;

    /** "{namespace}name" → Object[] {namespace, name, class, marshal}. */
    protected Hashtable qNameToMapping = new Hashtable();
    /** Class → Object[] {namespace, name, null, marshal}. */
    protected Hashtable classToQName = new Hashtable();

    /** Objects written as separate elements (the body is the first, "o0"). */
    protected Vector multiRef;
    /** id → object read from an element with an id attribute. */
    protected Hashtable idMap = new Hashtable();
    /** References (href) not resolved yet: Object[] {KvmSerializable owner, Integer index, id}. */
    protected Vector pendingReferences = new Vector();

    /** Writes String, Integer, Long, Boolean and SoapPrimitive values as their text. */
    private static final Marshal TEXT_MARSHAL = new Marshal() {
        public Object readInstance(XmlPullParser parser, String namespace, String name,
                                   PropertyInfo expected) throws IOException, XmlPullParserException {
            return new SoapPrimitive(namespace, name, parser.nextText());
        }

        public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
            writer.text(instance.toString());
        }

        public void register(SoapSerializationEnvelope envelope) {
        }
    };

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /**
     * Sets the object to send as the body.
     */
    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * Maps the XML type namespace:name to clazz, read and written by marshal.
     */
    public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
        Object[] info = new Object[] {namespace, name, clazz, marshal};
        qNameToMapping.put("{" + namespace + "}" + name, info);
        classToQName.put(clazz, new Object[] {namespace, name, null, marshal});
    }

    /**
     * The response: the body's single child, or a Vector of its children when there are several,
     * or null when there are none.
     *
     * @throws SoapFault when the body held a fault
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        KvmSerializable body = (KvmSerializable) bodyIn;
        if (body.getPropertyCount() == 0) {
            return null;
        }
        if (body.getPropertyCount() == 1) {
            return body.getProperty(0);
        }
        Vector response = new Vector();
        for (int i = 0; i < body.getPropertyCount(); i++) {
            response.addElement(body.getProperty(i));
        }
        return response;
    }

    /**
     * The XML type of instance (or of the class given as type when instance is null):
     * {namespace, name, null, marshal}. The marshal is null for objects written property by
     * property; the namespace is null for classes without a mapping. Index 2 is not used by this
     * stand-in and stays null.
     */
    public Object[] getInfo(Object type, Object instance) {
        if (type == null) {
            if (instance instanceof SoapObject) {
                SoapObject soapObject = (SoapObject) instance;
                return new Object[] {soapObject.getNamespace(), soapObject.getName(), null, null};
            }
            type = instance.getClass();
        }
        Object[] mapped = (Object[]) classToQName.get(type);
        if (mapped != null) {
            return new Object[] {mapped[0], mapped[1], null, mapped[3]};
        }
        if (type == String.class || type == SoapPrimitive.class) {
            return new Object[] {xsd, "string", null, TEXT_MARSHAL};
        }
        if (type == Integer.class) {
            return new Object[] {xsd, "int", null, TEXT_MARSHAL};
        }
        if (type == Long.class) {
            return new Object[] {xsd, "long", null, TEXT_MARSHAL};
        }
        if (type == Boolean.class) {
            return new Object[] {xsd, "boolean", null, TEXT_MARSHAL};
        }
        String name = type instanceof Class ? ((Class) type).getSimpleName() : type.toString();
        return new Object[] {null, name, null, null};
    }

    // ----------------------------------------------------------------------------------------
    // Writing

    /**
     * Writes bodyOut as the body element (named after the object's type), then any multiRef
     * objects as further elements.
     */
    @Override
    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut == null) {
            return;
        }
        multiRef = new Vector();
        multiRef.addElement(bodyOut);
        for (int i = 0; i < multiRef.size(); i++) {
            Object obj = multiRef.elementAt(i);
            Object[] qName = getInfo(null, obj);
            String namespace = (String) qName[0];
            String name = (String) qName[1];
            if (dotNet) {
                writer.setPrefix("", namespace);
            }
            writer.startTag(namespace, name);
            if (addAdornments) {
                writer.attribute(null, "id", "o" + i);
                writer.attribute(enc, "root", i == 0 ? "1" : "0");
            }
            writeElement(writer, obj, null, qName[3]);
            writer.endTag(namespace, name);
        }
    }

    /**
     * Writes the attributes and content of the element of one property value (the start tag is
     * already written): xsi:nil for null, an href for multiRef properties, else an xsi:type when
     * needed and the content.
     */
    public void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
        if (obj == null || obj == SoapPrimitive.NullNilElement) {
            writer.attribute(xsi, version >= VER12 ? "nil" : "null", "true");
            return;
        }
        Object[] qName = getInfo(null, obj);
        if (type.multiRef) {
            int index = multiRef.indexOf(obj);
            if (index < 0) {
                index = multiRef.size();
                multiRef.addElement(obj);
            }
            writer.attribute(null, "href", "#o" + index);
            return;
        }
        if ((!implicitTypes || obj.getClass() != type.type) && qName[0] != null) {
            String prefix = writer.getPrefix((String) qName[0], true);
            writer.attribute(xsi, "type", prefix + ":" + qName[1]);
        }
        writeElement(writer, obj, type, qName[3]);
    }

    /**
     * Writes the content of an element: through the marshal when there is one, else property by
     * property for a KvmSerializable.
     */
    public void writeElement(XmlSerializer writer, Object element, PropertyInfo type, Object marshal)
            throws IOException {
        if (marshal != null) {
            ((Marshal) marshal).writeInstance(writer, element);
        } else if (element instanceof KvmSerializable) {
            writeObjectBody(writer, (KvmSerializable) element);
        } else {
            throw new RuntimeException("Cannot serialize: " + element);
        }
    }

    /**
     * Writes the attributes of an AttributeContainer, then one child element per property, in
     * order. A property whose value is SoapPrimitive.NullSkip is left out.
     */
    public void writeObjectBody(XmlSerializer writer, KvmSerializable obj) throws IOException {
        if (obj instanceof AttributeContainer) {
            AttributeContainer container = (AttributeContainer) obj;
            for (int i = 0; i < container.getAttributeCount(); i++) {
                AttributeInfo attribute = new AttributeInfo();
                container.getAttributeInfo(i, attribute);
                writer.attribute(attribute.namespace, attribute.name, String.valueOf(attribute.getValue()));
            }
        }
        Hashtable properties = new Hashtable();
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            Object value = obj.getProperty(i);
            if (value == SoapPrimitive.NullSkip) {
                continue;
            }
            PropertyInfo info = new PropertyInfo();
            obj.getPropertyInfo(i, properties, info);
            writer.startTag(info.namespace, info.name);
            writeProperty(writer, value, info);
            writer.endTag(info.namespace, info.name);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Reading

    /**
     * Reads the body: a Fault becomes a SoapFault, otherwise bodyIn is the first body element
     * not marked c:root="0" (further elements are multiRef targets). Leaves the parser on the Body
     * end tag.
     */
    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        idMap.clear();
        pendingReferences.clear();
        bodyIn = null;
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && env.equals(parser.getNamespace())
                && "Fault".equals(parser.getName())) {
            SoapFault fault = new SoapFault(version);
            fault.parse(parser);
            parser.nextTag();
            bodyIn = fault;
            return;
        }
        SoapObject body = new SoapObject(env, "Body");
        int rootIndex = -1;
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            if (rootIndex < 0 && !"0".equals(parser.getAttributeValue(enc, "root"))) {
                rootIndex = body.getPropertyCount();
            }
            readChild(parser, body);
            parser.nextTag();
        }
        if (rootIndex >= 0) {
            bodyIn = body.getProperty(rootIndex);
        }
    }

    /**
     * Reads the attributes and child elements of the element at the parser's start tag into obj,
     * up to its end tag. Text beside no child elements becomes the inner text.
     */
    public void readSerializable(XmlPullParser parser, SoapObject obj)
            throws IOException, XmlPullParserException {
        readAttributes(parser, obj);
        String text = readChildren(parser, obj);
        if (obj.getPropertyCount() == 0 && text != null) {
            obj.setInnerText(text);
        }
    }

    /**
     * The id an href refers to: "#id" gives "id"; other forms are returned as they are.
     */
    public String getIdFromHref(String href) {
        return href.startsWith("#") ? href.substring(1) : href;
    }

    /**
     * Gives value to every property read so far whose href referred to id. This project's
     * MtomSoapEnvelope also calls it after parsing, for references to MTOM attachments.
     */
    public void resolveReference(String id, Object value) {
        for (int i = pendingReferences.size() - 1; i >= 0; i--) {
            Object[] reference = (Object[]) pendingReferences.elementAt(i);
            if (id.equals(reference[2])) {
                ((KvmSerializable) reference[0]).setProperty(((Integer) reference[1]).intValue(), value);
                pendingReferences.removeElementAt(i);
            }
        }
    }

    /**
     * Reads the element at the parser's start tag as a new property of owner; leaves the parser on
     * its end tag.
     */
    protected void readChild(XmlPullParser parser, SoapObject owner)
            throws IOException, XmlPullParserException {
        PropertyInfo info = new PropertyInfo();
        info.name = parser.getName();
        info.namespace = parser.getNamespace();
        String href = parser.getAttributeValue(null, "href");
        if (href != null) {
            String id = getIdFromHref(href);
            skipElement(parser);
            Object target = idMap.get(id);
            info.setValue(target);
            owner.addProperty(info);
            if (target == null) {
                pendingReferences.addElement(
                        new Object[] {owner, Integer.valueOf(owner.getPropertyCount() - 1), id});
            }
            return;
        }
        String id = parser.getAttributeValue("", "id");
        Object value = read(parser, info);
        if (value != null) {
            info.type = value.getClass();
        }
        info.setValue(value);
        owner.addProperty(info);
        if (id != null) {
            idMap.put(id, value);
            resolveReference(id, value);
        }
    }

    /**
     * Reads the value of the element at the parser's start tag and leaves the parser on its end
     * tag: null when marked nil, the marshal's object for a mapped xsi:type, else a SoapObject
     * when it has child elements (or no content at all) and a SoapPrimitive with its text
     * otherwise.
     */
    protected Object read(XmlPullParser parser, PropertyInfo expected)
            throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        if ("true".equals(parser.getAttributeValue(xsi, "nil"))
                || "true".equals(parser.getAttributeValue(xsi, "null"))) {
            skipElement(parser);
            return null;
        }
        String type = parser.getAttributeValue(xsi, "type");
        if (type != null) {
            int colon = type.indexOf(':');
            String typeNamespace = parser.getNamespace(colon < 0 ? "" : type.substring(0, colon));
            String typeName = type.substring(colon + 1);
            Object[] mapping = (Object[]) qNameToMapping.get("{" + typeNamespace + "}" + typeName);
            if (mapping != null && mapping[3] != null) {
                return ((Marshal) mapping[3]).readInstance(parser, typeNamespace, typeName, expected);
            }
        }
        SoapObject soapObject = new SoapObject(namespace, name);
        readAttributes(parser, soapObject);
        String text = readChildren(parser, soapObject);
        if (soapObject.getPropertyCount() == 0 && text != null) {
            SoapPrimitive primitive = new SoapPrimitive(namespace, name, text);
            for (int i = 0; i < soapObject.getAttributeCount(); i++) {
                AttributeInfo attribute = new AttributeInfo();
                soapObject.getAttributeInfo(i, attribute);
                primitive.addAttribute(attribute);
            }
            return primitive;
        }
        return soapObject;
    }

    private static void readAttributes(XmlPullParser parser, AttributeContainer container) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            AttributeInfo attribute = new AttributeInfo();
            attribute.name = parser.getAttributeName(i);
            attribute.namespace = parser.getAttributeNamespace(i);
            attribute.type = PropertyInfo.STRING_CLASS;
            attribute.setValue(parser.getAttributeValue(i));
            container.addAttribute(attribute);
        }
    }

    /**
     * Reads the child elements of the current element into obj, up to its end tag, and returns its
     * text (null when it has none).
     */
    private String readChildren(XmlPullParser parser, SoapObject obj)
            throws IOException, XmlPullParserException {
        StringBuilder text = null;
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                readChild(parser, obj);
            } else if (event == XmlPullParser.TEXT) {
                if (text == null) {
                    text = new StringBuilder();
                }
                text.append(parser.getText());
            }
            event = parser.next();
        }
        return text == null ? null : text.toString();
    }

    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int level = 1;
        while (level > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                level++;
            } else if (event == XmlPullParser.END_TAG) {
                level--;
            }
        }
    }
}
