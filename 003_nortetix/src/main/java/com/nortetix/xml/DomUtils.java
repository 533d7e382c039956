package com.nortetix.xml;

import com.nortetix.shared.Bool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class DomUtils {
    private static final Logger log = Logger.getLogger(DomUtils.class.getName());

    /**
     * Configured once in the static block below, before any parse call can use it.
     */
    public static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

    static {
        // Keep the parser from resolving external entities and external DTDs
        try {
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // A parser lacking one of these features only logs the failure. The factory is then
            // used with its defaults.
            log.log(Level.WARNING, "Could not disable external entity resolution", e);
        }
    }

    /**
     * Return the first corresponding descendant child tag
     */
    public static String getRecursiveChildText(Element xml, String childTag) {
        // Searches all descendants in document order, not just children. Returns null when none
        // match.
        NodeList nodeList = xml.getElementsByTagName(childTag);
        return (nodeList.getLength() == 0) ? null : nodeList.item(0).getTextContent();
    }

    /**
     * Return the text of xml.getFirstChild(), raising an exception for any problems
     */
    public static String getChildText(@NotNull Element xml) {
        // No child yields NullPointerException. The first child may be a whitespace text node,
        // whose text is then returned.
        return xml.getFirstChild().getTextContent();
    }
    public static String getChildText(@Nullable Element xml, String childTag) {
        return getChildText(xml, childTag, true);
    }

    /**
     * Get text for child tag.
     *
     * NOTE: this works for immediate children only, matching legacy functionality.
     * Call getElementsByTagName to get deeply nested text
     * We currently assume that there is only one child for this tag, or the XML may be invalid.
     *
     * @param validateThatRecursiveCallMatches if true, verify that getRecursiveChildText returns the same value. This
     *      can be set to false to disable this post-processing check, for a minor performance benefit. NOTE: it is
     *      completely safe to call with true/false, in either direction. It only makes sense to disable this if you
     *      know up front that the results should match.
     */
    public static String getChildText(@Nullable Element xml, String childTag, boolean validateThatRecursiveCallMatches) {
        String result = null;
        // Only the first immediate match is used. Later matches are ignored.
        for (Element next : getChildElements(xml, childTag)) {
            result = next.getTextContent();
            break;
        }

        if (validateThatRecursiveCallMatches && xml != null) {
            String recursiveResult = getRecursiveChildText(xml, childTag);

            // A mismatch is only logged. The RuntimeException is never thrown; it just records the
            // caller's stack trace. The whole element is serialised on each mismatch.
            if (! Bool.equals(result, recursiveResult)) {
                // Report on this unexpected difference, but non-critically.
                log.log(Level.INFO, "Recursive result for child tag '" + childTag + "' is not the same as shallow result. This is not generally a problem, but it could be for legacy classes that assumed that all calls are recursive.\n" +
                        "Shallow result: " + result + "\n" +
                        "Recursive result: " + recursiveResult + "\n" +
                        "XML input: " + dumpXml(xml), new RuntimeException("Stack trace"));
            }
        }

        return result;
    }

    /**
     * childNames is a path of tag names: ("a","b") returns every b element under every a child of
     * parent. A null array returns all element children.
     */
    public static Iterable<Element> getChildElements(@Nullable Node parent, @Nullable String... childNames) {
        // Null-safe
        if (parent == null)
            return Collections.emptyList();

        List<Element> result = new LinkedList<>();
        getChildElements(parent, result, childNames);
        return result;
    }

    /**
     * Helper method for {@link #getChildElements(Node, String...)} to handle recursive descent with (possibly) a
     * series of child tag names.
     */
    private static void getChildElements(@NotNull Node parent, List<Element> result, @Nullable String... childNames) {
        // Tail of the path for the next level, e.g. ("a","b","c") gives ("b","c").
        String[] descendents = null;
        if (childNames != null && childNames.length > 1) {
            descendents = new String[childNames.length - 1];
            System.arraycopy(childNames, 1, descendents, 0, descendents.length);
        }

        NodeList nodeList = parent.getChildNodes();
        for (int n = 0; n < nodeList.getLength(); n++) {
            Node item = nodeList.item(n);
            if (item instanceof Element) {
                if (childNames == null) {
                    result.add((Element) item);
                    continue;
                }

                // Names compare by getNodeName, so any namespace prefix must match too.
                if (item.getNodeName().equals(childNames[0])) {
                    if (childNames.length == 1) {
                        result.add((Element) item);
                    } else {
                        getChildElements(item, result, descendents);
                    }
                }
            }
        }
    }

    public static Iterable<Element> getChildElements(@Nullable Node parent) {
        // The cast passes null as the array itself, not as an array holding one null name, so all
        // element children are returned.
        return getChildElements(parent, (String[]) null);
    }

    /**
     * The stream is left open. characterEncoding sets both the XML declaration and the bytes
     * written.
     */
    public static void writeXml(@NotNull Element element, @NotNull OutputStream outputStream, String characterEncoding, boolean indent) {
        try {
            // Set up a transformer
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            transformer.setOutputProperty(OutputKeys.ENCODING, characterEncoding);

            // Write the element to the output stream
            transformer.transform(new DOMSource(element), new StreamResult(outputStream));
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    public static String dumpXml(@NotNull Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            try (StringWriter sw = new StringWriter()) {
               transformer.transform(new DOMSource(element), new StreamResult(sw));
               return sw.toString();
            }
        } catch (IOException|TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    public static String dumpXml(Document document, @Nullable Element element) {
        // A null element dumps from the document's root element.
        return dumpXml((element == null) ? document.getDocumentElement() : element);
    }

    public static Document parse(InputStream xml, Charset charset) throws SAXParseException {
        return parse(new InputSource(new InputStreamReader(xml, charset)));
    }

    public static Document parse(File xml, Charset charset) throws SAXParseException, IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(xml.toPath()), charset)) {
            return parse(new InputSource(reader));
        }
    }

    public static Document parse(String xml) throws SAXParseException {
        return parse(new InputSource(new StringReader(xml)));
    }

    public static Document parse(InputSource xml) throws SAXParseException {
        try {
            DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
            return documentBuilder.parse(xml);
        } catch (SAXParseException e) {
            // Pass this along as-is
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walk through the tree nodes, applying the given function to all encountered nodes
     * @param node root node
     */
    public static void visit(Node node, Consumer<Node> visitorFunction) {
        // Pre-order, depth-first walk over every child node type, text and comments included.
        // Attributes are not child nodes and are not visited. Recursion depth equals tree depth.
        visitorFunction.accept(node);

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i)
            visit(children.item(i), visitorFunction);
    }
}
