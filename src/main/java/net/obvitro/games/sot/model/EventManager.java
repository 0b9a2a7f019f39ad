/*
 * Runs scripted game events for one player: each Event is filed under an integer trigger type, and
 * game code calls the matching trigger method when something happens (time passes, units are
 * counted, fleets arrive, attacks end, screens open). A trigger method checks each active event's
 * stored trigger parameters against the live situation and, on a match, calls act, which merges
 * trigger, runtime and action parameters, tests the event's conditions and then dispatches each
 * action by type. Actions change the game, the AI priorities of players or other events. The event
 * map is written by save, read by load, and its object links are rebuilt by finish, which must run
 * after load.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.utils.dataflow.Messageable;
import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

/**
 * Besides firing events, the class implements Permeable, so its state can be written to and read
 * back from a binary stream; see save, load and finish at the end.
 */
public class EventManager implements Permeable {	
	/**
	 * Values for the "FE", "FE(off)", "FE(def)" and "FNE(def)" parameters. The trigger methods
	 * only compare them to FNE_ENEMY, which lets any player match, and, for "FNE(def)", also to
	 * FNE_FRIENDLY and FNE_NEUTRAL; any other value limits the match to this manager's own player.
	 */
	public static final int FNE_FRIENDLY	= 0;
	public static final int FNE_ENEMY		= 1;
	public static final int FNE_EITHER		= 2;
	public static final int FNE_NEUTRAL		= 3;
	
	/**
	 * Trigger types are the keys of the events map and of triggerParameters, so each value must
	 * stay unique among the trigger constants. The action and condition constants below reuse the
	 * same small integers without clashing, because they are looked up in other places.
	 */
	public static final int onTime				= 0;
	public static final int onUnitTypeCount		= 1;
	public static final int onBuildingTypeCount	= 2;
	public static final int onUnitStrength		= 3;
	public static final int onBuildingStrength	= 4;
	public static final int onUnitStrengthAt	= 5;
	public static final int onBuildingStrengthAt= 6;
	public static final int onTechnologyResearched	= 7;
	public static final int onFleetArrival		= 8;
	public static final int onFleetArrivalAt	= 9;
	public static final int onPlanetColonised	= 10;
	public static final int onPlanetColonisedAt	= 11;
	public static final int onFleetAttack		= 12;
	public static final int onFleetAttackAt		= 13;
	public static final int onPlanetAttack		= 14;
	public static final int onPlanetAttackAt	= 15;
	
	/**
	 * Trigger types from here to onEnterTree are fired by triggerInitial or triggerGUI, which
	 * match events by type alone and do not test their stored parameters.
	 */
	public static final int onInitial			= 16;
	public static final int onEnterMain			= 17;
	public static final int onEnterEconomy		= 18;
	public static final int onEnterPlanet		= 19;
	public static final int onEnterPlanetAt		= 20;
	public static final int onEnterFleet		= 21;
	public static final int onEnterFleetAt		= 22;
	
	public static final int onStartBoU			= 23;
	public static final int onStartBoUAt		= 24;
	public static final int onStartTechnology	= 25;
	public static final int onEnterMap			= 26;
	public static final int onEnterTransfer		= 27;
	public static final int onEnterPedia		= 28;
	public static final int onEnterMessage		= 29;
	public static final int onEnterTree			= 30;
	
	/**
	 * Like onTime, but the stored time counts from the moment the event was last activated; see
	 * triggerTime and actActivateEvent.
	 */
	public static final int onRelativeTime		= 32;
	
	/**
	 * Action types, stored in Event.actionTypes and dispatched by act(int, Map). A value that no
	 * branch there handles makes the action do nothing.
	 */
	public static final int doShowMessage				= 0;
	public static final int doShowTutorialMessage		= 1;
	public static final int doCreateUnit				= 2;
	public static final int doCreateBuilding			= 3;
	public static final int doResearchTechnology		= 4;
	public static final int doActivateEvent				= 5;
	public static final int doDeactivateEvent			= 6;
	public static final int doSetOffensiveTarget		= 7;
	public static final int doSetDefensiveTarget		= 8;
	public static final int doSetColonisationTarget		= 9;
	public static final int doIncOffensiveTarget		= 10;
	public static final int doIncDefensiveTarget		= 11;
	public static final int doIncColonisationTarget		= 12;
	public static final int doDecOffensiveTarget		= 13;
	public static final int doDecDefensiveTarget		= 14;
	public static final int doDecColonisationTarget		= 15;
	public static final int doRemovePlayer				= 16;
	public static final int doAttackFleet				= 17;
	public static final int doAttackPlanet				= 18;
	
	/**
	 * Values for the "SFD" trigger parameter; the attack triggers fire only when it equals the sfd
	 * value passed in by the caller.
	 */
	public static final int SFD_SUCCESS = 0;
	public static final int SFD_FAILURE = 1;
	public static final int SFD_DRAW	= 2;
	
	/**
	 * Condition types, stored in Event.conditionTypes and tested by check; a condition type not
	 * listed here passes without being tested.
	 */
	public static final int ifSecure			= 0;
	public static final int ifThreatened		= 1;
	public static final int ifColonised			= 2;
	public static final int ifNotColonised		= 3;
	public static final int ifOwned				= 4;
	public static final int ifEnemyOwned		= 5;
	
	/**
	 * Comparison codes for the "CMP" parameters, read by comp; any other value makes the
	 * comparison false.
	 */
	public static final int CMP_LT = -1;
	public static final int CMP_EQ = 0;
	public static final int CMP_GT = 1;
	
