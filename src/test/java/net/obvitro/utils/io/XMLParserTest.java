/*
 * Checks what XMLParser reads from the SOL folder, parsed once into a shared universe. summary()
 * renders the parts the game reads as one string, so two universes can be compared without
 * depending on hash order. The tests cover the built asset against the parsed data, drive values,
 * Speedipedia sections and cost lists, AI force counts, and a text. One test resolves tags in a
 * modified copy of the data placed in a temporary folder.
 */
package net.obvitro.utils.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import net.obvitro.games.sot.model.AI;
import net.obvitro.games.sot.model.BuildingOrUnit;
import net.obvitro.games.sot.model.Identifiable;
import net.obvitro.games.sot.model.Race;
import net.obvitro.games.sot.model.Speedipedia;
import net.obvitro.games.sot.model.Technology;
import net.obvitro.games.sot.model.Universe;
import net.obvitro.utils.string.LanguageString;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLParserTest {

	private static Universe universe;

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void parse() throws Exception {
		universe = new XMLParser().parse("src/main/data/SOL");
	}

	/**
	 * Joins the English names, each followed by a comma including the last; an empty list gives
	 * "".
	 */
	private static String names(List<? extends Identifiable> list) {
		StringBuilder result = new StringBuilder();
		for (Identifiable i : list) {
			result.append(i.getName("en")).append(',');
		}
		return result.toString();
	}

	// what the game reads of a universe, in an order that does not depend on hash codes
	private static String summary(Universe u) {
		StringBuilder result = new StringBuilder();
		// TreeSet sorts the text ids, so the order does not depend on the map's hashing.
		for (String id : new TreeSet<String>(u.getText().keySet())) {
			result.append(id).append('=').append(u.getText().get(id).getValue("en")).append('\n');
		}
		for (Race race : u.getRaces()) {
			// Every race is expected to have a default AI; a missing one would throw on the calls
			// below.
			AI ai = u.getDefaultAIs().get(race);
			result.append(race.getName("en")).append(race.getHomeplanetName().getValue("en"))
					.append(race.getTrait().getName("en")).append(race.getInitialGovernment().getName("en"))
					.append(names(ai.getResearch())).append(names(ai.getInitial())).append(names(ai.getDefenceForce()))
					.append(names(ai.getOffenceForce())).append(names(ai.getColoniseForce())).append('\n');
		}
		result.append(names(u.getTechnologies())).append(names(u.getBuildingOrUnits())).append(names(u.getDrives()));
		for (String category : new TreeSet<String>(u.getSpeedipedia().getEntries().keySet())) {
			result.append('\n').append(category).append(':');
			for (Speedipedia.Entry entry : u.getSpeedipedia().getEntries().get(category)) {
				result.append(entry.getTitle().getValue("en")).append(entry.getContent().getValue("en"));
			}
		}
		return result.toString();
	}

	/**
	 * Matches by English name and fails with the name as its message when no unit has it.
	 */
	private static BuildingOrUnit unit(String name) {
		for (BuildingOrUnit bou : universe.getBuildingOrUnits()) {
			if (bou.getName("en").equals(name)) {
				return bou;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * The test config on the classpath names the merged assets folder. SOL-1.uni from there must
	 * load with its own filename, two races and the same summary as the parsed data.
	 */
	@Test
	public void builtAssetLoadsBackAsTheParsedData() throws Exception {
		Properties config = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
			config.load(in);
		}
		Universe loaded = Universe.load(new File(config.getProperty("android_merged_assets"), "SOL-1.uni"));

		assertEquals("SOL-1.uni", loaded.getFilename());
		assertEquals(2, loaded.getRaces().size());
		assertEquals(summary(universe), summary(loaded));
	}

	@Test
	public void driveConsumptionIsReadFromItsOwnAttribute() {
		// d_ion gives no consumption (default 1), d_jump speed 100 and consumption 20
		assertEquals(1.0, universe.getDrives().get(0).getConsumption(), 0);
		assertEquals(100, universe.getDrives().get(1).getSpeed());
		assertEquals(20.0, universe.getDrives().get(1).getConsumption(), 0);
	}

	/**
	 * In each unit's Speedipedia entry, counts the section titles equal to the propulsion
	 * headline: the Frigate must have exactly one and Marines none.
	 */
	@Test
	public void onlyUnitsWithDrivesGetOnePropulsionSection() {
		String headline = universe.getText().get("HEADLINE_PROPULSION").getValue("en");
		String[] names = { "Frigate", "Marines" };
		int[] expected = { 1, 0 };

		for (int i = 0; i < names.length; i++) {
			int count = 0;
			for (LanguageString title : universe.getSpeedipedia().getIndex().get(unit(names[i]).getId()).getSectionTitles()) {
				if (title.getValue("en").equals(headline)) {
					count++;
				}
			}
			assertEquals(names[i], expected[i], count);
		}
	}

	@Test
	public void tagsRightBehindATagWithALongerIdAreResolvedToo() throws Exception {
		// the data with the rifle's id longer than "id|Rifle", and a trait text naming it, the
		// laser, and the ore and the credits, whose names are shorter than their tags
		for (File file : new File("src/main/data/SOL").listFiles()) {
			// Every data file is copied with the rifle id lengthened and the trait text replaced.
			// This puts a tag with a longer id directly after another tag in the text.
			String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("w_rifle", "w_rifle_of_the_marines")
					.replace("Mines more $%ore$.", "Wields $^w_rifle_of_the_marines$ $^w_laser$, mines $%ore$ $%money$.");
			Files.write(new File(folder.getRoot(), file.getName()).toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
		// The first trait's English description is the text that holds the replaced tags.
		String text = new XMLParser().parse(folder.getRoot().getPath()).getTraits().get(0).getDescription().getValue("en");

		// Ids are matched with \d+ because they are assigned during parsing; resource tags must
		// resolve to the plain names "Ore" and "Credits".
		assertTrue(text, text.matches("Wields \\$\\^\\d+\\|Rifle\\$ \\$\\^\\d+\\|Laser\\$, mines Ore Credits\\."));
	}

	@Test
	public void aiForceListsAreReadWithTheirCounts() {
		Race terran = universe.getRaces().get(0);
		AI ai = universe.getDefaultAIs().get(terran);

		assertEquals(Arrays.asList(unit("Frigate")), ai.getDefenceForce());
		assertEquals(Arrays.asList(unit("Frigate"), unit("Frigate"), unit("Marines"), unit("Marines")), ai.getOffenceForce());
		assertEquals(Arrays.asList(unit("Colony ship")), ai.getColoniseForce());
	}

	@Test
	public void technologyEntryNamesEachCostOnce() {
		for (Technology tech : universe.getTechnologies()) {
			if (tech.getName("en").equals("Jump engines")) {
				List<String> costs = new ArrayList<>();
				for (String rid : universe.getResources().getAllCostIds()) {
					Long value = tech.getCost().get(rid);
					// Missing and zero costs are left out, so each cost named in the list has a
					// value.
					if (value != null && value > 0) {
						costs.add(universe.getResources().getNames().get(rid).getValue("en") + " " + value);
					}
				}
				String content = universe.getSpeedipedia().getIndex().get(tech.getId()).getContent().getValue("en");
				assertTrue(content, content.endsWith(": " + String.join(", ", costs)));
				return;
			}
		}
		throw new AssertionError("no Jump engines");
	}

	@Test
	public void fleetArrivalSubjectIsParsed() {
		// The message subject's key must be read with its English value.
		assertEquals("Fleet arrival", universe.getText().get("MST_FLEET_ARRIVAL").getValue("en"));
	}
}
