/*
 * Presents a DOM Element through a small read-only API: the tag name, attribute lookup, child
 * elements wrapped as XMLElement, and text content for leaf elements only. Each call reads the
 * live DOM, so later changes to the element are visible.
 */
package com.sg.welleza.common.util;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML element in the NanoXML style (name, attributes, child elements, text content), made from
 * a DOM element such as XmlUtils.loadDocument gives.
 */
public class XMLElement {
	private final Element element;

	public XMLElement(Element element) {
		this.element = element;
	}

	public String getName() {
		return element.getTagName();
	}

	/** The attribute's value, or null when the element has none of that name. */
	public String getStringAttribute(String name) {
		NamedNodeMap attrs = element.getAttributes();
		Node a = attrs.getNamedItem(name);
		return a == null ? null : a.getNodeValue();
	}

	/** The text of the element, or null when it has child elements instead. */
	public String getContent() {
		// Any child element makes the result null, even when text sits beside it; otherwise
		// getTextContent would join the text of all descendants.
		return enumerateChildren().hasMoreElements() ? null : element.getTextContent();
	}

	/** The child elements, as XMLElements. */
	public Enumeration enumerateChildren() {
		// A new Vector is built on each call, and only element nodes are kept; text, comment and
		// other nodes are skipped.
		Vector v = new Vector();
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				v.add(new XMLElement((Element) nl.item(i)));
		return v.elements();
	}
}
