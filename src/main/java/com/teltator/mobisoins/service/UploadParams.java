/*
 * Uploads a file over SOAP as one blocking call under the UploadFile action. get() gives
 * SoapServiceClient.execute a request builder that sends the file's metadata as six SOAP headers
 * and its byte stream as the only body property, then reads back an UploadSucceeded flag. All
 * values except the comment come from the constructor. The comment is always null and so is always
 * sent as a nil element. Callers run get() off the UI thread through executeAsync or UploadTask.
 */
package com.teltator.mobisoins.service;

import com.calnetra.context.CallContext;
import com.calnetra.client.mtom.ByteStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.kdom.Element;

public final class UploadParams implements Functions.ThrowingSupplier<Boolean> {
    final SoapServiceClient client;
    final ByteStream byteStream;
    final String comment;
    final String fileName;
    final Long length;
    final String patient;
    final String service;
    final String theme;

    public UploadParams(SoapServiceClient client, ByteStream byteStream, String fileName, Long length, String patient, String service, String theme) {
        this.client = client;
        this.byteStream = byteStream;
        this.comment = null;
        this.fileName = fileName;
        this.length = length;
        this.patient = patient;
        this.service = service;
        this.theme = theme;
    }

    @Override
    public final Boolean get() throws Exception {
        // The CallContext is made for each get() call and passed through execute to the transport.
        CallContext callContext = new CallContext();
        return (Boolean) client.execute(
                new SoapServiceClient.RequestBuilder() {

                    @Override
                    public SoapEnvelope2 buildEnvelope() {
                        SoapEnvelope2 buildEnvelope =
                                client.createEnvelope();

                        // Existing envelope headers stay first. The copy into an ArrayList lets
                        // the six headers be appended, which the fixed-size list from
                        // Arrays.asList would refuse.
                        List arrayList;
                        if (buildEnvelope.headerOut == null) {
                            arrayList = new ArrayList();
                        } else {
                            arrayList = new ArrayList(
                                    Arrays.asList(buildEnvelope.headerOut));
                        }
                        // Each of the six headers is always written, and a null field becomes a
                        // nil element. For example, a call without a theme still sends a Theme
                        // header marked nil.
                        arrayList.add(SoapXmlUtils.toElement(
                                comment != null ? comment
                                        : SoapPrimitive.NullNilElement,
                                "http://www.provider.example/ws/", "Comment"));
                        arrayList.add(SoapXmlUtils.toElement(
                                fileName != null ? fileName
                                        : SoapPrimitive.NullNilElement,
                                "http://www.provider.example/ws/", "FileName"));
                        // The Long length is written as given; a null length goes out as nil, not
                        // as 0.
                        arrayList.add(SoapXmlUtils.toElement(
                                length != null ? length
                                        : SoapPrimitive.NullNilElement,
                                "http://www.provider.example/ws/", "Length"));
                        arrayList.add(SoapXmlUtils.toElement(
                                patient != null ? patient
                                        : SoapPrimitive.NullNilElement,
                                "http://www.provider.example/ws/", "Patient"));
                        arrayList.add(SoapXmlUtils.toElement(
                                service != null ? service
                                        : SoapPrimitive.NullNilElement,
                                "http://www.provider.example/ws/", "Service"));
                        arrayList.add(SoapXmlUtils.toElement(
                                theme != null ? theme
                                        : SoapPrimitive.NullNilElement,
                                "http://www.provider.example/ws/", "Theme"));
                        buildEnvelope.headerOut =
                                (Element[]) arrayList.toArray(
                                        new Element[arrayList.size()]);

                        // The body element is named TeltatorRemoteFileInfo and wraps the single
                        // FileByteStream property.
                        SoapObject soapObject =
                                new SoapObject("http://www.provider.example/ws/",
                                        "TeltatorRemoteFileInfo");
                        buildEnvelope.setOutputSoapObject(soapObject);

                        PropertyInfo propertyInfo = new PropertyInfo();
                        propertyInfo.namespace = "http://www.provider.example/ws/";
                        propertyInfo.name = "FileByteStream";
                        propertyInfo.type = PropertyInfo.OBJECT_CLASS;
                        // When there is no stream, the NullSkip marker leaves FileByteStream out
                        // of the body entirely.
                        propertyInfo.setValue(byteStream != null ? byteStream
                                : SoapPrimitive.NullSkip);
                        soapObject.addProperty(propertyInfo);
                        return buildEnvelope;
                    }

                    @Override
                    public Object parseResponse(SoapEnvelope2 soapEnvelope2,
                                                Object obj) {
                        // Unlike the database upload, there is no hasProperty check here. A body
                        // without UploadSucceeded therefore reaches ksoap2's getProperty, which
                        // throws for an unknown name, and execute and get() pass that exception
                        // on.
                        Object obj2 = ((SoapObject) obj).getProperty("UploadSucceeded");

                        // Only an object of exactly class SoapPrimitive is converted, with
                        // Boolean.valueOf. The text true in any letter case gives true, and any
                        // other text, such as 1, gives false.
                        if (obj2 != null && obj2.getClass().equals(SoapPrimitive.class)) {
                            return Boolean.valueOf(((SoapPrimitive) obj2).toString());
                        }
                        if (obj2 != null && obj2 instanceof Boolean) {
                            return obj2;
                        }
                        // Null covers a null flag or one of another type. get() returns it
                        // unchanged, so null stays distinct from an upload reported as false.
                        return null;
                    }
                }
                ,
                "http://www.provider.example/ws/IServiceMobisoins/UploadFile",
                callContext);
    }
}
