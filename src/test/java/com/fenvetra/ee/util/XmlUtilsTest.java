/*
 * Tests XmlUtils: parsing from a file or stream, finding child elements by name and attribute, and
 * reading trimmed text, attributes and numbers. It also covers the default returned when a number
 * does not parse, the wrapping and logging of parse failures, and reuse of one document builder
 * per thread.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.StreamLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class XmlUtilsTest {
    /**
     * Values carry surrounding spaces and one limit is not a number, so the tests can check
     * trimming and parsing.
     */
    private static final String XML = "<config><rule id='r1' type=' exact '>"
            + "<name> first </name><limit>12</limit><limit>x</limit></rule>"
            + "<rule id='r2'><name>second</name></rule>"
            + "<names><n>a</n><n> b </n></names></config>";

    @Test
    void parsesFileAndNavigates(@TempDir File dir) throws Exception {
        File file = new File(dir, "config.xml");
        Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));

        Element root = XmlUtils.parseFile(file).getDocumentElement();

        assertEquals(2, XmlUtils.getChildElementsByName(root, "rule").size());
        Element second = XmlUtils.getChildElementByAttribute(root, "rule", "id", "r2");
        assertEquals("second", XmlUtils.getChildText(second, "name"));
        // With two rule children, getChildElement returns the first one, r1.
        Element first = XmlUtils.getChildElement(root, "rule");
        assertEquals("first", XmlUtils.getChildText(first, "name"));
        assertEquals("exact", XmlUtils.getAttributes(first).get("type"));
        // The first limit, 12, is read even though the second one is x.
        assertEquals(12, XmlUtils.getChildInt(first, "limit"));
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(XmlUtils.getChildTexts(root, "names", "n")));
        assertNull(XmlUtils.getChildText(second, "missing"));
        // A missing child gives null text, and a missing container gives an empty array rather
        // than null.
        assertEquals(0, XmlUtils.getChildTexts(root, "missing", "n").length);
    }

    @Test
    void numberThatDoesNotParseGivesTheDefault() throws Exception {
        Document doc = XmlUtils.parseStream(stream("<a><n>oops</n></a>"));
        assertEquals(7, XmlUtils.getChildIntOrDefault(doc.getDocumentElement(), "n", 7));
        // Without a default, a number that does not parse comes back as -1.
        assertEquals(-1L, XmlUtils.getChildLong(doc.getDocumentElement(), "n"));
    }

    @Test
    void loggedParseWrapsAndLogsTheFailure() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamLogger logger = new StreamLogger("xml", new PrintStream(out, true));
        UtilException e = assertThrows(UtilException.class,
                () -> XmlUtils.parseStreamLogged(stream("<a>"), "broken.xml", logger));
        assertTrue(e.getCause() instanceof SAXException);
        assertTrue(out.toString().contains("broken.xml"));
    }

    @Test
    void installedBuilderIsReusedPerThread() throws Exception {
        XmlUtils.setDocumentBuilderLogger(null);
        try {
            assertSame(XmlUtils.getDocumentBuilder(), XmlUtils.getDocumentBuilder());
        } finally {
            // Clears this thread's cached builder so that later tests start without it.
            XmlUtils.getDocumentBuilders().remove();
        }
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
