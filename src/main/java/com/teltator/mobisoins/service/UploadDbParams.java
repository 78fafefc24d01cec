/*
 * Uploads a database file over SOAP as one blocking call under the UploadDB action. get() gives
 * SoapServiceClient.execute a request builder that writes the file name, length and patient as
 * SOAP headers and the byte stream as the only body property, then reads an UploadSucceeded flag
 * from the response. The constructor fixes comment, service and theme to null, so those three
 * headers always go out as nil elements. Callers run get() off the UI thread through executeAsync
 * or UploadTask.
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

public final class UploadDbParams
        implements Functions.ThrowingSupplier<Boolean> {
    final SoapServiceClient client;
    final ByteStream byteStream;
    final String comment;
    final String fileName;
    final Long length;
    final String patient;
    final String service;
    final String theme;

    /**
     * Only five values come in. The other three fields are set to null below, so the header list
     * keeps the same six names as the file upload.
     */
    public UploadDbParams(SoapServiceClient client, ByteStream byteStream
            , String fileName, Long length, String patient) {
        this.client = client;
        this.byteStream = byteStream;
        this.comment = null;
        this.fileName = fileName;
        this.length = length;
        this.patient = patient;
        this.service = null;
        this.theme = null;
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

                        // Any headers already on the new envelope are kept first. Copying into an
                        // ArrayList is needed because the list from Arrays.asList cannot grow.
                        List arrayList;
                        if (buildEnvelope.headerOut == null) {
                            arrayList = new ArrayList();
                        } else {
                            arrayList = new ArrayList(
                                    Arrays.asList(buildEnvelope.headerOut));
                        }
                        // The header order is Comment, FileName, Length, Patient, Service, Theme.
                        // Each null value becomes a nil element instead of being dropped, and
                        // sendRequest appends its own headers after these six.
                        arrayList.add(SoapXmlUtils.toElement(
                                comment != null ? comment
                                        : SoapPrimitive.NullNilElement,
                                "http://www.provider.example/ws/", "Comment"));
                        arrayList.add(SoapXmlUtils.toElement(
                                fileName != null ? fileName
                                        : SoapPrimitive.NullNilElement,
                                "http://www.provider.example/ws/", "FileName"));
                        // Length is a boxed Long, so a null length is possible and is sent as nil,
                        // not as 0.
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

                        // The body element keeps the TeltatorRemoteFileInfo name used for file
                        // uploads.
                        SoapObject soapObject =
                                new SoapObject("http://www.provider.example/ws/",
                                        "TeltatorRemoteFileInfo");
                        buildEnvelope.setOutputSoapObject(soapObject);

                        PropertyInfo propertyInfo = new PropertyInfo();
                        propertyInfo.namespace = "http://www.provider.example/ws/";
                        propertyInfo.name = "FileByteStream";
                        propertyInfo.type = PropertyInfo.OBJECT_CLASS;
                        // A null stream is replaced by the NullSkip marker, so the body is sent
                        // without a FileByteStream property rather than with an empty one.
                        propertyInfo.setValue(byteStream != null ? byteStream
                                : SoapPrimitive.NullSkip);
                        soapObject.addProperty(propertyInfo);
                        return buildEnvelope;
                    }

                    @Override
                    public Object parseResponse(SoapEnvelope2 soapEnvelope2,
                                                Object obj) {
                        // The hasProperty check guards getProperty, so a response without
                        // UploadSucceeded yields null instead of an exception from ksoap2.
                        Object obj2 = ((SoapObject) obj).hasProperty("UploadSucceeded")
                                ? ((SoapObject) obj).getProperty("UploadSucceeded") : null;

                        // The exact-class check sends only plain SoapPrimitive values through
                        // Boolean.valueOf, which is true only for the text true in any letter
                        // case. So true or TRUE gives true, while 1 or yes gives false.
                        if (obj2 != null && obj2.getClass().equals(SoapPrimitive.class)) {
                            return Boolean.valueOf(((SoapPrimitive) obj2).toString());
                        }
                        if (obj2 != null && obj2 instanceof Boolean) {
                            return obj2;
                        }
                        // Null means the flag was missing or of another type. get() passes it on
                        // unchanged, so callers must treat null apart from false.
                        return null;
                    }
                }
                ,
                "http://www.provider.example/ws/IServiceMobisoins/UploadDB",
                callContext);
    }
}
