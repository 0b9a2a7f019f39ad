/*
 * A string segment that shows an icon: source names the drawable without its size suffix, and
 * text is what the icon stands for; getValue and setValue work on the text.
 */
package net.obvitro.utils.string;

import java.io.Serializable;

public class Icon extends Valuable implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String source;
	protected String text;

	public Icon() {
	}

	public Icon(String source, String text) {
		this();
		this.source = source;
		this.text = text;
	}

	public String getSource() { return source; }
	public void setSource(String source) { this.source = source; }

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }

	public String getValue() { return text; }
	public void setValue(String value) { this.text = value; }

	public Valuable copy() {
		return new Icon(source, text);
	}

	public boolean isBreak() { return false; }
	public boolean isText() { return false; }
	public boolean isReference() { return false; }
	public boolean isListItem() { return false; }
	public boolean isIcon() { return true; }
}
