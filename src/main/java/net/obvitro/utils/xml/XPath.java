/*
 * Static shortcuts for XPath queries: every method forwards to one shared XPathEvaluator, so
 * return types, null results on failure and error reporting are exactly those of that class.
 */
package net.obvitro.utils.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPath {
	/**
	 * Shared by all static calls, and protected, so assigning another evaluator changes every
	 * call; each query still gets its own XPath object from the evaluator's factory.
	 */
	protected static XPathEvaluator eval = new XPathEvaluator();
	
	public static String evaluateString(String xpath, Node node) { return eval.evaluateString(xpath,node); }
	public static Double evaluateDouble(String xpath, Node node) { return eval.evaluateDouble(xpath,node); }
	public static Boolean evaluateBoolean(String xpath, Node node) { return eval.evaluateBoolean(xpath,node); }
	public static Node evaluateNode(String xpath, Node node) { return eval.evaluateNode(xpath,node); }
	public static Element evaluateElement(String xpath, Node node) { return eval.evaluateElement(xpath,node); }
	public static NodeList evaluateNodeList(String xpath, Node node) { return eval.evaluateNodeList(xpath,node); }
	public static NodeIterator evaluateNodes(String xpath, Node node) { return eval.evaluateNodes(xpath,node); }
	public static ElementIterator evaluateElements(String xpath, Node node) { return eval.evaluateElements(xpath,node); }
	public static boolean nodeExists(String xpath, Node node) { return eval.nodeExists(xpath,node); }
}
