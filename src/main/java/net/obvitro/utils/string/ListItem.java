/*
 * Marks the start of a list entry inside a multilingual string; it renders as an asterisk followed
 * by a space, carries no state, and ignores setValue.
 */
package net.obvitro.utils.string;

import java.io.Serializable;

public class ListItem extends Valuable implements Serializable {	
	private static final long serialVersionUID = 1L;

	public ListItem() {
		super();
	}
	
	public Valuable copy() {
		return new ListItem();
	}
	
	public boolean isBreak() { return false; }
	public boolean isText() { return false; }
	public boolean isReference() { return false; }
	public boolean isListItem() { return true; }
	public String getValue() { return "* "; }
	public void setValue(String value) { }
	@Override
	public boolean isIcon() {
		return false;
	}
}
