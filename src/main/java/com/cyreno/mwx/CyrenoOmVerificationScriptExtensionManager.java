package com.cyreno.mwx;

import com.cyreno.common.Preconditions;
import com.cyreno.mwx.util.XmlUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * A helper class for getting OMID verification scripts and parameters.
 */
class CyrenoOmVerificationScriptExtensionManager {
    public static final String VENDOR = "vendor";
    private static final String JAVA_SCRIPT_RESOURCE = "JavaScriptResource";
    private static final String VERIFICATION_PARAMETERS = "VerificationParameters";

    private final List<Node> mOMVerificationNodes;

    /**
     * Creates an extension manager for getting OMID verification information.
     */
    CyrenoOmVerificationScriptExtensionManager(final List<Node> omVerificationNodes) {
        // The list itself must be non-null. Null entries inside it are skipped by every getter.
        Preconditions.checkNotNull(omVerificationNodes);
        mOMVerificationNodes = omVerificationNodes;
    }

    /**
     * Returns the javascript resources associated with the OMID verification scripts.
     */
    Set<String> getJavascriptResources() {
        // A set drops duplicate script values and keeps no document order.
        final Set<String> javascriptResources = new HashSet<>();
        for (final Node omVerificationNode : mOMVerificationNodes) {
            if (omVerificationNode == null) {
                continue;
            }
            final Node javaScriptResourceNode = XmlUtils
                    .getFirstMatchingChildNode(omVerificationNode, JAVA_SCRIPT_RESOURCE);
            if (javaScriptResourceNode != null) {
                // Only the first JavaScriptResource child of each node is read.
                javascriptResources.add(XmlUtils.getNodeValue(javaScriptResourceNode));
            }
        }
        return javascriptResources;
    }

    /**
     * Returns verification parameters used for the OMID verification. The current
     * implementation will choose one OMID verification parameter rather than
     * concatenating different parameters.
     */
    String getVerificationParameters() {
        String parameters = null;
        // Currently selects the first set of non-null, non-empty verification parameters.
        for (final Node omVerificationNode : mOMVerificationNodes) {
            if (omVerificationNode == null) {
                continue;
            }
            Node verificationParametersNode = XmlUtils
                    .getFirstMatchingChildNode(omVerificationNode, VERIFICATION_PARAMETERS);
            if (verificationParametersNode != null) {
                parameters = XmlUtils.getNodeValue(verificationParametersNode);
            }
            // A node without the child keeps the previous value. If no node has non-empty
            // parameters, the result is the last value read, possibly empty, or null.
            if (parameters != null && !parameters.isEmpty()) {
                return parameters;
            }
        }
        return parameters;
    }

    /**
     * Returns the vendor key in the VAST xml.
     */
    String getVendorKey() {
        String vendorKey = null;
        // Currently selects the first set of non-null, non-empty vendor key.
        for (final Node omVerificationNode : mOMVerificationNodes) {
            if (omVerificationNode == null) {
                continue;
            }
            vendorKey = XmlUtils.getAttributeValue(omVerificationNode, VENDOR);
            // If no node has a non-empty vendor, the value from the last non-null node is
            // returned, possibly empty or null.
            if (vendorKey != null && !vendorKey.isEmpty()) {
                return vendorKey;
            }
        }
        return vendorKey;
    }
}
