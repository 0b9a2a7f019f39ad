/*
 * Exercises the fleet screen and the screens it opens: unit and building choice, unit details,
 * transfers, moves, attacks, invasion and colonising. It uses a game that setUp builds with
 * Skirmish.start(3) and tearDown ends with stop. Each test places fleets, units and troops
 * straight on the model with the Skirmish helpers, then clicks through the screens. It checks
 * shown texts and toasts against the model's counts. Fleets are reached from main's fleet list,
 * and each new screen is built from the intent its parent started.
 */
package net.obvitro.android.games.sot.gui;

import static net.obvitro.android.games.sot.gui.Skirmish.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import net.obvitro.android.games.sot.R;
import net.obvitro.games.sot.model.Fleet;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.games.sot.model.Player;
import net.obvitro.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FleetScreensTest {

	private MainActivity main;

	@Before
	public void setUp() {
		main = start(3);
	}

	@After
	public void tearDown() {
		stop();
	}

	private FleetActivity show(Fleet fleet) {
		click(row(main, R.id.main_fleets, fleet.getName()));
		// A fleet's screen opens by clicking its row, found by name, in main's fleet list.
		return next(main, FleetActivity.class);
	}

	/** The transfer screen from a fleet's screen to the fleet to, chosen from the fleet list. */
	private static TransferActivity transfer(FleetActivity fleet, Fleet to) {
		// The target is picked by name from a fleet list screen, and that list starts the transfer
		// screen.
		click(fleet.findViewById(R.id.fleet_transfer_fleet));
		ListActivity fleets = next(fleet, ListActivity.class);
		tap(fleets, to.getName());
		return next(fleets, TransferActivity.class);
	}

	private Player ai(int number) {
		// Players 1 and 2 are the two players other than human in these tests; their planets show
		// as "Player 1" and "Player 2".
		return Common.game.getPlayers().get(number);
	}

	@Test
	public void unitsQueueOnAFleetFromTheListTheRowButtonAndTheDetailScreenAndCancel() {
		Fleet carrier = fleet(home(), human, "Frigate", 2);
		put(carrier, "Colony ship", 1);
		FleetActivity fleet = show(carrier);
		click(fleet.findViewById(R.id.fleet_add_building));
		choose(fleet, "Headquarters");
		toast(0);
		// The queue text starts with its count, then has one line per entry with its progress.
		assertEquals("1 in queue\nI Headquarters (0%)\n", queue(fleet, R.id.fleet_building_queue));
		click(fleet.findViewById(R.id.fleet_add_unit));
		// The unit choice lists Vesk fighter first and Marines second.
		assertEquals(Arrays.asList("Vesk fighter", "Marines"), firstLines(choose(fleet, "Vesk fighter")));
		toast(0);
		// list2Button is the button of the two-line image button row. Clicking it in the Marines
		// row queues Marines, which the queue below shows.
		click(row(fleet, R.id.fleet_units, "Marines").findViewById(R.id.list2Button));
		toast(0);
		click(row(fleet, R.id.fleet_units, "Vesk fighter"));
		UnitActivity detail = next(fleet, UnitActivity.class);
		click(detail.findViewById(R.id.unit_details_add_unit));
		toast(0);
		assertTrue(text(detail, R.id.unit_details_name).endsWith("(2 in queue)"));
		// Three entries in the order they were added: choice list, row button, detail screen. So
		// the detail screen counts 2 Vesk fighters queued.
		assertEquals("3 in queue\nI Vesk fighter (0%)\nI Marines (0%)\nI Vesk fighter (0%)\n", queue(fleet, R.id.fleet_unit_queue));

		click(fleet.findViewById(R.id.fleet_rem_unit));
		choose(fleet, "Vesk fighter");
		toast(0);
		// The carrier holds no Vesk fighter, and one of the two queued was removed, so the header
		// shows 0 and 1.
		assertTrue(text(row(fleet, R.id.fleet_units, "Vesk fighter"), R.id.list2Header).startsWith("0+1x "));
		click(row(fleet, R.id.fleet_units, "Frigate"));
		assertEquals("Frigate x2", text(next(fleet, UnitActivity.class), R.id.unit_details_name));
	}

	@Test
	public void unitsGoFromFleetToFleetAndToThePlanetWithinTheirRoom() {
		Fleet from = fleet(home(), human, "Frigate", 2), to = fleet(home(), human, "Frigate", 1);
		put(from, "Marines", 5);
		put(from, "Vesk fighter", 6);
		FleetActivity fleet = show(from);
		TransferActivity transfer = transfer(fleet, to);
		// The bars set what moves to the target. By default both Frigates and all 6 fighters move,
		// so the target would have 3 Frigates and room for 12, which is 4 per Frigate.
		assertEquals("6/12 fighters", text(transfer, R.id.transfer_countFighters));
		bar(transfer, "Frigate").setProgress(0);
		// With no Frigate moving, the target keeps its 1 Frigate and room for 4, too little for 6
		// fighters, so OK is disabled.
		assertEquals("6/4 fighters", text(transfer, R.id.transfer_countFighters));
		assertFalse(transfer.findViewById(R.id.transfer_ok).isEnabled());
		bar(transfer, "Vesk fighter").setProgress(4);
		bar(transfer, "Marines").setProgress(3);
		assertEquals("3/4 troops", text(transfer, R.id.transfer_countTroops));
		click(transfer.findViewById(R.id.transfer_ok));
		toast(0);
		// From 6 fighters, 4 moved and 2 stay; from 5 Marines, 3 moved and 2 stay. Both Frigates
		// stayed, since their bar was 0.
		assertEquals("2 ships, 2 fighters, 2 troops", summary(fleet, R.id.fleet_units));
		assertEquals(3L, (long) to.getTroops().get(bou("Marines")));

		put(home(), "Marines", 9);
		transfer = open(fleet, R.id.fleet_transfer_planet, TransferActivity.class);
		assertEquals("2/1 troops", text(transfer, R.id.transfer_countTroops));
		assertFalse(transfer.findViewById(R.id.transfer_ok).isEnabled());
		// With the bar at 1, one Marine goes to the planet, leaving 1 in the fleet and 9 + 1 = 10
		// on home.
		bar(transfer, "Marines").setProgress(1);
		click(transfer.findViewById(R.id.transfer_ok));
		toast(0);
		assertEquals("2 ships, 0 fighters, 1 troop", summary(fleet, R.id.fleet_units));
		assertEquals(10L, (long) home().getTroops().get(bou("Marines")));
	}

	@Test
	public void emptyFleetsAreCreatedAndDisbandedAndLeaveTheFleetListAndTheBackStack() {
		FleetActivity fleet = show(fleet(home(), human, "Frigate", 1));
		click(fleet.findViewById(R.id.fleet_create_fleet));
		// The count leaves out the shown fleet itself: each click adds one empty allied fleet.
		assertEquals("1 allied fleet, 0 hostile fleets", summary(fleet, R.id.fleet_fleets));
		click(fleet.findViewById(R.id.fleet_create_fleet));
		assertEquals("2 allied fleets, 0 hostile fleets", summary(fleet, R.id.fleet_fleets));
		for (String name : new String[] {"Fleet 2", "Fleet 3"}) {
			click(main.findViewById(R.id.main_show_fleets));
			ListActivity fleets = next(main, ListActivity.class);
			tap(fleets, name);
			FleetActivity empty = next(fleets, FleetActivity.class);
			click(empty.findViewById(R.id.fleet_disband));
			toast(0);
			assertTrue(empty.isFinishing());
			// onResume is called through reflection so the list reloads and drops the disbanded
			// fleet.
			ReflectionHelpers.callInstanceMethod(fleets, "onResume");
			assertFalse(String.join("", rows(fleets)).contains(name));
			// Going back from the fleet list starts MainActivity, so the disbanded fleet's screen
			// is not returned to.
			fleets.onBackPressed();
			assertEquals(MainActivity.class.getName(), shadowOf(fleets).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals("1 fleet", summary(main, R.id.main_fleets));
		// The first fleet's screen is refreshed by hand after the other screens finished.
		fleet.updateInformation();
		assertTrue(text(fleet, R.id.fleet_name_title).contains("Fleet 1"));
		assertEquals("1 ship, 0 fighters, 0 troops", summary(fleet, R.id.fleet_units));
	}

	@Test
	public void troopsGoToAFullFleetWithTheShipThatBringsTheirRoom() {
		Fleet full = fleet(free(0), human, "Frigate", 1), giver = fleet(free(0), human, "Frigate", 1);
		put(full, "Marines", 4);
		put(giver, "Marines", 2);
		// The giver's Frigate moves along, so the full fleet gets room for 2 × 4 − 4 = 4 troops,
		// enough for the 2 Marines.
		TransferActivity transfer = transfer(show(giver), full);
		assertEquals("2/4 troops", text(transfer, R.id.transfer_countTroops));
		click(transfer.findViewById(R.id.transfer_ok));
		toast(0);
		assertEquals(6L, (long) full.getTroops().get(bou("Marines")));
		assertEquals(2L, (long) full.getShips().get(bou("Frigate")));
	}

	@Test
	public void fleetsMoveToTheChosenPlanetAndShowTheirArrival() {
		Fleet[] fleets = {fleet(home(), human, "Frigate", 1), fleet(home(), human, "Frigate", 1)};
		for (int i = 0; i < 2; i++) {
			Planet target = free(i);
			FleetActivity fleet = show(fleets[i]);
			click(fleet.findViewById(R.id.fleet_move));
			choose(fleet, target.getName());
			toast(0);
			String line = text(fleet, R.id.fleet_planet);
			assertTrue(line, line.startsWith("In transit to"));
			// The arrival line names the target and the game's ETA for that fleet.
			assertTrue(line, line.contains(" " + target.getName() + ". ETA: " + Common.game.getFleetETA(fleets[i]) + " "));
			// A fleet in transit cannot be given another move.
			assertFalse(fleet.findViewById(R.id.fleet_move).isEnabled());
		}
	}

	@Test
	public void aFleetAttacksTheHostileFleetItChooses() {
		fleet(home(), ai(1), "Frigate", 1).setName("Raiders");
		fleet(home(), ai(2), "Frigate", 1).setName("Pirates");
		FleetActivity fleet = show(fleet(home(), human, "Frigate", 10));
		for (String enemy : new String[] {"Raiders", "Pirates"}) {
			assertEquals("1 ship, 0 fighters, 0 troops", text(row(fleet, R.id.fleet_fleets, enemy), R.id.list2Text));
			click(fleet.findViewById(R.id.fleet_attack_fleet));
			// The choice lists both hostile fleets, Raiders and Pirates, however many were already
			// hit.
			assertEquals(2, rows(choose(fleet, enemy)).size());
			toast(0);
			// Ten Frigates against one leave the chosen enemy with no ships.
			assertEquals("0 ships, 0 fighters, 0 troops", text(row(fleet, R.id.fleet_fleets, enemy), R.id.list2Text));
		}
	}

	@Test
	public void aFleetWithTroopsInvadesThePlanetOfEachOtherPlayer() {
		for (int number = 1; number <= 2; number++) {
			Planet planet = ai(number).getPlanets().get(0);
			Fleet invaders = fleet(planet, human, "Frigate", 10);
			put(invaders, "Marines", 20);
			FleetActivity fleet = show(invaders);
			// The fleet starts on the other player's planet, whose owner shows at the end of the
			// line.
			assertTrue(text(fleet, R.id.fleet_planet).endsWith("(Player " + number + ")"));
			click(fleet.findViewById(R.id.fleet_attack_planet));
			toast(0);
			// After the invasion, the planet's owner shown is the human player, Tester.
			assertTrue(text(fleet, R.id.fleet_planet).endsWith(planet.getName() + " (Tester)"));
		}
		// The human player's home plus one planet taken from each of the two others makes 3.
		assertEquals(3, human.getPlanets().size());
	}

	@Test
	public void aColonyShipColonisesTheFreePlanetItIsAt() {
		for (int i = 0; i < 2; i++) {
			// free(0) is read again in each pass. The final count of 3 shows that the second pass
			// colonised a planet other than the first.
			Planet planet = free(0);
			FleetActivity fleet = show(fleet(planet, human, "Colony ship", 1));
			assertTrue(text(fleet, R.id.fleet_planet).endsWith(" " + planet.getName()));
			click(fleet.findViewById(R.id.fleet_colonise));
			toast(0);
			assertTrue(text(fleet, R.id.fleet_planet).endsWith(planet.getName() + " (Tester)"));
			// Once the planet is owned, colonising is disabled.
			assertFalse(fleet.findViewById(R.id.fleet_colonise).isEnabled());
		}
		assertEquals("3 planets", summary(main, R.id.main_planets));
	}
}
