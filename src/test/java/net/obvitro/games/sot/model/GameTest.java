/*
 * Drives the game model against the universe parsed once from the SOL data folder. Each test
 * builds a fresh game with skirmish(), adds ships or troops through the fleet() and unit()
 * helpers, and then either calls one game action or runs Game.process() round by round through
 * play(). The tests check the results: ownership, storage, research counts, battle statistics,
 * messages and save/load round trips. All tests share one parsed universe, while every game is
 * new. unit() and warship() take the first matching unit in data order, so which unit a test gets
 * depends on the order of the data.
 */
package net.obvitro.games.sot.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.obvitro.utils.datastructure.DS;
import net.obvitro.utils.io.XMLParser;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Skirmishes built from the game data the way NewGameActivity builds them, played round by round.
 */
public class GameTest {

	/**
	 * Set once by parse() before any test runs; every skirmish is generated from it.
	 */
	private static Universe universe;

	@BeforeClass
	public static void parse() throws Exception {
		// The relative path resolves against the working directory, so the tests must run from the
		// project root.
		universe = new XMLParser().parse("src/main/data/SOL");
	}

	/** The human player first, then size - 1 computer players, as NewGameActivity adds them. */
	private static Game skirmish(int size) {
		// size is also the number of players added below; each call yields a separate game.
		Game game = universe.generate(size, new ArrayList<String>(Arrays.asList("Sol", "Vega", "Rigel")));
		Player human = new Player(universe, game);
		// Each player is created with its own index: 0 for the human, and 1 to size - 1 for the
		// others.
		human.create(universe, 0);
		game.addPlayer(human);
		for (int i = 1; i < size; i++) {
			Player player = new Player(universe, game);
			player.create(universe, i);
			// The extra true marks these players as the computer players; the human above is added
			// without it.
			game.addPlayer(player, true);
		}
		// Runs once every player is in and before the first process(); tests rely on each player
		// owning a planet afterwards, since they call planets.get(0).
		game.initial();
		return game;
	}

	/**
	 * Returns the first unit in data order that passes the test. If none does, it fails at once
	 * with an assertion error rather than returning null.
	 */
	private static Unit unit(Predicate<Unit> test) {
		for (BuildingOrUnit bou : universe.getBuildingOrUnits()) {
			if (bou.isUnit() && test.test(bou.asUnit())) {
				return bou.asUnit();
			}
		}
		throw new AssertionError("the data has no such unit");
	}

	private static Unit warship() {
		// Requires a weapon and room for troops, so the same unit serves in battles and as a troop
		// carrier in the transfer and troop tests.
		return unit(u -> u.isShip() && !u.weapons.isEmpty() && u.troopsSpace > 0);
	}

	/**
	 * Adds count ships of one kind to a new fleet. update() comes after the ships are added, so
	 * the fleet is recomputed with them before the test uses it.
	 */
	private static Fleet fleet(Game game, Planet planet, Player owner, Unit ship, long count) {
		Fleet fleet = game.addFleet(planet, owner);
		DS.plus(fleet.ships, ship, count);
		game.update(fleet);
		return fleet;
	}

	/**
	 * Returns the first ownerless planet in game order; it serves as a second target that a spent
	 * colony fleet must refuse.
	 */
	private static Planet unowned(Game game) {
		for (Planet planet : game.planets) {
			if (planet.owner == null) {
				return planet;
			}
		}
		throw new AssertionError("no free planet");
	}

