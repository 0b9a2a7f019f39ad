/*
 * Walks every node of a DOM node list in order, text and comment nodes included; iterator()
 * returns the object itself, so one instance is good for a single pass.
 */
package net.obvitro.utils.xml;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeIterator implements Iterator<Node>, Iterable<Node> {
	private NodeList nodes;
	private int index;
	
	public NodeIterator(Element parent) {
		super();
		nodes = parent.getChildNodes();
		index = 0;
	}
	
	public NodeIterator(NodeList nodes) {
		super();
		this.nodes = nodes;
		index = 0;
	}
	
	@Override
	public boolean hasNext() {
		// The position only moves in next, so calling hasNext several times gives the same answer.
		return index < nodes.getLength();
	}

	@Override
	public Node next() {
		Node result = nodes.item(index);
		index++;
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Iterator<Node> iterator() {
		return this;
	}
}
