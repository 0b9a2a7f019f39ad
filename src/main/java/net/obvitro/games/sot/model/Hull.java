/*
 * Represents a hull type with an id and a localized name, adding both to the save, load and finish
 * sequence inherited from Modifiable.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

public class Hull extends Modifiable implements Identifiable, Permeable {
	protected int id;
	protected LanguageString name = new LanguageString();
	
	public Hull(int id) {
		this.id = id;
	}
	
	public LanguageString getName() {
		return name;
	}

	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public String getName(String lang) {
		return name.getValue(lang);
	}

	@Override
	public void save(DataOutputStream out) throws IOException {
		// Parent data comes first in the stream, so load must read it first too.
		super.save(out);
		out.writeInt(id);
		name.save(out);
	}

	@Override
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		id = in.readInt();
		name.load(in);
	}

	@Override
	public void finish(Universe universe, Game game) {
		super.finish(universe, game);
		name.finish(universe, game);
	}
	
	public String toString() {
		return name.getValue();
	}
}
