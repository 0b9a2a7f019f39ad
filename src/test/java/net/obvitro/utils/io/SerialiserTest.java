/*
 * Checks that a universe parsed from SOL survives two paths unchanged: written by Serialiser and
 * read back, or copied with Serialiser.clone. In both cases Universe.save must give the same bytes
 * as for the original. bytes() is shared with XMLSerialiserTest as its measure of equality.
 */
package net.obvitro.utils.io;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.obvitro.games.sot.model.Universe;

import org.junit.Test;

public class SerialiserTest {

	/**
	 * Captures everything Universe.save writes to an in-memory stream; the boolean result of the
	 * save is not checked.
	 */
	static byte[] bytes(Universe universe) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Universe.save(universe, out);
		return out.toByteArray();
	}

	@Test
	public void universeReadBackOrClonedSavesAsTheOriginal() throws Exception {
		Universe universe = new XMLParser().parse("src/main/data/SOL");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Serialiser.write(universe, out);
		Universe clone = Serialiser.clone(universe);

		// The comparison is byte by byte on saved output, not through equals on the universes.
		assertArrayEquals(bytes(universe), bytes(Serialiser.read(new ByteArrayInputStream(out.toByteArray()))));
		assertArrayEquals(bytes(universe), bytes(clone));
		// an AI player's copy of a default AI draws its event ids from the AI's universe
		clone.getDefaultAIs().values().iterator().next().copy();
	}
}
