package net.obvitro.utils.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.obvitro.games.sot.model.Game;
import net.obvitro.games.sot.model.Universe;

public interface Permeable {
	/**
	 * Save object contents
	 * @param output output stream
	 * @throws IOException should something go wrong
	 */
	void save(DataOutputStream output) throws IOException;

	/**
	 * Load object contents
	 * @param input input stream
	 * @throws IOException should something go wrong
	 */
	void load(DataInputStream input) throws IOException;

	/**
	 * Clear up references, replace place-holders, etc.
	 */
	void finish(Universe u, Game g);
}
