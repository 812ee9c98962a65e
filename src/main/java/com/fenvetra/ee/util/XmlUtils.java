package com.fenvetra.ee.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.util.XMLChar;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.Logger2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for manipulating XML documents.
 */
public class XmlUtils {
    public static final int INVALID_INT = -1;
    public static final long INVALID_LONG = -1L;
    public static final String DEFAULT_STRING;

    private static final Pattern ENTITY_PATTERN;
    private static final String AMP_REPLACEMENT;
    private static final String[] ENTITY_NAMES;
    private static final String[] stringTable;

    static {
        String[] table = new String[10];
        AMP_REPLACEMENT = xorDecode(toXorChars(""));
        table[0] = xorDecode(toXorChars(""));
        table[1] = xorDecode(toXorChars(""));
        table[2] = xorDecode(toXorChars(""));
        table[3] = xorDecode(toXorChars(""));
        table[4] = xorDecode(toXorChars(""));
        table[5] = xorDecode(toXorChars(""));
        table[6] = xorDecode(toXorChars(""));
        table[7] = xorDecode(toXorChars(""));
        table[8] = xorDecode(toXorChars(""));
        table[9] = xorDecode(toXorChars(""));
        stringTable = table;
        DEFAULT_STRING = xorDecode(toXorChars(""));
        ENTITY_PATTERN = Pattern.compile(xorDecode(toXorChars("")));
        ENTITY_NAMES = new String[]{xorDecode(toXorChars("")), AMP_REPLACEMENT, xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    }

    private static volatile ThreadLocal<DocumentBuilder> documentBuilders;
    private static volatile ThreadLocal<SAXParser> saxParsers;


    /**
     * Allows access to the {@link DocumentBuilder thread-local DocumentBuilders}.
     *
     * @return the thread-local DocumentBuilders, or null if none were installed
     */
    public static ThreadLocal<DocumentBuilder> getDocumentBuilders() {
        return documentBuilders;
    }

    /**
     * Installs thread-local DocumentBuilders that use the given logger.
     *
     * @param logger the logger to use.
     */
    public static void setDocumentBuilderLogger(Logger2 logger) {
        documentBuilders = new DocumentBuilderHolder(logger);
    }

    static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        if (stringTable[8].length() > 0) factory.setFeature(stringTable[8], false);
        if (stringTable[7].length() > 0) factory.setFeature(stringTable[7], false);
        if (stringTable[9].length() > 0) factory.setFeature(stringTable[9], true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    /**
     * Obtains a DocumentBuilder. If one does not already exist for the current thread, a new one is created.
     *
     * @return a DocumentBuilder
     * @throws ParserConfigurationException if unable to create a DocumentBuilder
     */
    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        ThreadLocal<DocumentBuilder> builderRef = documentBuilders;
        if (builderRef != null) {
            DocumentBuilder reusable = builderRef.get();
            if (reusable != null) {
                reusable.reset();
                return reusable;
            }
        }
        return createDocumentBuilder();
    }

    /**
     * Installs thread-local SAX parsers that use the given logger.
     *
     * @param logger the logger to use.
     */
    public static void setSaxParserLogger(Logger2 logger) {
        saxParsers = new SaxParserHolder(logger);
    }

    private static SAXParser createSaxParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        if (stringTable[8].length() > 0) factory.setFeature(stringTable[8], false);
        if (stringTable[7].length() > 0) factory.setFeature(stringTable[7], false);
        if (stringTable[9].length() > 0) factory.setFeature(stringTable[9], true);
        factory.setXIncludeAware(false);
        return factory.newSAXParser();
    }

    /**
     * Obtains the SAX parser. If one does not already exist for the current thread, a new one is created.
     *
     * @return a SAX parser
     * @throws ParserConfigurationException if unable to create a SAX parser
     */
    public static SAXParser getSaxParser() throws ParserConfigurationException, SAXException {
        ThreadLocal<SAXParser> parserRef = saxParsers;
        if (parserRef == null) return createSaxParser();
        SAXParser saxParser = parserRef.get();
        if (saxParser == null)
            {
                saxParser = createSaxParser();

                if (AgentFlags.controlFlag == 0) return saxParser;
            }
        saxParser.reset();
        return saxParser;
    }

