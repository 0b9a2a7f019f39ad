/*
 * Base type of the segments a LanguageString is built from. Each shown subclass answers true to
 * exactly one is* test, and callers check that test before the matching as* cast, which otherwise
 * throws ClassCastException.
 */
package net.obvitro.utils.string;

public abstract class Valuable {
	
	public abstract String getValue();
	public abstract void setValue(String value);
	
	public abstract Valuable copy();
	
	public abstract boolean isBreak();
	public abstract boolean isText();
	public abstract boolean isReference();
	public abstract boolean isListItem();
	public abstract boolean isIcon();
	
	public Break asBreak() { return (Break)this; }
	public Text asText() { return (Text)this; }
	public Reference asReference() { return (Reference)this; }
	public ListItem asListItem() { return (ListItem)this; }
	public Icon asIcon() { return (Icon)this; }
}
