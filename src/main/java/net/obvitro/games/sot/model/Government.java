/*
 * Describes a government type with a localized name, description, requirements, a title per gender
 * and an icon id, on top of the state inherited from Modifiable. save writes the parent's data
 * first and then its own fields, and load reads them back in that same order. After loading,
 * finish passes the Universe and Game down to the parent, the strings, the requirements and each
 * title.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.obvitro.utils.io.IDPlaceholder;
import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

public class Government extends Modifiable implements Identifiable, Permeable {
	protected int id;
	protected LanguageString name = new LanguageString(), description = new LanguageString();
	protected Requirements requirements = new Requirements();
	protected Map<Gender, LanguageString> titles = new HashMap<>();
	protected String iconId = "governments_";
	
	/**
	 * Starts with an empty title for every gender, so titles has an entry for each Gender value.
	 */
	public Government(int id) {
		this.id = id;
		for (Gender g : Gender.values())
			titles.put(g, new LanguageString());
	}
	
	@Override
	public String getName(String lang) {
		return name.getValue(lang);
	}
	
	public LanguageString getName() {
		return name;
	}

	public void setName(LanguageString name) {
		this.name = name;
	}

	public LanguageString getDescription() {
		return description;
	}

	public void setDescription(LanguageString description) {
		this.description = description;
	}

	public Requirements getRequirements() {
		return requirements;
	}

	public void setRequirements(Requirements requirements) {
		this.requirements = requirements;
	}

	public Map<Gender, LanguageString> getTitles() {
		return titles;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public int hashCode() {
		return getId();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Identifiable other = (Identifiable) obj;
		if (getId() != other.getId())
			return false;
		return true;
	}
	
	public void save(DataOutputStream out) throws IOException {
		super.save(out);
		out.writeInt(id);
		name.save(out);
		description.save(out);
		requirements.save(out);
		out.writeInt(titles.size());
		for (Gender g : titles.keySet()) {
			// Titles are keyed by the gender's ordinal, so reordering the Gender constants would
			// change which gender each saved title is assigned to.
			out.writeInt(g.ordinal());
			titles.get(g).save(out);
		}
		out.writeUTF(iconId);
	}
	
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		id = in.readInt();
		name.load(in);
		description.load(in);
		requirements.load(in);
		// Clearing first drops the default titles, so genders absent from the stream end up with
		// no entry at all.
		titles.clear();
		int size = in.readInt();
		for (int i=0;i<size;i++) {
			// An ordinal outside the current Gender values makes this array lookup throw
			// ArrayIndexOutOfBoundsException.
			Gender g = Gender.values()[in.readInt()];
			LanguageString title = new LanguageString();
			title.load(in);
			titles.put(g, title);
		}
		iconId = in.readUTF();
	}

	@Override
	public void finish(Universe universe, Game game) {
		super.finish(universe, game);
		name.finish(universe, game);
		description.finish(universe, game);
		requirements.finish(universe, game);
		for (Gender g : titles.keySet())
			titles.get(g).finish(universe, game);
		IDPlaceholder.clearNull(titles);
	}
	
	public String toString() {
		return name.getValue();
	}
}
