package com.galleza.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import timber.log.Timber;

/**
 * Reads single values out of small XML replies such as {@code <r><Result>0</Result></r>}.
 */
public final class XmlUtils {

    private static final String XML_PARSE_ERROR = "XML_PARSE_ERROR: ";

    private XmlUtils() {
    }

    /**
     * Trimmed text of the first element named tagName, anywhere in the document. Never null: a
     * missing element gives "", and unparsable input (null or empty included) gives
     * "XML_PARSE_ERROR: " followed by the parser's message.
     */
    public static String OneItemXMLParser(String xml, String tagName) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // never resolve external entities
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = builder.parse(new InputSource(new StringReader(xml)));

            Node node = document.getElementsByTagName(tagName).item(0);
            if (node == null) {
                return "";
            }
            return node.getTextContent().trim();
        } catch (Exception e) {
            Timber.e(e);
            return XML_PARSE_ERROR + e.getMessage();
        }
    }
}
