// Stand-in for the renamed base ad SDK's DOM helpers, written from this project's calls
// (CyrenoOmVerificationScriptExtensionManager).
package com.cyreno.mwx.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a DOM node's first child of a given name, its trimmed text, or an attribute, giving null
 * for a missing node.
 */
public class XmlUtils {

    public static Node getFirstMatchingChildNode(final Node node, final String nodeName) {
        if (node == null || nodeName == null) {
            return null;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (nodeName.equals(children.item(i).getNodeName())) {
                return children.item(i);
            }
        }
        return null;
    }

    /** The node's text, CDATA included, trimmed. */
    public static String getNodeValue(final Node node) {
        if (node == null || node.getTextContent() == null) {
            return null;
        }
        return node.getTextContent().trim();
    }

    public static String getAttributeValue(final Node node, final String attributeName) {
        if (node == null || node.getAttributes() == null) {
            return null;
        }
        Node attribute = node.getAttributes().getNamedItem(attributeName);
        return (attribute != null) ? attribute.getNodeValue() : null;
    }
}
