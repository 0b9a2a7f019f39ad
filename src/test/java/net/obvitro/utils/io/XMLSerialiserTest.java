/*
 * Checks XMLSerialiser on files in a temporary folder. A saved and reloaded universe must give the
 * same Serialiser bytes as the original. save must report false when the target folder is missing.
 * Event parameters of many value types must load back with their types and references intact.
 */
package net.obvitro.utils.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import net.obvitro.games.sot.model.AI;
import net.obvitro.games.sot.model.Event;
import net.obvitro.games.sot.model.Gender;
import net.obvitro.games.sot.model.Race;
import net.obvitro.games.sot.model.Universe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLSerialiserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * newFile creates an empty file with a unique name, which save then writes over.
	 */
	private Universe saveAndLoad(Universe universe) throws Exception {
		String filename = folder.newFile().getPath();
		XMLSerialiser.save(universe, filename);
		return XMLSerialiser.load(filename);
	}

	@Test
	public void loadedUniverseSavesAsTheOriginal() throws Exception {
		Universe universe = new XMLParser().parse("src/main/data/SOL");

		assertArrayEquals(SerialiserTest.bytes(universe), SerialiserTest.bytes(saveAndLoad(universe)));
	}

	@Test
	public void saveTellsWhetherTheFileWasWritten() throws Exception {
		assertTrue(XMLSerialiser.save(new Universe(), folder.newFile().getPath()));
		// The second path lies in a folder that does not exist, so the file cannot be created and
		// save must return false.
		assertFalse(XMLSerialiser.save(new Universe(), new File(folder.getRoot(), "missing/universe.xml").getPath()));
	}

	/**
	 * Builds the smallest universe that can carry an event: one race whose AI holds a single event
	 * under key 0, with parameters of each kind to round-trip.
	 */
	@Test
	public void loadReadsArraysCollectionsEnumsReferencesAndNulls() throws Exception {
		// an event's parameters may hold any object
		Universe universe = new Universe();
		Race race = new Race(1);
		Event event = new Event(2);
		universe.getDefaultAIs().put(race, new AI(universe));
		universe.getDefaultAIs().get(race).getEvents().put(0, Event.asList(event));
		Map<String, Object> parameters = event.getTriggerParameters();
		parameters.put("array", new int[] { 1, 2 });
		parameters.put("objects", new Object[] { " ", null });
		// Each element has a different boxed type; list equality compares elements with equals,
		// and Byte 1 does not equal Long 1, so every type must survive the round trip.
		parameters.put("list", new ArrayList<Object>(Arrays.asList((byte) 1, (short) 2, 3L, 4f, 5.0, true)));
		parameters.put("set", new HashSet<Character>(Arrays.asList('x', ' ')));
		parameters.put("enum", Gender.female);
		parameters.put("race", race);
		parameters.put("null", null);

		Universe loaded = saveAndLoad(universe);
		Race loadedRace = loaded.getDefaultAIs().keySet().iterator().next();
		Map<String, Object> result = loaded.getDefaultAIs().get(loadedRace).getEvents().get(0).get(0).getTriggerParameters();

		assertArrayEquals(new int[] { 1, 2 }, (int[]) result.get("array"));
		assertArrayEquals(new Object[] { " ", null }, (Object[]) result.get("objects"));
		assertEquals(parameters.get("list"), result.get("list"));
		assertEquals(parameters.get("set"), result.get("set"));
		assertSame(Gender.female, result.get("enum"));
		// The reference must resolve to the very race object that is the loaded key, not to a
		// second copy.
		assertSame(loadedRace, result.get("race"));
		// containsKey tells a stored null apart from a missing entry, which get alone cannot do.
		assertTrue(result.containsKey("null"));
		assertNull(result.get("null"));
	}
}