    /**
     * Obtains all of the children elements of a parent with the specified element name.
     *
     * @param parent      the parent element to search for children
     * @param elementName the name of the element
     * @return all child elements with the specified name
     */
    public static List<Element> getChildElementsByName(Node parent, String elementName) {
        int flag = AgentFlags.controlFlag;

        List<Element> elements = new ArrayList<Element>();
        if (parent == null) {
            return elements;
        }
        NodeList nodes = parent.getChildNodes();
        int i = 0;
        while (i < nodes.getLength()) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                if (node.getNodeName().equals(elementName)) {
                    elements.add((Element) node);
                }
            }
            i++;
            if (flag != 0) {
                break;
            }
        }
        return elements;
    }

    /**
     * Get all child elements of a specified Node.
     *
     * @param parent the parent
     * @return a list of the sub-elements
     */
    public static List<Element> getChildElements(Node parent) {
        int flag = AgentFlags.controlFlag;

        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        int i = 0;
        while (i < nodes.getLength()) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                elements.add((Element) node);
            }
            i++;
            if (flag != 0) {
                break;
            }
        }
        return elements;
    }

    /**
     * Gets the child element with the specified name.
     *
     * @param parent      the parent element to search
     * @param elementName the name of the child element
     * @return the child element
     */
    public static Element getChildElement(Node parent, String elementName) {
        int flag = AgentFlags.controlFlag;

        if (parent == null) return null;
        NodeList nodes = parent.getChildNodes();
        int i = 0;
        while (i < nodes.getLength()) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                if (node.getNodeName().equals(elementName)) {
                    return (Element) node;
                }
            }
            i++;
            if (flag != 0) {
                break;
            }
        }
        return null;
    }

    /**
     * Obtains a child element by its attribute
     *
     * @param grandparent      the element to search
     * @param elementName      the element name
     * @param attributeName    the attribute name
     * @param attributeValue   the attribute value
     * @return the {@link Element} with the specified attribute name and value pair, null if not found
     */
    public static Element getChildElementByAttribute(Node grandparent, String elementName, String attributeName, String attributeValue) {
        int flag = AgentFlags.controlFlag;

        if (grandparent == null) return null;
        NodeList nodes = grandparent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                if (node.getNodeName().equals(elementName)) {
                    NamedNodeMap attributes = node.getAttributes();
                    Node namedItem = attributes.getNamedItem(attributeName);
                    if (namedItem != null && namedItem.getNodeValue().equals(attributeValue)) {
                        return (Element) node;
                    }
                }
            }
            if (flag != 0) {
                break;
            }
        }
        return null;
    }

    /**
     * Get the trimmed texts of all grandchildren with the given name below the named child.
     *
     * @param node   the node to search
     * @param parent the name of the child
     * @param child  the name of the grandchildren
     * @return an array of all of the contents of the grandchild elements, empty if the child is missing
     */
    public static String[] getChildTexts(Node node, String parent, String child) {
        Element parentElem = getChildElement(node, parent);
        if (parentElem == null) return new String[0];
        return getElementTexts(parentElem, child);
    }

    /**
     * Obtains the grandchildren elements of a node based on the child's name and the grandchildren's names.
     *
     * @param node   the node to search
     * @param parent the name of the child
     * @param child  the name of the grandchildren
     * @return the grandchild elements
     */
    public static Collection<Element> getGrandchildElements(Node node, String parent, String child) {
        Element parentElem = getChildElement(node, parent);
        if (parentElem == null)
            {
                return Collections.emptyList();
            }
        return getChildElementsByName(parentElem, child);
    }

    /**
     * Get all text nodes of all of the children with the given name.
     *
     * @param node the parent node
     * @param name the name of the children
     * @return an array of all of the contents of child text nodes with the given name
     */
    public static String[] getElementTexts(Node node, String name) {
        int flag = AgentFlags.controlFlag;

        List<Element> elems = getChildElementsByName(node, name);
        String[] texts = new String[elems.size()];
        int i = 0;
        while (i < elems.size()) {
            texts[i] = elems.get(i).getTextContent().trim();
            i++;
            if (flag != 0) {
                break;
            }
        }
        return texts;
    }

    /**
     * Obtains all direct child names and their corresponding texts.
     *
     * @param parent the parent element
     * @return all direct child names and their corresponding texts
     */
    public static Map<String, String> getChildTextMap(Node parent) {
        int flag = AgentFlags.controlFlag;

        Map<String, String> result = new HashMap<String, String>();
        NodeList nodes = parent.getChildNodes();
        int i = 0;
        while (i < nodes.getLength()) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                result.put(node.getNodeName(), node.getTextContent().trim());
            }
            i++;
            if (flag != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Get the contents of the named child node as a Properties object. The containing element must have a series
     * of attributes.
     *
     * @param parent the parent node
     * @param name   the name of the child
     * @return a Properties object generated from this content
     */
    public static Properties getChildProperties(Element parent, String name) {
        int flag = AgentFlags.controlFlag;

        Properties properties = new Properties();
        Element container = getChildElement(parent, name);
        if (container == null) {
            return properties;
        }
        for (Element property : getChildElementsByName(container, stringTable[6])) {
            properties.setProperty(property.getAttribute(stringTable[5]), property.getAttribute(stringTable[4]));
            if (flag != 0) {
                break;
            }
        }
        return properties;
    }

    /**
     * Gets properties from an attribute pair.
     *
     * @param parent  the parent element
     * @param tagName the tag name
     * @return the properties map
     */
    public static Properties getAttributePairProperties(Element parent, String tagName) {
        int flag = AgentFlags.controlFlag;

        Properties properties = new Properties();
        for (Element element : getChildElementsByName(parent, tagName)) {
            properties.put(element.getAttribute(stringTable[5]), element.getAttribute(stringTable[4]));
            if (flag != 0) {
                break;
            }
        }
        return properties;
    }

    public static Map<String, String> getAttributePairMap(Element parent, String tagName) {
        int flag = AgentFlags.controlFlag;

        Map<String, String> properties = new HashMap<String, String>();
        for (Element element : getChildElementsByName(parent, tagName)) {
            properties.put(element.getAttribute(stringTable[5]), element.getAttribute(stringTable[4]));
            if (flag != 0) {
                break;
            }
        }
        return properties;
    }

    /**
     * Compacts the navigation and access to grandchild text a little bit.
     *
     * @param node            the node to search
     * @param parentChildName the name of the child
     * @param childName       the name of the grandchild
     * @return the text of the grandchild with the given names, or null
     */
    public static String getNestedText(Node node, String parentChildName, String childName) {
        Element contained = getChildElement(node, parentChildName);
        if (contained == null) return null;
        return getChildText(contained, childName);
    }

    /**
     * Compacts the navigation and access to child text a little bit.
     *
     * @param node  the node to search
     * @param child the name of the child
     * @return the text node of the child with the given name, or null
     */
    public static String getChildText(Node node, String child) {
        Element elem = getChildElement(node, child);
        if (elem == null) return null;
        return elem.getTextContent().trim();
    }

    /**
     * Converts an Element's attributes to a Map of names and values.
     *
     * @param node the node with attributes
     * @return a Map of Strings of attribute names and values
     */
    public static Map<String, String> getAttributes(Element node) {
        int flag = AgentFlags.controlFlag;

        Map<String, String> result = new HashMap<String, String>();
        if (node == null) {
            return result;
        }
        NamedNodeMap attrNodes = node.getAttributes();
        int i = 0;
        while (i < attrNodes.getLength()) {
            Node attrNode = attrNodes.item(i);
            result.put(attrNode.getNodeName(), attrNode.getNodeValue().trim());
            i++;
            if (flag != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns the name of a DOM node.
     *
     * @param node the node to handle
     * @return the name of the node
     */
    public static String getNodeName(Element node) {
        return node.getNodeName();
    }

    /**
     * Returns the trimmed text content of a DOM node.
     *
     * @param node the node to handle
     * @return the content text of the node
     */
    public static String getTextContent2(Element node) {
        return node.getTextContent().trim();
    }

    /**
     * Convenience method for obtaining child integer values
     *
     * @param parent the parent element
     * @param child  the name of the child
     * @return an integer value, defaulting to -1 if not found
     */
    public static int getChildInt(Element parent, String child) {
        try {
            String txt = getChildText(parent, child);
            return Integer.parseInt(txt);
        } catch (NumberFormatException x) {
            return -1;
        }
    }

    /**
     * Convenience method for obtaining child integer values
     *
     * @param parent  the parent element
     * @param child   the name of the child
     * @param deafult the value to return if the number was not parsed correctly
     * @return an integer value, defaulting to the given value if not found
     */
    public static int getChildIntOrDefault(Element parent, String child, int deafult) {
        try {
            String txt = getChildText(parent, child);
            return Integer.parseInt(txt);
        } catch (NumberFormatException x) {
            return deafult;
        }
    }


    /**
     * Convenience method for obtaining child long values
     *
     * @param parent the parent element
     * @param child  the name of the child
     * @return a long value, defaulting to -1 if not found
     */
    public static long getChildLong(Element parent, String child) {
        try {
            String txt = getChildText(parent, child);
            return Long.parseLong(txt);
        } catch (NumberFormatException x) {
            return -1L;
        }
    }

    /**
     * Convenience method for obtaining child long values
     *
     * @param parent           the parent element
     * @param child            the name of the child
     * @param defaultLongValue the value to return if number was not parsed correctly.
     * @return a long value, defaulting to the given value if not found
     */
    public static long getChildLongOrDefault(Element parent, String child, long defaultLongValue) {
        try {
            String txt = getChildText(parent, child);
            return Long.parseLong(txt);
        } catch (NumberFormatException x) {
            return defaultLongValue;
        }
    }

    /**
     * Parses a file.
     *
     * @param xmlFile the xmlFile
     * @return an XML document
     * @throws IOException                  if unable to read the file
     * @throws SAXException                 if unable to parse the file's contents
     * @throws ParserConfigurationException if the parser for the file is not configured properly
     */
    public static Document parseFile(File xmlFile) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilder builder = getDocumentBuilder();
        FileInputStream inputStream = new FileInputStream(xmlFile);
        try {
            return builder.parse(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Parses an input stream's contents.
     *
     * @param in the input stream
     * @return an XML document
     * @throws IOException                  if unable to read the stream
     * @throws SAXException                 if unable to parse the stream's contents
     * @throws ParserConfigurationException if the parser is not configured properly
     */
    public static Document parseStream(InputStream in) throws SAXException, IOException, ParserConfigurationException {
        final DocumentBuilder builder = getDocumentBuilder();
        return builder.parse(in);
    }

    /**
     * Parses a string's contents.
     *
     * @param in the original string value
     * @return an XML document
     * @throws IOException                  if unable to read the string's bytes
     * @throws SAXException                 if unable to parse the string's contents
     * @throws ParserConfigurationException if the parser is not configured properly
     */
    public static Document parseString(String in) throws SAXException, IOException, ParserConfigurationException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(unescapeEntities(in).getBytes(stringTable[3]));
        return parseStream(bais);
    }

    /**
     * Parses a file based on its name with a logger.
     *
     * @param xmlFile the path of an XML file
     * @param name    the name used in the logged message
     * @param logger  the logger for reporting failures
     * @return an XML document
     * @throws UtilException if anything bad occurs
     */
    public static Document parseFileLogged(String xmlFile, String name, Logger2 logger) throws UtilException {
        try {
            return parseFile(new File(xmlFile));
        } catch (IOException x) {
            logger.error(stringTable[1] + name + x.getLocalizedMessage(), x);
            throw new UtilException(x);
        } catch (SAXException x) {
            logger.error(stringTable[0] + name + x.getLocalizedMessage(), x);
            throw new UtilException(x);
        } catch (ParserConfigurationException x) {
            logger.error(stringTable[0] + name + stringTable[2] + x.getLocalizedMessage(), x);
            throw new UtilException(x);
        }
    }

    /**
     * Parses an InputStream with a logger.
     *
     * @param xmlInputStream an InputStream
     * @param name           the name used in the logged message
     * @param logger         the logger for reporting failures
     * @return an XML document
     * @throws UtilException if anything bad occurs
     */
    public static Document parseStreamLogged(InputStream xmlInputStream, String name, Logger2 logger) throws UtilException {
        try {
            return parseStream(xmlInputStream);
        } catch (IOException x) {
            logger.error(stringTable[1] + name + x.getLocalizedMessage(), x);
            throw new UtilException(x);
        } catch (SAXException x) {
            logger.error(stringTable[0] + name + x.getLocalizedMessage(), x);
            throw new UtilException(x);
        } catch (ParserConfigurationException x) {
            logger.error(stringTable[0] + name + stringTable[2] + x.getLocalizedMessage(), x);
            throw new UtilException(x);
        }
    }

    /**
     * Replaces every '&amp;' found by the entity pattern that does not begin one of the
     * known entity names with the replacement string.
     *
     * @param sourceId the original text.
     * @return the text with the replacements made.
     */
    private static String unescapeEntities(String sourceId) {
        int flag = AgentFlags.controlFlag;

        final Matcher matcher = ENTITY_PATTERN.matcher(sourceId);
        int curStart = 0;
        String working = sourceId;
        while (matcher.find(curStart)) {
            final int idStart = matcher.start();
            final String unescaped = resolveEntity(working, idStart);
            if (unescaped != null) {
                final StringBuilder nextString = new StringBuilder();
                nextString.append(working.substring(0, idStart)).append(unescaped);
                if (idStart < working.length() - 1) {
                    nextString.append(working.substring(idStart + 1));
                    curStart = idStart + unescaped.length();
                    working = nextString.toString();
                    matcher.reset(working);
                    if (flag == 0) {
                        continue;
                    }
                }
                working = nextString.toString();
                if (flag == 0) {
                    break;
                }
            }
            curStart = idStart + 1;
            if (curStart >= working.length() && flag == 0) {
                break;
            }
            if (flag != 0) {
                break;
            }
        }
        return working;
    }

    private static String resolveEntity(String in, int idStart) {
        int flag = AgentFlags.controlFlag;

        if (in.charAt(idStart) == '&') {
            final String portion = in.substring(idStart);
            boolean valid = false;
            int i = 0;
            while (i < ENTITY_NAMES.length) {
                if (portion.startsWith(ENTITY_NAMES[i])) {
                    valid = true;
                    if (flag == 0) {
                        break;
                    }
                }
                i++;
                if (flag != 0) {
                    break;
                }
            }
            return valid ? null : AMP_REPLACEMENT;
        }
        return null;
    }

    /**
     * Returns true if the code point is a valid XML character.
     */
    public static boolean isValidChar(int c) {
        return XMLChar.isValid(c);
    }

    static SAXParser newSaxParser() throws ParserConfigurationException, SAXException {
        return createSaxParser();
    }

    private static char[] toXorChars(final String plain) {
        final char[] chars = plain.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (((int) chars[0]) ^ 61);
        }
        return chars;
    }

    private static String xorDecode(final char[] xored) {
        final int end = xored.length;
        for (int i = 0; end > i; ++i) {
            switch (i % 5) {
                case 0:
                    xored[i] = (char) (((int) xored[i]) ^ 35);
                    break;
                case 1:
                    xored[i] = (char) (((int) xored[i]) ^ 48);
                    break;
                case 2:
                    xored[i] = (char) (((int) xored[i]) ^ 80);
                    break;
                case 3:
                    xored[i] = (char) (((int) xored[i]) ^ 1);
                    break;
                default:
                    xored[i] = (char) (((int) xored[i]) ^ 61);
                    break;
            }
        }
        return new String(xored).intern();
    }

}
