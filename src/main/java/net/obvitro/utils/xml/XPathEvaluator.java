/*
 * Evaluates XPath expressions against a DOM node and casts the result to the requested Java type.
 * All typed methods pass through one private evaluate, which makes a new XPath object from the
 * instance's factory for each query and returns null instead of throwing when evaluation fails.
 * The iterator methods wrap the resulting node set in NodeIterator or ElementIterator.
 */
package net.obvitro.utils.xml;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathEvaluator {
	private XPathFactory factory;
	
	public XPathEvaluator() {
		super();
		factory = XPathFactory.newInstance();
	}
	
	/**
	 * Returns null on failure: a malformed expression prints a stack trace, and an
	 * ArrayIndexOutOfBoundsException from the engine is reported on standard error with the node
	 * name and the expression.
	 */
	private Object evaluate(String xpath,Node node,QName type) {
		Object o = null;
		javax.xml.xpath.XPath x = factory.newXPath();
		try {
			o = x.evaluate(xpath, node, type);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Internal XPath error on '" + node.getNodeName() + "' for '" + xpath + "'!");
		}
		return o;
	}
	
	public String evaluateString(String xpath,Node node) {
		return (String)evaluate(xpath,node,XPathConstants.STRING);
	}
	
	/**
	 * On a failed evaluation this is null; a valid expression with no matching node instead yields
	 * NaN by XPath number conversion.
	 */
	public Double evaluateDouble(String xpath,Node node) {
		return (Double)evaluate(xpath,node,XPathConstants.NUMBER);
	}
	
	public Boolean evaluateBoolean(String xpath,Node node) {
		return (Boolean)evaluate(xpath,node,XPathConstants.BOOLEAN);
	}
	
	public Node evaluateNode(String xpath,Node node) {
		return (Node)evaluate(xpath,node,XPathConstants.NODE);
	}
	
	/**
	 * The first matching node is cast to Element, so selecting an attribute or text node throws
	 * ClassCastException; with no match the result is null.
	 */
	public Element evaluateElement(String xpath,Node node) {
		return (Element)evaluate(xpath,node,XPathConstants.NODE);
	}
	
	public NodeList evaluateNodeList(String xpath,Node node) {
		return (NodeList)evaluate(xpath,node,XPathConstants.NODESET);
	}
	
	public NodeIterator evaluateNodes(String xpath,Node node) {
		return new NodeIterator(evaluateNodeList(xpath,node));
	}
	
	public ElementIterator evaluateElements(String xpath,Node node) {
		return new ElementIterator(evaluateNodeList(xpath,node));
	}
	
	/**
	 * True when at least one node matches; a failed evaluation gives null, which also counts as
	 * false.
	 */
	public boolean nodeExists(String xpath,Node node) {
		return evaluate(xpath,node,XPathConstants.NODE)!=null;
	}
}
