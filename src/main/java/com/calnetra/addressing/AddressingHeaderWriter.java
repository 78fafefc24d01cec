/*
 * Builds WS-Addressing header elements from the settings in a CallContext and sets them on a SOAP
 * envelope's outgoing headers, after any headers it already has. A transport assigns the public
 * context field just before serializing a request, and addAddressingHeaders reads it once and then
 * clears it. Each context therefore drives at most one request.
 */
package com.calnetra.addressing;

import com.calnetra.context.CallContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Element;

public final class AddressingHeaderWriter {
    public CallContext context;

    public final void addAddressingHeaders(SoapEnvelope envelope) {
        // Headers are written only when a context, its info and the enabled flag are all present.
        // Otherwise the envelope is left exactly as it was.
        if (null != context && null != context.info && context.info.enabled) {
            List<Element> headerElements = new ArrayList<Element>(); // Размер заранее неизвестен

            // Keep the headers already set on the envelope
            if (null != envelope.headerOut) {
                // Existing headers are copied first, so the addressing headers come after them in
                // the output.
                headerElements.addAll(Arrays.asList(envelope.headerOut));
            }

            Element element;

            // -> Action
            element = new Element().createElement(AddressingInfo.ADDRESSING_NAMESPACE_URI, "Action");
            // The attribute is set in the envelope's own SOAP namespace. Only Action and To are
            // marked mustUnderstand; MessageID and ReplyTo are not.
            element.setAttribute(envelope.env, "mustUnderstand", "1");
            element.addChild(Element.TEXT, context.info.action);

            headerElements.add(element);

            // -> MessageID
            element = new Element().createElement(AddressingInfo.ADDRESSING_NAMESPACE_URI, "MessageID");
            // A new random UUID is made on each call, so sending the same envelope twice produces
            // two different MessageIDs.
            element.addChild(Element.TEXT, "urn:uuid:" + UUID.randomUUID().toString());

            headerElements.add(element);

            // -> ReplyTo
            element = new Element().createElement(AddressingInfo.ADDRESSING_NAMESPACE_URI, "ReplyTo");

            // -> ReplyTo -> Address
            Element addressElement = new Element().createElement(AddressingInfo.ADDRESSING_NAMESPACE_URI, "Address");
            element.addChild(Element.ELEMENT, addressElement);

            // Address text, anonymous when no reply address is set
            addressElement.addChild(Element.TEXT, context.info.replyTo != null ?
                    context.info.replyTo:
                    AddressingInfo.ADDRESSING_ANONYMOUS_URI);

            headerElements.add(element);

            // -> To
            element = new Element().createElement(AddressingInfo.ADDRESSING_NAMESPACE_URI, "To");
            element.setAttribute(envelope.env, "mustUnderstand", "1");
            element.addChild(Element.TEXT, context.info.to);

            headerElements.add(element);

            // Reference parameters
            // -> ...
            if (context.info.referenceParameters != null) {
                for (int i = 0; i < context.info.referenceParameters.size(); i++) {
                    Element referenceParameterElement = context.info.referenceParameters.get(i);

                    // The caller's elements are changed in place and added as they are, so the
                    // attribute stays on them after the call.
                    referenceParameterElement.setAttribute(AddressingInfo.ADDRESSING_NAMESPACE_URI, "IsReferenceParameter", "true");
                    headerElements.add(referenceParameterElement);
                }
            }

            // Replaces headerOut with the combined array of old headers followed by new ones.
            envelope.headerOut = headerElements.toArray(new Element[headerElements.size()]);
        }

        // Cleared even when nothing was written, so a second call without assigning a new context
        // adds no headers.
        context = null;
    }

}
