/*
 * The plain-text segment of a multilingual string; the no-argument constructor leaves value null,
 * and getValue then returns null.
 */
package net.obvitro.utils.string;

import java.io.Serializable;

public class Text extends Valuable implements Serializable {	
	private static final long serialVersionUID = 1L;
	
	protected String value;
	
	public Text() {
		super();
	}
	
	public Text(String value) {
		this();
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Strings are immutable, so sharing the value keeps the copy independent of this segment.
	 */
	public Valuable copy() {
		return new Text(value);
	}
	
	public boolean isBreak() { return false; }
	public boolean isText() { return true; }
	public boolean isReference() { return false; }
	public boolean isListItem() { return false; }
	public boolean isIcon() { return false; }
}
