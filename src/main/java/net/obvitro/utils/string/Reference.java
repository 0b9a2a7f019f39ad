/*
 * A string segment that pairs a visible title with an Identifiable target; getValue and setValue
 * work on the title, so when flattened the segment reads like plain text.
 */
package net.obvitro.utils.string;

import java.io.Serializable;

import net.obvitro.games.sot.model.Identifiable;

public class Reference extends Valuable implements Serializable {	
	private static final long serialVersionUID = 1L;
	
	protected String title;
	protected Identifiable target;
	
	public Reference() {
	}
	
	public Reference(String title, Identifiable target) {
		this();
		this.title = title;
		this.target = target;
	}
	
	public Identifiable getTarget() { return target; }
	public void setTarget(Identifiable target) { this.target = target; }
	
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	
	public String getValue() { return title; }
	public void setValue(String value) { this.title = value; }
	
	/**
	 * The copy holds the same target object, so setTarget on one copy leaves the other alone, but
	 * changes made inside the target are seen through both.
	 */
	public Valuable copy() {
		return new Reference(title, target);
	}
	
	public boolean isBreak() { return false; }
	public boolean isText() { return false; }
	public boolean isReference() { return true; }
	public boolean isListItem() { return false; }
	public boolean isIcon() { return false; }
}
