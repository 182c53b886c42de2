/*
 * DOM helpers that read an attribute with a fallback value and run XPath queries relative to a
 * node, giving the first match or all matches.
 */
package com.wellario.util;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

	public static String readAttribute(Node node, String name, String defaultValue) {
		// Non-element nodes have no attribute map, and getAttributes returns null for them, so
		// they also fall back to the default.
		Node attribute = node.getAttributes() != null ? node.getAttributes().getNamedItem(name) : null;
		return attribute != null ? attribute.getNodeValue() : defaultValue;
	}

	public static Node xpathNode(Node node, String expression) throws XPathExpressionException {
		// Each call builds a fresh XPath; NODE gives the first match in document order, or null
		// when nothing matches.
		return (Node) XPathFactory.newInstance().newXPath().evaluate(expression, node, XPathConstants.NODE);
	}

	public static NodeList xpathNodes(Node node, String expression) throws XPathExpressionException {
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, node, XPathConstants.NODESET);
	}

}
