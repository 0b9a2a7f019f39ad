/*
 * Walks a DOM node list and yields only Element nodes, skipping text, comments and other kinds; it
 * returns itself as its Iterable, so one instance serves a single for-each loop.
 */
package net.obvitro.utils.xml;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ElementIterator implements Iterator<Element>,Iterable<Element> {
	private NodeList nodes;
	private int index;
	
	public ElementIterator(Element parent) {
		super();
		nodes = parent.getChildNodes();
		index = 0;
	}
	
	public ElementIterator(NodeList nodes) {
		super();
		this.nodes = nodes;
		index = 0;
	}
	
	/**
	 * Looks ahead from index without moving it, so repeated calls are harmless; true only if an
	 * Element remains.
	 */
	@Override
	public boolean hasNext() {
		for (int pos = index; pos < nodes.getLength(); pos++) {
			if (nodes.item(pos) instanceof Element) { return true; };
		}
		return false;
	}

	@Override
	public Element next() {
		while (! (nodes.item(index) instanceof Element)) { index++; };
		Element result = (Element)nodes.item(index);
		index++;
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Iterator<Element> iterator() {
		return this;
	}
}
