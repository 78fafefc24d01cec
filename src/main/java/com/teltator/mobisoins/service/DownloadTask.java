/*
 * Downloads the description of one remote file over SOAP. The object holds the request data, and
 * get() hands SoapServiceClient.execute a request builder that puts the patient and service into
 * SOAP headers and the file name and id into a DownloadRequest body, then turns the response body
 * into a TeltatorRemoteFileInfo. get() blocks on the network call, so callers run it through
 * executeAsync or UploadTask. The client's sendRequest adds its own addressing and device headers
 * after the two added here.
 */
package com.teltator.mobisoins.service;

import com.teltator.mobisoins.entities.TeltatorRemoteFileInfo;
import com.calnetra.context.CallContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.kdom.Element;

public final class DownloadTask implements Functions.ThrowingSupplier<TeltatorRemoteFileInfo> {
    final SoapServiceClient client;
    final String requestedFile;
    /**
     * The id has no null case and is always written to the body, so a value of 0 is sent as a real
     * id rather than left out.
     */
    final int requestedFileId;
    final String patient;
    final String service;
    public DownloadTask(SoapServiceClient client, String file, int id, String patient,
                        String service) {
        this.client = client;
        this.requestedFile = file;
        this.requestedFileId = id;
        this.patient = patient;
        this.service = service;
    }

    @Override
    public final TeltatorRemoteFileInfo get() throws Exception {
        // A new CallContext is made for each get() call and passed through execute to the
        // transport.
        CallContext callContext = new CallContext();
        return (TeltatorRemoteFileInfo) client.execute(
                new SoapServiceClient.RequestBuilder() {

                    @Override
                    public SoapEnvelope2 buildEnvelope() {
                        SoapEnvelope2 buildEnvelope =
                                client.createEnvelope();

                        List arrayList;
                        // Any headers already on the new envelope are kept first and Patient and
                        // Service follow them. The copy into an ArrayList is needed because
                        // Arrays.asList gives a fixed-size list that rejects add.
                        if (buildEnvelope.headerOut == null) {
                            arrayList = new ArrayList();
                        } else {
                            arrayList = new ArrayList(
                                    Arrays.asList(buildEnvelope.headerOut));
                        }
                        // A null patient or service is sent as a nil element rather than dropped,
                        // so both headers are always present.
                        arrayList.add(SoapXmlUtils.toElement(
                                patient != null ? patient
                                        : SoapPrimitive.NullNilElement,
                                "http://www.provider.example/ws/", "Patient"));
                        arrayList.add(SoapXmlUtils.toElement(
                                service != null ? service
                                        : SoapPrimitive.NullNilElement,
                                "http://www.provider.example/ws/", "Service"));
                        buildEnvelope.headerOut =
                                (Element[]) arrayList.toArray(
                                        new Element[arrayList.size()]);

                        SoapObject soapObject =
                                new SoapObject("http://www.provider.example/ws/",
                                        "DownloadRequest");
                        buildEnvelope.setOutputSoapObject(soapObject);

                        PropertyInfo propertyInfo = new PropertyInfo();
                        propertyInfo.namespace = "http://www.provider.example/ws/";
                        propertyInfo.name = "RequestedFile";
                        propertyInfo.type = PropertyInfo.STRING_CLASS;
                        // A null file name uses the NullSkip marker, which leaves RequestedFile
                        // out of the body instead of sending it empty.
                        propertyInfo.setValue(requestedFile != null ? requestedFile
                                : SoapPrimitive.NullSkip);
                        soapObject.addProperty(propertyInfo);

                        PropertyInfo propertyInfo2 = new PropertyInfo();
                        propertyInfo2.namespace = "http://www.provider.example/ws/";
                        propertyInfo2.name = "RequestedFileId";
                        propertyInfo2.type = PropertyInfo.INTEGER_CLASS;

                        // The int is boxed to an Integer here and sent as is.
                        propertyInfo2.setValue(requestedFileId);
                        soapObject.addProperty(propertyInfo2);
                        return buildEnvelope;
                    }

                    @Override
                    public Object parseResponse(SoapEnvelope2 soapEnvelope2,
                                                Object obj) {
                        // Accepts either a body holding a "TeltatorRemoteFileInfo" property or a
                        // body that itself has that name. Any other shape gives null.
                        Object obj2 = null;
                        // A primitive body qualifies only by its own name. For an object body, a
                        // TeltatorRemoteFileInfo child is preferred over the body's own name, and
                        // a child that is present but null gives null without falling through to
                        // the name test.
                        if (obj instanceof SoapPrimitive) {
                            if (((SoapPrimitive) obj).getName()
                                    .equals("TeltatorRemoteFileInfo"))
                                obj2 = soapEnvelope2.wrapValue(obj,
                                        TeltatorRemoteFileInfo.class);
                        } else {
                            SoapObject soapObject = (SoapObject) obj;
                            if (soapObject.hasProperty("TeltatorRemoteFileInfo")) {
                                Object property =
                                        soapObject.getProperty("TeltatorRemoteFileInfo");
                                if (property != null)
                                    obj2 = soapEnvelope2.wrapValue(property,
                                            TeltatorRemoteFileInfo.class);
                            } else if (soapObject.getName()
                                    .equals("TeltatorRemoteFileInfo"))
                                obj2 = soapEnvelope2.wrapValue(obj,
                                        TeltatorRemoteFileInfo.class);
                        }
                        // The cast means wrapValue must yield a TeltatorRemoteFileInfo or null;
                        // anything else throws ClassCastException out of execute and so out of
                        // get().
                        return (TeltatorRemoteFileInfo) obj2;
                    }
                },
                "http://www.provider.example/ws/IServiceMobisoins/DownloadFile",
                callContext);
    }
}
