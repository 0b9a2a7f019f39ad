/*
 * Marks a line break inside a multilingual string: it always renders as a newline, ignores
 * setValue, and holds no state, so copy simply builds a new instance.
 */
package net.obvitro.utils.string;

import java.io.Serializable;

public class Break extends Valuable implements Serializable {	
	private static final long serialVersionUID = 1L;

	public Break() {
		super();
	}
	
	public String getValue() {
		return "\n";
	}
	
	public void setValue(String value) {
		// do nothing
	}
	
	public Valuable copy() {
		return new Break();
	}
	
	public boolean isBreak() { return true; }
	public boolean isText() { return false; }
	public boolean isReference() { return false; }
	public boolean isListItem() { return false; }
	public boolean isIcon() { return false; }
}
