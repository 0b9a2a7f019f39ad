/*
 * Holds the static definition of a game world: weapons, hulls, shields, drives, governments,
 * races, technologies, traits, buildings and units, resources, localised texts and default AIs per
 * race. generate builds a fresh Game from this data by laying star systems on a grid, placing
 * planets in orbit and marking one start planet per player. save and load write and read every
 * collection as a binary stream in one fixed order. After loading, finish re-links every element
 * and resets the id counter above the highest id in use, so later getUniqueId calls cannot reuse
 * an existing id.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.obvitro.utils.datastructure.DS;
import net.obvitro.utils.io.IDPlaceholder;
import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.maths.Geometry;
import net.obvitro.utils.maths.Numbers;
import net.obvitro.utils.string.LanguageString;

public class Universe implements Permeable, java.io.Serializable {

	public static final int CB_LOAD_UNIVERSE = 0;
	public static final int CB_LOAD_GAME = 1;
	public static final int CB_SAVE_GAME = 2;
		
	/**
	 * Codes for the kinds of change that can happen in a running game; they are distinct from the
	 * RC_ result codes below.
	 */
	public static final int DP_VICTORY = 0; // Someone won
	public static final int DP_DEFEAT = 1; // Someone lost
	public static final int DP_FLEET_MOVEMENT = 2; // Start/stop moving
	public static final int DP_RESOURCE_STORAGE = 3;
	public static final int DP_RESEARCH_PROGRESS = 4;
	public static final int DP_PLAYERS = 5;
	public static final int DP_PLANETS = 6;
	public static final int DP_OWNER = 7; // changes of owner
	public static final int DP_FLEETS = 8;
	public static final int DP_BATTLE = 9;
	public static final int DP_BUILDINGS = 10;
	public static final int DP_ECONOMY = 11;
	public static final int DP_UNITS = 12;
	public static final int DP_CONSTRUCTION_PROGRESS = 13;
	public static final int DP_FABRICATION_PROGRESS = 14;
	public static final int DP_GOVERNMENT = 15;
	public static final int DP_NEW_MESSAGE = 16;
	public static final int DP_TIME = 17;
	
	/**
	 * Result codes for player actions. Each code equals the index of its own name in TEXT_IDS, so
	 * TEXT_IDS[RC_NOT_ENOUGH_FUEL] is "RC_NOT_ENOUGH_FUEL" (index 7). Adding a code means
	 * inserting its name at the matching position.
	 */
	public static final int RC_OK = 0; 										// Fleet may move
	public static final int RC_PLANET_ALREADY_OCCUPIED = 1; 				// Planet already occupied
	public static final int RC_FLEET_NOT_EMPTY = 2; 						// Fighters or troops in fleet, not colony ship
	public static final int RC_PLANET_HAS_NO_OWNER = 3; 					// Planet must have owner in order for you to attack it
	public static final int RC_FLEET_ALREADY_IN_TRANSIT = 4; 				// If fleet is already in transit
	public static final int RC_FLEET_ALREADY_AT_TARGET = 5; 				// If fleet already at target
	public static final int RC_NO_FTL_UNITS_IN_FLEET = 6; 					// If fleet travels with ftl drives, you must have a ftl drive
	public static final int RC_NOT_ENOUGH_FUEL = 7; 						// If fleet does not have enough fuel
	public static final int RC_REQUIREMENTS_NOT_MET = 8; 					// If player's research or resources are not sufficient
	public static final int RC_CANNOT_ATTACK_SELF = 9; 						// Cannot attack your own fleet or planet
	public static final int RC_NO_OPPOSING_FLEET = 10; 						// Fleet must defend itself
	public static final int RC_FLEET_EMPTY = 11; 							// Fleet is empty, there is no unit capable of colonising
	public static final int RC_PLANET_ABANDONED = 12; 						// Player sent colony fleet onto abandoned planet
	public static final int RC_NOT_ENOUGH_RESOURCES = 13; 					// Player does not have enough resources to build or research such
	public static final int RC_DOES_NOT_OWN_PLANET = 14;					// Player does not own the planet
	public static final int RC_ALREADY_RESEARCHED = 15;						// Player tried to research a technology that they already have
	public static final int RC_PLANET_ALREADY_OWNED = 16;					// Planet already owned by this player
	public static final int RC_OPPOSING_FLEET_IN_ORBIT = 17;				// Opposing fleet in orbit
	public static final int RC_NO_TROOPS = 18;								// No troops, cannot invade
	public static final int RC_NO_STORAGE_ROOM = 19;						// No storage room
	public static final int RC_DESTINATION_AT_OTHER_LOCATION = 20;			// Fleet destination at different location
	public static final int RC_NO_COLONISER_IN_FLEET = 21;					// No coloniser in fleet
	public static final int RC_VICTORY = 22;
	public static final int RC_DEFEAT = 23;
	
	/**
	 * Keys of every localised text. The constructor seeds text with one empty LanguageString per
	 * key. The first 24 entries must keep the order of the RC_ constants.
	 */
	public static final String[] TEXT_IDS = new String[] {
		"RC_OK",
		"RC_PLANET_ALREADY_OCCUPIED",
		"RC_FLEET_NOT_EMPTY",
		"RC_PLANET_HAS_NO_OWNER",
		"RC_FLEET_ALREADY_IN_TRANSIT",
		"RC_FLEET_ALREADY_AT_TARGET",
		"RC_NO_FTL_UNITS_IN_FLEET",
		"RC_NOT_ENOUGH_FUEL",
		"RC_REQUIREMENTS_NOT_MET",
		"RC_CANNOT_ATTACK_SELF",
		"RC_NO_OPPOSING_FLEET",
		"RC_FLEET_EMPTY",
		"RC_PLANET_ABANDONED",
		"RC_NOT_ENOUGH_RESOURCES",
		"RC_DOES_NOT_OWN_PLANET",
		"RC_ALREADY_RESEARCHED",
		"RC_PLANET_ALREADY_OWNED",
		"RC_OPPOSING_FLEET_IN_ORBIT",
		"RC_NO_TROOPS",
		"RC_NO_STORAGE_ROOM",
		"RC_DESTINATION_AT_OTHER_LOCATION",
		"RC_NO_COLONISER_IN_FLEET",
		"RC_VICTORY",
		"RC_DEFEAT",
		
		"MST_FLEET_ARRIVAL",
		
		"STT_TOTAL_SCORE",
		"STT_BUILDINGS_UNITS",
		"STT_BUILT",
		"STT_DESTROYED",
		"STT_LOST",
		"STT_PLANETS",
		"STT_COLONISED",
		"STT_CONQUERED",
		"STT_TECHNOLOGIES",
		
		"MST_ACTIVE_DEFEAT_FLEET",
		"MST_ACTIVE_DEFEAT_PLANET",
		"MST_ACTIVE_DRAW_FLEET",
		"MST_ACTIVE_DRAW_PLANET",
		"MST_ACTIVE_VICTORY_FLEET",
		"MST_ACTIVE_VICTORY_PLANET",
		"MST_AT",
		"MST_ATTACKED_BY_FLEET",
		"MST_ATTACKED_FLEET",
		"MST_ATTACKED_PLANET",
		"MST_A_HOSTILE_FLEET",
		"MST_BELONGING_TO",
		"MST_CAPTURED_BY_ATTACKING_FLEET",
		"MST_DEFEATED_ATTACKING_FLEET",
		"MST_DEFEATED_DEFENDING_FLEET",
		"MST_DEFEATED_PLANET",
		"MST_DESTROYED_BY_ATTACKING_FLEET",
		"MST_DESTROYED_BY_DEFENDING_FLEET",
		"MST_DESTROYED_BY_PLANET",
		"MST_DETECTED_AT_PLANET",
		"MST_DRAW",
		"MST_ENEMY",
		"MST_ENEMY_LOSSES",
		"MST_HAS_ARRIVED_AT_PLANET",
		"MST_HOSTILE_FLEET",
		"MST_PASSIVE_DEFEAT_FLEET",
		"MST_PASSIVE_DEFEAT_PLANET",
		"MST_PASSIVE_DRAW_FLEET",
		"MST_PASSIVE_DRAW_PLANET",
		"MST_PASSIVE_VICTORY_FLEET",
		"MST_PASSIVE_VICTORY_PLANET",
		"MST_PERIOD",
		"MST_YOUR_FLEET",
		"MST_YOUR_LOSSES",
		"MST_YOUR_PLANET",
		
		"projectile",
		"missile",
		"particle",
		"beam",
		"melee",
		"ranged_melee",
		"ranged",
		"magic",
		
		"building",
		"orbital_building",
		
		"small_ship",
		"medium_ship",
		"large_ship",
		"fighter",
		"tank",
		"troops",

		"ground_weapon",
		"fighter_weapon",
		"ship_weapon",

		"ground_hull",
		"hull",

		"shield",
		
		"repair",

		"ground_drive",
		"sublight_drive",
		"ftl_drive",
		"warp_drive",
		"hyperspace_drive",
		
		"ground",
		"sublight",
		"warp",
		"hyperspace",

		"tax",
		"production_res",
		"production_res1",
		"production_res2",
		"production_res3",
		"production_fuel",
		"production_money",
		"production_tech",
		"research",
		"construction",
		"fabrication",
		"maintenance_buildings",
		"maintenance_units",
		"HEADLINE_MODIFIERS",
		"HEADLINE_DEFAULT_TRAIT",
		"HEADLINE_REQUIREMENTS",
		"HEADLINE_COST",
		"HEADLINE_PRODUCTION",
		"HEADLINE_FABRICATION",
		"HEADLINE_CONSTRUCTION",
		"HEADLINE_PRODUCES",
		"HEADLINE_STORAGE",
		"HEADLINE_DEFENCE",
		"HEADLINE_OFFENCE",
		"HEADLINE_PROPULSION",
		"HEADLINE_SPEEDIPEDIA",
		"HEADLINE_TECHTREES",
		"HEADLINE_BUILDTREES",
		"HEADLINE_UNITTREES",
		"HEADLINE_REQUIREDFOR",
		"HEADLINE_BUILTIN",

		"TEXT_BUILDINGS",
		"TEXT_TECHNOLOGIES",
		"TEXT_RACES",
		"TEXT_UNITS",
		"TEXT_AVAIL_TRAITS",
		"TEXT_AVAIL_GOVERNMENTS",
		"TEXT_AVAIL_BUILDINGS",
		"TEXT_AVAIL_TECHNOLOGIES",
		"TEXT_AVAIL_UNITS",
		"TEXT_OR",
		"TEXT_AND",
		"TEXT_ERA",
		"TEXT_SPEED",
		"TEXT_CONSUMPTION",
		"TEXT_COST",
		"TEXT_CARGO",
		"TEXT_FUEL",
		"TEXT_FIGHTERS",
		"TEXT_TROOPS",
		"TEXT_REGENERATION",
		"TEXT_DAMAGE",
		"TEXT_RANGE",
		"TEXT_DELAY",
		"TEXT_STRENGTH",
		"TEXT_TRAIT",
		"TEXT_TIME_UNIT",
		"TEXT_WORK",
		"TEXT_RESUNITS",
		"TEXT_INITIAL",
		"TEXT_TOTAL",
		"TEXT_EACH",
		"TEXT_LEVEL",
		"TEXT_EFFECTIVENESS_AGAINST",
		"TEXT_WEAPON_EFFECTIVENESS",
		"TEXT_SHORT",
		"TEXT_MEDIUM",
		"TEXT_LONG",
		"TEXT_ANY",
		"TEXT_TUTORIAL"
	};
	
	/**
	 * Localised texts by key. load clears the map and refills it only from the stream, so after a
	 * load it holds exactly the keys that were saved, not the TEXT_IDS defaults.
	 */
	protected Map<String, LanguageString> 		text = new HashMap<String, LanguageString>();
	
	protected String							filename = "";
	/**
	 * Counter behind getUniqueId. It is saved and loaded, but finish always overwrites it from the
	 * highest id in use.
	 */
	protected int								uniqueId = 0;
	protected LanguageString					fleetBaseName = new LanguageString(); 
	/**
	 * Prefix used by generate for planet names once the supplied system names run out.
	 */
	protected LanguageString					systemBaseName = new LanguageString();
	protected double							taxRate = 5.0;
	
	protected Resources 						resources = new Resources();	
	protected List<Weapon> 						weapons = new ArrayList<Weapon>();
	protected List<Hull> 						hulls = new ArrayList<Hull>();
	protected List<Shield> 						shields = new ArrayList<Shield>();
	protected List<Drive>  						drives = new ArrayList<Drive>();
	protected List<Government> 					governments = new ArrayList<Government>();
	protected List<Race> 						races = new ArrayList<Race>();
	protected List<Technology> 					technologies = new ArrayList<Technology>();
	protected List<Trait> 						traits = new ArrayList<Trait>();
	protected List<BuildingOrUnit> 				buildingOrUnits = new ArrayList<BuildingOrUnit>();
	protected Speedipedia						speedipedia = new Speedipedia();
	/**
	 * Localised notification texts keyed by an int id, saved as id/text pairs.
	 */
	protected Map<Integer, LanguageString>		notifications = new HashMap<Integer, LanguageString>();		
	/**
	 * Keyed by Race. Saving writes only the race's id, so loading can restore an entry only if
	 * that race is already in races.
	 */
	protected Map<Race, AI>						defaultAIs = new HashMap<Race, AI>();
	protected boolean							noFleetBattle = false;

	public Universe() {
		for (String id : TEXT_IDS)
			text.put(id, new LanguageString());
	}
		
	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public Resources getResources() {
		return resources;
	}
	
	public LanguageString getFleetBaseName() {
		return fleetBaseName;
	}
	
	public LanguageString getSystemBaseName() {
		return systemBaseName;
	}
	
	public double getTaxRate() {
		return taxRate;
	}
	
	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}
	
	public Map<String, LanguageString> getText() {
		return text;
	}
	
	public Speedipedia getSpeedipedia() {
		return speedipedia;
	}
	
	public List<Weapon> getWeapons() {
		return weapons;
	}
	
	public List<Hull> getHulls() {
		return hulls;
	}
	
	public List<Shield> getShields() {
		return shields;
	}
	
	public List<Drive> getDrives() {
		return drives;
	}
	
	public List<Government> getGovernments() {
		return governments;
	}
	
	public List<Race> getRaces() {
		return races;
	}
	
	public List<Technology> getTechnologies() {
		return technologies;
	}
	
	public List<Trait> getTraits() {
		return traits;
	}
	
	public List<BuildingOrUnit> getBuildingOrUnits() {
		return buildingOrUnits;
	}
	
	public Map<Race, AI> getDefaultAIs() {
		return defaultAIs;
	}
	
	public boolean isNoFleetBattle() {
		return noFleetBattle;
	}
	
	public void setNoFleetBattle(boolean noFleetBattle) {
		this.noFleetBattle = noFleetBattle;
	}
	
	public Map<Integer, LanguageString> getNotifications() {
		return notifications;
	}
		
	/**
	 * Creates a new Game whose map is a grid of star systems, one per cell, each with 3 to 5
	 * planets. Player start cells lie on even cell indexes, so players are never in adjacent index
	 * slots. Planet ids come from this universe's counter, so each call advances uniqueId.
	 * systemNames is shuffled in place, which reorders the caller's list.
	 */
	public Game generate(int numberOfPlayers, List<String> systemNames) {
		if (numberOfPlayers < 0)
			throw new InvalidParameterException("Cannot have less than zero players!");
		
		Game result = new Game();
		result.universe = this;
		result.universeFilename = filename;
		
		// Work out where the players are going to be on the universe grid
		int gridWidth = 0;
		int gridHeight = 0;
		// Each player's cell index, counted column by column: index = x * gridHeight + y.
		int[] playerLocations = new int[numberOfPlayers];
		int lastLocation = 0;
		// With zero players the grid stays 0 by 0, so no planets are made and width and height are
		// both SYSTEM_MARGIN (100).
		if (numberOfPlayers > 0) {
			gridWidth = 1; gridHeight = 1;
			playerLocations[0] = 0;
		}
		
		// Player i goes to cell 2*i. When that index would exceed the cell count, the grid grows
		// by two in its smaller dimension, or in width on a tie. For 3 players: player 1 needs 2 >
		// 1 cell, so width becomes 3; player 2 needs 4 > 3, so height becomes 3. The result is a
		// 3x3 grid with starts at cells 0, 2 and 4.
		for (int count = 1; count < numberOfPlayers; count++) {
			if (lastLocation + 2 > gridWidth * gridHeight) {
				if (gridWidth > gridHeight)
					gridHeight += 2;
				else
					gridWidth += 2;
			}
			lastLocation += 2;
			playerLocations[count] = lastLocation;
		}
		
		// Each cell is SYSTEM_SIZE plus one margin wide, with one extra margin at the far edge: 3
		// cells give 3 * 600 + 100 = 1900.
		result.width = gridWidth * (SYSTEM_SIZE + SYSTEM_MARGIN) + SYSTEM_MARGIN;
		result.height = gridHeight * (SYSTEM_SIZE + SYSTEM_MARGIN) + SYSTEM_MARGIN;
		
		// Clears every collection on the fresh Game so that no state carries over into the new
		// map.
		result.planets.clear();
		result.fleets.clear();
		result.players.clear();
		result.fleetMovement.clear();
		result.messageService.clear();
		result.earMarked.clear();
		
		result.time = 0;
		
		Random rand = new Random();
		
		Collections.shuffle(systemNames, rand);
		Map<String, List<Planet>> pbs = new HashMap<String, List<Planet>>();		// Lists of planets by position
		// pos follows the cell index used in playerLocations, because the loops run x outer and y
		// inner.
		int pos = 0;
		// Counts planets named from systemBaseName. It runs across all systems, so fallback names
		// are numbered 1, 2, 3 and so on over the whole map.
		int planetCounter = 1;
		for (int x = 0; x < gridWidth; x++) {
			for (int y = 0; y < gridHeight; y++) {
				int systemLeft = x * (SYSTEM_SIZE + SYSTEM_MARGIN) + SYSTEM_MARGIN;
				int systemTop = y * (SYSTEM_SIZE + SYSTEM_MARGIN) + SYSTEM_MARGIN;
				// The system centre is a random point inside the cell's square, which starts after
				// the margin.
				int systemX = systemLeft + rand.nextInt(SYSTEM_SIZE);
				int systemY = systemTop + rand.nextInt(SYSTEM_SIZE);
				int numberOfPlanets = rand.nextInt(3) + 3;			// 3 + (0 .. 2)
				List<Planet> newPlanets = new ArrayList<Planet>();
				for (int planetNumber = 1; planetNumber <= numberOfPlanets; planetNumber++) {
					Planet planet = new Planet(getUniqueId());
					
					// Systems are named by cell index. A system with a name gets Roman numerals
					// per planet, for example "Name II". Cells past the end of the list fall back
					// to the base name plus the running counter.
					if (pos < systemNames.size())
						planet.name = systemNames.get(pos) + " " + Numbers.formatRoman(planetNumber);
					else {
						planet.name = systemBaseName.getValue() + " " + planetCounter;
						planetCounter++;
					}
					
					// Work out position
					double arcSize = (2.0 * Math.PI) / numberOfPlanets;
					double theta = Math.PI - planetNumber * arcSize;
					double r = 132.0;		// Orbit radius around the system centre
					planet.xPos = (int) (Math.cos(theta) * r) + systemX;
					planet.yPos = (int) (Math.sin(theta) * r) + systemY;
					
					newPlanets.add(planet);
				}
				
				// Tell each planet in system who its neighbours are
				for (Planet p : newPlanets) {
					p.closeNeighbours.addAll(newPlanets);
					p.closeNeighbours.remove(p);
				}
				pbs.put(x + "/" + y, newPlanets);
			
				result.planets.addAll(newPlanets);
				
				// If this cell is a player start, one of its planets is picked at random as a
				// start planet. The break keeps a single planet per cell.
				for (int i = 0; i < playerLocations.length; i++) {
					if (playerLocations[i] == pos) {
						result.earMarked.add(newPlanets.get(rand.nextInt(newPlanets.size())));
						break;
					}
				}
				
				pos++;
			}
		}
		
		// Tell each planet which other planets are nearby
		for (int x = 0; x < gridWidth; x++) {
			for (int y = 0; y < gridHeight; y++) {
				List<Planet> cur = pbs.get(x + "/" + y);
				for (int neighbourX = Math.max(0, x-1); neighbourX < Math.min(gridWidth, x+2); neighbourX++) {
					for (int neighbourY = Math.max(0, y-1); neighbourY < Math.min(gridHeight, y+2); neighbourY++) {
						for (Planet p : cur)
							p.distantNeighbours.addAll(pbs.get(neighbourX + "/" + neighbourY));
					}
				}
			}
		}
				
		// Shuffle the player planets, making players no longer adhere to pattern
		Collections.shuffle(result.earMarked, rand);
		
		// Ensure all links are re-established
		result.finish(this, result);
		
		return result;
	}
	
	/**
	 * A system's centre falls anywhere in a 500-unit square. Cells are separated by 100-unit
	 * margins, so one cell step is 600 units.
	 */
	protected static final int SYSTEM_SIZE = 500;
	protected static final int SYSTEM_MARGIN = 100;
	
	/**
	 * Returns the races open to human players that no player in the list already uses. With a null
	 * list no race is excluded.
	 */
	public List<Race> getHumanAvailableRaces(List<Player> players) {
		List<Race> result = new ArrayList<Race>();
		for (Race race : races) {
			if (race.humanAvailable) {
				boolean ok = true;
				if (players != null) {
					for (Player player : players) {
						if (player.race.equals(race)) {
							ok = false;
							break;
						}
					}
				}
				if (ok)
					result.add(race);
			}
		}		
		return result;
	}
	
	/**
	 * Same filter as getHumanAvailableRaces, but on the aiAvailable flag.
	 */
	public List<Race> getAiAvailableRaces(List<Player> players) {
		List<Race> result = new ArrayList<Race>();
		for (Race race : races) {
			if (race.aiAvailable) {
				boolean ok = true;
				if (players != null) {
					for (Player player : players) {
						if (player.race.equals(race)) {
							ok = false;
							break;
						}
					}
				}
				if (ok)
					result.add(race);
			}
		}		
		return result;
	}
	
	public static long calculateDistance(Planet from, Planet to) {
		return Geometry.distance(from.xPos, from.yPos, to.xPos, to.yPos);
	}
	
	/**
	 * Travel time is distance divided by the fleet's top FTL speed times its owner's ftl_drive
	 * modifier, then rounded. For example, 1000 over 50 * 1.0 gives 20.
	 */
	public static long calculateMoveDuration(long dist, Fleet fleet) {
		return Math.round(dist / (fleet.maxFTLDriveSpeed * fleet.owner.getModifier(ModifierType.ftl_drive)));
	}
	
	/**
	 * Checks, without changing storage, whether each resource in cost passes DS.check against
	 * storage. Only ids known to resources are looked at; other keys in cost are ignored.
	 */
	public boolean checkOnlyMinusCost(Map<String, Long> cost, Map<String, Long> storage, Player player) {
		for (String rid : resources.getAllIds()) {
			Long value = cost.get(rid);
			if (value != null) {
				if (!DS.check(storage, rid, value, 0L))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks all resources first and only then subtracts. A failed check therefore returns false
	 * with storage untouched, so the payment is all or nothing.
	 */
	public boolean checkMinusCost(Map<String, Long> cost, Map<String, Long> storage, Player player) {
		for (String rid : resources.getAllIds()) {
			Long value = cost.get(rid);
			if (value != null) {
				if (!DS.check(storage, rid, value, 0L))
					return false;
			}
		}
		for (String rid : resources.getAllIds()) {
			Long value = cost.get(rid);
			if (value != null) {
				DS.minus(storage, rid, value);
			}
		}
		return true;
	}
	
	/**
	 * Adds each known resource of cost to storage and always returns true.
	 */
	public boolean checkPlusCost(Map<String, Long> cost, Map<String, Long> storage, Player player) {
		for (String rid : resources.getAllIds()) {
			Long value = cost.get(rid);
			if (value != null) {
				DS.plus(storage, rid, value);
			}
		}
		return true;
	}
	
	/**
	 * The get...ById lookups scan their list in order, return the first element with that id, and
	 * return null when none matches.
	 */
	public Race getRaceById(int id) {
		for (Race race : getRaces()) {
			if (race.getId() == id)
				return race;
		}
		return null;
	}

	public Trait getTraitById(int id) {
		for (Trait trait : getTraits()) {
			if (trait.getId() == id)
				return trait;
		}
		return null;
	}

	public Technology getTechnologyById(int id) {
		for (Technology technology : getTechnologies()) {
			if (technology.getId() == id)
				return technology;
		}
		return null;
	}
	
	public Government getGovernmentById(int id) {
		for (Government government : getGovernments()) {
			if (government.getId() == id)
				return government;
		}
		return null;
	}
	
	public Weapon getWeaponById(int id) {
		for (Weapon weapon : getWeapons()) {
			if (weapon.getId() == id)
				return weapon;
		}
		return null;
	}
	
	public Hull getHullById(int id) {
		for (Hull hull : getHulls()) {
			if (hull.getId() == id)
				return hull;
		}
		return null;
	}
	
	public Shield getShieldById(int id) {
		for (Shield shield : getShields()) {
			if (shield.getId() == id)
				return shield;
		}
		return null;
	}
	
	public Drive getDriveById(int id) {
		for (Drive drive : getDrives()) {
			if (drive.getId() == id)
				return drive;
		}
		return null;
	}

	/**
	 * Matches only entries that are units, so a building sharing the id is skipped.
	 */
	public Unit getUnitById(int id) {
		for (BuildingOrUnit bou : getBuildingOrUnits()) {
			if (bou.isUnit() && bou.getId() == id)
				return bou.asUnit();
		}
		return null;
	}

	public Building getBuildingById(int id) {
		for (BuildingOrUnit build : getBuildingOrUnits()) {
			if (build.isBuilding() && build.getId() == id)
				return build.asBuilding();
		}
		return null;
	}
	
	public BuildingOrUnit getBuildingOrUnitById(int id) {
		for (BuildingOrUnit buildingOrUnit : getBuildingOrUnits()) {
			if (buildingOrUnit.getId() == id)
				return buildingOrUnit;
		}
		return null;
	}
	
	/**
	 * Resources have no numeric id, so the hash code of each cost id string serves as one. Every
	 * match returns a new IDPlaceholder. On a hash collision the first id in iteration order wins.
	 */
	public Identifiable getResourcesById(int id) {
		// Looks up the cost ids of the resources
		for (String rid : resources.getAllCostIds()) {
			if (rid.hashCode() == id)
				return new IDPlaceholder(id, resources.getNames().get(rid));
		}
		return null;
	}
	
	/**
	 * Pre-increments, so with the counter at 0 the first id returned is 1.
	 */
	public int getUniqueId() {
		uniqueId++;
		return uniqueId;
	}
	
	public Identifiable getIdentifiable(Identifiable id) {
		return getIdentifiable(id.getId());
	}
	
	/**
	 * Tries each category in a fixed order, from races first down to resources last. If two
	 * elements share an id, the one in the earlier category is returned.
	 */
	public Identifiable getIdentifiable(int id) {
		Identifiable result = getRaceById(id);
		if (result == null)
			result = getBuildingOrUnitById(id);
		if (result == null)
			result = getTechnologyById(id);
		if (result == null)
			result = getGovernmentById(id);
		if (result == null)
			result = getTraitById(id);
		if (result == null)
			result = getWeaponById(id);
		if (result == null)
			result = getHullById(id);
		if (result == null)
			result = getShieldById(id);
		if (result == null)
			result = getDriveById(id);
		if (result == null)
			result = getResourcesById(id);
		return result;
	}
	
	/**
	 * Gathers every element with an id, including a placeholder per resource cost id keyed by its
	 * hash code. finish uses this list to find the highest id.
	 */
	public List<Identifiable> getIdentifiables() {
		List<Identifiable> result = new ArrayList<Identifiable>();
		result.addAll(races);
		result.addAll(buildingOrUnits);
		result.addAll(technologies);
		result.addAll(governments);
		result.addAll(traits);
		result.addAll(weapons);
		result.addAll(hulls);
		result.addAll(shields);
		result.addAll(drives);
		for (String rid : resources.allCostIds)
			result.add(new IDPlaceholder(rid.hashCode(), resources.getNames().get(rid)));
		return result;
	}
	
	/**
	 * Lets every building, unit and technology work out its cost from the current resources. Call
	 * it after resources change.
	 */
	public void calculateCosts() {
		for (BuildingOrUnit bou : buildingOrUnits) {
			bou.calculateCost(resources);
		}
		for (Technology tech : technologies) {
			tech.calculateCost(resources);
		}
	}
		
    /**
     * Sets the stored filename to the file's own name before writing, so the name saved in the
     * stream matches the file. Returns false if the file cannot be opened.
     */
    public static boolean save(Universe universe, File file) {
        universe.filename = file.getName();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            return save(universe, fos);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false on any write failure, after printing the stack trace. The stream ends up
     * closed on success, because the instance save closes it.
     */
    public static boolean save(Universe universe, OutputStream os) {
        try {
            DataOutputStream out = new DataOutputStream(os);
            universe.save(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Replaces the filename read from the stream with the actual file's name.
     */
    public static Universe load(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
        	Universe result = load(fis);
        	if (result != null) {
        		result.filename = file.getName();
        	}
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns null on a read failure. A successful load is always followed by finish with no game,
     * which re-links the elements and recomputes uniqueId.
     */
    public static Universe load(InputStream is) {
        try {
        	Universe result = new Universe();
            DataInputStream in = new DataInputStream(is);
            result.load(in);
            result.finish(result, null);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
	
	/**
	 * Writes the universe in the exact order load reads it back. Any new field must be added at
	 * the same position in both methods. The stream is closed at the end.
	 */
	@Override
	public void save(DataOutputStream out) throws IOException {
		
		out.writeInt(uniqueId);
		out.writeUTF(filename);
		fleetBaseName.save(out);
		systemBaseName.save(out);
		out.writeDouble(taxRate);
		
		// Texts are written as a count followed by key/text pairs, in the map's iteration order.
		out.writeInt(text.size());
		for (String key : text.keySet()) {
			out.writeUTF(key);
			text.get(key).save(out);
		}
		
		out.writeInt(weapons.size());
		for (Weapon w : weapons)
			w.save(out);
		
		out.writeInt(hulls.size());
		for (Hull h : hulls)
			h.save(out);
		
		out.writeInt(shields.size());
		for (Shield s : shields)
			s.save(out);
		
		out.writeInt(drives.size());
		for (Drive d : drives)
			d.save(out);
		
		out.writeInt(governments.size());
		for (Government gov : governments)
			gov.save(out);
		
		out.writeInt(races.size());
		for (Race race : races)
			race.save(out);
		
		out.writeInt(technologies.size());
		for (Technology tech : technologies)
			tech.save(out);
		
		out.writeInt(traits.size());
		for (Trait trait : traits)
			trait.save(out);
		
		// A flag written before each entry tells load whether to build a Building or a Unit.
		out.writeInt(buildingOrUnits.size());
		for (BuildingOrUnit bou : buildingOrUnits) {
			out.writeBoolean(bou.isBuilding());
			bou.save(out);
		}
		
		speedipedia.save(out);
		
		out.writeInt(notifications.size());
		for (int id : notifications.keySet()) {
			out.writeInt(id);
			notifications.get(id).save(out);
		}
		
		// An AI is stored under its race's id. load looks the race up again by that id.
		out.writeInt(defaultAIs.size());
		for (Race race : defaultAIs.keySet()) {
			out.writeInt(race.getId());
			defaultAIs.get(race).save(out);
		}
		
		out.writeBoolean(noFleetBattle);
		
		// Resources are written last, after everything else.
		resources.save(out);
		
		out.close();
	}

	/**
	 * Mirrors save field by field. Each collection is cleared and refilled. Every element is
	 * created with id 0, and its own load then reads its real state. Links between elements are
	 * restored only by finish, which runs afterwards.
	 */
	@Override
	public void load(DataInputStream in) throws IOException {

		// This value is later replaced in finish.
		uniqueId = in.readInt();
		filename = in.readUTF();
		fleetBaseName.load(in);
		systemBaseName.load(in);
		taxRate = in.readDouble();
		
        text.clear();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
        	String key = in.readUTF();
        	LanguageString s = new LanguageString();
        	s.load(in);
        	text.put(key, s);
        }
        
        weapons.clear();
        size = in.readInt();
        for (int i = 0; i < size; i++) {
        	// Placeholder id 0; the element's load reads its stored state.
        	Weapon w = new Weapon(0);
        	w.load(in);
        	weapons.add(w);
        }
        
        hulls.clear();
        size = in.readInt();
        for (int i = 0; i < size; i++) {
        	Hull h = new Hull(0);
        	h.load(in);
        	hulls.add(h);
        }
        
        shields.clear();
        size = in.readInt();
        for (int i = 0; i < size; i++) {
        	Shield s = new Shield(0);
        	s.load(in);
        	shields.add(s);
        }
        
        drives.clear();
        size = in.readInt();
        for (int i = 0; i < size; i++) {
        	Drive d = new Drive(0);
        	d.load(in);
        	drives.add(d);
        }
        
        governments.clear();
        size = in.readInt();
        for (int i = 0; i < size; i++) {
        	Government gov = new Government(0);
        	gov.load(in);
        	governments.add(gov);
        }
        
        races.clear();
        size = in.readInt();
        for (int i = 0; i < size; i++) {
        	Race race = new Race(0);
        	race.load(in);
        	races.add(race);
        }
        
        technologies.clear();
        size = in.readInt();
        for (int i = 0; i < size; i++) {
        	Technology tech = new Technology(0);
        	tech.load(in);
        	technologies.add(tech);
        }
       
        traits.clear();
        size = in.readInt();
        for (int i = 0; i < size; i++) {
        	Trait trait = new Trait(0);
        	trait.load(in);
        	traits.add(trait);
        }
     
        buildingOrUnits.clear();
        size = in.readInt();
        // The saved flag picks the concrete class: true builds a Building, false builds a Unit.
        for (int i = 0; i < size; i++){
        	boolean building = in.readBoolean();
        	if (building) {
        		Building build = new Building(0);
        		build.load(in);
        		buildingOrUnits.add(build);
        	} else {
        		Unit unit = new Unit(0);
        		unit.load(in);
        		buildingOrUnits.add(unit);
        	}
        }
        
        speedipedia.load(in);
        
		notifications.clear();
		size = in.readInt();
		for (int i = 0; i < size; i++) {
			int id = in.readInt();
			LanguageString s = new LanguageString();
			s.load(in);
			notifications.put(id, s);
		}
		
		defaultAIs.clear();
		size = in.readInt();		
		for (int i = 0; i < size; i++) {
			// Races are already loaded at this point, so the saved id can be resolved. That order
			// must be kept.
			Race race = getRaceById(in.readInt());
			AI ai = new AI(this);
			ai.load(in);
			defaultAIs.put(race, ai);
		}
		
		noFleetBattle = in.readBoolean();
		
		// Resources are read last, matching save. Elements loaded earlier see them only when
		// finish runs.
		resources.load(in);
		
		// Closes the stream, which also closes the underlying input.
		in.close();
	}

	/**
	 * Passes finish on to every part, so each can resolve references into this universe and, when
	 * game is not null, into that game. It then sets uniqueId to one more than the highest id in
	 * use.
	 */
	@Override
	public void finish(Universe universe, Game game) {
		
		fleetBaseName.finish(universe, game);
		systemBaseName.finish(universe, game);
		
		for (String key : text.keySet()) {
			text.get(key).finish(universe, game);
		}
		for (Weapon w : weapons)
			w.finish(universe, game);
		for (Hull h : hulls)
			h.finish(universe, game);
		for (Shield s : shields)
			s.finish(universe, game);
		for (Drive d : drives)
			d.finish(universe, game);
		for (Government gov : governments)
        	gov.finish(universe, game);
        for (Race race : races)
        	race.finish(universe, game);
        for (Technology tech : technologies)
        	tech.finish(universe, game);
        for (Trait trait : traits)
        	trait.finish(universe, game);
		for (BuildingOrUnit bou : buildingOrUnits) {
        	bou.finish(universe, game);
		}
		
		speedipedia.finish(universe, game);
		for (LanguageString s : notifications.values())
			s.finish(universe, game);
		for (Race race : defaultAIs.keySet()) {
			defaultAIs.get(race).finish(universe, game);
		}
				
		resources.finish(universe, game);

		// The highest id among all identifiables, including resource hash codes, plus one becomes
		// the counter. getUniqueId pre-increments, so with a maximum of 41 the counter becomes 42
		// and the next new id is 43.
		int max = 0;
		List<Identifiable> ids = getIdentifiables();
		for (Identifiable id : ids) {
			if (id.getId() > max)
				max = id.getId();
		}
		uniqueId = max + 1;
	}
}