	/** Plays at most rounds rounds, until done holds; tells whether it holds. */
	private static boolean play(Game game, int rounds, BooleanSupplier done) {
		// done is checked before every round, so a game that already meets it runs no round at
		// all; at most rounds calls to process() are made.
		for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
			game.process();
		}
		// Checked once more so the result shows the state after the last round. Example: with
		// rounds 100 and done first true after round 40, the loop stops at i = 40 and returns
		// true; if done never holds, it returns false after 100 rounds.
		return done.getAsBoolean();
	}

	/**
	 * Adds up all values; an empty map gives 0. It is used to compare research counts before and
	 * after an action.
	 */
	private static long sum(Map<?, Long> map) {
		long sum = 0;
		for (Long value : map.values()) {
			sum += value;
		}
		return sum;
	}

	/**
	 * One round must raise the human's stock of the first resource. The first available technology
	 * must be finished within 100 rounds, with 0 taken as the success code of startResearch.
	 */
	@Test
	public void roundProducesAndResearches() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Technology tech = game.getAvailableTechs(human).get(0);
		assertEquals(0, game.startResearch(tech, human));
		// Takes the first resource id in data order; the test assumes the home planet produces it.
		String ore = universe.getResources().resIds.get(0);
		// The id must already be in storage: unboxing a missing entry would throw a
		// NullPointerException here.
		long stock = human.storage.get(ore);
		game.process();
		assertTrue(human.storage.get(ore) > stock);
		assertTrue(play(game, 100, () -> human.technologies.contains(tech)));
	}

	/**
	 * At the start, every planet the AI wants to colonise is still free, and within 300 rounds the
	 * AI owns more than one planet.
	 */
	@Test
	public void aiExpands() {
		Game game = skirmish(2);
		Player ai = game.players.get(1);
		assertFalse(ai.ai.colonisePriorities.isEmpty());
		for (Planet planet : ai.ai.colonisePriorities.keySet()) {
			assertNull(planet.owner);
		}
		assertTrue(play(game, 300, () -> ai.planets.size() > 1));
	}

	/**
	 * One colony ship flies to the first close neighbour of home and colonises it on arrival. This
	 * must raise the human's research count and use up the ship.
	 */
	@Test
	public void humanColonises() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Planet target = human.planets.get(0).closeNeighbours.get(0);
		Fleet fleet = fleet(game, human.planets.get(0), human, unit(u -> u.coloniser), 1);
		// Taken before colonising, so that the new colony's share of research can be measured.
		long researchers = sum(human.researchBoUCount);
		assertEquals(0, game.moveFleet(fleet, target));
		// A fleet counts as arrived once inTransit is false.
		assertTrue(play(game, 100, () -> !fleet.inTransit));
		assertEquals(0, game.colonisePlanet(target, fleet));
		assertEquals(human, target.owner);
		assertTrue(sum(human.researchBoUCount) > researchers);
		// its only colony ship is used up
		assertEquals(Universe.RC_NO_COLONISER_IN_FLEET, game.colonisePlanet(unowned(game), fleet));
	}

	/**
	 * Thirty warships of the human meet three of the same kind owned by the AI at the human's
	 * home. attackFleet must return 0 and leave the raider empty, and both statistics must count
	 * all three ships.
	 */
	@Test
	public void fleetBattle() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Player ai = game.players.get(1);
		Unit ship = warship();
		fleet(game, human.planets.get(0), human, ship, 30);
		Fleet raider = fleet(game, human.planets.get(0), ai, ship, 3);
		// the AI's events answer its lost attack
		assertEquals(0, game.attackFleet(raider, human));
		assertFalse(raider.hasShips());
		assertEquals(Long.valueOf(3), ai.statistics.bouLost.get(ship));
		assertEquals(Long.valueOf(3), human.statistics.bouDestroyed.get(ship));
	}

	/**
	 * Only one building kind is raised: the first building at home gets four more levels. Assuming
	 * it starts at 1, that gives 1 + 4 = 5, and each level must count as one casualty in both
	 * players' statistics.
	 */
	@Test
	public void planetBattleCountsEachCasualty() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Player ai = game.players.get(1);
		Planet home = human.planets.get(0);
		Building hq = home.buildings.keySet().iterator().next();
		DS.plus(home.buildings, hq, 4L);
		Fleet raider = fleet(game, home, ai, warship(), 30);
		// A single ground unit aboard lets the raid take the planet; the fleet is updated again
		// because troops were added after fleet() updated it.
		DS.plus(raider.troops, unit(u -> u.isGroundUnit()), 1L);
		game.update(raider);
		// all five levels of the headquarters fall, and the planet is taken
		assertEquals(0, game.attackPlanet(raider));
		assertEquals(ai, home.owner);
		assertEquals(Long.valueOf(5), human.statistics.bouLost.get(hq));
		assertEquals(Long.valueOf(5), ai.statistics.bouDestroyed.get(hq));
	}

	/**
	 * Calls Battle's attack and prune steps directly on hand-made entities instead of going
	 * through a whole attack.
	 */
	@Test
	public void battleShotsCarryOverOnlyTheirLeftoverAndEveryAttackerFires() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Player ai = game.players.get(1);
		Fleet own = fleet(game, human.planets.get(0), human, warship(), 1);
		Fleet enemy = fleet(game, human.planets.get(0), ai, warship(), 1);
		Battle battle = new Battle(own, enemy);
		// A fixed seed makes the hit rolls repeatable, so the survivor count below is the same on
		// every run with this data.
		battle.rand = new Random(1);
		Unit marines = unit(Unit::isGroundUnit);
		// one marine's two rifle shots among twenty marines of hull 2
		List<Battle.Entity> def = new ArrayList<Battle.Entity>();
		for (int i = 0; i < 20; i++) {
			def.add(battle.new Entity(marines, enemy, true));
			def.get(i).hull = 2;
		}
		battle.attackEntities(Arrays.asList(battle.new Entity(marines, own, true)), def, human, ai);
		// pruneEntities returns the entities still alive. After two shots at twenty marines of
		// hull 2, more than ten must remain.
		assertTrue(battle.pruneEntities(def, ai, new HashMap<BuildingOrUnit, Long>()).size() > 10);
		// a fighter finds no fighter or small ship left after its kill, and the marine behind it
		// still fires at the enemy's marine
		Battle.Entity fighter = battle.new Entity(unit(Unit::isFighter), enemy, true);
		// A hull of 0.1 lets the first hit destroy the enemy fighter, leaving the fighter no
		// target of its own class.
		fighter.hull = 0.1;
		Battle.Entity marine = battle.new Entity(marines, enemy, true);
		battle.attackEntities(Arrays.asList(battle.new Entity(unit(Unit::isFighter), own, true),
				battle.new Entity(marines, own, true)), Arrays.asList(fighter, marine), human, ai);
		// Any damage to the enemy marine shows that the second attacker fired after the fighter's
		// kill.
		assertTrue(marine.hull < marines.hullStrength);
	}

	/**
	 * Four copies of the AI's offence force are split between a reserve fleet for ships and the
	 * planet's garrison for troops. With every other plan cleared, one AI pass must send a fleet
	 * holding all the troops to the human's home. Within 200 rounds that home must fall, giving a
	 * human defeat.
	 */
	@Test
	public void aiInvades() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Player ai = game.players.get(1);
		Planet home = human.planets.get(0);
		Planet base = ai.planets.get(0);
		// four offence sets at the AI's planet: the ships in a fleet, the troops on the planet
		Fleet reserve = game.addFleet(base, ai);
		for (Unit unit : ai.ai.offenceForce) {
			DS.plus(unit.isShip() ? reserve.ships : base.troops, unit, 4L);
		}
		game.update(reserve);
		game.update(base);
		// Emptying the initial, colonise and defence plans and setting aggressiveness to 0 leave
		// the offence target as the AI's only plan.
		ai.ai.initial.clear();
		ai.ai.colonisePriorities.clear();
		ai.ai.defencePriorities.clear();
		ai.ai.aggressivenessLevel = 0;
		ai.ai.offencePriorities.put(home, 8);
		ai.ai.process(game);
		// Takes the first moving fleet; the test relies on the invader being the only fleet in
		// motion after this single AI pass.
		Fleet invader = game.fleetMovement.keySet().iterator().next();
		assertEquals(ai, invader.owner);
		assertEquals(home, invader.planet);
		// Every troop must have left the planet to board the invading fleet.
		assertEquals(0, base.countTroops());
		assertTrue(invader.countTroops() > 0);
		assertTrue(play(game, 200, () -> home.owner == ai));
		assertTrue(game.isHumanDefeat());
	}

	/**
	 * Handing the human's home to the AI must leave the human with no research units and raise the
	 * AI's research count.
	 */
	@Test
	public void captureMovesResearch() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Player ai = game.players.get(1);
		long researchers = sum(ai.researchBoUCount);
		assertEquals(0, game.capturePlanet(human.planets.get(0), ai));
		assertTrue(human.researchBoUs.isEmpty());
		assertTrue(sum(ai.researchBoUCount) > researchers);
	}

	/**
	 * A three-player game plays 100 rounds and gets one message. It is saved to bytes and loaded
	 * against the same universe. The loaded game must match in time, planets, per-player storage,
	 * planets and research counts, fleet movements and message sender, and must then run 100 more
	 * rounds.
	 */
	@Test
	public void saveAndLoad() {
		Game game = skirmish(3);
		// done is never true, so exactly 100 rounds run.
		play(game, 100, () -> false);
		game.getMessageService().sendMessage(game.players.get(1), game.players.get(0), "Truce", "Ten rounds");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(Game.save(game, out));
		Game loaded = Game.load(new ByteArrayInputStream(out.toByteArray()), universe);
		assertEquals(game.time, loaded.time);
		assertEquals(game.planets.size(), loaded.planets.size());
		for (int i = 0; i < game.players.size(); i++) {
			assertEquals(game.players.get(i).storage, loaded.players.get(i).storage);
			assertEquals(game.players.get(i).planets, loaded.players.get(i).planets);
			assertEquals(game.players.get(i).researchBoUCount, loaded.players.get(i).researchBoUCount);
		}
		for (Fleet fleet : game.fleetMovement.keySet()) {
			// Fleets are matched by id, because the loaded game holds its own Fleet objects and
			// these are looked up with getFleetById.
			assertEquals(game.fleetMovement.get(fleet), loaded.fleetMovement.get(loaded.getFleetById(fleet.getId())));
		}
		Player human = loaded.players.get(0);
		List<MessageService.Message> inbox = loaded.getMessageService().getMessages().get(human);
		// assertSame requires the sender to be the loaded game's player object, not an equal copy.
		assertSame(loaded.players.get(1), inbox.get(inbox.size() - 1).getSender());
		play(loaded, 100, () -> false);
		// After the 100 extra rounds, the loaded game's time must be exactly 100 past the saved
		// time.
		assertEquals(game.time + 100, loaded.time);
	}

	/**
	 * The first half of a validly saved universe is written to a temporary file; Universe.load
	 * must return null for it instead of throwing.
	 */
	@Test
	public void truncatedUniverseFileLoadsAsNull() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(Universe.save(universe, out));
		File file = File.createTempFile("truncated", ".uni");
		file.deleteOnExit();
		// Arrays.copyOf keeps only the first out.size() / 2 bytes, cutting the data off in the
		// middle.
		Files.write(file.toPath(), Arrays.copyOf(out.toByteArray(), out.size() / 2));
		assertNull(Universe.load(file));
	}

	/**
	 * After the AI's first planet is abandoned, the AI has no research units left; the next
	 * process() must return false and report a human victory.
	 */
	@Test
	public void victory() {
		Game game = skirmish(2);
		Player ai = game.players.get(1);
		game.abandonPlanet(ai.planets.get(0));
		assertTrue(ai.researchBoUs.isEmpty());
		assertFalse(game.process());
		assertTrue(game.isHumanVictory());
	}

	/**
	 * With three players, the human abandons its home. process() must return false, the defeated
	 * human must be dropped, leaving two players, and a defeat must be reported even though both
	 * AIs remain.
	 */
	@Test
	public void defeatEndsTheGameWhileAIsRemain() {
		Game game = skirmish(3);
		game.abandonPlanet(game.players.get(0).planets.get(0));
		assertFalse(game.process());
		assertEquals(2, game.players.size());
		assertTrue(game.isHumanDefeat());
	}

	/**
	 * Runs 300 rounds each for two, three and four players. After every round, each fleet of an AI
	 * player must still hold ships.
	 */
	@Test
	public void skirmishRunsHundredsOfRounds() {
		for (int size = 2; size <= 4; size++) {
			Game game = skirmish(size);
			for (int round = 0; round < 300; round++) {
				game.process();
				for (Player player : game.players) {
					for (Fleet fleet : player.fleets) {
						// the AI removes the fleets it has emptied
						assertTrue(!player.isAi() || fleet.hasShips());
					}
				}
			}
		}
	}

	/**
	 * One event is registered for entering a planet: a secure-level condition and three actions.
	 * The human triggers it with the home planet itself, which must add one level to a building
	 * and one troop to the planet.
	 */
	@Test
	public void guiEventsGetIdsAndActionsReadTheirParameters() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Planet home = human.planets.get(0);
		Building building = home.buildings.keySet().iterator().next();
		Unit troop = unit(Unit::isGroundUnit);
		long troops = home.countTroops();
		// The id comes from the universe's own id source, so the event cannot collide with ids
		// from the data.
		Event event = new Event(universe.getUniqueId());
		// a home with no enemy planet near it rates secure, level 3
		event.conditionTypes.add(EventManager.ifSecure);
		// The condition holds when the planet's security level is greater than 2.
		event.conditionParameters.add(Event.asMap(new String[] { "CMP", "priority" }, new Object[] { EventManager.CMP_GT, 2 }));
		event.actionTypes.add(EventManager.doCreateBuilding);
		// Actions take a building or unit by id, not the object itself.
		event.actionParameters.add(Event.asMap(new String[] { "building" }, new Object[] { building.getId() }));
		// the unit's place comes from "planet", as the action table names it
		event.actionTypes.add(EventManager.doCreateUnit);
		event.actionParameters.add(Event.asMap(new String[] { "unit" }, new Object[] { troop.getId() }));
		// a target change does nothing for a player without AI
		event.actionTypes.add(EventManager.doIncOffensiveTarget);
		event.actionParameters.add(Event.asMap(new String[] { "player" }, new Object[] { human.getId() }));
		human.eventManager.addEvent(EventManager.onEnterPlanetAt, event);
		// the screen hands the planet itself, and the event reads its id
		game.triggerGUIEvent(human, EventManager.onEnterPlanetAt, new String[] { "planet" }, new Object[] { home });
		// Expects 2 on the assumption that the first building started at level 1.
		assertEquals(Long.valueOf(2), home.buildings.get(building));
		assertEquals(troops + 1, home.countTroops());
	}

	/**
	 * A one-ship fleet that can build starts on its first buildable building and runs until its
	 * queue is empty, which must add one level at home. A further update() must then change
	 * neither production nor troop capacity.
	 */
	@Test
	public void fleetBuildsForItsPlanet() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Planet home = human.planets.get(0);
		Fleet builder = fleet(game, home, human, unit(u -> !u.construction.isEmpty()), 1);
		Building building = builder.construction.get(0);
		// A building not yet on the planet counts as 0, so count + 1 is the expected level in both
		// cases.
		long count = home.buildings.containsKey(building) ? home.buildings.get(building) : 0;
		assertEquals(0, game.startBuilding(building, builder));
		assertTrue(play(game, 100, () -> builder.currentConstruction.isEmpty()));
		assertEquals(Long.valueOf(count + 1), home.buildings.get(building));
		// the planet was recomputed with its new building
		Map<String, Long> production = new HashMap<String, Long>(home.production);
		long troops = home.troopCapacity;
		// If finishing the building had already recomputed the planet, this extra update must
		// leave both values as copied above.
		game.update(home);
		assertEquals(home.production, production);
		assertEquals(home.troopCapacity, troops);
	}

	/**
	 * With the garrison already full, a finished troop must go aboard the human's own fleet and
	 * never the enemy fleet at the same planet.
	 */
	@Test
	public void finishedTroopsJoinOnlyOwnFleets() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Planet home = human.planets.get(0);
		Unit troop = unit(Unit::isGroundUnit);
		// Adding exactly troopCapacity troops fills the planet, so the new troop finds no room
		// there.
		DS.plus(home.troops, troop, home.troopCapacity);
		Fleet own = fleet(game, home, human, warship(), 1);
		Fleet enemy = fleet(game, home, game.players.get(1), warship(), 1);
		game.finishUnit(troop, home);
		assertEquals(0, enemy.countTroops());
		assertEquals(1, own.countTroops());
	}

	/**
	 * The source fleet holds no troops, so asking for three must still return 0, move nothing, and
	 * rewrite the request to 0, the number actually moved.
	 */
	@Test
	public void transferMovesOnlyWhatTheSourceHolds() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Unit troop = unit(Unit::isGroundUnit);
		Fleet from = fleet(game, human.planets.get(0), human, warship(), 1);
		Fleet to = fleet(game, human.planets.get(0), human, warship(), 1);
		Map<Unit, Long> amount = new HashMap<Unit, Long>();
		amount.put(troop, 3L);
		assertEquals(0, game.transferUnits(from, to, amount));
		assertEquals(0, to.countTroops());
		assertEquals(0, from.countTroops());
		assertEquals(Long.valueOf(0), amount.get(troop));
	}

	/**
	 * A fleet removed while on its way to a neighbour must also disappear from fleetMovement.
	 */
	@Test
	public void removedFleetLeavesTransit() {
		Game game = skirmish(2);
		Player human = game.players.get(0);
		Fleet fleet = fleet(game, human.planets.get(0), human, warship(), 1);
		assertEquals(0, game.moveFleet(fleet, human.planets.get(0).closeNeighbours.get(0)));
		assertEquals(0, game.removeFleet(fleet, true));
		assertFalse(game.fleetMovement.containsKey(fleet));
	}

	/**
	 * Each building's maintenance at level 0 must be exactly 0; the last 0 is the allowed
	 * difference of the double comparison.
	 */
	@Test
	public void unbuiltLevelsCostNoUpkeep() {
		for (BuildingOrUnit bou : universe.getBuildingOrUnits()) {
			if (bou.isBuilding()) {
				assertEquals(0, bou.asBuilding().getMaintenance(universe.getResources(), 0), 0);
			}
		}
	}
}