	/**
	 * Tables keyed by trigger type that list the parameter names an event of that type stores and
	 * the result names its trigger supplies. The trigger methods read the stored values from
	 * Event.triggerParameters under the same names, so a renamed entry must be renamed in both
	 * places.
	 */
	public static final Map<Integer,String[]> triggerParameters = new HashMap<Integer,String[]>();
	public static final Map<Integer,String[]> triggerResults = new HashMap<Integer,String[]>();
	static {
		triggerParameters.put(onTime, new String[] {"time","CMP"});
		triggerResults.put(onTime, new String[] {});
		triggerParameters.put(onUnitTypeCount, new String[] {"type","CMP","count","FE"});
		triggerResults.put(onUnitTypeCount, new String[] {"player"});
		triggerParameters.put(onBuildingTypeCount, new String[] {"type","CMP","count","FE"});
		triggerResults.put(onBuildingTypeCount, new String[] {"player"});
		triggerParameters.put(onUnitStrength, new String[] {"CMP","strength","FE"});
		triggerResults.put(onUnitStrength, new String[] {"player"});
		triggerParameters.put(onBuildingStrength, new String[] {"CMP","strength","FE"});
		triggerResults.put(onBuildingStrength, new String[] {"player"});
		triggerParameters.put(onUnitStrengthAt, new String[] {"CMP","strength","planet","FE"});
		triggerResults.put(onUnitStrengthAt, new String[] {"player"});
		triggerParameters.put(onBuildingStrengthAt, new String[] {"CMP","strength","planet","FE"});
		triggerResults.put(onBuildingStrengthAt, new String[] {"player"});
		triggerParameters.put(onTechnologyResearched, new String[] {"tech","FE"});
		triggerResults.put(onTechnologyResearched, new String[] {"player"});
		// For fleet arrival, the attacker side uses an "FE" value, while the planet side uses the
		// full FNE range, including FNE_NEUTRAL for an unowned planet.
		triggerParameters.put(onFleetArrival, new String[] {"FE(off)","FNE(def)"});
		triggerResults.put(onFleetArrival, new String[] {"fleet","planet"});
		triggerParameters.put(onFleetArrivalAt, new String[] {"planet","FE(off)"});
		triggerResults.put(onFleetArrivalAt, new String[] {"fleet","planet"});
		triggerParameters.put(onPlanetColonised, new String[] {"FE(off)"});
		triggerResults.put(onPlanetColonised, new String[] {"planet","player"});
		triggerParameters.put(onPlanetColonisedAt, new String[] {"planet","FE(off)"});
		triggerResults.put(onPlanetColonisedAt, new String[] {"player"});
		triggerParameters.put(onFleetAttack, new String[] {"SFD","FE(off)","FE(def)"});
		triggerResults.put(onFleetAttack, new String[] {"fleet(off)","fleet(def)"});
		triggerParameters.put(onFleetAttackAt, new String[] {"SFD","planet","FE(off)","FE(def)"});
		triggerResults.put(onFleetAttackAt, new String[] {"fleet(off)","fleet(def)"});
		triggerParameters.put(onPlanetAttack, new String[] {"SFD","FE(off)","FE(def)"});
		triggerResults.put(onPlanetAttack, new String[] {"planet","player"});
		triggerParameters.put(onPlanetAttackAt, new String[] {"SFD","planet","FE(off)","FE(def)"});
		triggerResults.put(onPlanetAttackAt, new String[] {"fleet","player"});
		triggerParameters.put(onInitial, new String[] {});
		triggerResults.put(onInitial, new String[] {});
		triggerParameters.put(onEnterMain, new String[] {});
		triggerResults.put(onEnterMain, new String[] {});
		triggerParameters.put(onEnterEconomy, new String[] {});
		triggerResults.put(onEnterEconomy, new String[] {});
		triggerParameters.put(onEnterPlanet, new String[] {});
		triggerResults.put(onEnterPlanet, new String[] {});
		triggerParameters.put(onEnterPlanetAt, new String[] {"planet"});
		triggerResults.put(onEnterPlanetAt, new String[] {});
		triggerParameters.put(onEnterFleet, new String[] {});
		triggerResults.put(onEnterFleet, new String[] {});
		triggerParameters.put(onEnterFleetAt, new String[] {"fleet"});
		triggerResults.put(onEnterFleetAt, new String[] {});
		triggerParameters.put(onStartBoU, new String[] {"type"});
		triggerResults.put(onStartBoU, new String[] {});
		triggerParameters.put(onStartBoUAt, new String[] {"type","location"});
		triggerResults.put(onStartBoUAt, new String[] {});
		triggerParameters.put(onStartTechnology, new String[] {"tech"});
		triggerResults.put(onStartTechnology, new String[] {});
		triggerParameters.put(onEnterMap, new String[] {});
		triggerResults.put(onEnterMap, new String[] {});
		triggerParameters.put(onEnterTransfer, new String[] {});
		triggerResults.put(onEnterTransfer, new String[] {});
		triggerParameters.put(onEnterPedia, new String[] {});
		triggerResults.put(onEnterPedia, new String[] {});
		triggerParameters.put(onEnterMessage, new String[] {});
		triggerResults.put(onEnterMessage, new String[] {});
		triggerParameters.put(onEnterTree, new String[] {});
		triggerResults.put(onEnterTree, new String[] {});
		triggerParameters.put(onRelativeTime, new String[] {"time","CMP"});
		triggerResults.put(onRelativeTime, new String[] {});
	}
	
	/**
	 * A condition reads its own "CMP" and "priority" from its condition parameters, but reads
	 * "planet" from the combined parameters built in act, so the planet may come from the trigger.
	 */
	public static final Map<Integer,String[]> conditionParameters = new HashMap<Integer,String[]>();
	static {		
		conditionParameters.put(ifSecure, new String[] {"planet","CMP","priority"});
		conditionParameters.put(ifThreatened, new String[] {"planet","CMP","priority"});
		conditionParameters.put(ifColonised, new String[] {"planet"});
		conditionParameters.put(ifNotColonised, new String[] {"planet"});
		conditionParameters.put(ifOwned, new String[] {"planet"});
		conditionParameters.put(ifEnemyOwned, new String[] {"planet"});
	}
	
	/**
	 * Names of the parameters each action type reads from the combined map in act(int, Map).
	 * Values given here override trigger and runtime values of the same name.
	 */
	public static final Map<Integer,String[]> actionParameters = new HashMap<Integer,String[]>();
	static {
		actionParameters.put(doShowMessage, new String[] {"title","text"});
		actionParameters.put(doShowTutorialMessage, new String[] {"text"});
		actionParameters.put(doCreateUnit, new String[] {"unit","planet/fleet"});
		actionParameters.put(doCreateBuilding, new String[] {"building","planet"});
		actionParameters.put(doResearchTechnology, new String[] {"player","tech"});
		actionParameters.put(doActivateEvent, new String[] {"event"});
		actionParameters.put(doDeactivateEvent, new String[] {"event"});
		actionParameters.put(doSetOffensiveTarget, new String[] {"player","planet","priority"});
		actionParameters.put(doSetDefensiveTarget, new String[] {"player","planet","priority"});
		actionParameters.put(doSetColonisationTarget, new String[] {"player","planet","priority"});
		actionParameters.put(doIncOffensiveTarget, new String[] {"player","planet"});
		actionParameters.put(doIncDefensiveTarget, new String[] {"player","planet"});
		actionParameters.put(doIncColonisationTarget, new String[] {"player","planet"});
		actionParameters.put(doDecOffensiveTarget, new String[] {"player","planet"});
		actionParameters.put(doDecDefensiveTarget, new String[] {"player","planet"});
		actionParameters.put(doDecColonisationTarget, new String[] {"player","planet"});		
		actionParameters.put(doRemovePlayer, new String[] {"player"});
		actionParameters.put(doAttackFleet, new String[] {"fleet"});
		actionParameters.put(doAttackPlanet, new String[] {"fleet"});	
	}

	/**
	 * Events grouped by trigger type. Lists are created on first access by getEvents(int), so a
	 * list may exist and be empty.
	 */
	protected Map<Integer,List<Event>> events = new HashMap<Integer,List<Event>>();
	/**
	 * Not written by save; finish sets it again after load.
	 */
	protected transient Game game;	
	/**
	 * The player whose viewpoint this manager has. "Friendly" and "owned" tests compare against
	 * it; when it is null, player.equals(this.player) is always false, so only events set to
	 * FNE_ENEMY pass those tests.
	 */
	protected Player player;	
	/**
	 * Shared by every manager; when set, messages are also shown through it at once, in addition
	 * to the message service.
	 */
	public static Messageable messageable = null;
	
	/**
	 * Builds a manager with no player of its own; see the field above for what that does to the
	 * friendly tests.
	 */
	public EventManager(Game game) {
		this.game = game;
	}
	
	public EventManager(Game game, Player player) {
		this(game);
		this.player = player;
	}
	
	public Game getGame() {
		return game;
	}
	
	public void setGame(Game game) {
		this.game = game;
	}

	public Map<Integer, List<Event>> getEvents() {
		return events;
	}
	
