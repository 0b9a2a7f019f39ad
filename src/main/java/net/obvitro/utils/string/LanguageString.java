/*
 * Holds one string in several languages, mapping each language code to an ordered list of segments
 * (text, breaks, list markers, icons, references) that are concatenated into plain text on
 * request. Content is added either to one language or to every language already present. Lookups
 * fall back to the "en" list, and the JVM default locale picks the language when none is given.
 * save, load and finish form a binary round trip: load leaves references pointing at ID
 * placeholders, and finish must run afterwards to replace them with real objects from the
 * universe.
 */
package net.obvitro.utils.string;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.obvitro.games.sot.model.Game;
import net.obvitro.games.sot.model.Identifiable;
import net.obvitro.games.sot.model.Universe;
import net.obvitro.utils.io.IDPlaceholder;
import net.obvitro.utils.io.Permeable;

public class LanguageString implements Serializable, Permeable {	
	private static final long serialVersionUID = 1L;
	public static final String DEFAULT_LANG = "en";
	
	/**
	 * Every constructor starts from the no-argument one, which seeds an empty "en" list, so only
	 * clear and load can remove that language.
	 */
	private Map<String,List<Valuable>> map;
	
	public LanguageString() {
		map = new HashMap<String,List<Valuable>>();
		map.put(DEFAULT_LANG, new ArrayList<Valuable>());
	}
	
	public LanguageString(String[] langs) {
		this();
		for (int i=0; i<langs.length; i++) {
			map.put(langs[i], new ArrayList<Valuable>());
		}
	}
	
	/**
	 * Example: langs {"de"} with value "Hallo" leaves en empty and de holding one Text, so
	 * getValue("fr") falls back to en and returns "".
	 */
	public LanguageString(String[] langs,String value) {
		this();
		for (int i=0; i<langs.length; i++) {
			addText(langs[i],value);
		}
	}
	
	/**
	 * Entries are paired by index, so values needs at least as many entries as langs.
	 */
	public LanguageString(String[] langs,String[] values) {
		this();
		for (int i=0; i<langs.length; i++) {
			addText(langs[i],values[i]);
		}
	}
	
	public LanguageString(String lang, String value) {
		this(new String[] { lang }, new String[] { value });
	}
	
	public LanguageString(Map<String,String> map) {
		this();
		for (String lang : map.keySet()) {
			addText(lang, map.get(lang));
		}
	}
	
	public LanguageString(LanguageString other) {
		this();
		for (String lang : other.map.keySet()) {
			List<Valuable> list = new ArrayList<Valuable>();
			for (Valuable v : other.map.get(lang))
				list.add(v.copy());
			map.put(lang, list);
		}
	}
	
	//-------------------------------------------------- CRUD
	
	public LanguageString copy() {
		LanguageString result = new LanguageString();
		for (String lang : map.keySet()) {
			List<Valuable> list = new ArrayList<Valuable>();
			for (Valuable v : map.get(lang))
				list.add(v.copy());
			result.map.put(lang, list);
		}
		return result;
	}
	
	/**
	 * Appends only to languages already in the map, so languages added later miss this text; after
	 * clear() nothing is added at all.
	 */
	public void addText(String value) {
		for (String lang : map.keySet()) { addText(lang,value); }
	}
	
	public void addReference(String value, Identifiable target) {
		for (String lang : map.keySet()) { addReference(lang, value, target); }
	}
	
	public void addIcon(String source, String text) {
		for (String lang : map.keySet()) { addIcon(lang, source, text); }
	}
	
	/**
	 * Iterates the languages of value rather than of this string, flattening each one to a single
	 * title, which can add new languages here.
	 */
	public void addReference(LanguageString value, Identifiable target) {
		for (String lang : value.map.keySet()) { addReference(lang, value.getValue(lang), target); }
	}
	
	public void addIcon(String source, LanguageString text) {
		for (String lang : text.map.keySet()) { addIcon(lang, source, text.getValue(lang)); }
	}
	
	public void addIcon(String source, Map<String,String> text) {
		for (String lang : text.keySet()) { addIcon(lang, source, text.get(lang)); }
	}
	
	public void addBreak() {
		for (String lang : map.keySet()) { addBreak(lang); }
	}
	
	public void addListItem() {
		for (String lang : map.keySet()) { addListItem(lang); }
	}
	
	public void addText(String lang, String value) {
		getValues(lang).add(new Text(value));
	}
	
	public void addReference(String lang, String value, Identifiable target) {
		getValues(lang).add(new Reference(value, target));
	}
	
	public void addIcon(String lang, String source, String text) {
		getValues(lang).add(new Icon(source,text));
	}
	
	public void addBreak(String lang) {
		getValues(lang).add(new Break());
	}
	
	public void addListItem(String lang) {
		getValues(lang).add(new ListItem());
	}
	
