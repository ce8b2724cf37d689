/*
 * Reports a DOMError location that is never known: the four position getters always return -1 and
 * the two getters for the node and the URI always return null, with no state held.
 */
package org.apache.xml.serializer.dom3;

import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

/**
 * The location of a DOMError (see DOMErrorImpl). This is the unknown location: -1 for each number
 * and null for the node and URI.
 */
final class DOMLocatorImpl
    implements DOMLocator
{
    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    public int getByteOffset() {
        return -1;
    }

    public int getUtf16Offset() {
        return -1;
    }

    public Node getRelatedNode() {
        return null;
    }

    public String getUri() {
        return null;
    }
}
