/*
 * Gives model objects an int id and a per-language display name.
 */
package net.obvitro.games.sot.model;

public interface Identifiable {
	public int getId();
	
	public String getName(String lang);
}