	public void addEvent(int type, Event event) {
		getEvents(type).add(event);
	}
	
	/**
	 * Never returns null: a missing type gets a new empty list that is also stored in the map, so
	 * later additions go into the same list.
	 */
	public List<Event> getEvents(int type) {
		List<Event> list = events.get(type);
		if (list==null) {
			list = new ArrayList<Event>();
			events.put(type, list);
		}
		return list;
	}
	
	/**
	 * Returns a new list, fixed at call time, so actions that activate, deactivate or add events
	 * while a trigger loop runs do not change which events that loop visits.
	 */
	public List<Event> getActiveEvents(int type) {
		List<Event> result = new ArrayList<Event>();
		List<Event> list = getEvents(type);
		for (Event event : list) {
			if (event.active)
				result.add(event);
		}
		return result;
	}

	public Player getPlayer() {
		return player;
	}
	
	public void setPlayer(Player player) {
		this.player = player;
	}
		
	/**
	 * Fires every active onInitial event with no runtime values, so its actions see only the
	 * stored trigger and action parameters.
	 */
	public void triggerInitial() {
		for (Event event : this.getActiveEvents(EventManager.onInitial))
			act(event);
	}
	
	/**
	 * Absolute timers compare the game time with the stored "time" using the stored "CMP"; an
	 * event set to CMP_GT with a repeat count other than one fires on every call until it is
	 * deactivated.
	 */
	public void triggerTime() {
		for (Event event : this.getActiveEvents(EventManager.onTime)) {
			if (comp(game.getTime(),(Long)event.triggerParameters.get("time"),(Integer)event.triggerParameters.get("CMP")))
				act(event);
		}
		// Relative timers add the activation stamp to the stored time: with time 50 and activation
		// 200, the game time is compared with 250.
		for (Event event : this.getActiveEvents(EventManager.onRelativeTime)) {
			// An event that was never activated through an action has no stamp, so its time counts
			// from zero, like onTime.
			long activation = 0;
			if (event.triggerParameters.containsKey("activation"))
				activation = (Long)event.triggerParameters.get("activation");
			if (comp(game.getTime(),(Long)event.triggerParameters.get("time")+activation,(Integer)event.triggerParameters.get("CMP")))
				act(event);
		}
	}
	
	/**
	 * Fires onUnitTypeCount events whose stored type matches, passing the type ordinal and the
	 * player id as runtime values.
	 */
	public void triggerUnitTypeCount(ExtendedBuildingOrUnitType type, Player player) {
		// The count is worked out at most once per call and only when some event matches, since
		// every matching event asks about the same type and player.
		Long count = null;
		for (Event event : this.getActiveEvents(EventManager.onUnitTypeCount)) {
			// FNE_ENEMY lets the event react to any player; any other value restricts it to this
			// manager's player.
			boolean check = (Integer)event.getTriggerParameters().get("FE")==EventManager.FNE_ENEMY;
			// The stored "type" is an ordinal into ExtendedBuildingOrUnitType.values(); an
			// out-of-range value throws ArrayIndexOutOfBoundsException.
			if (ExtendedBuildingOrUnitType.values()[(Integer)event.getTriggerParameters().get("type")]==type && (check || player.equals(this.player))) {
				if (count==null)
					count = this.count(type, player);
				if (comp(count,(Long)event.getTriggerParameters().get("count"),(Integer)event.getTriggerParameters().get("CMP")))
					act(event,new String[] {"type","player"},new Object[] {type.ordinal(),player.getId()});
			}
		}
	}
	
	/**
	 * Works the same way as triggerUnitTypeCount, but for onBuildingTypeCount events; count()
	 * chooses planets or fleets from the base type.
	 */
	public void triggerBuildingTypeCount(ExtendedBuildingOrUnitType type, Player player) {
		Long count = null;
		for (Event event : this.getActiveEvents(EventManager.onBuildingTypeCount)) {
			boolean check = (Integer)event.getTriggerParameters().get("FE")==EventManager.FNE_ENEMY;
			if (ExtendedBuildingOrUnitType.values()[(Integer)event.getTriggerParameters().get("type")]==type && (check || player.equals(this.player))) {
				if (count==null)
					count = this.count(type, player);
				if (comp(count,(Long)event.getTriggerParameters().get("count"),(Integer)event.getTriggerParameters().get("CMP")))
					act(event,new String[] {"type","player"},new Object[] {type.ordinal(),player.getId()});
			}
		}
	}
	
