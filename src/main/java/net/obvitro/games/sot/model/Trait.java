/*
 * Defines a trait: a localized name and description, requirements, modifiers inherited from
 * Modifiable, and an icon id. Traits are compared and hashed by exact class and id. They are saved
 * and loaded in a fixed field order, and finish resolves the nested texts and requirements.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

/**
 * This class defines a trait in the game
 *
 */
public class Trait extends Modifiable implements Identifiable, Permeable {
	
	protected int id;
	protected LanguageString name = new LanguageString();
	protected LanguageString description = new LanguageString();
	protected Requirements requirements = new Requirements();
	protected String iconId = "traits_";

	public Trait(int id){
		this.id = id;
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

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public void setId(int id){
		this.id = id;
	}
	
	@Override
	public int getId() {
		return id;
	}

	/**
	 * Hashing by id matches equals, so a trait rebuilt from the same id finds the same hash
	 * bucket.
	 */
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
		if (this.getId() != other.getId())
			return false;
		return true;
	}

	/**
	 * The field order here (superclass data, id, name, description, requirements, icon) must stay
	 * the same as in load.
	 */
	@Override
	public void save(DataOutputStream out) throws IOException {
		super.save(out);
		out.writeInt(id);
		name.save(out);
		description.save(out);
		requirements.save(out);
		out.writeUTF(iconId);
	}

	@Override
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		id = in.readInt();
		name.load(in);
		description.load(in);
		requirements.load(in);
		iconId = in.readUTF();
	}

	/**
	 * The superclass is finished first, then the nested objects, each against the same universe
	 * and game.
	 */
	@Override
	public void finish(Universe universe, Game game) {
		super.finish(universe, game);
		
		name.finish(universe, game);
		description.finish(universe, game);
		requirements.finish(universe, game);
	}
	
	public String toString() {
		return name.getValue();
	}
	
}
