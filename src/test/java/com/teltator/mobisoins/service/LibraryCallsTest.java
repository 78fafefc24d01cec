/*
 * Exercises the SOAP client, field-name translation, the NFC helper and the app's utilities the
 * way their callers use them, on top of AppTestBase, which supplies the server, launch and
 * loginToPlanning used here. The SOAP tests build envelopes through mtomEnvelope and addressing,
 * then send them through SoapServiceClient.execute. They then inspect the logged request dump, the
 * server's stored data and the returned MTOM parts. The NFC tests swap tag connection and NDEF
 * writing for the two shadows declared in the class. Writes therefore land in a static map keyed
 * by hex tag id, which the assertions read back.
 */
package com.teltator.mobisoins.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import com.calnetra.addressing.AddressingHeaderWriter;
import com.calnetra.addressing.AddressingInfo;
import com.calnetra.client.mtom.ByteStream;
import com.calnetra.client.mtom.MtomSoapEnvelope;
import com.calnetra.client.mtom.ParsedPart;
import com.calnetra.context.CallContext;
import com.calnetra.util.StreamCopier;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantavan.FieldNameStyle;
import com.teltator.mobisoins.AppTestBase;
import com.teltator.mobisoins.LoginActivity;
import com.teltator.mobisoins.entities.TeltatorRemoteFileInfo;
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.sync.SqlScriptReader;
import com.teltator.mobisoins.utils.CryptoUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.NumberUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.Credentials;
import com.teltator.nfc.nfchelper.NFC;
import com.teltator.nfc.nfchelper.NfcHelper;

import org.junit.Test;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.kxml2.kdom.Element;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The com.calnetra SOAP client, FieldNameStyle, NfcHelper and the utilities, as their callers use them. */
@Config(shadows = {LibraryCallsTest.ShadowTagConnection.class, LibraryCallsTest.ShadowNdefWrites.class})
public class LibraryCallsTest extends AppTestBase {

    // Namespace for every request, header and body element built here; SOAP action strings are
    // formed by appending the interface and operation name to it.
    static final String NS = "http://www.provider.example/ws/";
    // Used only as the WS-Addressing To value set in addressing; nothing in this class sends a
    // request to it directly.
    static final String ENDPOINT = "https://www.acme-hosting.example/WsMobisoins/ServiceMobisoins.svc/basic";

    // The Robolectric application, used to build the client, to switch on the NFC feature and to
    // reach the packaged assets.
    private final Context app = RuntimeEnvironment.getApplication();

    // ------------------------------------------------------------------ job 55: SOAP client plumbing

    /** A CallContext that turns the WS-Addressing headers on, as AddressingHeaderWriter reads it. */
    private static CallContext addressing(String action) {
        // A bare CallContext makes AddressingHeaderWriter add no headers, as
        // addressingHeadersOnlyWhenContextEnabled shows; setting info with enabled is what turns
        // them on, and action and to fill the Action and To headers.
        CallContext context = new CallContext();
        context.info = new AddressingInfo();
        context.info.enabled = true;
        context.info.action = action;
        context.info.to = ENDPOINT;
        return context;
    }

