/*
 * Holds one DOM document, obtained from the XmlUtils document builder, and addElement appends
 * elements with string attributes to it. writeToFile then serializes any element subtree,
 * indented, through a JAXP Transformer.
 */
package com.fenvetra.ee.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

/** Builds a new XML document and writes elements of it to files. */
public class XmlWriter {
    private final Document document;

    public XmlWriter() throws ParserConfigurationException {
        this.document = XmlUtils.getDocumentBuilder().newDocument();
    }

    public Document getDocument() {
        return document;
    }

    /** Appends to the parent a new element with the given attributes. */
    public Element addElement(final Element parent, final String name, final Map<?, ?> attributes) {
        // The new element belongs to this writer's document, so the parent must belong to it too,
        // or DOM's appendChild throws.
        final Element element = document.createElement(name);
        if (attributes != null) {
            for (final Map.Entry<?, ?> e : attributes.entrySet()) {
                // Keys and values pass through String.valueOf, so a null key or value becomes the
                // text "null".
                element.setAttribute(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        parent.appendChild(element);
        return element;
    }

    /** Writes the element and its children, indented, to the file. */
    public static void writeToFile(final Element element, final File file) throws WrappedUtilException {
        // The stream is opened, which truncates the file, before the transformer is built, and
        // try-with-resources closes it on every path.
        try (OutputStream out = new FileOutputStream(file)) {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(element), new StreamResult(out));
        } catch (Exception e) {
            throw new WrappedUtilException(e);
        }
    }
}
