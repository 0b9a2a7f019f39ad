/*
 * Robolectric tests of the human player's planet screens in a three-player skirmish built by
 * Skirmish.start with its game loop asleep. The screens covered are opening own planets, queueing
 * and cancelling buildings and units, the building, unit and technology detail screens, moving
 * units into a fleet, and abandoning colonies. Each test starts from the MainActivity held in main
 * and drives the screens through Skirmish's helpers. Those helpers find rows by whole names and
 * build each started activity from the previous screen's shadow. tearDown stops the loop so that
 * no loop thread carries into the next test.
 */
package net.obvitro.android.games.sot.gui;

import static net.obvitro.android.games.sot.gui.Skirmish.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.obvitro.android.games.sot.R;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlanetScreensTest {

	/**
	 * The main screen of the game made in setUp; each test begins from it.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// Three players, and the tests also need at least two unowned planets, since free(0) and
		// free(1) throw when none is left.
		main = start(3);
	}

	@After
	public void tearDown() {
		stop();
	}

	/**
	 * Clicks the planet's row on the main screen and builds the PlanetActivity it started; the
	 * planet's name must appear as a whole word in that row's heading.
	 */
	private PlanetActivity show(Planet planet) {
		click(row(main, R.id.main_planets, planet.getName()));
		return next(main, PlanetActivity.class);
	}

	@Test
	public void mainOpensEachOwnPlanetWithItsOwnerAndBuildings() {
		Planet colony = colonise(free(0));
		for (Planet planet : new Planet[] {home(), colony}) {
			PlanetActivity screen = show(planet);
			// The title is padded, hence the trim, and names the owner in parentheses, here the
			// human player named Tester by Skirmish.
			assertEquals(planet.getName() + " (Tester)", text(screen, R.id.planet_name_title).trim());
			assertTrue(text(row(screen, R.id.planet_buildings, "Headquarters"), R.id.list2Text).startsWith("Level 1 ("));
		}
	}

	@Test
	public void buildingsQueueFromTheListTheRowButtonAndTheDetailScreenAndCancelFromTheList() {
		// A copy of the storage taken before any order, compared with the storage after the
		// cancels at the end.
		Map<String, Long> before = new HashMap<>(human.getStorage());
		PlanetActivity planet = show(home());
		click(planet.findViewById(R.id.planet_add_building));
		// choose taps Shipyard in the list and hands the result back to the planet screen;
		// toast(0) then checks that the notification of code 0 followed the order.
		assertEquals(2, rows(choose(planet, "Shipyard")).size());
		toast(0);
		// The Headquarters row's own button queues one more Headquarters without opening a list.
		click(row(planet, R.id.planet_buildings, "Headquarters").findViewById(R.id.list2Button));
		toast(0);
		click(row(planet, R.id.planet_buildings, "Shipyard"));
		BuildingActivity detail = next(planet, BuildingActivity.class);
		click(detail.findViewById(R.id.building_details_add_building));
		toast(0);
		assertTrue(text(detail, R.id.building_details_name).endsWith("(2 in queue)"));
		assertTrue(text(row(planet, R.id.planet_buildings, "Shipyard"), R.id.list2Text).startsWith("Level 0+2"));
		// Three orders in all: Shipyard from the list, Headquarters from its row button and
		// Shipyard again from the detail screen, so Shipyard shows level 0 plus 2 queued.
		assertTrue(queue(planet, R.id.planet_building_queue).startsWith("3 in queue\n"));

		click(planet.findViewById(R.id.planet_rem_building));
		// The remove list offers one row for each queued kind, Headquarters and Shipyard.
		assertEquals(2, rows(choose(planet, "Headquarters")).size());
		toast(0);
		click(planet.findViewById(R.id.planet_rem_building));
		choose(planet, "Shipyard");
		// Cancelling the Headquarters and one Shipyard leaves 3 - 2 = 1 order, the first Shipyard.
		assertEquals("1 in queue\nI Shipyard (0%)\n", queue(planet, R.id.planet_building_queue));
		// each cancel gives back what its copy cost: the first Shipyard stays paid
		Map<String, Long> paid = bou("Shipyard").asBuilding().getCost(1L);
		// For each resource id, storage must equal its starting amount minus the level-1 Shipyard
		// cost, with ids missing from the cost counted as 0; a start of 100000 and a cost of 500
		// would leave 99500.
		for (String id : Common.universe.getResources().getAllIds()) {
			assertEquals(before.get(id) - paid.getOrDefault(id, 0L), (long) human.getStorage().get(id));
		}
	}

	@Test
	public void unitsQueueFromTheListTheRowButtonAndTheDetailScreenAndCancelFromTheList() {
		// The Shipyard is put straight into the model and update is called on the planet before
		// the screen is opened, so the screen is built from the changed planet.
		home().getBuildings().put(bou("Shipyard").asBuilding(), 1L);
		Common.game.update(home());
		PlanetActivity planet = show(home());
		click(planet.findViewById(R.id.planet_add_unit));
		assertEquals(3, rows(choose(planet, "Frigate")).size());
		toast(0);
		click(row(planet, R.id.planet_units, "Marines").findViewById(R.id.list2Button));
		toast(0);
		click(row(planet, R.id.planet_units, "Marines"));
		UnitActivity detail = next(planet, UnitActivity.class);
		click(detail.findViewById(R.id.unit_details_add_unit));
		toast(0);
		assertTrue(text(detail, R.id.unit_details_name).endsWith("(2 in queue)"));
		// The header starts with the built count 0, then the two queued Marines.
		assertTrue(text(row(planet, R.id.planet_units, "Marines"), R.id.list2Header).startsWith("0+2x "));

		click(planet.findViewById(R.id.planet_rem_unit));
		// firstLines keeps just the first line of each row, so only the unit names and their order
		// are compared.
		assertEquals(Arrays.asList("Frigate", "Marines"), firstLines(choose(planet, "Marines")));
		toast(0);
		click(planet.findViewById(R.id.planet_rem_unit));
		choose(planet, "Frigate");
		// One Frigate and two Marines were queued; cancelling a Marines and the Frigate leaves 3 -
		// 2 = 1 order, a Marines.
		assertEquals("1 in queue\nI Marines (0%)\n", queue(planet, R.id.planet_unit_queue));
	}

	@Test
	public void detailScreensNameEachWeaponAndListWhatTheyAreRequiredForLineByLine() {
		home().getBuildings().put(bou("Shipyard").asBuilding(), 1L);
		Common.game.update(home());
		PlanetActivity planet = show(home());
		click(row(planet, R.id.planet_buildings, "Headquarters"));
		BuildingActivity hq = next(planet, BuildingActivity.class);
		// Headquarters carries weapons, two Lasers in its offence text, while Shipyard's offence
		// view is GONE.
		assertTrue(text(hq, R.id.building_details_offence).startsWith("Offence\n    2x Laser ("));
		assertEquals("Required for\n    I Shipyard", text(hq, R.id.building_details_reqfor));
		click(row(planet, R.id.planet_buildings, "Shipyard"));
		BuildingActivity shipyard = next(planet, BuildingActivity.class);
		assertTrue(text(shipyard, R.id.building_details_requirements).contains("Headquarters"));
		assertEquals(View.GONE, shipyard.findViewById(R.id.building_details_offence).getVisibility());

		click(row(planet, R.id.planet_units, "Frigate"));
		assertTrue(text(next(planet, UnitActivity.class), R.id.unit_details_offence).startsWith("Offence\n    1x Laser ("));
		click(row(planet, R.id.planet_units, "Marines"));
		assertTrue(text(next(planet, UnitActivity.class), R.id.unit_details_offence).startsWith("Offence\n    2x Rifle ("));

		// Technologies are listed on the main screen, so their detail screens are taken from main,
		// not from the planet screen.
		click(row(main, R.id.main_technologies, "Jump engines"));
		TechnologyActivity engines = next(main, TechnologyActivity.class);
		assertEquals("Required for\n    I Shipyard\n    I Colonisation", text(engines, R.id.tech_details_reqfor));
		click(row(main, R.id.main_technologies, "Colonisation"));
		assertEquals("Required for\n    I Colony ship", text(next(main, TechnologyActivity.class), R.id.tech_details_reqfor));
	}

	@Test
	public void unitsGoFromThePlanetToAFleetWithinItsRoom() {
		// With one Frigate the fleet holds 4 fighters and 4 troops, as the counts below show; 6
		// Marines exceed that, so OK starts disabled.
		fleet(home(), human, "Frigate", 1);
		put(home(), "Marines", 6);
		put(home(), "Vesk fighter", 3);
		PlanetActivity planet = show(home());
		click(planet.findViewById(R.id.planet_transfer));
		ListActivity fleets = next(planet, ListActivity.class);
		tap(fleets, "Fleet 1");
		TransferActivity transfer = next(fleets, TransferActivity.class);
		assertEquals("3/4 fighters", text(transfer, R.id.transfer_countFighters));
		assertEquals("6/4 troops", text(transfer, R.id.transfer_countTroops));
		assertFalse(transfer.findViewById(R.id.transfer_ok).isEnabled());
		// Setting the Marines bar to 3 brings troops to 3/4; click's enabled assertion then checks
		// that OK has turned on.
		bar(transfer, "Marines").setProgress(3);
		assertEquals("3/4 troops", text(transfer, R.id.transfer_countTroops));
		click(transfer.findViewById(R.id.transfer_ok));
		toast(0);
		assertTrue(transfer.isFinishing());
		// All 3 fighters and 3 of the 6 Marines have left the planet, leaving 0 fighters and 3
		// troops.
		assertEquals("0 fighters, 3 troops", summary(planet, R.id.planet_units));
		assertEquals("1 ship, 3 fighters, 3 troops", text(row(planet, R.id.planet_fleets, "Fleet 1"), R.id.list2Text));
		// The main screen is refreshed by hand before its planet and fleet rows are read.
		main.updateInformation();
		assertTrue(text(row(main, R.id.main_planets, home().getName()), R.id.list2Text).endsWith(", 0 fighters, 3 troops"));
		assertEquals("1 ship, 3 fighters, 3 troops", text(row(main, R.id.main_fleets, "Fleet 1"), R.id.list2Text));
		// Back on the fleet list starts PlanetActivity rather than only finishing the list.
		fleets.onBackPressed();
		assertEquals(PlanetActivity.class.getName(), shadowOf(fleets).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void abandoningAPlanetLeavesItOwnerlessAndOffTheBackStack() {
		// Two colonies, each abandoned in turn through the confirmation dialog's positive button.
		Planet first = colonise(free(0)), second = colonise(free(1));
		for (Planet colony : new Planet[] {first, second}) {
			PlanetActivity planet = show(colony);
			click(planet.findViewById(R.id.planet_abandon));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the button posted before the finishing and
			// owner checks.
			shadowOf(Looper.getMainLooper()).idle();
			toast(0);
			assertTrue(planet.isFinishing());
			assertNull(colony.getOwner());
		}
		// Only the home planet remains, and back on main then starts no activity.
		assertEquals("1 planet", summary(main, R.id.main_planets));
		main.onBackPressed();
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