    /** The client's envelope with MTOM on, the given metadata headers and body. */
    private static SoapEnvelope2 mtomEnvelope(SoapServiceClient client, SoapObject body, String... headers) {
        // Starting from createEnvelope keeps whatever the client sets up on its envelopes; only
        // the MTOM mode, the outgoing headers and the body are changed here.
        SoapEnvelope2 envelope = client.createEnvelope();
        envelope.mtomMode = MtomSoapEnvelope.Manual;
        // headers are name/value pairs, so an odd trailing name is ignored; for FileName,
        // photo.jpg, Patient, M1, Theme, 2 the length 6 gives three elements, element i taking its
        // value from index 2i+1 and its name from index 2i.
        Element[] elements = new Element[headers.length / 2];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = SoapXmlUtils.toElement(headers[2 * i + 1], NS, headers[2 * i]);
        }
        envelope.headerOut = elements;
        envelope.setOutputSoapObject(body);
        return envelope;
    }

    @Test
    public void job55_mtomUploadAndDownloadRoundTripWithAddressing() throws Exception {
        SoapServiceClient client = new SoapServiceClient(app, null, new Credentials(app, "infirmiere@demo", "secret"));
        // Debug mode makes the client log the request under the requestDump tag, which the
        // assertions below read back.
        client.debugEnabled = true;
        // 3000 bytes cycling through every byte value, so a part that is cut short or shifted
        // fails the array comparison.
        byte[] photo = new byte[3000];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) i;
        }

        SoapObject upload = new SoapObject(NS, "TeltatorRemoteFileInfo");
        PropertyInfo stream = new PropertyInfo();
        stream.namespace = NS;
        stream.name = "FileByteStream";
        stream.type = PropertyInfo.OBJECT_CLASS;
        // A ByteStream value is written inline as base64 or as an attachment part, depending on
        // MTOM mode and size, as mtomMinimumAttachmentSizeKeepsSmallStreamsInline checks.
        stream.setValue(new ByteStream(photo));
        upload.addProperty(stream);
        String uploadAction = NS + "IServiceMobisoins/UploadFile";
        // execute builds the request through buildEnvelope and returns whatever parseResponse
        // makes of the reply body, here the UploadSucceeded text.
        Object succeeded = client.execute(new SoapServiceClient.RequestBuilder() {
            public SoapEnvelope2 buildEnvelope() {
                return mtomEnvelope(client, upload, "FileName", "photo.jpg", "Patient", "M1", "Theme", "2");
            }

            public Object parseResponse(SoapEnvelope2 envelope, Object obj) {
                return ((SoapObject) obj).getPropertyAsString("UploadSucceeded");
            }
        }, uploadAction, addressing(uploadAction));
        assertEquals("true", succeeded);
        // The last dump is the upload just sent; it must carry a urn:uuid: element value, the
        // anonymous ReplyTo address and an XOP Include pointing at a cid: part, showing that
        // addressing and MTOM were both applied.
        List<ShadowLog.LogItem> dumps = ShadowLog.getLogsForTag("requestDump");
        String request = dumps.get(dumps.size() - 1).msg;
        assertTrue(request, request.contains(">urn:uuid:") && request.contains(">" + AddressingInfo.ADDRESSING_ANONYMOUS_URI + "<")
                && request.contains("Include href=\"cid:"));

        // The upload's id is read from the server's private data field by reflection, taking the
        // last stored file as the one just uploaded.
        JsonArray files = ((JsonObject) ReflectionHelpers.getField(server, "data")).getAsJsonArray("files");
        int id = files.get(files.size() - 1).getAsJsonObject().get("id").getAsInt();
        SoapObject download = new SoapObject(NS, "DownloadRequest");
        download.addProperty("RequestedFileId", id);
        String downloadAction = NS + "IServiceMobisoins/DownloadFile";
        // wrapValue maps the reply body onto TeltatorRemoteFileInfo, so FileName and Length come
        // back typed and FileByteStream holds the received part.
        TeltatorRemoteFileInfo file = (TeltatorRemoteFileInfo) client.execute(new SoapServiceClient.RequestBuilder() {
            public SoapEnvelope2 buildEnvelope() {
                return mtomEnvelope(client, download, "Patient", "M1", "Service", "S1");
            }

            public Object parseResponse(SoapEnvelope2 envelope, Object obj) {
                return envelope.wrapValue(obj, TeltatorRemoteFileInfo.class);
            }
        }, downloadAction, addressing(downloadAction));
        assertEquals("photo.jpg", file.FileName);
        assertEquals(Long.valueOf(3000), file.Length);
        // The stream comes back as a ParsedPart whose bytes sit in its store under contentId;
        // copying them out must give back the original 3000 bytes.
        ParsedPart part = (ParsedPart) file.FileByteStream.getValue();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StreamCopier.copy(part.store.openInputStream(part.contentId), bytes);
        assertArrayEquals(photo, bytes.toByteArray());
    }

    /** A reply typed as a known fault is built as that fault, and a timestamp keeps its zone offset. */
    @Test
    public void soapEnvelopeBuildsKnownFaultsAndReadsZonedDates() {
        // A body typed as MobisoinsException in the data-contract namespace is built as a
        // MobisoinsFault, even though TeltatorRemoteFileInfo was asked for.
        SoapObject exception = new SoapObject("http://schemas.datacontract.org/2004/07/WsMobisoins", "MobisoinsException");
        exception.addProperty("Message", "Patient inconnu");
        Object fault = new SoapEnvelope2().wrapValue(exception, TeltatorRemoteFileInfo.class);
        assertEquals("Patient inconnu", ((MobisoinsFault) fault).message);

        // 10:00 at +02:00 is 08:00 UTC, and the 250 milliseconds are kept, so parseDate applies
        // the offset in the text.
        assertEquals(java.time.Instant.parse("2026-03-01T08:00:00.250Z"),
                SoapXmlUtils.parseDate("2026-03-01T10:00:00.250+02:00").toInstant());
    }

    /** The rule the transports rest on: addressing headers only with an enabled context, appended, context used once. */
    @Test
    public void addressingHeadersOnlyWhenContextEnabled() {
        // With a bare CallContext the one existing header is left alone.
        SoapEnvelope2 envelope = new SoapEnvelope2();
        envelope.headerOut = new Element[] {SoapXmlUtils.toElement("M1", NS, "Patient")};
        AddressingHeaderWriter writer = new AddressingHeaderWriter();
        writer.context = new CallContext();
        writer.addAddressingHeaders(envelope);
        assertEquals(1, envelope.headerOut.length);

        // With an enabled context, the writer appends Action, MessageID, ReplyTo and To, then each
        // reference parameter, after the existing Patient header.
        writer.context = addressing(NS + "IServiceMobisoins/DownloadFile");
        Element reference = new Element().createElement("urn:test", "Session");
        writer.context.info.referenceParameters = new java.util.ArrayList<>(Arrays.asList(reference));
        writer.addAddressingHeaders(envelope);
        String[] names = new String[envelope.headerOut.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = envelope.headerOut[i].getName();
        }
        assertArrayEquals(new String[] {"Patient", "Action", "MessageID", "ReplyTo", "To", "Session"}, names);
        // Index 3 is ReplyTo, whose first child holds the anonymous address; afterwards the
        // writer's context is null, so a context serves only one call.
        assertEquals(AddressingInfo.ADDRESSING_ANONYMOUS_URI, envelope.headerOut[3].getElement(0).getText(0));
        assertNull(writer.context);
    }

    /** The plain-HTTP transport, against a tiny test server answering MTOM without start: the first part is the root. */
    @Test
    public void httpTransportTakesFirstMtomPartAsRootWithoutStart() throws Exception {
        // A one-slot array lets the handler lambda hand the request body back to the test thread.
        String[] received = new String[1];
        // Port 0 takes any free port, so the URL below is built from the address actually bound.
        com.sun.net.httpserver.HttpServer tiny = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), 0), 0);
        tiny.createContext("/", exchange -> {
            received[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply puts the XML root first and the binary part second, and the Content-Type
            // header below gives no start parameter, so the transport has to take the first part
            // as the root.
            byte[] reply = ("--b\r\nContent-ID: <root@test>\r\nContent-Type: application/xop+xml\r\n\r\n"
                    + "<v:Envelope xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\"><v:Body><EchoResponse xmlns=\"" + NS + "\">"
                    + "<Data><xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:d1@test\"/></Data>"
                    + "</EchoResponse></v:Body></v:Envelope>\r\n--b\r\nContent-ID: <d1@test>\r\n\r\nbinary\r\n--b--\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "multipart/related; type=\"application/xop+xml\"; boundary=b");
            // Declaring the exact length sends a fixed-length body rather than a chunked one.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        tiny.start();
        try {
            MtomSoapEnvelope envelope = new MtomSoapEnvelope();
            envelope.soapVersion = 2;
            envelope.setOutputSoapObject(new SoapObject(NS, "Echo"));
            String url = "http://" + tiny.getAddress().getHostString() + ":" + tiny.getAddress().getPort() + "/svc";
            // callAddressed adds the headers from the addressing context, which the server sees as
            // MessageID, then parses the multipart reply into envelope.bodyIn.
            new com.calnetra.transport.HttpAddressingTransport(url, 5000)
                    .callAddressed(NS + "Echo", envelope, null, addressing(NS + "Echo"));
            assertTrue(received[0].contains("MessageID"));
            // The only child of Data is the Include, resolved to the second part, whose bytes must
            // read back as the text binary.
            ParsedPart part = (ParsedPart) ((SoapObject) ((SoapObject) envelope.bodyIn).getProperty("Data")).getProperty(0);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            StreamCopier.copy(part.store.openInputStream(part.contentId), bytes);
            assertEquals("binary", bytes.toString("UTF-8"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            tiny.stop(0);
        }
    }

    /** Byte streams below minAttachmentSize, or with MTOM off, stay inline as base64; above it they become parts. */
    @Test
    public void mtomMinimumAttachmentSizeKeepsSmallStreamsInline() throws Exception {
        // In Manual mode with a limit of 100, three bytes stay inline as base64 with no
        // attachment, while exactly 100 bytes become an Include and one attachment, so the limit
        // itself already counts as large.
        SoapEnvelope2 envelope = new SoapEnvelope2();
        envelope.mtomMode = MtomSoapEnvelope.Manual;
        envelope.minAttachmentSize = 100;
        assertTrue(write(envelope, new byte[] {1, 2, 3}).contains(">AQID</"));
        assertEquals(0, envelope.attachments.size());
        assertTrue(write(envelope, new byte[100]).contains("Include"));
        assertEquals(1, envelope.attachments.size());

        // A default envelope has MTOM off, so even a small stream stays base64.
        SoapEnvelope2 off = new SoapEnvelope2();
        assertTrue(write(off, new byte[] {1, 2, 3}).contains(">AQID</"));
    }

    // Serialises envelope into a UTF-8 string with data as the FileByteStream property of a fresh
    // body, replacing whatever output object the envelope held before.
    private static String write(SoapEnvelope2 envelope, byte[] data) throws Exception {
        SoapObject body = new SoapObject(NS, "TeltatorRemoteFileInfo");
        PropertyInfo stream = new PropertyInfo();
        stream.namespace = NS;
        stream.name = "FileByteStream";
        stream.type = PropertyInfo.OBJECT_CLASS;
        stream.setValue(new ByteStream(data));
        body.addProperty(stream);
        envelope.setOutputSoapObject(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        org.kxml2.io.KXmlSerializer serializer = new org.kxml2.io.KXmlSerializer();
        serializer.setOutput(out, "UTF-8");
        envelope.write(serializer);
        serializer.flush();
        return out.toString("UTF-8");
    }

    // ------------------------------------------------------------------ job 56: other public helpers

    @SuppressWarnings("unused")
    private String dateDeNaissance;

    @Test
    public void job56_fieldNameStyleTranslatesEachStyle() throws Exception {
        // The unused field supplies a real Field whose camel-case name has three words, so each
        // style's split and join is visible: DateDeNaissance, Date De Naissance, date_de_naissance
        // and date-de-naissance.
        java.lang.reflect.Field field = LibraryCallsTest.class.getDeclaredField("dateDeNaissance");
        assertEquals("dateDeNaissance", FieldNameStyle.IDENTITY.translate(field));
        assertEquals("DateDeNaissance", FieldNameStyle.UPPER_CAMEL_CASE.translate(field));
        assertEquals("Date De Naissance", FieldNameStyle.UPPER_CAMEL_CASE_WITH_SPACES.translate(field));
        assertEquals("date_de_naissance", FieldNameStyle.LOWER_CASE_WITH_UNDERSCORES.translate(field));
        assertEquals("date-de-naissance", FieldNameStyle.LOWER_CASE_WITH_DASHES.translate(field));
    }

    /** Ndef connection stand-in: connecting to a mock tag succeeds (the platform would need the NFC service). */
    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class ShadowTagConnection {
        @Implementation
        protected void connect() {
        }
    }

    /** Ndef write stand-in: keeps the message written to each tag, by tag id. */
    @Implements(Ndef.class)
    public static class ShadowNdefWrites extends ShadowTagConnection {
        /**
         * Keyed by the hex id from NfcHelper.getTagId, so tag bytes 4 and 5 give 0405, the key the
         * write test looks up; nothing here ever clears it.
         */
        static final Map<String, NdefMessage> WRITTEN = new HashMap<>();
        @RealObject
        Ndef ndef;

        @Implementation
        protected void writeNdefMessage(NdefMessage message) {
            // The real Ndef supplies its tag, so the key is the id of the tag this Ndef was opened
            // on.
            WRITTEN.put(NfcHelper.getTagId(ndef.getTag().getId()), message);
        }
    }

    /** A writable NDEF tag as the platform hands it over, holding message (null for a blank tag). */
    private static Tag tag(byte[] id, NdefMessage message) {
        // The extras describe an NDEF technology: its current message, 256 bytes of capacity,
        // read-write state and NDEF type, so an Ndef on this mock reports a writable tag.
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, 2);
        // The single extras bundle pairs with the single technology listed.
        return Tag.createMockTag(id, new int[] {6 /* TagTechnology.NDEF */}, new Bundle[] {extras}, 0L);
    }

    private LoginActivity nfcActivity() {
        // NFC hardware and the NFC system feature are both switched on before launch, so the
        // activity starts with NFC present.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return launch();
    }

    @Test
    public void job56_nfcHelperReadsTagOfDiscoveryIntent() {
        String[] read = new String[1];
        // The callback receives the decoded message when handleIntent processes a discovery
        // intent.
        NfcHelper helper = new NfcHelper(nfcActivity(), message -> read[0] = message);
        NdefMessage message = NfcHelper.createMessage(NfcHelper.createRecord("M1"));
        // As on discovery, the intent carries the tag and its messages and is typed with the MIME
        // type the helper's records use.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(NFC.MIME_TYPE)
                .putExtra(NfcAdapter.EXTRA_TAG, tag(new byte[] {1, 2}, message))
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        helper.handleIntent(intent);
        assertEquals("M1", read[0]);
        // After the intent is handled, its tag is the helper's current tag, so isEmptyTag and
        // readTag both reflect M1.
        assertFalse(helper.isEmptyTag());
        assertEquals("M1", helper.readTag());
    }

    @Test
    public void job56_nfcHelperWritesAndClearsOnlyEmptyTags() {
        NfcHelper helper = new NfcHelper(nfcActivity());
        // getEmptyNdef makes the tag count as empty, the precondition both guarded operations
        // check.
        helper.setTag(tag(new byte[] {4, 5}, NfcHelper.getEmptyNdef()));
        assertTrue(helper.isEmptyTag());
        // The write reaches the shadow under id 0405 with M1 as the first record's payload;
        // clearing then writes a message whose first record is TNF_EMPTY.
        assertEquals(NFC.RESULT_SUCCESS, helper.writeTagWithEmptyCheck("M1"));
        assertEquals("M1", new String(ShadowNdefWrites.WRITTEN.get("0405").getRecords()[0].getPayload(), StandardCharsets.UTF_8));
        assertEquals(NFC.RESULT_SUCCESS, helper.clearTagWithEmptyCheck());
        assertEquals(NdefRecord.TNF_EMPTY, ShadowNdefWrites.WRITTEN.get("0405").getRecords()[0].getTnf());

        // A tag that holds a patient is neither overwritten nor cleared.
        helper.setTag(tag(new byte[] {6}, NfcHelper.createMessage(NfcHelper.createRecord("M2"))));
        // Against a tag holding M2, both operations answer RESULT_NOT_EMPTY and write nothing, so
        // no entry appears under id 06.
        assertEquals(NFC.RESULT_NOT_EMPTY, helper.writeTagWithEmptyCheck("M1"));
        assertEquals(NFC.RESULT_NOT_EMPTY, helper.clearTagWithEmptyCheck());
        assertFalse(ShadowNdefWrites.WRITTEN.containsKey("06"));
    }

    @Test
    public void job56_nfcRecordAndTagId() {
        // Records are MIME records typed with NFC.MIME_TYPE, and readMessage gives back the text
        // given to createRecord.
        NdefRecord record = NfcHelper.createRecord("M1");
        assertEquals(NdefRecord.TNF_MIME_MEDIA, record.getTnf());
        assertEquals(NFC.MIME_TYPE, new String(record.getType(), StandardCharsets.US_ASCII));
        assertEquals("M1", NfcHelper.readMessage(record));
        // Each byte becomes two uppercase hex digits, in order and read as unsigned, so 0xA1 gives
        // A1 and 0xFF gives FF.
        assertEquals("04A13CFF", NfcHelper.getTagId(new byte[] {0x04, (byte) 0xA1, 0x3C, (byte) 0xFF}));
    }

    @Test
    public void job56_wsVersionGatesOnLoggedInVersion() {
        loginToPlanning("infirmiere", "secret");
        assertEquals("1.85.0.0", WsVersion.currentVersion);
        assertTrue(WsVersion.isAtLeast("1.84.0.0"));
        assertTrue(WsVersion.isBelow("1.86.0.0"));
        assertEquals(7, WsVersion.getPart("1.76.7.4", WsVersion.VersionPart.BUILD));
    }

    @Test
    public void job56_sqlScriptReaderReadsCreateScript() throws Exception {
        // Reads the app's real create script; the first statement shows line breaks reduced to
        // single spaces inside the column list.
        List<String> statements = SqlScriptReader.readStatements("sql/create.sql", app.getAssets());
        assertTrue(statements.size() > 50);
        assertTrue(statements.get(0), statements.get(0).startsWith("CREATE TABLE IF NOT EXISTS Malades ( _id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT,"));
    }

    @Test
    public void job56_cryptoUtilsHashesAndEncryptsPassword() {
        // Both expected values are fixed outputs for these inputs, so any change to how sha1Hex
        // combines its two arguments, or to encryptAes's key, mode or Base64 output, including the
        // trailing newline, breaks them.
        assertEquals("e9bc16ba6709538035e9555c31521bfd9c654e29", CryptoUtils.sha1Hex("SECRET", "vendor.example"));
        assertEquals("hW2rcHs+qJGwPt03Qxm5bn==\n", CryptoUtils.encryptAes("secret"));
    }

    @Test
    public void job56_dateUtilsFormatsStoredDates() {
        // The short display form is day/month/year with hours and minutes, without seconds.
        assertEquals("05/01/2026 08:30", DateUtils.formatDateTimeShort("2026-01-05 08:30:00"));
        // An integer date formats as midnight of that day.
        assertEquals("2026-01-05 00:00:00", DateUtils.formatDateInt(20260105, "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void job56_numberUtilsRoundsConstants() {
        // 37.549 at two decimals gives 37.55.
        assertEquals(37.55, NumberUtils.roundDouble(37.549, 2), 0);
    }

    @Test
    public void job56_stringUtilsHelpers() {
        // capitalize lowercases everything after the first letter, join puts the separator only
        // between items, digitsOnly strips spaces, dashes and dots, and secondPipeField takes the
        // text after the first pipe, trimmed.
        assertEquals("Commande", StringUtils.capitalize("COMMANDE"));
        assertEquals("a;b", StringUtils.join(Arrays.asList("a", "b"), ';'));
        assertEquals("0612345678", StringUtils.digitsOnly("06 12-34.56 78"));
        assertEquals("note", StringUtils.secondPipeField("12| note "));
    }
}
