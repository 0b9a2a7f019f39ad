/*
 * Holds an integer id and a per-language name as a serialisable Identifiable; getName looks the
 * text up in the LanguageString. Static helpers strip null entries from a list and the null key
 * from a map.
 */
package net.obvitro.utils.io;

import java.util.List;
import java.util.Map;

import net.obvitro.games.sot.model.Identifiable;
import net.obvitro.utils.string.LanguageString;

public class IDPlaceholder implements Identifiable, java.io.Serializable {
	private LanguageString name = new LanguageString();
	private int id;

	public IDPlaceholder(int id) {
		super();
		this.id = id;
	}

	public IDPlaceholder(int id, LanguageString name) {
		this(id);
		this.name = name;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getName(String lang) {
		return name.getValue(lang);
	}


	public void setName(LanguageString name) {
		this.name = name;
	}

	public static <T> void clearNull(List<T> list){
		// List.remove(Object) removes only the first match, so the loop repeats until no null
		// remains.
		while(list.contains(null)){
			list.remove(null);
		}
	}

	public static <T> void clearNull(Map<T, ?> map){
		map.remove(null);
	}
}