	/**
	 * Totals how many of one exact extended type the player holds. Entries whose count is null are
	 * skipped, and each collection is locked while it is read so that code synchronizing on the
	 * same objects cannot change it in the middle of the loop.
	 */
	private long count(ExtendedBuildingOrUnitType type, Player player) {
		long result = 0L;
		// Ship base types are counted across the player's fleets only.
		if (type.getBaseType()==BuildingOrUnitType.small_ship || type.getBaseType()==BuildingOrUnitType.medium_ship || type.getBaseType()==BuildingOrUnitType.large_ship) {
			if (type.getBaseType()!=BuildingOrUnitType.building && type.getBaseType()!=BuildingOrUnitType.orbital_building) {
				synchronized (player.fleets) {
					for (Fleet fleet : player.fleets) {
						if (type.getBaseType()==BuildingOrUnitType.small_ship || type.getBaseType()==BuildingOrUnitType.medium_ship || type.getBaseType()==BuildingOrUnitType.large_ship) {
							synchronized (fleet.ships) {
								for (Unit ship : fleet.ships.keySet()) {
									if (ship.extendedType == type && fleet.ships.get(ship)!=null)
										result += fleet.ships.get(ship);
								}
							}
						} else if (type.getBaseType()==BuildingOrUnitType.fighter) {
							synchronized (fleet.fighters) {
								for (Unit unit : fleet.fighters.keySet()) {
									if (unit.extendedType == type && fleet.fighters.get(unit)!=null)
										result += fleet.fighters.get(unit);
								}
							}
						} else {
							synchronized (fleet.troops) {
								for (Unit unit : fleet.troops.keySet()) {
									if (unit.extendedType == type && fleet.troops.get(unit)!=null)
										result += fleet.troops.get(unit);
								}
							}
						}
					}
				}				
			}
		} else {
			// All other base types are counted on the player's planets: buildings for building and
			// orbital_building, fighters for fighter, and troops for the rest.
			synchronized (player.planets) {
				for (Planet planet : player.planets) {
					if (type.getBaseType()==BuildingOrUnitType.building || type.getBaseType()==BuildingOrUnitType.orbital_building) {
						synchronized (planet.buildings) {
							for (Building building : planet.buildings.keySet()) {
								if (building.extendedType == type && planet.buildings.get(building)!=null)
									result += planet.buildings.get(building);
							}
						}						
					} else if (type.getBaseType()==BuildingOrUnitType.fighter) {
						synchronized (planet.fighters) {
							for (Unit unit : planet.fighters.keySet()) {
								if (unit.extendedType == type && planet.fighters.get(unit)!=null)
									result += planet.fighters.get(unit);
							}
						}						
					} else {
						synchronized (planet.troops) {
							for (Unit unit : planet.troops.keySet()) {
								if (unit.extendedType == type && planet.troops.get(unit)!=null)
									result += planet.troops.get(unit);
							}
						}						
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Like the type-count triggers, but compares the player's total unit strength with the stored
	 * "strength".
	 */
	public void triggerUnitStrength(Player player) {
		Long strength = null;
		for (Event event : this.getActiveEvents(EventManager.onUnitStrength)) {
			boolean check = (Integer)event.getTriggerParameters().get("FE")==EventManager.FNE_ENEMY;
			if (check || player.equals(this.player)) {
				if (strength==null)
					strength = this.unitStrength(player);
				if (comp(strength,(Long)event.getTriggerParameters().get("strength"),(Integer)event.getTriggerParameters().get("CMP")))
					act(event,new String[] {"player"},new Object[] {player.getId()});
			}
		}
	}
	
	/**
	 * Total strength of all the player's units: fighters and troops on the player's planets plus
	 * ships, fighters and troops in the player's fleets, each as count times strength(unit).
	 */
	private long unitStrength(Player player) {
		long result = 0;
		synchronized (player.planets) {
			for (Planet planet : player.planets) {
				synchronized (planet.fighters) {
					for (Unit unit : planet.fighters.keySet()) {
						if (planet.fighters.get(unit) != null) {
							result += planet.fighters.get(unit) * this.strength(unit);
						}
					}
				}
				synchronized (planet.troops) {
					for (Unit unit : planet.troops.keySet()) {
						if (planet.troops.get(unit) != null) {
							result += planet.troops.get(unit) * this.strength(unit);
						}
					}
				}
			}
		}
		synchronized (player.fleets) {
			for (Fleet fleet : player.fleets) {
				synchronized (fleet.ships) {
					for (Unit unit : fleet.ships.keySet()) {
						if (fleet.ships.get(unit) != null) {
							result += fleet.ships.get(unit) * this.strength(unit);
						}
					}
				}
				synchronized (fleet.fighters) {
					for (Unit unit : fleet.fighters.keySet()) {
						if (fleet.fighters.get(unit) != null) {
							result += fleet.fighters.get(unit) * this.strength(unit);
						}
					}
				}
				synchronized (fleet.troops) {
					for (Unit unit : fleet.troops.keySet()) {
						if (fleet.troops.get(unit) != null) {
							result += fleet.troops.get(unit) * this.strength(unit);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Same pattern as triggerUnitStrength, but uses buildingStrength(Player).
	 */
	public void triggerBuildingStrength(Player player) {
		Long strength = null;
		for (Event event : this.getActiveEvents(EventManager.onBuildingStrength)) {
			boolean check = (Integer)event.getTriggerParameters().get("FE")==EventManager.FNE_ENEMY;
			if (check || player.equals(this.player)) {
				if (strength==null)
					strength = this.buildingStrength(player);
				if (comp(strength,(Long)event.getTriggerParameters().get("strength"),(Integer)event.getTriggerParameters().get("CMP")))
					act(event,new String[] {"player"},new Object[] {player.getId()});
			}
		}
	}
	
	/**
	 * Sum of count times strength(building) over all buildings on the player's planets.
	 */
	private long buildingStrength(Player player) {
		long result = 0;
		synchronized (player.planets) {
			for (Planet planet : player.planets) {
				synchronized (planet.buildings) {
					for (Building build : planet.buildings.keySet()) {
						if (planet.buildings.get(build) != null) {
							result += planet.buildings.get(build) * strength(build);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Location variant: the stored "planet" id must resolve to the given planet, and the strength
	 * counted is the player's strength at that planet only.
	 */
	public void triggerUnitStrengthAt(Player player, Planet planet) {
		Long strength = null;
		for (Event event : this.getActiveEvents(EventManager.onUnitStrengthAt)) {
			boolean check = (Integer)event.getTriggerParameters().get("FE")==EventManager.FNE_ENEMY;
			// game.getPlanetById is called for every active event of this type, so every such
			// event must store a valid planet id.
			if (game.getPlanetById((Integer)event.getTriggerParameters().get("planet")).equals(planet) && (check || player.equals(this.player))) {
				if (strength==null)
					strength = this.unitStrength(player,planet);
				if (comp(strength,(Long)event.getTriggerParameters().get("strength"),(Integer)event.getTriggerParameters().get("CMP")))
					act(event,new String[] {"player","planet"},new Object[] {player.getId(),planet.getId()});
			}
		}
	}	
	
	/**
	 * Strength one player has at one planet: the planet's own fighters and troops count only if
	 * the player owns it, while fleets orbiting it count when they belong to that player.
	 */
	private long unitStrength(Player player, Planet planet) {
		long result = 0;
		// An enemy or unowned planet adds nothing here, but the player's own fleets there still
		// count below.
		if (planet.owner!=null && planet.owner.equals(player)) {
			synchronized (planet.fighters) {
				for (Unit unit : planet.fighters.keySet()) {
					if (planet.fighters.get(unit) != null) {
						result += planet.fighters.get(unit) * this.strength(unit);
					}
				}
			}
			synchronized (planet.troops) {
				for (Unit unit : planet.troops.keySet()) {
					if (planet.troops.get(unit) != null) {
						result += planet.troops.get(unit) * this.strength(unit);
					}
				}
			}
		}		
		// Fleet owners are compared with equals without a null check, so every fleet at the planet
		// must have an owner.
		synchronized (planet.fleets) {
			for (Fleet fleet : planet.fleets) {
				if (fleet.owner.equals(player)) {
					synchronized (fleet.ships) {
						for (Unit unit : fleet.ships.keySet()) {
							if (fleet.ships.get(unit) != null) {
								result += fleet.ships.get(unit) * this.strength(unit);
							}
						}
					}
					synchronized (fleet.fighters) {
						for (Unit unit : fleet.fighters.keySet()) {
							if (fleet.fighters.get(unit) != null) {
								result += fleet.fighters.get(unit) * this.strength(unit);
							}
						}
					}
					synchronized (fleet.troops) {
						for (Unit unit : fleet.troops.keySet()) {
							if (fleet.troops.get(unit) != null) {
								result += fleet.troops.get(unit) * this.strength(unit);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Location variant of triggerBuildingStrength; see triggerUnitStrengthAt for how the planet is
	 * matched.
	 */
	public void triggerBuildingStrengthAt(Player player, Planet planet) {
		Long strength = null;
		for (Event event : this.getActiveEvents(EventManager.onBuildingStrengthAt)) {
			boolean check = (Integer)event.getTriggerParameters().get("FE")==EventManager.FNE_ENEMY;
			if (game.getPlanetById((Integer)event.getTriggerParameters().get("planet")).equals(planet) && (check || player.equals(this.player))) {
				if (strength==null)
					strength = this.buildingStrength(player,planet);
				if (comp(strength,(Long)event.getTriggerParameters().get("strength"),(Integer)event.getTriggerParameters().get("CMP")))
					act(event,new String[] {"player","planet"},new Object[] {player.getId(),planet.getId()});
			}
		}
	}
	
	/**
	 * Returns 0 unless the player owns the planet, because buildings are counted only on one's own
	 * planets.
	 */
	private long buildingStrength(Player player, Planet planet) {
		long result = 0;
		if (planet.owner!=null && planet.owner.equals(player)) {
			synchronized (planet.buildings) {
				for (Building build : planet.buildings.keySet()) {
					if (planet.buildings.get(build) != null) {
						result += planet.buildings.get(build) * strength(build);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Rough power rating: hull, plus half of each shield value, plus weapon damage times weapon
	 * count, rounded. Example: hull 100, shields 30 and 20, and two weapons of damage 5 give 100 +
	 * 25 + 10 = 135.
	 */
	private long strength(BuildingOrUnit bou) {
		double result = bou.hullStrength;
		for (long s : bou.shields.values()) {
			result += s/2d;
		}
		for (Weapon w : bou.weapons.keySet()) {
			result += w.damage * bou.weapons.get(w);
		}
		return Math.round(result);
	}
	
	/**
	 * Fires when the stored technology id resolves to the researched technology; actActivateEvent
	 * also calls this to check a newly activated event at once.
	 */
	public void triggerTechnologyResearched(Technology tech, Player player) {
		for (Event event : this.getActiveEvents(EventManager.onTechnologyResearched)) {		
			boolean check = (Integer)event.getTriggerParameters().get("FE")==EventManager.FNE_ENEMY;
			if (game.universe.getTechnologyById((Integer)event.triggerParameters.get("tech")).equals(tech) && (check || player.equals(this.player)))
				act(event,new String[] {"tech","player"},new Object[] {tech.getId(),player.getId()});
		}
	}

	/**
	 * The fleet side uses the usual FNE_ENEMY rule; the planet side is chosen by "FNE(def)":
	 * FNE_NEUTRAL needs an unowned planet, FNE_FRIENDLY one owned by this manager's player, and
	 * FNE_ENEMY one owned by someone else.
	 */
	public void triggerFleetArrival(Fleet fleet, Planet planet) {
		for (Event event : this.getActiveEvents(EventManager.onFleetArrival)) {
			boolean check1 = (Integer)event.getTriggerParameters().get("FE(off)")==EventManager.FNE_ENEMY;
			boolean check2 = (Integer)event.getTriggerParameters().get("FNE(def)")==EventManager.FNE_FRIENDLY;
			boolean check3 = (Integer)event.getTriggerParameters().get("FNE(def)")==EventManager.FNE_ENEMY;
			boolean check4 = (Integer)event.getTriggerParameters().get("FNE(def)")==EventManager.FNE_NEUTRAL;
			// The owner != null tests come first so that an unowned planet never reaches
			// owner.equals.
			if ((check1 || fleet.owner.equals(player)) && ((planet.owner==null && check4) || (planet.owner!=null && planet.owner.equals(player) && check2) || 
							(planet.owner!=null && !planet.owner.equals(player) && check3)))
				act(event,new String[] {"fleet","planet"},new Object[] {fleet.getId(),planet.getId()});
		}
	}
	
	/**
	 * Fires only for arrivals at the planet whose id is stored; the owner of the arriving fleet is
	 * filtered with the usual FNE_ENEMY rule.
	 */
	public void triggerFleetArrivalAt(Fleet fleet, Planet planet) {
		for (Event event : this.getActiveEvents(EventManager.onFleetArrivalAt)) {
			boolean check = (Integer)event.getTriggerParameters().get("FE(off)")==EventManager.FNE_ENEMY;			
			if (game.getPlanetById((Integer)event.getTriggerParameters().get("planet")).equals(planet) && (check || fleet.owner.equals(player)))
				act(event,new String[] {"fleet","planet"},new Object[] {fleet.getId(),planet.getId()});
		}
	}

	/**
	 * Any colonisation passes when "FE(off)" is FNE_ENEMY; otherwise only colonisation by this
	 * manager's player does.
	 */
	public void triggerPlanetColonised(Planet planet, Player player) {
		for (Event event : this.getActiveEvents(EventManager.onPlanetColonised)) {		
			boolean check = (Integer)event.getTriggerParameters().get("FE(off)")==EventManager.FNE_ENEMY;
			if (check || player.equals(this.player))
				act(event,new String[] {"planet","player"},new Object[] {planet.getId(),player.getId()});
		}
	}
	
	/**
	 * Location variant of triggerPlanetColonised, matched on the stored planet id.
	 */
	public void triggerPlanetColonisedAt(Planet planet, Player player) {
		for (Event event : this.getActiveEvents(EventManager.onPlanetColonisedAt)) {		
			boolean check = (Integer)event.getTriggerParameters().get("FE(off)")==EventManager.FNE_ENEMY;
			if (game.getPlanetById((Integer)event.getTriggerParameters().get("planet")).equals(planet) && (check || player.equals(this.player)))
				act(event,new String[] {"planet","player"},new Object[] {planet.getId(),player.getId()});
		}
	}
	
	/**
	 * Fires when the stored outcome equals sfd and both fleet owners pass their side's FNE_ENEMY
	 * rule; the outcome is passed on as a runtime value, too.
	 */
	public void triggerFleetAttack(Fleet off, Fleet def, int sfd) {
		for (Event event : this.getActiveEvents(EventManager.onFleetAttack)) {
			boolean check1 = (Integer)event.getTriggerParameters().get("FE(off)")==EventManager.FNE_ENEMY;
			boolean check2 = (Integer)event.getTriggerParameters().get("FE(def)")==EventManager.FNE_ENEMY;
			if ((Integer)event.getTriggerParameters().get("SFD")==sfd && (check1 || off.owner.equals(player)) && (check2 || def.owner.equals(player)))
				act(event,new String[] {"fleet(off)","fleet(def)","SFD"},new Object[] {off.getId(),def.getId(),sfd});
		}
	}
	
	/**
	 * The location is matched against the attacking fleet's planet, so the attacker's position
	 * decides which events fire.
	 */
	public void triggerFleetAttackAt(Fleet off, Fleet def, int sfd) {
		for (Event event : this.getActiveEvents(EventManager.onFleetAttackAt)) {
			boolean check1 = (Integer)event.getTriggerParameters().get("FE(off)")==EventManager.FNE_ENEMY;
			boolean check2 = (Integer)event.getTriggerParameters().get("FE(def)")==EventManager.FNE_ENEMY;
			if ((Integer)event.getTriggerParameters().get("SFD")==sfd && game.getPlanetById((Integer)event.getTriggerParameters().get("planet")).equals(off.planet) && (check1 || off.owner.equals(player)) && (check2 || def.owner.equals(player)))
				act(event,new String[] {"fleet(off)","fleet(def)","SFD"},new Object[] {off.getId(),def.getId(),sfd});
		}
	}
	
	/**
	 * The defending side is tested through planetOwner rather than def.owner, so the caller
	 * decides whose planet it counts as; planetOwner must not be null.
	 */
	public void triggerPlanetAttack(Fleet off, Planet def, Player planetOwner, int sfd) {
		for (Event event : this.getActiveEvents(EventManager.onPlanetAttack)) {
			boolean check1 = (Integer)event.getTriggerParameters().get("FE(off)")==EventManager.FNE_ENEMY;
			boolean check2 = (Integer)event.getTriggerParameters().get("FE(def)")==EventManager.FNE_ENEMY;
			if ((Integer)event.getTriggerParameters().get("SFD")==sfd && (check1 || off.owner.equals(player)) && (check2 || planetOwner.equals(player)))
				act(event,new String[] {"fleet","planet","player","SFD"},new Object[] {off.getId(),def.getId(),planetOwner.getId(),sfd});
		}		
	}
	
	/**
	 * No runtime "planet" is passed here, but the stored "planet" stays in the combined parameters
	 * and has already been checked to equal def.
	 */
	public void triggerPlanetAttackAt(Fleet off, Planet def, Player planetOwner, int sfd) {
		for (Event event : this.getActiveEvents(EventManager.onPlanetAttackAt)) {
			boolean check1 = (Integer)event.getTriggerParameters().get("FE(off)")==EventManager.FNE_ENEMY;
			boolean check2 = (Integer)event.getTriggerParameters().get("FE(def)")==EventManager.FNE_ENEMY;
			if ((Integer)event.getTriggerParameters().get("SFD")==sfd && game.getPlanetById((Integer)event.getTriggerParameters().get("planet")).equals(def) && (check1 || off.owner.equals(player)) && (check2 || planetOwner.equals(player)))
				act(event,new String[] {"fleet","player","SFD"},new Object[] {off.getId(),planetOwner.getId(),sfd});
		}
	}
		
	/**
	 * Fires every active event of the given type without testing stored parameters, adding the
	 * acting player's id as the runtime "player". keys and values must have the same length, since
	 * combine pairs them by index.
	 */
	public void triggerGUI(int eventType, Player player, String[] keys, Object[] values) {
		keys = extend(keys,"player");
		values = extend(values,player.getId());
		for (Event event : this.getActiveEvents(eventType)) {
			act(event,keys,values);
		}
	}
	
	/**
	 * Copies the array into one that is one slot longer and puts the value last, leaving the
	 * caller's array unchanged.
	 */
	private String[] extend(String[] keys, String value) {
		String[] result = new String[keys.length+1];
		for (int i=0; i<keys.length; i++)
			result[i] = keys[i];
		result[keys.length] = value;
		return result;
	}
	
	private Object[] extend(Object[] values, Object value) {
		Object[] result = new Object[values.length+1];
		for (int i=0; i<values.length; i++)
			result[i] = values[i];
		result[values.length] = value;
		return result;
	}
	
	/**
	 * Builds the parameter map one action runs with. Precedence rises from trigger parameters to
	 * runtime values to action parameters, so an action's own "planet" replaces the one reported
	 * by the trigger.
	 */
	private Map<String,Object> combine(Map<String,Object> triggerParameters, Map<String,Object> actionParameters, String[] keys, Object[] values) {
		Map<String,Object> result = new HashMap<String,Object>(triggerParameters);
		for (int i=0; i<keys.length; i++)
			result.put(keys[i], values[i]);
		result.putAll(actionParameters);
		return result;
	}
	
	/**
	 * For triggers that have no runtime values, such as timers and onInitial.
	 */
	private void act(Event event) {
		this.act(event,new String[0],new Object[0]);		
	}
	
	/**
	 * Runs each action of the event in order with its own merged parameters, skipping an action
	 * whose conditions fail.
	 */
	private void act(Event event, String[] keys, Object[] values) {
		for (int i=0; i<event.actionTypes.size(); i++) {
			// Conditions are tested again for every action, because each action's merged
			// parameters can give a different "planet".
			Map<String,Object> parameters = combine(event.triggerParameters,event.actionParameters.get(i),keys,values);		
			if (check(event, parameters)) {
				act(event.actionTypes.get(i), parameters);
				// The repeat count drops once for each action that runs, not once per firing: an
				// event with two actions and a count of 2 is used up by a single firing. A
				// negative count is never decremented, so the event stays active.
				if (event.triggerRepeat>0)
					event.triggerRepeat--;
				if (event.triggerRepeat==0)
					event.active = false;
			}
		}
	}
	
	/**
	 * All conditions must hold; an event with no conditions always passes. The first failing
	 * condition ends the test.
	 */
	private boolean check(Event event, Map<String,Object> parameters) {
		for (int i=0; i<event.conditionTypes.size(); i++) {
			int type = event.conditionTypes.get(i);
			Map<String,Object> params = event.conditionParameters.get(i);
			// Every condition type here resolves the "planet" of the combined parameters, so an
			// event with conditions needs a planet from one of its sources.
			if (type == ifSecure) {
				if (!checkSecure(game.getPlanetById((Integer)parameters.get("planet")), (Integer)params.get("CMP"), (Integer)params.get("priority")))
					return false;
			} else if (type == ifThreatened) {
				if (!checkThreatened(game.getPlanetById((Integer)parameters.get("planet")), (Integer)params.get("CMP"), (Integer)params.get("priority")))
					return false;
			} else if (type == ifColonised) {
				if (!checkColonised(game.getPlanetById((Integer)parameters.get("planet"))))
					return false;
			} else if (type == ifNotColonised) {
				if (!checkNotColonised(game.getPlanetById((Integer)parameters.get("planet"))))
					return false;
			} else if (type == ifOwned) {
				if (!checkOwned(game.getPlanetById((Integer)parameters.get("planet"))))
					return false;
			} else if (type == ifEnemyOwned) {
				if (!checkEnemyOwned(game.getPlanetById((Integer)parameters.get("planet"))))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Turns the ownership score into a level from 1 to 3 and compares it with the priority: below
	 * 0.34 gives 1, above gives 3, and exactly 0.34 gives 2. Example: CMP_GT with priority 2 holds
	 * only at level 3.
	 */
	private boolean checkSecure(Planet planet, int cmp, int value) {
		double p = getNeighbourhoodOwnership(planet);
		int cur = 2;
		if (p<0.34)
			cur = 1;
		else if (p>0.34)
			cur = 3;
		return comp(cur, value, cmp);
	}
	
	/**
	 * Mirror of checkSecure: a low ownership score gives threat level 3 and a high one gives 1.
	 */
	private boolean checkThreatened(Planet planet, int cmp, int value) {
		double p = getNeighbourhoodOwnership(planet);
		int cur = 2;
		if (p<0.34)
			cur = 3;
		else if (p>0.34)
			cur = 1;
		return comp(cur, value, cmp);
	}
	
	/**
	 * Weights ownership around a planet: the planet itself counts 4, each close neighbour 2 and
	 * each distant neighbour 1, added to own or enemy by owner; unowned planets add nothing.
	 */
	private double getNeighbourhoodOwnership(Planet planet) {
		int own = 0;
		int enemy = 0;
		if (planet.owner != null) {
			if (planet.owner.equals(player))
				own += 4;
			else
				enemy += 4;
		}
		for (Planet p : planet.closeNeighbours) {
			if (p.owner != null) {
				if (p.owner.equals(player))
					own += 2;
				else
					enemy += 2;
			}
		}
		for (Planet p : planet.distantNeighbours) {
			if (p.owner != null) {
				if (p.owner.equals(player))
					own += 1;
				else
					enemy += 1;
			}
		}
		// Example: own planet (4), one enemy close neighbour (2) and one own distant neighbour (1)
		// give own 5 and enemy 2, so p = 5/7 = 0.71, which checkSecure rates as level 3.
		// With no owners at all, p is 0.
		double p = ((double)own)/Math.max(1, own+enemy);
		return p;
	}
	
	private boolean checkColonised(Planet planet) {
		return planet.owner != null;
	}
	
	private boolean checkNotColonised(Planet planet) {
		return planet.owner == null;
	}
	
	/**
	 * Owned means owned by this manager's player; with a null player every colonised planet counts
	 * as enemy-owned in checkEnemyOwned.
	 */
	private boolean checkOwned(Planet planet) {
		return planet.owner != null && planet.owner.equals(player);
	}
	
	private boolean checkEnemyOwned(Planet planet) {
		return planet.owner != null && !planet.owner.equals(player);
	}
	
	/**
	 * Looks up an object for every id key present in the parameters, whatever the action type,
	 * then dispatches. Each id present must therefore resolve, and a key missing from the map
	 * leaves its object null.
	 */
	private void act(int type, Map<String,Object> parameters) {		
		Unit unit = null;
		if (parameters.get("unit") !=null)
			unit = game.universe.getUnitById((Integer)parameters.get("unit"));
		FleetOrPlanet location = null;
		if (parameters.get("location") !=null)
			location = game.getFleetOrPlanetById((Integer)parameters.get("location"));
		Building building = null;
		if (parameters.get("building") !=null)
			building = game.universe.getBuildingById((Integer)parameters.get("building"));
		Planet planet = null;
		if (parameters.get("planet") !=null)
			planet = game.getPlanetById((Integer)parameters.get("planet"));
		Player player = null;
		if (parameters.get("player") !=null)
			player = game.getPlayerById((Integer)parameters.get("player"));
		// Actions that set AI targets use priority 2 when none is given.
		Integer priority = 2;
		if (parameters.get("priority")!=null)
			priority = (Integer)parameters.get("priority");
		Event event = null;
		if (parameters.get("event") !=null)
			event = game.getEventById((Integer)parameters.get("event"));
		Technology tech = null;
		if (parameters.get("tech") !=null)
			tech = game.universe.getTechnologyById((Integer)parameters.get("tech"));
		Fleet fleet = null;
		if (parameters.get("fleet") !=null)
			fleet = game.getFleetById((Integer)parameters.get("fleet"));
		LanguageString title = null;
		if (parameters.get("title") !=null)
			title = (LanguageString)parameters.get("title");
		LanguageString text = null;
		if (parameters.get("text") !=null)
			text = (LanguageString)parameters.get("text");	
		// The chain follows the numbering of the do constants; a type with no branch runs nothing.
		if (type == doShowMessage) {
			actShowMessage(title, text);
		} else if (type == doShowTutorialMessage) {
			actShowTutorialMessage(text);
		} else if (type == doCreateUnit) {
			actCreateUnit(unit, location != null ? location : planet != null ? planet : fleet);
		} else if (type == doCreateBuilding) {
			actCreateBuilding(building, planet);
		} else if (type == doResearchTechnology) {
			actResearchTechnology(player, tech);
		} else if (type == doActivateEvent) {
			actActivateEvent(event);
		} else if (type == doDeactivateEvent) {
			actDeactivateEvent(event);
		} else if (type == doSetOffensiveTarget) {
			actSetOffensiveTarget(player, planet, priority);
		} else if (type == doSetDefensiveTarget) {
			actSetDefensiveTarget(player, planet, priority);
		} else if (type == doSetColonisationTarget) {
			actSetColonisationTarget(player, planet, priority);			
		} else if (type == doIncOffensiveTarget) {
			actIncOffensiveTarget(player, planet);
		} else if (type == doIncDefensiveTarget) {
			actIncDefensiveTarget(player, planet);
		} else if (type == doIncColonisationTarget) {
			actIncColonisationTarget(player, planet);			
		} else if (type == doDecOffensiveTarget) {
			actDecOffensiveTarget(player, planet);
		} else if (type == doDecDefensiveTarget) {
			actDecDefensiveTarget(player, planet);
		} else if (type == doDecColonisationTarget) {
			actDecColonisationTarget(player, planet);			
		} else if (type == doRemovePlayer) {
			actRemovePlayer(player);
		} else if (type == doAttackFleet) {
			actAttackFleet(fleet, player);
		} else if (type == doAttackPlanet) {
			actAttackPlanet(fleet);
		}
	}
	
	/**
	 * Both title and text must be present, since getValue is called on them. The message always
	 * goes to this manager's player, whatever "player" the event supplied.
	 */
	private void actShowMessage(LanguageString title, LanguageString text) {
		if (messageable!=null)
			messageable.showMessage(title.getValue(), text.getValue());
		game.getMessageService().sendSystemMessage(player, title.getValue(), text.getValue());
	}
	
	/**
	 * The title comes from the universe text "TEXT_TUTORIAL", so the universe must provide that
	 * entry.
	 */
	private void actShowTutorialMessage(LanguageString text) {
		if (messageable!=null)
			messageable.showTutorialMessage(game.universe.getText().get("TEXT_TUTORIAL").getValue(), text.getValue());
		game.getMessageService().sendSystemMessage(player, game.universe.getText().get("TEXT_TUTORIAL").getValue(), text.getValue());		
	}
	
	private void actCreateUnit(Unit type, FleetOrPlanet location) {
		game.finishUnit(type, location);
	}
	
	private void actCreateBuilding(Building type, Planet planet) {
		game.finishBuilding(type, planet);
	}
	
	private void actResearchTechnology(Player player, Technology tech) {
		game.finishResearch(tech, player);
	}
	
	/**
	 * Re-enables an event and stamps the activation time that onRelativeTime counts from.
	 */
	private void actActivateEvent(Event e) {
		e.active = true;
		// The stamp is written into the trigger parameters, so it is stored with the event and is
		// also visible to its actions through combine.
		e.triggerParameters.put("activation", game.getTime());
		// An onTechnologyResearched event held by this manager is checked at once for this
		// manager's player, so it can react to research that has already happened. The call runs
		// over every active event of that type, not only this one.
		if (this.getEvents(EventManager.onTechnologyResearched).contains(e)) {
			this.triggerTechnologyResearched(game.universe.getTechnologyById((Integer)e.triggerParameters.get("tech")), player);
		}		
	}
	
	private void actDeactivateEvent(Event e) {
		e.active = false;
	}
	
	/**
	 * Does nothing for a player without AI. A given planet is kept only if another player owns it;
	 * otherwise, the first enemy planet next to one of the player's planets that has no offence
	 * priority yet is chosen, looking at close neighbours before distant ones.
	 */
	private void actSetOffensiveTarget(Player player, Planet planet, Integer priority) {
		if (player.ai!=null) {
			if (planet!=null && (planet.owner == null || planet.owner.equals(player)))
				planet = null;
			// The labelled break stops both loops at the first match, so planet order decides the
			// pick.
			if (planet==null) {
				planet:
				for (Planet p : player.getPlanets()) {
					for (Planet c : p.closeNeighbours) {
						if (c.owner != null && !c.owner.equals(player) && player.ai.offencePriorities.get(c)==null) {
							planet = c;
							break planet;
						}
					}
				}
			}
			// The distant-neighbour search runs only when the close search found nothing.
			if (planet==null) {
				planet:
				for (Planet p : player.getPlanets()) {
					for (Planet c : p.distantNeighbours) {
						if (c.owner != null && !c.owner.equals(player) && player.ai.offencePriorities.get(c)==null) {
							planet = c;
							break planet;
						}
					}
				}
			}
			if (planet!=null) {
				player.ai.offencePriorities.put(planet, priority);
			}
		}
	}
	
	/**
	 * Defence counterpart: a given planet is kept only if the player owns it; otherwise, the first
	 * owned planet that has an enemy close neighbour and no defence priority yet is chosen, then
	 * the same test is run for distant neighbours.
	 */
	private void actSetDefensiveTarget(Player player, Planet planet, Integer priority) {
		if (player.ai!=null) {
			if (planet!=null && (planet.owner == null || !planet.owner.equals(player)))
				planet = null;
			if (planet==null) {
				planet:
				for (Planet p : player.getPlanets()) {
					for (Planet c : p.closeNeighbours) {
						if (c.owner != null && !c.owner.equals(player) && player.ai.defencePriorities.get(p)==null) {
							planet = p;
							break planet;
						}
					}
				}
			}
			if (planet==null) {
				planet:
				for (Planet p : player.getPlanets()) {
					for (Planet c : p.distantNeighbours) {
						if (c.owner != null && !c.owner.equals(player) && player.ai.defencePriorities.get(p)==null) {
							planet = p;
							break planet;
						}
					}
				}
			}
			if (planet!=null) {
				player.ai.defencePriorities.put(planet, priority);
			}
		}
	}
	
	/**
	 * Does nothing for a player without AI; a given planet is kept only while it is unowned, and
	 * otherwise the searches below pick one before the priority is stored.
	 */
	private void actSetColonisationTarget(Player player, Planet planet, Integer priority) {
		if (player.ai!=null) {
			if (planet!=null && planet.owner != null)
				planet = null;
			if (planet==null) {
				planet:
				for (Planet p : player.getPlanets()) {
					for (Planet c : p.closeNeighbours) {
						if (c.owner == null && player.ai.colonisePriorities.get(c)==null) {
							planet = c;
							break planet;
						}
					}
				}
			}
			if (planet==null) {
				planet:
				for (Planet p : player.getPlanets()) {
					for (Planet c : p.distantNeighbours) {
						if (c.owner == null && player.ai.colonisePriorities.get(c)==null) {
							planet = c;
							break planet;
						}
					}
				}
			}
			if (planet!=null) {
				player.ai.colonisePriorities.put(planet, priority);
			}
		}
	}
	
	/**
	 * A planet with no offence priority counts as 0, so the first increase stores 1. A null planet
	 * or a player without AI is ignored.
	 */
	private void actIncOffensiveTarget(Player player, Planet planet) {
		if (planet!=null && player.ai!=null) {
			Integer priority = player.ai.offencePriorities.get(planet);
			if (priority == null)
				priority = 0;
			player.ai.offencePriorities.put(planet, priority+1);
		}
	}
	
	private void actIncDefensiveTarget(Player player, Planet planet) {
		if (planet!=null && player.ai!=null) {
			Integer priority = player.ai.defencePriorities.get(planet);
			if (priority == null)
				priority = 0;
			player.ai.defencePriorities.put(planet, priority+1);
		}
	}
	
	private void actIncColonisationTarget(Player player, Planet planet) {
		if (planet!=null && player.ai!=null) {
			Integer priority = player.ai.colonisePriorities.get(planet);
			if (priority == null)
				priority = 0;
			player.ai.colonisePriorities.put(planet, priority+1);
		}
	}
	
	/**
	 * A missing priority counts as 0, so decreasing an unset target stores -1.
	 */
	private void actDecOffensiveTarget(Player player, Planet planet) {
		if (planet!=null && player.ai!=null) {
			Integer priority = player.ai.offencePriorities.get(planet);
			if (priority == null)
				priority = 0;
			player.ai.offencePriorities.put(planet, priority-1);
		}
	}
	
	private void actDecDefensiveTarget(Player player, Planet planet) {
		if (planet!=null && player.ai!=null) {
			Integer priority = player.ai.defencePriorities.get(planet);
			if (priority == null)
				priority = 0;
			player.ai.defencePriorities.put(planet, priority-1);
		}
	}
	
	private void actDecColonisationTarget(Player player, Planet planet) {
		if (planet!=null && player.ai!=null) {
			Integer priority = player.ai.colonisePriorities.get(planet);
			if (priority == null)
				priority = 0;
			player.ai.colonisePriorities.put(planet, priority-1);
		}
	}
	
	/**
	 * Queues the player in the game's removePlayers collection instead of removing it directly.
	 */
	private void actRemovePlayer(Player player) {
		game.removePlayers.add(player);		
	}
	
	/**
	 * Chooses the opponent for the fleet: the given player, else the owner of the fleet's planet.
	 */
	private void actAttackFleet(Fleet fleet, Player player) {
		if (player==null)
			player = fleet.planet.owner;
		// If there is no opponent yet, or it is the fleet's own owner, the owner of the first
		// hostile fleet is used; with no hostile fleets, no attack happens.
		if (player==null || player.equals(fleet.owner)) {
			List<Fleet> list = fleet.getHostileFleets(fleet.owner);
			if (list.isEmpty())
				player = null;
			else
				player = list.get(0).owner;
		}
		if (player != null) {
			game.attackFleet(fleet, player);
		}
	}
	
	private void actAttackPlanet(Fleet fleet) {
		game.attackPlanet(fleet);
	}
	
	/**
	 * Compares v1 with v2 by the CMP code; the int levels in checkSecure and checkThreatened are
	 * widened to long. Example: comp(250, 200, CMP_GT) is true.
	 */
	private boolean comp(long v1, long v2, int cmp) {
		if (cmp == EventManager.CMP_EQ)
			return v1 == v2;
		else if (cmp == EventManager.CMP_LT)
			return v1 < v2;
		else if (cmp == EventManager.CMP_GT)
			return v1 > v2;
		else
			return false;		
	}

	/**
	 * Format: a flag for whether a player exists, then its id, then the number of event types,
	 * then for each type its key, the list size and every event. Key order follows the HashMap,
	 * and load does not depend on it.
	 */
	@Override
	public void save(DataOutputStream out) throws IOException {
		if (player == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeInt(player.getId());
		}
		// Empty lists created by getEvents are written too, and load restores them as empty lists.
		out.writeInt(this.events.size());
		for (Integer i : events.keySet()) {
			out.writeInt(i);
			List<Event> list = events.get(i);
			out.writeInt(list.size());
			for (Event e : list) {
				e.save(out);
			}
		}
	}

	/**
	 * Reads the format written by save, replacing all current events. The player read here is only
	 * an id holder until finish swaps in the real object.
	 */
	@Override
	public void load(DataInputStream in) throws IOException {
		if (in.readBoolean()) {
			// Placeholder object that carries only the id, for finish to resolve.
			player = new Player(in.readInt());
		} else {
			player = null;
		}
		// Clearing first means that loading into a used manager leaves none of the old events
		// behind.
		events.clear();
		int size = in.readInt();
		for (int i=0; i<size; i++) {
			Integer key = in.readInt();
			int size2 = in.readInt();
			List<Event> list = new ArrayList<Event>();
			for (int j=0; j<size2; j++) {
				// Event(0) is only a shell, because event.load fills in its real state.
				Event event = new Event(0);
				event.load(in);
				list.add(event);
			}
			events.put(key, list);
		}
	}

	/**
	 * Must run after load: it restores the transient game, replaces the placeholder player with
	 * the game's instance, and lets each event resolve its own links.
	 */
	@Override
	public void finish(Universe universe, Game game) {
		this.game = game;
		// Resolved by id, so a saved player id must exist in the game being finished.
		if (player!=null)
			player = game.getPlayerById(player.getId());
		for (Integer i : events.keySet()) {
			for (Event event : events.get(i)) {
				event.finish(universe, game);
			}
		}
	}

}