	/**
	 * Appends the other string's segment objects themselves, not copies, so a later setValue on a
	 * shared Text changes both strings.
	 */
	public void addAll(LanguageString other) {
		for (String lang : other.map.keySet()) {
			getValues(lang).addAll(other.getValues(lang));
		}
	}
	
	public void addAll(Map<String,String> map) {
		addAll(new LanguageString(map));
	}
	
	public void setText(String lang, String text) {
		getValues(lang).clear();
		addText(lang, text);
	}
	
	//-------------------------------------------------- I/O
	
	public List<Valuable> getValues() {
		// Uses the default locale's language code with no fallback to en, so an unknown locale
		// gets a fresh empty list.
		return getValues(Locale.getDefault().getLanguage());
	}
	
	/**
	 * An unknown language gets an empty list stored for it, so even a read adds the language to
	 * getLanguages and to saved output; the returned list is live.
	 */
	public List<Valuable> getValues(String lang) {
		List<Valuable> list = map.get(lang);
		if (list == null) {
			list = new ArrayList<Valuable>();
			map.put(lang, list);
		}
		return list;
	}
	
	public String getValue() {
		return getValue(Locale.getDefault().getLanguage());
	}
	
	/**
	 * Unlike getValues, this never adds a language: a missing one falls back to en, or to "" if en
	 * is gone too. Example: Text "Item", Break, ListItem flatten to "Item\n* ".
	 */
	public String getValue(String lang) {
		List<Valuable> values = map.get(lang);
		if (values == null) {
			values = map.get(DEFAULT_LANG);
			if (values == null) { return ""; }
		}
		StringBuilder result = new StringBuilder();
		for (Valuable v : values) {
			result.append(v.getValue());
		}
		return result.toString();
	}
	
	//-------------------------------------------------- tests
	
	public boolean isEmpty() {
		// Only the default locale's language, or the en fallback, is checked, so text held only in
		// other languages can still count as empty.
		return getValue().isEmpty();
	}
	
	public boolean isEmpty(String lang) {
		return getValue(lang).isEmpty();
	}
	
	public String toString() {
		return getValue();
	}
	
	public Collection<String> getLanguages() {
		return map.keySet();
	}
	
	public void clear() {
		map.clear();
	}
	
	//--------------------------------------------------

	public void save(DataOutputStream out) throws IOException {
		// Layout: language count, then per language its code, its segment count, and per segment
		// an int tag plus payload: 0 break, 1 icon source and text, 2 list item, 3 reference title
		// and target id, 4 text.
		out.writeInt(map.size());			//number of languages
		for (String lang : map.keySet()) {		//for each language
			out.writeUTF(lang);
			out.writeInt(map.get(lang).size());
			for (Valuable val : map.get(lang)) {
				if (val.isBreak()) {
					out.writeInt(0);
				} else if (val.isIcon()) {
					out.writeInt(1);
					out.writeUTF(val.asIcon().getSource());
					out.writeUTF(val.asIcon().getText());
				} else if (val.isListItem()) {
					out.writeInt(2);
				} else if (val.isReference()) {
					out.writeInt(3);
					out.writeUTF(val.asReference().getTitle());
					// Only the target's id is stored; load rebuilds it as an IDPlaceholder until
					// finish runs.
					out.writeInt(val.asReference().getTarget().getId());
				} else if (val.isText()) {
					out.writeInt(4);
					out.writeUTF(val.asText().getValue());
				}
			}
			
		}
	}
	
	public void load(DataInputStream in) throws IOException {
		// All existing content, including the seeded en list, is dropped, so only the languages
		// read from the stream remain.
		map.clear();
		int size = in.readInt();			//number of languages
		for (int i=0; i<size; i++) {			//for each language
			String lang = in.readUTF();
			List<Valuable> list = new ArrayList<Valuable>();
			int valueCount = in.readInt();
			for (int j=0; j<valueCount; j++) {
				int type = in.readInt();
				if (type == 0) {
					list.add(new Break());
				} else if (type == 1) {
					// The source is read in its own statement so that it comes before the text,
					// matching the order save wrote them in.
					String s = in.readUTF();
					list.add(new Icon(s,in.readUTF()));
				} else if (type == 2) {
					list.add(new ListItem());
				} else if (type == 3) {
					String s = in.readUTF();
					list.add(new Reference(s,new IDPlaceholder(in.readInt())));
				} else if (type == 4) {
					list.add(new Text(in.readUTF()));
				}
			}
			map.put(lang,list);
		}
	}

	/**
	 * Must follow load: the universe is asked for the object matching each reference's placeholder
	 * target, and that object becomes the new target.
	 */
	public void finish(Universe universe, Game game) {
		for (String lang : map.keySet()) {
			for (Valuable val : map.get(lang)) {
				if (val.isReference()) {
					val.asReference().setTarget(universe.getIdentifiable(val.asReference().getTarget()));
				}
			}
		}
	}
}
