/*
 * Holds the full state of one running game (active and defeated players, planets, fleets, fleets
 * in transit and the turn counter) and applies every rule that changes it. process() advances one
 * turn: it lands arriving fleets, then for each player runs research, production, fabrication,
 * construction, maintenance and the AI, and finally removes players without planets. The public
 * command methods (colonise, capture, move, attack, build, fabricate, research, transfer) return 0
 * on success or a nonzero status code, and after changing state they post updates to the shared
 * dispatcher and commit them. The update methods recompute derived data such as capacities,
 * production, build lists, research contributors and fleet drive figures, and must run after any
 * change to what a location holds. save, load and finish write and restore the state in one fixed
 * order and then relink it to a Universe.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.utils.dataflow.Dispatcher;
import net.obvitro.utils.datastructure.DS;
import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.threading.Callback;

public class Game implements Permeable {
	
	public static final float SPEED_FAST = 0.5f;
	public static final float SPEED_NORMAL = 1f;
	public static final float SPEED_SLOW = 1.5f;

	/**
	 * Written first by save. The static save(Game, File) and load(File, Universe) set it to the
	 * file's name, so after loading it reflects the file actually read rather than the stored
	 * value.
	 */
	protected String filename = "";
	/**
	 * Overwritten from universe.filename each time the game is saved, so a value set through
	 * setUniverseFilename is replaced on the next save.
	 */
	protected String universeFilename = "";
	protected int missionNumber = -1;
	protected int campaignNumber = -1;
	protected List<Player> players = new ArrayList<Player>();
	protected List<Planet> planets = new ArrayList<Planet>();
	protected List<Fleet> fleets = new ArrayList<Fleet>();
	protected List<Player> defeatedPlayers = new ArrayList<Player>();
	protected MessageService messageService = new MessageService(null,this);
	protected float speed = SPEED_NORMAL;
	/**
	 * Maps each fleet in transit to the turn at which it arrives. moveFleet adds entries as time
	 * plus duration, and process removes them when time reaches that value. Saved as fleet id plus
	 * turn and resolved back to fleets on load.
	 */
	protected Map<Fleet, Long> fleetMovement = new HashMap<Fleet, Long>();
	/**
	 * Planets reserved for new players. addPlayer takes the first of them before falling back to
	 * any unowned planet, and each one is removed from the list when handed out.
	 */
	protected List<Planet> earMarked = new ArrayList<Planet>();
	protected List<Callback> callbacks = new ArrayList<Callback>();
	protected Dispatcher dispatcher = new Dispatcher();
	/**
	 * Turn counter, raised by one at the start of each process call. It is 0 only before the first
	 * turn, which is what initial tests for.
	 */
	protected long time;
	protected int width;
	protected int height;
	/**
	 * Players queued for removal at the end of the current turn. process removes each of them and
	 * then clears the list. Not written by save.
	 */
	protected transient List<Player> removePlayers = new ArrayList<Player>();
	/**
	 * Not written by save. It is restored by load(InputStream, Universe) and by setUniverse, both
	 * of which pass it to finish.
	 */
	protected transient Universe universe;
	
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getUniverseFilename() {
		return universeFilename;
	}

	public void setUniverseFilename(String universeFilename) {
		this.universeFilename = universeFilename;
	}
	
	public int getMissionNumber() {
		return missionNumber;
	}

	public void setMissionNumber(int missionNumber) {
		this.missionNumber = missionNumber;
	}
	
	public int getCampaignNumber() {
		return campaignNumber;
	}

	public void setCampaignNumber(int campaignNumber) {
		this.campaignNumber = campaignNumber;
	}

	/**
	 * Returns the live list rather than a copy, and the lock is released on return, so callers
	 * share the list with process and the command methods that add and remove players.
	 */
	public List<Player> getPlayers() {
		synchronized (players) {
			return players;
		}
	}

	public List<Player> getDefeatedPlayers() {
		return defeatedPlayers;
	}
	
	public List<Planet> getPlanets() {
		synchronized (planets) {
			return planets;
		}
	}
	
	public List<Fleet> getFleets() {
		synchronized (fleets) {
			return fleets;
		}
	}
	
	/**
	 * Builds a fresh list with all planets first and then all fleets, each copied under that
	 * list's lock, so the caller may iterate or modify the result without affecting the game.
	 */
	public List<FleetOrPlanet> getFleetOrPlanets() {
		List<FleetOrPlanet> result = new ArrayList<FleetOrPlanet>();
		synchronized (planets) {
			result.addAll(planets);
		}
		synchronized (fleets) {
			result.addAll(fleets);
		}
		return result;
	}
	
    public float getSpeed() {
    	return speed;
    }

    public void setSpeed(float speed) {
    	this.speed = speed;
    }
    
    public MessageService getMessageService() {
    	return messageService;
    }
    
	public void setMessageService(MessageService ms) {
		this.messageService = ms;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long t) {
		this.time = t;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int w) {
		this.width = w;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int h) {
		this.height = h;
	}
	
	public Dispatcher getDispatcher() {
		return dispatcher;
	}

	/**
	 * Returns the arrival turn stored by moveFleet. For a fleet not in transit the map holds no
	 * entry, and unboxing the null throws a NullPointerException.
	 */
	public long getFleetETA(Fleet fleet) {
		return fleetMovement.get(fleet);
	}
	
    public Universe getUniverse() {
    	return universe;
    }

    public void setUniverse(Universe universe) {
    	// Setting the universe also relinks all players, planets, fleets and messages to it
    	// through finish, and resets universe.uniqueId from the highest id found.
    	this.universe = universe;
    	finish(universe,this);
    }
    
    public Map<Fleet, Long> getFleetMovement() {
    	return fleetMovement;
    }

    public List<Callback> getCallbacks() {
    	return callbacks;
    }
    
    /**
     * Fires the initial event for every player only while time is still 0, so calling it after the
     * first process call does nothing.
     */
    public void initial() {
    	if (time == 0) {
    		for (Player player : players) {
    			player.eventManager.triggerInitial();
    		}
    	}
    }
    
	public void triggerGUIEvent(Player player, int eventType) {
		triggerGUIEvent(player, eventType, null, null);
	}
	
	public void triggerGUIEvent(Player player, int eventType, String[] keys, Object[] values) {
		// Null keys or values are replaced by empty arrays so the event manager always receives
		// arrays. Screens pass planets, fleets and technologies as objects, but the event manager
		// reads them as ids, so every Identifiable value is replaced by its id.
		keys = keys == null ? new String[0] : keys;
		values = values == null ? new Object[0] : values;
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Identifiable) {
				values[i] = ((Identifiable) values[i]).getId();
			}
		}
		player.eventManager.triggerGUI(eventType, player, keys, values);
	}
	
	//Process a game turn and return true while more than one player remains and the human is not beaten.
	public boolean process() {
		// Time is raised before arrivals are checked, so a fleet scheduled for turn time+1 by
		// moveFleet arrives in the very next call.
		time++;
		for (Player player : players) {
			player.eventManager.triggerTime();
		}
		// Arrivals are first collected into a separate list and only then removed. Removing
		// entries from fleetMovement while iterating its key set would throw a
		// ConcurrentModificationException.
		synchronized (fleetMovement) {
			List<Fleet> arrivals = new ArrayList<Fleet>();
			for (Fleet fleet : fleetMovement.keySet()) {
				// The stored Long is unboxed and compared with time, so a fleet arrives only in
				// the turn equal to its stored value.
				if (fleetMovement.get(fleet) == time) {
					arrivals.add(fleet);
				}
			}
			for (Fleet fleet : arrivals) {
				fleetMovement.remove(fleet);
				// Clearing inTransit frees the fleet for moves, attacks and transfers again. Its
				// planet already points at the destination, since moveFleet set it on departure.
				fleet.inTransit = false;
				dispatcher.postUpdate(fleet,Universe.DP_FLEET_MOVEMENT);
				dispatcher.postUpdate(fleet.planet,Universe.DP_FLEET_MOVEMENT);
				messageService.sendSystemMessageFleetArrival(fleet.owner, fleet, fleet.planet);
				// The planet owner gets a hostile-fleet message only when the planet has an owner
				// other than the arriving fleet's owner. Arrivals at unowned or own planets send
				// just the arrival message to the fleet owner.
				if (fleet.planet.owner != null && !fleet.planet.owner.equals(fleet.owner)) {
					messageService.sendSystemMessageHostileFleetInOrbit(fleet.planet.owner, fleet, fleet.planet);
				}
				for (Player player : players) {
					player.eventManager.triggerFleetArrival(fleet,fleet.planet);
					player.eventManager.triggerFleetArrivalAt(fleet,fleet.planet);
				}
			}			
		}
		// Each player's turn runs research first. Then, for every planet and then every fleet, it
		// runs production, fabrication, construction and maintenance in that order, and finally
		// the AI, so the AI sees the results of this turn's production and building.
		for (Player player : players) {
			processResearch(player);
			synchronized (player.planets) {
				for (Planet planet : player.planets) {
					processProduction(player, planet);
					processFabrication(player, planet);
					processConstruction(player, planet);
					processMaintenance(player, planet);
				}
			}
			synchronized (player.fleets) {
				for (Fleet fleet : player.fleets) {
					processProduction(player, fleet);
					processFabrication(player, fleet);
					processConstruction(player, fleet);
					processMaintenance(player, fleet);
				}			
			}
			if (player.isAi()) {
				player.ai.process(this);
			}
		}
		List<Integer> rem = new ArrayList<Integer>();
		synchronized (players) {
			//remove players with no more planets
			for (int i = players.size()-1; i >= 0; i--) {
				if (players.get(i).planets.isEmpty()) {
					rem.add(i);
				}
			}
			// Indexes were collected from the end of the list downward, so removing the higher
			// positions first keeps the lower pending indexes pointing at the right players.
			for (int i : rem) {
				removePlayer(players.get(i));
				// An index of 0 means the player at the head of the list was eliminated, which
				// posts updateAll(DP_DEFEAT) to the dispatcher.
				if (i == 0) {
					//the first player has been defeated
					dispatcher.updateAll(Universe.DP_DEFEAT);
				}
			}
			// Same test as isHumanVictory: exactly one player left, and that player is not AI
			// controlled.
			if (players.size() == 1 && !players.get(0).isAi()) {
				//if there is one player left and it is a human, then the human has won. 
				dispatcher.updateAll(Universe.DP_VICTORY);
			}
		}
		for (Player p : removePlayers) {
			//remove players of this turn
			removePlayer(p);
		}
		// Posts DP_TIME for the game and commits all updates queued during the turn, and
		// only then clears removePlayers.
		dispatcher.postUpdate(this, Universe.DP_TIME);
		dispatcher.commit();
		removePlayers.clear();
		// Returns true while at least two players remain and one of them is human. With one player
		// or none, or with only AI players left, the loop driving turns gets false.
		return players.size() > 1 && !isHumanDefeat();
	}
	
	public boolean isHumanVictory() {
		synchronized (players) {
			return players.size() == 1 && !players.get(0).isAi();
		}
	}
	
	/**
	 * Returns true when every remaining player is AI controlled, including when no players remain
	 * at all.
	 */
	public boolean isHumanDefeat() {
		//true when no human player remains
		boolean human = false;
		synchronized (players) {
			for (Player player : players) {
				if (!player.isAi()) {
					human = true;
					break;
				}
			}
		}
		return !human;
	}
	
	/**
	 * Sums the maintenance of everything at a location: each type's maintenance for its count,
	 * scaled by the owner's building or unit maintenance modifier. The rounded total is charged to
	 * the money resource in the player's storage. Planets pay for buildings, troops and fighters;
	 * fleets pay for ships, troops and fighters. Example: two building types costing 4 and 6 with
	 * a modifier of 1.5 deduct 15 money.
	 */
	private void processMaintenance(Player player, FleetOrPlanet location) {
		double cost = 0;
		if (location.isPlanet()) {
			Planet planet = location.asPlanet();
			synchronized (planet.buildings) {
				for (Building building : planet.buildings.keySet()) {
					cost += building.getMaintenance(universe.resources,planet.buildings.get(building)) * player.getModifier(ModifierType.maintenance_buildings);
				}
			}
			synchronized (planet.troops) {
				for (Unit unit : planet.troops.keySet()) {
					cost += unit.getMaintenance(universe.resources,planet.troops.get(unit)) * player.getModifier(ModifierType.maintenance_units);
				}
			}
			synchronized (planet.fighters) {
				for (Unit unit : planet.fighters.keySet()) {
					cost += unit.getMaintenance(universe.resources,planet.fighters.get(unit)) * player.getModifier(ModifierType.maintenance_units);
				}
			}
		} else if (location.isFleet()) {
			Fleet fleet = location.asFleet();
			synchronized (fleet.ships) {
				for (Unit unit : fleet.ships.keySet()) {
					cost += unit.getMaintenance(universe.resources,fleet.ships.get(unit)) * player.getModifier(ModifierType.maintenance_units);
				}
			}
			synchronized (fleet.troops) {
				for (Unit unit : fleet.troops.keySet()) {
					cost += unit.getMaintenance(universe.resources,fleet.troops.get(unit)) * player.getModifier(ModifierType.maintenance_units);
				}
			}
			synchronized (fleet.fighters) {
				for (Unit unit : fleet.fighters.keySet()) {
					cost += unit.getMaintenance(universe.resources,fleet.fighters.get(unit)) * player.getModifier(ModifierType.maintenance_units);
				}
			}
		}
		// The cost is accumulated as a double and rounded once, so fractional per-type costs are
		// summed before any rounding.
		DS.minus(player.storage, universe.resources.getMoneyId(), Math.round(cost));
	}
	
	/**
	 * Adds the location's per-turn production, computed earlier by update(location), to the
	 * player's storage. The first three resources in resIds and the money resource are scaled by
	 * the matching production modifier. Each resource is rounded separately; for example 7 with a
	 * modifier of 1.1 adds 8.
	 */
	private void processProduction(Player player, FleetOrPlanet location) {
		for (String rid : location.production.keySet()) {
			double amount = location.production.get(rid);
			// List position in resIds decides the modifier, so the first three resources by order
			// get production_res1 to production_res3, and these tests run before the money test.
			if (universe.resources.resIds.indexOf(rid) == 0) {
				//production mod for basic resource 1
				amount *= player.getModifier(ModifierType.production_res1);
			} else if (universe.resources.resIds.indexOf(rid) == 1) {
				//production mod for basic resource 2
				amount *= player.getModifier(ModifierType.production_res2);
			} else if (universe.resources.resIds.indexOf(rid) == 2) {
				//production mod for basic resource 3
				amount *= player.getModifier(ModifierType.production_res3);
			} else if (universe.resources.moneyId.equals(rid)) {
				//production mod for money
				amount *= player.getModifier(ModifierType.production_money);
			}
			//note: there are no modifiers for other resources :)
			DS.plus(player.storage, rid, Math.round(amount));
			// Posts DP_RESOURCE_STORAGE for the player once per produced resource, not once per
			// location.
			dispatcher.postUpdate(player,Universe.DP_RESOURCE_STORAGE);
		}
	}
	
	/**
	 * Advances the player's research queue once for each research contributor computed by
	 * updateResearch, then applies finished technologies after all locks are released.
	 * currentResearch, currentResearchProgress and currentResearchDuration are parallel lists,
	 * always changed at the same index together.
	 */
	private void processResearch(Player player) {
		List<Integer> rems = new ArrayList<Integer>();
		List<Technology> finishTechnologies = new ArrayList<Technology>();
		synchronized (player.currentResearch) {
			if (!player.currentResearch.isEmpty()) {
				synchronized (player.researchBoUs) {
					synchronized (player.currentResearchDuration) {
						synchronized (player.currentResearchProgress) {
							for (BuildingOrUnit bou : player.researchBoUs) {
								// A contributor's points are its researchSpeed times the research
								// modifier, rounded, times how many of it the player owns.
								// Example: speed 5, modifier 1.2 and 2 copies give 6 × 2 = 12
								// points.
								long speed = times(bou.researchSpeed,player.getModifier(ModifierType.research)) * player.researchBoUCount.get(bou);
								rems.clear();
								// Points are applied from the front of the queue. Example: with
								// durations [10, 20], progress [4, 0] and 12 points, the first
								// entry reaches 16 and finishes, 6 points carry over, and the
								// second entry stops at progress 6.
								for (int i = 0; i < player.currentResearch.size(); i++) {
									// When a finished entry uses the points up exactly, the next
									// entry is not touched.
									if (speed <= 0) {
										break;
									}
									long progress = player.currentResearchProgress.get(i) + speed;
									// An unfinished entry absorbs all remaining points and ends
									// this contributor's turn, so points never skip past it to
									// later entries.
									if (progress < player.currentResearchDuration.get(i)) {
										player.currentResearchProgress.set(i,progress);
										break;
									}
									finishTechnologies.add(player.currentResearch.get(i));
									rems.add(i);
									speed = progress - player.currentResearchDuration.get(i);
								}
								// Reversing removes the highest indexes first, so the lower
								// indexes recorded in rems still point at the right entries. Each
								// contributor's finished entries are removed before the next
								// contributor starts.
								Collections.reverse(rems);
								for (Integer r : rems) {
									player.currentResearch.remove((int)r);
									player.currentResearchProgress.remove((int)r);
									player.currentResearchDuration.remove((int)r);
								}
							}
						}
					}
				}
			}
		}
		// finishResearch runs only after the nested locks are released. It updates the whole
		// player, which takes further locks and commits to the dispatcher.
		for (Technology tech : finishTechnologies) {
			finishResearch(tech,player);
		}
		dispatcher.postUpdate(player,Universe.DP_RESEARCH_PROGRESS);
	}
	
	/**
	 * Rounds value times multiplier to the nearest whole number; for example 7 and 1.5 give 11,
	 * since 10.5 rounds up.
	 */
	private Long times(long value, double multiplier) {
		return Math.round(value * multiplier); 
	}
	
	/**
	 * Works like processResearch, but per location. Each construction contributor listed by
	 * update(location) spends its points on the queued buildings it is able to build. Finished
	 * buildings are removed from the three parallel construction lists and then passed to
	 * finishBuilding.
	 */
	private void processConstruction(Player player, FleetOrPlanet location) {
		List<Integer> rems = new ArrayList<Integer>();
		List<Building> finishBuildings = new ArrayList<Building>();
		synchronized (location.currentConstruction) {
			if (!location.currentConstruction.isEmpty()) {
				synchronized (location.constructionBoUs) {
					synchronized (location.currentConstructionProgress) {
						synchronized (location.currentConstructionDuration) {
							for (BuildingOrUnit bou : location.constructionBoUs) {
								//multiply speed by player construction modifier and the amount of units/buildings that participate in the construction
								long speed = times(bou.constructionSpeed,player.getModifier(ModifierType.construction)) * location.constructionBoUCount.get(bou);
								rems.clear();
								// The points are the contributor's constructionSpeed times the
								// construction modifier, rounded, times its count at the location
								// from constructionBoUCount. update keeps that map filled for
								// every entry in constructionBoUs.
								for (int i = 0; i < location.currentConstruction.size(); i++) {
									if (speed <= 0) {
										break;
									}
									// Entries this contributor cannot build are skipped without
									// spending points, so it moves on to the next entry it can
									// build. An unfinished entry it can build still stops it.
									if (!bou.construction.contains(location.currentConstruction.get(i))) {
										//skip buildings that the BoU cannot build
										continue; 
									}
									long progress = location.currentConstructionProgress.get(i) + speed;
									if (progress < location.currentConstructionDuration.get(i)) {
										//if construction has not finished after adding the speed
										location.currentConstructionProgress.set(i, progress);
										break;
									}
									//otherwise, if construction has finished 
									finishBuildings.add(location.currentConstruction.get(i));
									rems.add(i);
									// The surplus beyond the finished entry's duration carries to
									// the next buildable entry. Example: progress 2, duration 10
									// and 15 points give 17 − 10 = 7 carried on.
									speed = progress-location.currentConstructionDuration.get(i);
								}
								//remove finished constructions from the CC
								Collections.reverse(rems);
								// Removing in reverse index order keeps the earlier indexes valid.
								// The three lists stay aligned because each index is removed from
								// all of them.
								for (Integer r : rems) {
									location.currentConstruction.remove((int)r);
									location.currentConstructionProgress.remove((int)r);
									location.currentConstructionDuration.remove((int)r);
								}
							}
						}
					}
				}
			}			
		}
		// Finishing happens after the locks are released, because finishBuilding recomputes the
		// location and the player's research.
		for (Building building : finishBuildings) {
			finishBuilding(building,location);
		}
		dispatcher.postUpdate(location,Universe.DP_CONSTRUCTION_PROGRESS);
	}

	/**
	 * Same scheme as processConstruction, applied to the fabrication queue. Contributors listed in
	 * fabricationBoUs are scaled by the fabrication modifier and fabricationBoUCount, and they
	 * spend points only on units they can fabricate. Finished units go to finishUnit, which
	 * decides where they are placed.
	 */
	private void processFabrication(Player player, FleetOrPlanet location) {
		List<Integer> rems = new ArrayList<Integer>();
		List<Unit> finishUnits = new ArrayList<Unit>();
		synchronized (location.currentFabrication) {
			if (!location.currentFabrication.isEmpty()) {
				synchronized (location.fabricationBoUs) {
					synchronized (location.currentFabricationProgress) {
						synchronized (location.currentFabricationDuration) {
							for (BuildingOrUnit bou : location.fabricationBoUs) {
								//multiply speed by player fabrication modifier and the amount of units/buildings that participate in the fabrication
								long speed = times(bou.fabricationSpeed,player.getModifier(ModifierType.fabrication)) * location.fabricationBoUCount.get(bou);
								rems.clear();
								for (int i = 0; i < location.currentFabrication.size(); i++) {
									if (speed <= 0) {
										break;
									}
									if (!bou.fabrication.contains(location.currentFabrication.get(i))) {
										//skip units that the BoU cannot build 
										continue;
									}
									long progress = location.currentFabricationProgress.get(i) + speed;
									if (progress < location.currentFabricationDuration.get(i)) {
										//if fabrication has not finished after adding the speed
										location.currentFabricationProgress.set(i, progress);
										break;
									}
									//otherwise, if fabrication has finished 
									finishUnits.add(location.currentFabrication.get(i));
									rems.add(i);
									speed = progress - location.currentFabricationDuration.get(i);
								}
								//remove finished fabrications from the CF
								Collections.reverse(rems);
								for (Integer r : rems) {
									location.currentFabrication.remove((int)r);
									location.currentFabricationProgress.remove((int)r);
									location.currentFabricationDuration.remove((int)r);
								}
							}
						}
					}
				}
			}			
		}
		for (Unit unit : finishUnits) {
			finishUnit(unit,location);
		}
		dispatcher.postUpdate(location,Universe.DP_FABRICATION_PROGRESS);
	}

	/**
	 * Lists the universe's technologies that the player neither owns nor is researching. Each must
	 * pass the three-argument requirements check with no location, and its race requirements must
	 * accept the player's race.
	 */
	public List<Technology> getAvailableTechs(Player player) {
		List<Technology> result = new ArrayList<Technology>();
		for (Technology tech : universe.getTechnologies()) {
			synchronized (player.technologies) {
				synchronized (player.currentResearch) {
					if (!player.technologies.contains(tech) &&
						!player.currentResearch.contains(tech) &&
						tech.getRequirements().check(null, player, false) &&
						tech.getRequirements().checkRace(player.race)) {
							result.add(tech);
					}
				}
			}
		}
		return result;
	}
	
	public void addPlayer(Player player) {
		addPlayer(player, false);
	}
	
	/**
	 * Sets the race's initial government and technologies, and rebuilds modifiers from the race
	 * trait, player trait, government and every technology. It then hands the player a planet and,
	 * for AI players, a copy of the race's default AI. The player joins the players list last.
	 */
	public void addPlayer(Player player, boolean ai) {
		//add race's initial government and technologies
		player.government = player.race.initialGovernment;
		synchronized (player.technologies) {
			player.technologies.addAll(player.race.initialTechnologies);
		}
		//calculate modifiers
		player.modifiers.clear();		
		// Three fixed slots come first, so the array length is the technology count plus 3, and
		// technology i goes to slot i + 3.
		Modifiable[] mods = new Modifiable[player.technologies.size()+3];
		mods[0] = player.race.trait;
		mods[1] = player.trait;
		mods[2] = player.government;
		for (int i = 0; i < player.technologies.size(); i++) {
			mods[i+3] = player.technologies.get(i);
		}
		for (Modifiable mod : mods) {
			for (ModifierType key : mod.modifiers.keySet()) {
				player.addToModifier(key, mod.modifiers.get(key));
			}
		}
		//find an unclaimed planet (prefer an ear-marked planet).
		Planet planet = null;
		// An ear-marked planet always wins; only when none are left is the first unowned planet in
		// list order used. If no planet is found, the player starts without one, and the next
		// process call removes it because its planet list is empty.
		synchronized (earMarked) {
			if (earMarked.isEmpty()) {
				for (Planet p : planets) {
					if (p.owner == null) {
						planet = p;
						break;
					}
				}
			} else {
				planet = earMarked.get(0);
				earMarked.remove(0);
			}			
		}
		//colonize fitting planet and rename it to home planet name
		if (planet != null) {
			colonisePlanet(planet,player);
			planet.name = player.race.homeplanetName.getValue();
		}
		if (ai) {
			// Each AI player gets its own copy of the race's default AI, which is activated before
			// the player is added to the players list.
			player.ai = universe.defaultAIs.get(player.race).copy();
			player.ai.activate(this, player);
		}
		players.add(player);
	}
	
	/**
	 * Removes every fleet by forced removal and abandons every planet, then moves the player to
	 * defeatedPlayers so getPlayerById can still find it. The loops always take element 0, because
	 * removeFleet and abandonPlanet delete that element from the player's lists, so each pass
	 * shrinks the list until it is empty.
	 */
	public void removePlayer(Player player) {
		//remove all fleets and planets.
		while (!player.fleets.isEmpty()) {
			removeFleet(player.fleets.get(0),true);
		}
		while (!player.planets.isEmpty()) {
			abandonPlanet(player.planets.get(0));
		}
		players.remove(player);
		defeatedPlayers.add(player);
		dispatcher.postUpdate(this,Universe.DP_PLAYERS);
		dispatcher.commit();
	}
	
	/**
	 * Returns 21 when the fleet has no coloniser and 4 while it is in transit. Otherwise it
	 * returns the result of colonising for the fleet owner, which is 1 if the planet already has
	 * an owner. A coloniser ship is consumed only when colonising returns 0.
	 */
	public int colonisePlanet(Planet planet, Fleet fleet) {
		//check that the fleet is a coloniser
		int result;
		if (!fleet.isColoniser()) {
			result = Universe.RC_NO_COLONISER_IN_FLEET;
		} else if (fleet.isInTransit()) {
			result = Universe.RC_FLEET_ALREADY_IN_TRANSIT;
		} else {
			//check planet ownership in colonisePlanet(p,p)
			result = colonisePlanet(planet,fleet.owner);
			if (result == Universe.RC_OK) {
				removeColoniser(fleet);
			}
		}
		return result;
	}
	
	/**
	 * Gives an unowned planet to the player and adds the race's initial buildings. It recomputes
	 * the planet with update before adding the race's initial resources to storage, so capacities
	 * and production already include those buildings. Every player, not only the new owner,
	 * receives the colonised events.
	 */
	private int colonisePlanet(Planet planet, Player player) {
		int status;
		//check planet ownership
		if (planet.owner != null) {
			status = Universe.RC_PLANET_ALREADY_OCCUPIED;
		} else {
			planet.owner = player;
			synchronized (player.planets) {
				player.planets.add(planet);			
			}
			for (Building b : player.race.initialBuildings.keySet()) {
				//add race's initial buildings
				DS.plus(planet.buildings,b,player.race.initialBuildings.get(b));
			}
			update(planet);
			updateResearch(player);
			for (String rid : universe.resources.getAllIds()) {
				//add race's initial resources
				DS.plus(player.storage,rid,player.race.initialResources.get(rid));
			}
			player.statistics.planetColonised.add(planet);
			dispatcher.postUpdate(planet,Universe.DP_OWNER);
			dispatcher.postUpdate(player,Universe.DP_PLANETS);
			dispatcher.commit();
			//trigger colonisation for all players.
			for (Player p : players) {
				p.eventManager.triggerPlanetColonised(planet,player);
				p.eventManager.triggerPlanetColonisedAt(planet, player);
			}
			status = Universe.RC_OK;
		}
		return status;
	}
	
	/**
	 * Removes one ship of the first coloniser type found in key order. update(fleet) then
	 * recomputes the fleet, including its coloniser flag through updateFleet, so the fleet stops
	 * counting as a coloniser once its last one is gone.
	 */
	public void removeColoniser(Fleet fleet) {
		synchronized (fleet.ships) {
			//get the first coloniser in the list
			for (Unit u : fleet.ships.keySet()) {
				if (u.coloniser) {
					//remove only one coloniser from the fleet.
					DS.minus(fleet.ships,u,1L);
					break;
				}
			}			
		}
		update(fleet);
		dispatcher.postUpdate(fleet,Universe.DP_UNITS);
		dispatcher.commit();
	}
	
	/**
	 * Returns 3 for an unowned planet and 16 when the player already owns it. Otherwise it swaps
	 * the old owner's initial buildings for the new owner's and wipes troops, fighters and every
	 * construction and fabrication queue. It then moves the planet between the owners' lists and
	 * statistics and recomputes it with update(planet).
	 */
	public int capturePlanet(Planet planet, Player player) {
		int status;
		if (planet.owner == null) {
			status = Universe.RC_PLANET_HAS_NO_OWNER;
		} else if (planet.owner == player) {
			status = Universe.RC_PLANET_ALREADY_OWNED;
		} else {
			for (Building b : planet.owner.race.initialBuildings.keySet()) {
				//remove the previous owners initial buildings
				DS.minus(planet.buildings,b,planet.owner.race.initialBuildings.get(b),0L);
			}
			for (Building b : player.race.initialBuildings.keySet()) {
				//add the new owners initial buildings
				DS.plus(planet.buildings,b,player.race.initialBuildings.get(b));
			}
			// Queued items and stationed units are cleared without any refund to either player.
			synchronized (planet.fighters) {
				planet.fighters.clear();				
			}
			synchronized (planet.troops) {
				planet.troops.clear();
			}
			//reset all constructions and fabrications
			synchronized (planet.currentConstruction) {
				planet.currentConstruction.clear();				
			}
			synchronized (planet.currentConstructionProgress) {
				planet.currentConstructionProgress.clear();				
			}
			synchronized (planet.currentConstructionDuration) {
				planet.currentConstructionDuration.clear();				
			}
			synchronized (planet.currentFabrication) {
				planet.currentFabrication.clear();				
			}
			synchronized (planet.currentFabricationProgress) {
				planet.currentFabricationProgress.clear();				
			}
			synchronized (planet.currentFabricationDuration) {
				planet.currentFabricationDuration.clear();				
			}
			//re-calculate base production
			planet.production.clear();
			synchronized (planet.buildings) {
				for (Building b : planet.buildings.keySet()) {
					long level = planet.buildings.get(b);
					if (level > 0) {
						for (String rid : b.production.keySet()) {
							DS.plus(planet.production, rid, b.production.get(rid)*level);
						}
						//add 10 money per building level
						DS.plus(planet.production, universe.resources.moneyId, 10 * level);
					}
				}				
			}
			
			//record statistics
			player.statistics.planetConquered.add(planet);
			if (planet.owner != null) {
				planet.owner.statistics.planetLost.add(planet);
				synchronized (planet.owner.planets) {
					planet.owner.planets.remove(planet);					
				}
				updateResearch(planet.owner);
			}
			// The update for the previous owner is posted before planet.owner is reassigned, since
			// afterwards the old owner can no longer be reached through the planet.
			dispatcher.postUpdate(planet.owner,Universe.DP_PLANETS);
			planet.owner = player;
			synchronized (player.planets) {
				player.planets.add(planet);			
			}
			// update(planet) runs after the owner changes, so requirement checks and the tax
			// modifier use the new owner. It also rebuilds the planet's production from scratch.
			update(planet);
			updateResearch(player);
			dispatcher.postUpdate(planet,Universe.DP_OWNER);
			dispatcher.postUpdate(player,Universe.DP_PLANETS);
			dispatcher.commit();
			status = Universe.RC_OK;
		}
		return status;
	}
	
	/**
	 * Returns 3 for an unowned planet. Otherwise the planet leaves its owner's list, and all
	 * fighters, troops and buildings are counted as lost for that owner and then cleared. The
	 * queues are emptied, and the owner is cleared only after its statistics and update have been
	 * recorded.
	 */
	public int abandonPlanet(Planet planet) {
		int status;
		if (planet.owner == null) {
			status = Universe.RC_PLANET_HAS_NO_OWNER;
		} else {
			//remove planet
			synchronized (planet.owner.planets) {				
				planet.owner.planets.remove(planet);				
			}
			//remove fighters and troops
			synchronized (planet.fighters) {
				DS.plus(planet.owner.statistics.bouLost,planet.fighters);
				planet.fighters.clear();
			}
			synchronized (planet.troops) {
				DS.plus(planet.owner.statistics.bouLost,planet.troops);
				planet.troops.clear();
			}
			//remove constructions and fabrications
			synchronized (planet.currentConstruction) {
				planet.currentConstruction.clear();				
			}
			synchronized (planet.currentConstructionProgress) {
				planet.currentConstructionProgress.clear();				
			}
			synchronized (planet.currentConstructionDuration) {
				planet.currentConstructionDuration.clear();				
			}
			synchronized (planet.currentFabrication) {
				planet.currentFabrication.clear();				
			}
			synchronized (planet.currentFabricationProgress) {
				planet.currentFabricationProgress.clear();				
			}
			synchronized (planet.currentFabricationDuration) {
				planet.currentFabricationDuration.clear();				
			}
			//remove buildings
			synchronized (planet.buildings) {
				DS.plus(planet.owner.statistics.bouLost,planet.buildings);
				planet.buildings.clear();
			}
			updateResearch(planet.owner);

			planet.owner.statistics.planetLost.add(planet);
			dispatcher.postUpdate(planet.owner,Universe.DP_PLANETS);
			planet.owner = null;
			dispatcher.postUpdate(planet,Universe.DP_OWNER);
			dispatcher.commit();
			status = Universe.RC_OK;
		}
		return status;
	}

	/**
	 * Returns 8 when the government's requirements fail for the player. Otherwise it switches
	 * government and calls update(player), which rebuilds modifiers so the new government's
	 * modifiers replace the old ones.
	 */
	public int changeGovernment(Player player, Government government) {
		int status;
		if (!government.requirements.check(null, player)) {
			status = Universe.RC_REQUIREMENTS_NOT_MET;
		} else {
			//change goverment
			player.government = government;
			update(player);
			dispatcher.postUpdate(player,Universe.DP_GOVERNMENT);
			dispatcher.commit();
			status = Universe.RC_OK;
		}
		return status;
	}
	
	//create a fleet at the location for the location's owner
	public Fleet addFleet(FleetOrPlanet location) {
		return addFleet(location,location.owner);
	}

	//create a fleet at the location for the given owner
	public Fleet addFleet(FleetOrPlanet location, Player owner) {
		// Creates a fleet at a planet, or at a fleet's current planet, for the given owner, who
		// need not own the location. The fleet is registered in the game's fleet list and placed
		// first in both the owner's and the planet's fleet lists. finishUnit relies on the planet
		// list when it looks for the owner's first fleet there.
		Fleet result = new Fleet(universe);
		//create the fleet
		result.owner = owner;
		if (location.isFleet()) {
			result.planet = location.asFleet().getPlanet();
		} else {
			result.planet = location.asPlanet();
		}

		// Picks the smallest positive number not yet used in a name by this owner's fleets.
		// Example: with fleets named base 1 and base 3, it tries 1 and finds it, then tries 2,
		// finds none, and names the new fleet base 2. Names of other owners' fleets are not
		// checked.
		int count = 0;
		boolean exists = true;
		//find a name for the new fleet
		while (exists) {
			count++;
			exists = false;
			synchronized (owner.fleets) {				
				for (Fleet f : owner.fleets) {
					if (f.name.equals(universe.fleetBaseName.getValue()+" "+count)) {
						//if the name already exists
						exists = true;
						break;
					}
				}				
			}
		}
		result.name = universe.fleetBaseName.getValue()+" "+count;
		synchronized (fleets) {
			fleets.add(result);
		}
		synchronized (owner.fleets) {
			owner.fleets.add(0, result);
		}
		if (location.isFleet()) {
			synchronized (location.asFleet().planet.fleets) {
				location.asFleet().planet.fleets.add(0, result);				
			}
		} else {
			synchronized (location.asPlanet().fleets) {
				location.asPlanet().fleets.add(0, result);						
			}
		}
		dispatcher.postUpdate(location,Universe.DP_FLEETS);
		dispatcher.postUpdate(owner,Universe.DP_FLEETS);
		dispatcher.commit();
		return result;
	}
	
	//remove fleet. if the fleet has ships in it, cancel this action
	public int removeFleet(Fleet fleet) {
		return removeFleet(fleet,false);
	}

	//remove fleet. if it has ships and forced is false, cancel this action. if forced is true, complete action
	public int removeFleet(Fleet fleet, boolean forced) {
		// Returns 2 when the fleet still has ships and forced is false. A forced removal first
		// counts ships, fighters and troops as lost for the owner. The fleet then leaves the game,
		// owner and planet lists.
		int status;
		if (fleet.hasShips() && !forced) {
			status = Universe.RC_FLEET_NOT_EMPTY;
		} else {
			if (forced) {
				DS.plus(fleet.owner.statistics.bouLost,fleet.ships);
				DS.plus(fleet.owner.statistics.bouLost,fleet.fighters);
				DS.plus(fleet.owner.statistics.bouLost,fleet.troops);
				fleet.ships.clear();
				fleet.fighters.clear();
				fleet.troops.clear();
			}
			synchronized (fleets) {
				fleets.remove(fleet);
			}
			synchronized (fleetMovement) {
				fleetMovement.remove(fleet);
			}
			synchronized (fleet.owner.fleets) {
				fleet.owner.fleets.remove(fleet);				
			}
			synchronized (fleet.planet.fleets) {
				fleet.planet.fleets.remove(fleet);				
			}
			dispatcher.postUpdate(fleet.planet,Universe.DP_FLEETS);
			dispatcher.postUpdate(fleet.owner,Universe.DP_FLEETS);
			dispatcher.commit();
			status = Universe.RC_OK;
		}
		return status;
	}
	
	/**
	 * Returns 4 while in transit, 5 when already at the target, and 6 when no ship has a warp or
	 * hyperspace drive. Otherwise the fleet moves to the target at once and is marked in transit,
	 * and process ends the transit when time reaches the stored arrival turn. Example: at time 10
	 * with a duration of 3, the entry is 13 and the fleet arrives in the third process call.
	 */
	public int moveFleet(Fleet fleet, Planet target) {
		int status;
		if (fleet.inTransit) {
			status = Universe.RC_FLEET_ALREADY_IN_TRANSIT;
		} else if (fleet.planet == target) {
			status = Universe.RC_FLEET_ALREADY_AT_TARGET;
		} else if (!fleet.usingHyperspaceDrive && !fleet.usingWarpDrive) {
			status = Universe.RC_NO_FTL_UNITS_IN_FLEET;
		} else {
			long distance = Universe.calculateDistance(fleet.planet,target);
			long duration = Universe.calculateMoveDuration(distance,fleet);
			// A duration of at least one turn keeps the arrival turn later than the current one,
			// so process can match it.
			if (duration <= 0) {
				duration = 1L;
			}
			Planet former = fleet.planet;
			// The fleet is listed at the destination during the whole trip, with inTransit marking
			// it as not yet arrived. The attack and transfer methods refuse fleets in transit.
			fleet.planet = target;
			fleet.inTransit = true;
			synchronized (former.fleets) {
				former.fleets.remove(fleet);
			}
			synchronized (fleet.planet.fleets) {
				fleet.planet.fleets.add(fleet);				
			}
			synchronized (fleetMovement) {
				fleetMovement.put(fleet, (time+duration));
			}
			dispatcher.postUpdate(former,Universe.DP_FLEETS);
			dispatcher.postUpdate(fleet.planet,Universe.DP_FLEETS);
			dispatcher.postUpdate(fleet,Universe.DP_FLEET_MOVEMENT);
			dispatcher.commit();
			status = Universe.RC_OK;
		}
		return status;
	}
	
	/**
	 * Returns 0 without fighting when the universe disables fleet battles, 9 when attacking one's
	 * own fleet, 4 in transit, 11 without ships, and 10 when the opponent has no fleet at this
	 * planet. Otherwise the fleet fights each of the opponent's fleets there in list order, until
	 * it has no ships left or a defender wins.
	 */
	public int attackFleet(Fleet fleet, Player opponent) {
		int status;
		if (universe.noFleetBattle) {
			status = Universe.RC_OK;
		} else if (fleet.owner.equals(opponent)) {
			status = Universe.RC_CANNOT_ATTACK_SELF;
		} else if (fleet.inTransit) {
			status = Universe.RC_FLEET_ALREADY_IN_TRANSIT;
		} else if (!fleet.hasShips()) {
			status = Universe.RC_FLEET_EMPTY;
		} else {
			int attacks = 0;
			//fight each fleet of the opponent at the planet
			synchronized (fleet.planet.fleets) {
				for (Fleet f : fleet.planet.fleets) {
					// Battles continue only while the attacker still has ships, so a fleet that
					// wins one fight with losses can go on to the next defender.
					if (f.owner == opponent && fleet.hasShips()) {
						Battle.BattleResult result = new Battle(fleet,f).execute();
						update(f);
						dispatcher.postUpdate(f,Universe.DP_UNITS);
						//record statistics
						DS.plus(fleet.owner.statistics.bouDestroyed,result.getDefenderCasualties());
						DS.plus(f.owner.statistics.bouLost,result.getDefenderCasualties());
						DS.plus(fleet.owner.statistics.bouLost,result.getAttackerCasualties());
						DS.plus(f.owner.statistics.bouDestroyed,result.getAttackerCasualties());
						dispatcher.postUpdate(f,Universe.DP_BATTLE);
						attacks++;
						//send combat messages
						messageService.sendSystemMessageBattle(opponent, result, fleet, f);
						messageService.sendSystemMessageBattle(fleet.owner, result, fleet, f);
						//outcome: 0 attacker won, 1 defender won, 2 draw
						int outcome = EventManager.SFD_DRAW;
						if (result.isAttackerWon()) {
							outcome = EventManager.SFD_SUCCESS;
						} else if (result.isDefenderWon()) {
							outcome = EventManager.SFD_FAILURE;
						}
						//trigger fleet attacked with outcome win/lose/draw 
						for (Player p : players) {
							p.eventManager.triggerFleetAttack(fleet, f, outcome);
							p.eventManager.triggerFleetAttackAt(fleet, f, outcome);
						}
						if (result.isDefenderWon()) {
							//attacker lost, so skip the remaining combats.
							break;
						}
					}
				}
			}
			// The attacking fleet is recomputed only when at least one battle happened. With no
			// opponent fleet present nothing changes and 10 is returned.
			if (attacks == 0) {
				status = Universe.RC_NO_OPPOSING_FLEET;
			} else {
				update(fleet);
				dispatcher.postUpdate(fleet,Universe.DP_UNITS);
				dispatcher.postUpdate(fleet,Universe.DP_BATTLE);
				dispatcher.commit();
				status = Universe.RC_OK;
			}
		}
		return status;
	}
	
	/**
	 * Status stays 12 when the planet has no owner. Otherwise it returns 9 for one's own planet, 4
	 * in transit, 11 without ships and 18 without troops. It returns 17 while a guard fleet of the
	 * planet's owner is present, unless fleet battles are disabled. After the battle the planet is
	 * captured when it has no fighters or troops left, and the capture's status is returned.
	 */
	public int attackPlanet(Fleet fleet) {
		int status = Universe.RC_PLANET_ABANDONED;
		if (fleet.planet.owner != null) {
			if (fleet.owner == fleet.planet.owner) {
				status = Universe.RC_CANNOT_ATTACK_SELF;
			} else if (fleet.inTransit) {
				status = Universe.RC_FLEET_ALREADY_IN_TRANSIT;
			} else if (!fleet.hasShips()) {
				status = Universe.RC_FLEET_EMPTY;
			} else if (fleet.countTroops() == 0) {
				status = Universe.RC_NO_TROOPS;
			} else {
				if (!universe.noFleetBattle) {
					synchronized (fleet.planet.fleets) {
						for (Fleet f : fleet.planet.fleets) {
							// Only a fleet of the planet's owner that has ships and is not in
							// transit blocks the attack. Fleets of other players at the planet are
							// ignored.
							if (f.owner.equals(fleet.planet.owner) && !f.inTransit && f.hasShips()) {
								//the planet is still guarded by a fleet of its owner
								return Universe.RC_OPPOSING_FLEET_IN_ORBIT;
							}
						}
					}							
				}
				Battle.BattleResult result = new Battle(fleet,fleet.planet).execute();
				//record statistics
				DS.plus(fleet.owner.statistics.bouDestroyed,result.getDefenderCasualties());
				DS.plus(fleet.planet.owner.statistics.bouLost,result.getDefenderCasualties());
				DS.plus(fleet.owner.statistics.bouLost,result.getAttackerCasualties());
				DS.plus(fleet.planet.owner.statistics.bouDestroyed,result.getAttackerCasualties());
				//send combat messages
				messageService.sendSystemMessageBattle(fleet.planet.owner, result, fleet, fleet.planet);
				messageService.sendSystemMessageBattle(fleet.owner, result, fleet, fleet.planet);
				update(fleet);
				dispatcher.postUpdate(fleet,Universe.DP_UNITS);
				dispatcher.postUpdate(fleet.planet,Universe.DP_UNITS);
				dispatcher.postUpdate(fleet,Universe.DP_BATTLE);
				dispatcher.postUpdate(fleet.planet,Universe.DP_BATTLE);
				// The owner is kept before a possible capture, so the attack events still report
				// the player who was attacked rather than the new owner.
				Player owner = fleet.planet.owner;
				status = Universe.RC_OK;
				// Capture needs the planet's defenders gone and the attacker to still have ships
				// and troops after the battle. Otherwise status stays 0 and the planet keeps its
				// owner.
				if (fleet.planet.countFighters()+fleet.planet.countTroops() == 0 && fleet.hasShips() && fleet.countTroops() > 0) {
					status = capturePlanet(fleet.planet,fleet.owner);
				}
				dispatcher.commit();
				//outcome: 0 attacker won, 1 defender won, 2 draw
				int outcome = EventManager.SFD_DRAW;
				if (result.isAttackerWon()) {
					outcome = EventManager.SFD_SUCCESS;
				} else if (result.isDefenderWon()) {
					outcome = EventManager.SFD_FAILURE;
				}
				//trigger planet attacked with outcome win/lose/draw
				for (Player p : players) {
					p.eventManager.triggerPlanetAttack(fleet, fleet.planet, owner, outcome);
					p.eventManager.triggerPlanetAttackAt(fleet, fleet.planet, owner, outcome);
				}
			}
		}
		return status;
	}
	
	/**
	 * Default status 8 covers failed requirements and a building missing from the location's
	 * construction list. 13 is returned when checkMinusCost rejects the cost. On success the
	 * building is queued with progress 0, and its duration is the cost's work amount.
	 */
	public int startBuilding(Building building, FleetOrPlanet location) {
		int status = Universe.RC_REQUIREMENTS_NOT_MET;
		if (building.requirements.check(location, location.owner)) {
			// Fleets may only build at a planet their owner holds. This check comes after the
			// requirements, so a fleet failing requirements gets 8 rather than 14.
			if (location.isFleet() && location.asFleet().planet.owner != location.owner) {
				status = Universe.RC_DOES_NOT_OWN_PLANET;
			} else if (location.construction.contains(building)) {
				Map<String,Long> cost;
				if (location.isFleet()) {
					cost = building.getCost(location.asFleet().planet);
				} else {
					cost = building.getCost(location.asPlanet());
				}
				if (universe.checkMinusCost(cost, location.owner.storage, location.owner)) {
					location.currentConstruction.add(building);
					Long work = cost.get(universe.resources.workId);
					// Without a work entry the duration is 0, so the item finishes in the next
					// turn in which a contributor able to build it has any points.
					if (work == null) {
						work = 0L;
					}
					location.currentConstructionProgress.add(0L);
					location.currentConstructionDuration.add(work);
					dispatcher.postUpdate(location,Universe.DP_CONSTRUCTION_PROGRESS);
					dispatcher.commit();
					status = Universe.RC_OK;
				} else {
					status = Universe.RC_NOT_ENOUGH_RESOURCES;
				}				
			}
		}
		return status;
	}
	
	/**
	 * Returns 8 when the building is not queued. Otherwise it removes the queued entry from all
	 * three parallel lists. 19 is returned when checkPlusCost fails, but the entry is removed all
	 * the same.
	 */
	public int cancelBuilding(Building building, FleetOrPlanet location) {
		int status;
		if (!location.currentConstruction.contains(building)) {
			status = Universe.RC_REQUIREMENTS_NOT_MET;
		} else {
			// The refund is the price of the copy that is cancelled: while it is still queued, the
			// next level is one past it.
			Map<String,Long> cost;
			if (location.isFleet()) {
				cost = building.getCost(building.getNextLevel(location.asFleet().planet) - 1);
			} else {
				cost = building.getCost(building.getNextLevel(location.asPlanet()) - 1);
			}
			status = Universe.RC_OK;
			if (!universe.checkPlusCost(cost, location.owner.storage, location.owner)) {
				status = Universe.RC_NO_STORAGE_ROOM;
			}
			// indexOf finds the first occurrence, so with two copies of the same building queued,
			// the older one is cancelled.
			int index = location.currentConstruction.indexOf(building);
			if (index > -1) {
				location.currentConstruction.remove(index);
				location.currentConstructionDuration.remove(index);
				location.currentConstructionProgress.remove(index);
			}
			dispatcher.postUpdate(location,Universe.DP_CONSTRUCTION_PROGRESS);
			dispatcher.commit();
		}
		return status;
	}

	/**
	 * Like startBuilding, but for the fabrication queue, and the cost is unit.cost rather than a
	 * per-planet cost. Progress starts at 0, and the duration is the cost's work amount, or 0
	 * without one.
	 */
	public int startUnit(Unit unit, FleetOrPlanet location) {
		int status = Universe.RC_REQUIREMENTS_NOT_MET;
		if (unit.requirements.check(location, location.owner)) {
			if (location.fabrication.contains(unit)) {
				Map<String,Long> cost = unit.cost;
				if (universe.checkMinusCost(cost, location.owner.storage, location.owner)) {
					location.currentFabrication.add(unit);
					Long work = cost.get(universe.resources.workId);
					if (work == null) {
						work = 0L;
					}
					location.currentFabricationProgress.add(0L);
					location.currentFabricationDuration.add(work);
					dispatcher.postUpdate(location,Universe.DP_FABRICATION_PROGRESS);
					dispatcher.commit();
					status = Universe.RC_OK;
				} else {
					status = Universe.RC_NOT_ENOUGH_RESOURCES;
				}				
			}
		}
		return status;
	}
	
	/**
	 * Same as cancelBuilding, for fabrication: 8 when not queued, 19 when checkPlusCost fails. The
	 * first matching entry is removed from all three lists either way.
	 */
	public int cancelUnit(Unit unit, FleetOrPlanet location) {
		int status;
		if (!location.currentFabrication.contains(unit)) {
			status = Universe.RC_REQUIREMENTS_NOT_MET;
		} else {
			status = Universe.RC_OK;
			Map<String,Long> cost = unit.cost;
			if (!universe.checkPlusCost(cost, location.owner.storage, location.owner)) {
				status = Universe.RC_NO_STORAGE_ROOM;
			}
			int index = location.currentFabrication.indexOf(unit);
			if (index > -1) {
				location.currentFabrication.remove(index);
				location.currentFabricationDuration.remove(index);
				location.currentFabricationProgress.remove(index);
			}
			dispatcher.postUpdate(location,Universe.DP_FABRICATION_PROGRESS);
			dispatcher.commit();
		}
		return status;
	}
	
	/**
	 * Returns 15 for a technology already owned, 8 when its requirements fail, and 13 when
	 * checkMinusCost rejects the cost. Otherwise it queues the technology at the end of the
	 * research list with progress 0 and the work amount as its duration.
	 */
	public int startResearch(Technology tech, Player player) {
		int status;
		if (player.technologies.contains(tech)) {
			status = Universe.RC_ALREADY_RESEARCHED;
		} else if (!tech.requirements.check(null, player)) {
			status = Universe.RC_REQUIREMENTS_NOT_MET;
		} else {
			Map<String,Long> cost = tech.cost;
			if (universe.checkMinusCost(cost, player.storage, player)) {
				player.currentResearch.add(tech);
				Long work = cost.get(universe.resources.workId);
				if (work == null) {
					work = 0L;
				}
				player.currentResearchProgress.add(0L);
				player.currentResearchDuration.add(work);
				dispatcher.postUpdate(player,Universe.DP_RESEARCH_PROGRESS);
				dispatcher.commit();
				status = Universe.RC_OK;
			} else {
				status = Universe.RC_NOT_ENOUGH_RESOURCES;
			}				
		}
		return status;
	}
	
	/**
	 * Returns 15 for an owned technology and 8 when it is not queued. Otherwise it removes the
	 * first queued entry from all three research lists, returning 19 when checkPlusCost fails.
	 */
	public int cancelResearch(Technology tech, Player player) {
		int status;
		if (player.technologies.contains(tech)) {
			status = Universe.RC_ALREADY_RESEARCHED;
		} else if (!player.currentResearch.contains(tech)) {
			status = Universe.RC_REQUIREMENTS_NOT_MET;
		} else {
			status = Universe.RC_OK;
			Map<String,Long> cost = tech.cost;
			if (!universe.checkPlusCost(cost, player.storage, player)) {
				status = Universe.RC_NO_STORAGE_ROOM;
			}
			int index = player.currentResearch.indexOf(tech);
			if (index > -1) {
				player.currentResearch.remove(index);
				player.currentResearchDuration.remove(index);
				player.currentResearchProgress.remove(index);
			}
			dispatcher.postUpdate(player,Universe.DP_RESEARCH_PROGRESS);
			dispatcher.commit();
		}
		return status;
	}
	
	protected void finishBuilding(Building building, FleetOrPlanet location) {
		//if building has no owner, or if it is assisting fleet at an unowned or foreign planet, then do nothing.
		if (location.getOwner() == null || (location.isFleet() && (location.asFleet().planet.owner == null || location.asFleet().planet.owner != location.owner))) {
			//do nothing
		} else {
			// Building output always goes to a planet: the location itself or, for a fleet, the
			// planet it orbits. The check above guarantees that planet belongs to the fleet's
			// owner.
			Planet planet;
			if (location.isFleet()) {
				planet = location.asFleet().planet;
			} else {
				planet = location.asPlanet();
			}
			// The building count rises by 1 and is recorded in the planet owner's built statistics
			// before update and updateResearch recompute what the new building contributes.
			DS.plus(planet.buildings, building, 1L);
			DS.plus(planet.owner.statistics.bouBuilt, building, 1L);
			update(planet);
		    // Research contributors are refreshed because a new building may add research speed.
		    updateResearch(location.owner);			
			dispatcher.postUpdate(planet,Universe.DP_BUILDINGS);
			dispatcher.postUpdate(planet,Universe.DP_ECONOMY);
			dispatcher.postUpdate(location,Universe.DP_CONSTRUCTION_PROGRESS);
			dispatcher.postUpdate(location.owner,Universe.DP_CONSTRUCTION_PROGRESS);
		    dispatcher.postUpdate(location.owner,Universe.DP_ECONOMY);
		    dispatcher.commit();
			for (Player player : players) {
				player.eventManager.triggerBuildingTypeCount(building.extendedType,planet.owner);
				player.eventManager.triggerBuildingStrength(planet.owner);
				player.eventManager.triggerBuildingStrengthAt(planet.owner, planet);
			}
		}
	}
	
	/**
	 * Places one finished unit according to its type. A ship joins the fleet that built it or,
	 * when built on a planet, the owner's first fleet there, created with addFleet when none
	 * exists. Fighters and troops go to the building fleet if it has room, else to the planet if
	 * it has room and belongs to the same player, else to the owner's first fleet at the planet
	 * with room.
	 * If no place is found, the unit is dropped and only DP_FABRICATION_PROGRESS is posted.
	 */
	protected void finishUnit(Unit unit, FleetOrPlanet location) {
		if (unit.isShip()) {
			//a ship joins this fleet, or the owner's first fleet at the planet (created if there is none).
			if (location.isFleet()) {
				DS.plus(location.asFleet().ships,unit,1L);
				DS.plus(location.owner.statistics.bouBuilt,unit,1L);
				dispatcher.postUpdate(location,Universe.DP_UNITS);
			} else {
				Planet planet = location.asPlanet();
				Fleet fleet = null;
				synchronized (planet.fleets) {
					for (Fleet f : planet.fleets) {
						if (f.owner == planet.owner) {
							fleet = f;
							break;
						}
					}	
				}
				// addFleet inserts the new fleet at the front of the planet's fleet list, so this
				// search finds it for the next ship built here.
				if (fleet == null) {
					fleet = addFleet(planet);
				}
				DS.plus(fleet.ships,unit,1L);
				DS.plus(location.owner.statistics.bouBuilt,unit,1L);
				update(fleet);
				updateFleet(fleet);
				dispatcher.postUpdate(location,Universe.DP_UNITS);
			}
		}
		if (unit.isFighter()) {
			//a fighter goes to this fleet if it has room
			boolean added = false;
			// Room means the capacity computed by update is larger than the current fighter count,
			// so a single free slot is enough.
			if (location.isFleet() && location.fighterCapacity > location.countFighters()) {
				DS.plus(location.asFleet().fighters,unit,1L);
				DS.plus(location.owner.statistics.bouBuilt,unit,1L);
				dispatcher.postUpdate(location,Universe.DP_UNITS);
				added = true;
			}
			if (!added) {
				//otherwise onto the planet if it belongs to the owner and has room, else onto the owner's first fleet at the planet with room
				Planet planet;
				if (location.isFleet()) {
					planet = location.asFleet().planet;
				} else {
					planet = location.asPlanet();
				}
				// Planet capacity comes from its buildings and units as last computed by
				// update(planet).
				if (planet.fighterCapacity > planet.countFighters() && planet.owner != null && planet.owner.equals(location.owner)) {
					DS.plus(planet.fighters,unit,1L);
					DS.plus(planet.owner.statistics.bouBuilt,unit,1L);
					dispatcher.postUpdate(planet,Universe.DP_UNITS);
					added = true;
				} else {
					synchronized (planet.fleets) {
						for (Fleet f : planet.fleets) {
							if (f.owner.equals(location.owner) && f.fighterCapacity > f.countFighters()) {
								DS.plus(f.fighters,unit,1L);
								DS.plus(f.owner.statistics.bouBuilt,unit,1L);
								dispatcher.postUpdate(f,Universe.DP_UNITS);
								added = true;
								break;
							}
						}
					}
				}
			}
			// Returning here skips update, updateResearch and the strength events, since nothing
			// at any location changed.
			if (!added) {
				//no room anywhere, the unit is lost
				dispatcher.postUpdate(location,Universe.DP_FABRICATION_PROGRESS);
				dispatcher.commit();
				return;
			}
		}
		if (unit.isGroundUnit()) {
			//a troop goes to this fleet if it has room
			boolean added = false;
			if (location.isFleet() && location.troopCapacity > location.countTroops()) {
				DS.plus(location.asFleet().troops,unit,1L);
				DS.plus(location.owner.statistics.bouBuilt,unit,1L);
				dispatcher.postUpdate(location,Universe.DP_UNITS);
				added = true;
			}
			if (!added) {
				//otherwise onto the planet if it belongs to the owner and has room, else onto the owner's first fleet at the planet with room
				Planet planet;
				if (location.isFleet()) {
					planet = location.asFleet().planet;
				} else {
					planet = location.asPlanet();
				}
				if (planet.troopCapacity > planet.countTroops() && planet.owner != null && planet.owner.equals(location.owner)) {
					DS.plus(planet.troops,unit,1L);
					DS.plus(planet.owner.statistics.bouBuilt,unit,1L);
					dispatcher.postUpdate(planet,Universe.DP_UNITS);
					added = true;
				} else {
					synchronized (planet.fleets) {
						for (Fleet f : planet.fleets) {
							if (f.owner.equals(location.owner) && f.troopCapacity > f.countTroops()) {
								DS.plus(f.troops,unit,1L);
								DS.plus(f.owner.statistics.bouBuilt,unit,1L);
								dispatcher.postUpdate(f,Universe.DP_UNITS);
								added = true;
								break;
							}
						}
					}
				}
			}
			if (!added) {
				//no room anywhere, the unit is lost
				dispatcher.postUpdate(location,Universe.DP_FABRICATION_PROGRESS);
				dispatcher.commit();
				return;
			}
		}
		// For a placed unit, the location is recomputed and research contributors are refreshed,
		// because ships, fighters and troops can add capacity, production, build abilities and
		// research speed.
		update(location);
	    updateResearch(location.owner);
		dispatcher.postUpdate(location,Universe.DP_ECONOMY);
		dispatcher.postUpdate(location,Universe.DP_FABRICATION_PROGRESS);
		dispatcher.postUpdate(location.owner,Universe.DP_ECONOMY);
		dispatcher.postUpdate(location.owner,Universe.DP_FABRICATION_PROGRESS);
		dispatcher.commit();
		//trigger so that all player's know of unit strengths
		for (Player player : players) {
			player.eventManager.triggerUnitTypeCount(unit.extendedType, location.owner);
			player.eventManager.triggerUnitStrength(location.owner);
			if (location.isPlanet()) {
				player.eventManager.triggerUnitStrengthAt(location.owner, location.asPlanet());
			} else {
				player.eventManager.triggerUnitStrengthAt(location.owner, location.asFleet().planet);
			}
		}
	}

	/**
	 * Adds the technology, then update(player) rebuilds modifiers so its modifiers count from now
	 * on. Every player receives the researched event.
	 */
	protected void finishResearch(Technology tech, Player player) {
		//add the technology to the list of player's technologies
		synchronized (player.technologies) {
			player.technologies.add(tech);
		}
		update(player);
		player.statistics.researched.add(tech);
		dispatcher.postUpdate(player,Universe.DP_RESEARCH_PROGRESS);
		dispatcher.commit();
		for (Player p : players) {
			//notify all players of the research
			p.eventManager.triggerTechnologyResearched(tech, player);
		}
	}

	//update everything (use this if a major, permanent change has occurred)
	public void update(Player player) {
		// Modifiers are rebuilt from scratch in the same order as addPlayer: race trait, player
		// trait, government, technologies. A replaced government therefore leaves none of its
		// modifiers behind.
		synchronized (player.modifiers) {				
			player.modifiers.clear();
			for (ModifierType key : player.race.trait.modifiers.keySet()) {
				player.addToModifier(key, player.race.trait.modifiers.get(key));
			}
			for (ModifierType key : player.trait.modifiers.keySet()) {
				player.addToModifier(key, player.trait.modifiers.get(key));
			}
			for (ModifierType key : player.government.modifiers.keySet()) {
				player.addToModifier(key, player.government.modifiers.get(key));
			}
			synchronized (player.technologies) {
				for (Technology tech : player.technologies) {
					for (ModifierType key : tech.modifiers.keySet()) {
						player.addToModifier(key, tech.modifiers.get(key));
					}					
				}
			}
		}
		// Locations are recomputed after the modifiers, because update(location) reads the tax
		// modifier and checks build requirements against the owner.
		synchronized (player.planets) {
			for (Planet planet : player.planets) {
				update(planet);
			}			
		}
		synchronized (player.fleets) {
			for (Fleet fleet : player.fleets) {
				update(fleet);
			}
		}
	    updateResearch(player);
	}

	//recalculate capacities, production, construction and fabrication of a location
	public void update(FleetOrPlanet location) {
		// Recomputes a location from what it holds: capacities, overflow, production with taxes,
		// and the construction and fabrication lists with their contributors. A fleet's ships, or
		// a planet's buildings, plus the fighters and troops present are counted together in bous,
		// each with its count.
		boolean updatePlanet = false;
		//find troop and fighter capacity of location
		location.troopCapacity = 0;
		location.fighterCapacity = 0;
		Map<BuildingOrUnit,Long> bous = new HashMap<BuildingOrUnit,Long>();
		if (location.isFleet()) {
			//if it is a fleet, add all ships (and their capacity) to the list.
			Fleet fleet = location.asFleet();
			synchronized (fleet.ships) {
				addUnit(bous,fleet.ships);
			}
			// For fleets, drive speeds, consumption and the coloniser flag are recomputed here as
			// well.
			updateFleet(fleet);
		} else {
			Planet planet = location.asPlanet();
			//if it is a planet, add all it's buildings to the BoUs
			synchronized (planet.buildings) {				
				addBuild(bous,planet.buildings);
			}
		}
		//add all troops and fighters on the location to the BoUs
		synchronized (location.fighters) {
			addUnit(bous,location.fighters);
		}
		synchronized (location.troops) {
			addUnit(bous,location.troops);
		}
		//add all troop/fighter capacities of the BoUs to the capacity of the location
		for (BuildingOrUnit bou : bous.keySet()) {
			// Capacity is the sum, over everything present, of its space times its count. Example:
			// 3 ships with troop space 4 and 2 troops with space 0 give a troop capacity of 12.
			location.troopCapacity += (bou.troopsSpace * bous.get(bou));
			location.fighterCapacity += (bou.fighterSpace * bous.get(bou));
		}
		//remove all 'overflow' fighters from the location
		long diff = location.countFighters() - location.fighterCapacity;
		// Fighters beyond capacity are taken from the types in key order until the surplus is
		// gone; for example, capacity 5 with 8 fighters removes 3. When the fleet orbits a planet
		// of the same owner, the removed fighters go to that planet; otherwise they are discarded.
		while (diff > 0) {
			synchronized (location.fighters) {
				for (Unit u : location.fighters.keySet()) {
					long rem = Math.min(location.fighters.get(u),diff);
					if (rem > 0) {
						DS.minus(location.fighters, u, rem);
						// Moving fighters onto the planet changes what the planet holds, so
						// updatePlanet has the planet recomputed at the end.
						if (location.isFleet() && location.asFleet().planet.owner != null && location.asFleet().planet.owner.equals(location.owner)) {
							//if it is a fleet at a planet of the same owner, move the fighters to the planet
							DS.plus(location.asFleet().planet.fighters,u,rem);
							updatePlanet = true;
						}
						diff -= rem;
					}
				}	
			}
		}
		//remove all 'overflow' troops from the location
		diff = location.countTroops() - location.troopCapacity;
		// Surplus troops are handled like surplus fighters: moved to the owner's planet when a
		// fleet orbits one, otherwise discarded.
		while (diff > 0) {
			synchronized (location.troops) {
				for (Unit u : location.troops.keySet()) {
					long rem = Math.min(location.troops.get(u),diff);
					if (rem > 0) {
						DS.minus(location.troops, u, rem);
						if (location.isFleet() && location.asFleet().planet.owner != null && location.asFleet().planet.owner.equals(location.owner)) {
							//if it is a fleet at a planet of the same owner, move the troops to the planet
							DS.plus(location.asFleet().planet.troops,u,rem);
							updatePlanet = true;
						}
						diff -= rem;
					}
				}
				diff--;
			}
		}
		//calculate production of location
		location.production.clear();
		// Production is each type's per-unit production times its count. Buildings also yield
		// taxes: getTaxes for their count, times the universe tax rate, times the owner's tax
		// modifier. These are summed and rounded once into the money resource.
		double taxes = 0;
		for (BuildingOrUnit bou : bous.keySet()) {
			for (String rid : bou.production.keySet()) {
				DS.plus(location.production, rid, bou.production.get(rid)*bous.get(bou));
			}
			if (bou.isBuilding()) {
				// location.owner must be set, since the tax modifier is read from it; the same
				// holds for the requirement checks below.
				taxes += bou.asBuilding().getTaxes(universe.resources,bous.get(bou))*universe.taxRate*location.owner.getModifier(ModifierType.tax);
			}
		}
		DS.plus(location.production, universe.resources.moneyId, Math.round(taxes));
		synchronized (location.construction) {
			synchronized (location.constructionBoUs) {
				synchronized (location.constructionBoUCount) {
					//update construction
					location.construction.clear();
					location.constructionBoUs.clear();
					location.constructionBoUCount.clear();
					for (BuildingOrUnit bou : bous.keySet()) {
						// Only types present with a positive count and a positive
						// constructionSpeed become contributors. The buildable list takes each
						// building they can construct once, keeping only those whose requirements
						// pass for this location and owner.
						if (bous.get(bou) > 0 && bou.constructionSpeed > 0) {
							for (Building x : bou.construction) {
								if (!location.construction.contains(x)) {
									if (x.requirements.check(location, location.owner)) {
										location.construction.add(x);
									}
								}
							}
							location.constructionBoUs.add(bou);
							// The count stored here is the multiplier processConstruction applies
							// to this contributor's speed.
							location.constructionBoUCount.put(bou, bous.get(bou));
						}
					}
				}			
			}
		}
		synchronized (location.fabrication) {
			synchronized (location.fabricationBoUs) {
				synchronized (location.fabricationBoUCount) {
					//update fabrication
					location.fabrication.clear();
					location.fabricationBoUs.clear();
					location.fabricationBoUCount.clear();
					for (BuildingOrUnit bou : bous.keySet()) {
						if (bous.get(bou) > 0 && bou.fabricationSpeed > 0) {
							for (Unit x : bou.fabrication) {
								if (!location.fabrication.contains(x)) {
									if (x.requirements.check(location, location.owner)) {
										location.fabrication.add(x);
									}
								}
							}
							location.fabricationBoUs.add(bou);
							location.fabricationBoUCount.put(bou, bous.get(bou));
						}
					}
				}
			}				
		}
		// The planet is recomputed only when overflow was moved onto it. A planet's own update
		// never sets updatePlanet, so the recursion stops there.
		if (updatePlanet) {
			update(location.asFleet().planet);
			dispatcher.postUpdate(location.asFleet().planet, Universe.DP_UNITS);
			dispatcher.commit();
		}
	}

	/**
	 * Merges counts from base into bous through DS.plus, skipping entries with a count of zero or
	 * less so they never appear as contributors.
	 */
	private void addUnit(Map<BuildingOrUnit,Long> bous, Map<Unit,Long> base) {
		for (BuildingOrUnit bou : base.keySet()) {
			if (base.get(bou) > 0) {
				DS.plus(bous,bou,base.get(bou));				
			}
		}		
	}

	/**
	 * Same merge as addUnit, for a building map.
	 */
	private void addBuild(Map<BuildingOrUnit,Long> bous, Map<Building,Long> base) {
		for (BuildingOrUnit bou : base.keySet()) {
			if (base.get(bou) > 0) {
				DS.plus(bous,bou,base.get(bou));				
			}
		}		
	}
	
	//update a player's research list
	public void updateResearch(Player player) {
		// Rebuilds the player's research contributors from scratch by counting everything on all
		// owned planets and fleets together: buildings, ships, fighters and troops. Types with a
		// positive count and a positive researchSpeed are kept with their total count, which
		// processResearch uses as the multiplier.
		synchronized (player.researchBoUs) {
			synchronized (player.researchBoUCount) {
				//update research
				player.researchBoUs.clear();
				player.researchBoUCount.clear();
				Map<BuildingOrUnit,Long> bous = new HashMap<BuildingOrUnit,Long>();
				synchronized (player.planets) {
					for (Planet planet : player.planets) {
						synchronized (planet.buildings) {				
							addBuild(bous,planet.buildings);
						}
						synchronized (planet.fighters) {
							addUnit(bous,planet.fighters);
						}
						synchronized (planet.troops) {
							addUnit(bous,planet.troops);				
						}
					}					
				}
				synchronized (player.fleets) {
					for (Fleet fleet : player.fleets) {
						synchronized (fleet.ships) {
							addUnit(bous,fleet.ships);
						}
						synchronized (fleet.fighters) {
							addUnit(bous,fleet.fighters);
						}
						synchronized (fleet.troops) {
							addUnit(bous,fleet.troops);				
						}						
					}
				}
				for (BuildingOrUnit bou : bous.keySet()) {
					if (bous.get(bou) > 0 && bou.researchSpeed > 0) {
						if (!player.researchBoUs.contains(bou)) {
							player.researchBoUs.add(bou);
							player.researchBoUCount.put(bou, bous.get(bou));
						} else {
							player.researchBoUCount.put(bou,player.researchBoUCount.get(bou)+bous.get(bou));
						}
					}
				}
			}						
		}
	}
	
	private void updateFleet(Fleet fleet) {
		//calculate coloniser/warp/hyperspace/speed/consumption for fleet
		fleet.coloniser = false;
		// Recomputes drive and coloniser data from the ships: the slowest sublight and FTL speeds
		// among the types, whether any ship uses a warp or hyperspace drive, whether any ship is a
		// coloniser, and the average consumption per ship.
		fleet.usingWarpDrive = false;
		fleet.usingHyperspaceDrive = false;
		fleet.maxSublightDriveSpeed = 0;
		fleet.maxFTLDriveSpeed = 0;
		double sublight = 0;
		double ftl = 0;
		int sum = 0;
		synchronized (fleet.ships) {
			for (Unit u : fleet.ships.keySet()) {
				// Types left in the map with a count of 0 are no longer in the fleet.
				if (fleet.ships.get(u) <= 0) {
					continue;
				}
				// A speed of 0 means not yet set, so the first ship type sets the value and later
				// types can only lower it; for example, types with speeds 10 and 4 give 4.
				if (fleet.maxSublightDriveSpeed == 0) {
					fleet.maxSublightDriveSpeed = u.sublightDrive.speed;
				} else {
					fleet.maxSublightDriveSpeed = Math.min(fleet.maxSublightDriveSpeed,u.sublightDrive.speed);
				}
				if (fleet.maxFTLDriveSpeed == 0) {
					fleet.maxFTLDriveSpeed = u.ftlDrive.speed;
				} else {
					fleet.maxFTLDriveSpeed = Math.min(fleet.maxFTLDriveSpeed,u.ftlDrive.speed);
				}
				sublight += u.sublightDrive.consumption * fleet.ships.get(u);
				ftl += u.ftlDrive.consumption * fleet.ships.get(u);
				sum += fleet.ships.get(u);
				// The drive flags are ORed over all types, so a single warp ship marks the whole
				// fleet as using warp drive. moveFleet needs only one of the two flags.
				fleet.usingWarpDrive = u.ftlDrive.type == DriveType.warp | fleet.usingWarpDrive;
				fleet.usingHyperspaceDrive = u.ftlDrive.type == DriveType.hyperspace | fleet.usingHyperspaceDrive;
				fleet.coloniser |= u.coloniser;
			}			
		}
		// Consumption is weighted by count and divided by the ship total. Example: 2 ships using 3
		// and 1 ship using 6 give (6 + 6) / 3 = 4.
		sublight /= sum;
		ftl /= sum;
		fleet.avgSublightDriveConsumption = sublight;
		fleet.avgFTLDriveConsumption = ftl;
	}

	//transfer a units to/from planet/fleet
	public int transferUnits(FleetOrPlanet source, FleetOrPlanet dest, Map<Unit, Long> amount) {
		// Moves the requested counts between a planet and a fleet at that planet, or between two
		// fleets at the same planet. Returns 4 if either side is a fleet in transit, 20 when they
		// are not at the same planet, and 14 unless both have the same non-null owner. The amount
		// map is rewritten with the counts actually moved.
		int status;
		if (source.isFleet() && source.asFleet().isInTransit()) {
			status = Universe.RC_FLEET_ALREADY_IN_TRANSIT;
		} else if (dest.isFleet() && dest.asFleet().isInTransit()) {
			status = Universe.RC_FLEET_ALREADY_IN_TRANSIT;
		} else {
			//check that source and dest are on the same planet
			//planet/fleet at same planet => ok
			//two fleets at same planet => ok
			//planet and fleet at different planet => error
			//two different planets => error
			if (source.isFleet()) {
				if (dest.isFleet()) {
					if (!source.asFleet().getPlanet().equals(dest.asFleet().getPlanet())) {
						return Universe.RC_DESTINATION_AT_OTHER_LOCATION;
					}
				} else {
					if (!source.asFleet().getPlanet().equals(dest.asPlanet())) {
						return Universe.RC_DESTINATION_AT_OTHER_LOCATION;
					}
				}
			} else {
				if (dest.isFleet()) {
					if (!source.asPlanet().equals(dest.asFleet().getPlanet())) {
						return Universe.RC_DESTINATION_AT_OTHER_LOCATION;
					}
				} else {
					if (!source.asPlanet().equals(dest.asPlanet())) {
						return Universe.RC_DESTINATION_AT_OTHER_LOCATION;
					}
				}
			}
			// Ownership is checked only after the location check, so two locations at different
			// planets get 20 even when their owners differ.
			if (source.getOwner() == null || dest.getOwner() == null) {
				//no single owner
				status = Universe.RC_DOES_NOT_OWN_PLANET;
			} else if (!source.getOwner().equals(dest.getOwner())) {
				//no common owner
				status = Universe.RC_DOES_NOT_OWN_PLANET;
			} else {
				status = Universe.RC_OK;
				//transfer ships fighters and troops. Ships go first, so fighters and troops fit into
				//the room that arriving ships bring, as the transfer screen counts it.
				List<Unit> units = new ArrayList<Unit>();
				for (Unit unit : amount.keySet()) {
					units.add(unit.isShip() ? 0 : units.size(), unit);
				}
				for (Unit unit : units) {
					// Fighters and troops are limited by what the source holds and by the free
					// capacity at the destination. Example: asking for 5 with 3 available and 2
					// free slots moves 2 and writes 2 back into amount.
					if (unit.isFighter()) {
						//fighter transfer. space = dest.fightercapacity - dest.fighters
						long space = dest.fighterCapacity - dest.countFighters();
						Long amt = amount.get(unit);
						synchronized (source.fighters) {
							Long avail = source.fighters.containsKey(unit) ? source.fighters.get(unit) : 0L;
							if (amt != null) {
								amt = Math.min(amt,avail);
								amt = Math.min(amt, space);
								amount.put(unit, amt);
							}
							DS.minus(source.fighters, unit, amt);
						}
						synchronized (dest.fighters) {
							DS.plus(dest.fighters, unit, amt);
						}
					} else if (unit.isGroundUnit()) {
						//space = dest.troopscapacity - dest.troops
						long space = dest.troopCapacity - dest.countTroops();
						Long amt = amount.get(unit);
						synchronized (source.troops) {
							Long avail = source.troops.containsKey(unit) ? source.troops.get(unit) : 0L;
							if (amt != null) {
								amt = Math.min(amt, avail);
								amt = Math.min(amt, space);
								amount.put(unit, amt);
							}
							DS.minus(source.troops, unit, amt);
						}
						synchronized (dest.troops) {
							DS.plus(dest.troops, unit, amt);
						}
					} else if (unit.isShip()) {
						//ships can only be moved between fleets
						if (source.isFleet() && dest.isFleet()) {
							// Ships are limited only by what the source fleet holds, not by any
							// capacity at the destination.
							Long amt = amount.get(unit);
							synchronized (source.asFleet().ships) {
								Long avail = source.asFleet().ships.containsKey(unit) ? source.asFleet().ships.get(unit) : 0L;
								if (amt != null) {
									amt = Math.min(amt, avail);
									amount.put(unit, amt);
								}
								DS.minus(source.asFleet().ships, unit, amt);								
							}
							synchronized (dest.asFleet().ships) {
								DS.plus(dest.asFleet().ships, unit, amt);
							}
							update(dest);
						} else {
							// A ship in the request when either side is a planet sets status 19.
							// The remaining types in the map are still transferred, and 19 is
							// returned.
							status = Universe.RC_NO_STORAGE_ROOM;
						}
					}
				}
				// Both sides are recomputed, so capacity changes from moved ships, and any
				// overflow they cause, take effect at once.
				update(source);
				update(dest);
				dispatcher.postUpdate(source, Universe.DP_UNITS);
				dispatcher.postUpdate(dest, Universe.DP_UNITS);
				dispatcher.commit();
			}
		}
		return status;
	}

	/**
	 * Linear scan over the live fleet list; returns null when nothing matches.
	 */
	public Fleet getFleetById(int id) {
		synchronized (fleets) {
			for (Fleet fleet : fleets) {
				if (fleet.getId() == id) {
					return fleet;
				}
			}
			return null;
		}
	}
	
	public Planet getPlanetById(int id) {
		for (Planet planet : planets) {
			if (planet.getId() == id) {
				return planet;
			}
		}
		return null;
	}
	
	/**
	 * Planets are searched before fleets; null is returned when neither list holds the id.
	 */
	public FleetOrPlanet getFleetOrPlanetById(int id) {
		for (Planet planet : planets) {
			if (planet.getId() == id) {
				return planet;
			}
		}	
		synchronized (fleets) {
			for (Fleet fleet : fleets) {
				if (fleet.getId() == id) {
					return fleet;
				}
			}	
			return null;
		}
	}

	/**
	 * Defeated players are searched too, so ids of eliminated players still resolve.
	 */
	public Player getPlayerById(int id) {
		for (Player player : players) {
			if (player.getId() == id) {
				return player;
			}
		}	
		for (Player player : defeatedPlayers) {
			if (player.getId() == id) {
				return player;
			}
		}	
		return null;
	}
	
	/**
	 * Searches every message list of the message service in turn and returns the first match, or
	 * null.
	 */
	public MessageService.Message getMessageById(int id) {
		for (List<MessageService.Message> list : messageService.getMessages().values()) {
			for (MessageService.Message message : list) {
				if (message.getId() == id) {
					return message;
				}				
			}
		}
		return null;
	}
	
	public List<MessageService.Message> getMessages() {
		List<MessageService.Message> result = new ArrayList<MessageService.Message>();
		for (List<MessageService.Message> list : messageService.getMessages().values()) {
			result.addAll(list);			
		}
		return result;
	}
	
	/**
	 * Only events of players still in the game are searched.
	 */
	public Event getEventById(int id) {
		for (Player player : players) {
			for (List<Event> list : player.eventManager.events.values()) {
				for (Event event : list) {
					if (event.getId() == id) {
						return event;
					}				
				}				
			}
		}	
		return null;
	}
	
	public List<Event> getEvents() {
		List<Event> result = new ArrayList<Event>();
		for (Player player : players) {
			for (List<Event> list : player.eventManager.events.values()) {
				result.addAll(list);			
			}
		}
		return result;
	}
	
    public Identifiable getIdentifiable(Identifiable id) {
    	return getIdentifiable(id.getId());
    }
	
    /**
     * Tries each universe lookup in a fixed order, then players, planets, fleets, messages and
     * events, and returns the first non-null result. If two kinds share an id, the earlier lookup
     * wins.
     */
    public Identifiable getIdentifiable(int id) {
		Identifiable result = universe.getRaceById(id);
		if (result == null) {
			result = universe.getBuildingOrUnitById(id);
		}
		if (result == null) {
			result = universe.getTechnologyById(id);
		}
		if (result == null) {
			result = universe.getGovernmentById(id);
		}
		if (result == null) {
			result = universe.getTraitById(id);
		}
		if (result == null) {
			result = universe.getWeaponById(id);
		}
		if (result == null) {
			result = universe.getHullById(id);
		}
		if (result == null) {
			result = universe.getShieldById(id);
		}
		if (result == null) {
			result = universe.getDriveById(id);
		}		
		if (result == null) {
			result = universe.getResourcesById(id);
		}
		if (result == null) {
			result = getPlayerById(id);
		}
		if (result == null) {
			result = getPlanetById(id);
		}
		if (result == null) {
			result = getFleetById(id);
		}
		if (result == null) {
			result = getMessageById(id);
		}
		if (result == null) {
			result = getEventById(id);
		}
		return result;
	}
	
	/**
	 * Collects every identifiable of the universe and of the game; finish uses this list to find
	 * the highest id in use.
	 */
	public List<Identifiable> getIdentifiables() {
		List<Identifiable> result = new ArrayList<Identifiable>();
		result.addAll(universe.getIdentifiables());
		result.addAll(players);
		result.addAll(defeatedPlayers);
		result.addAll(planets);
		result.addAll(fleets);
		result.addAll(getEvents());
		result.addAll(getMessages());
		return result;
	}
	
	/**
	 * Sets the game's filename to the file's name before writing, so the saved data carries it. If
	 * the file cannot be opened, the stack trace is printed and false is returned.
	 */
	public static boolean save(Game game, File file) {
		boolean saved;
		game.filename = file.getName();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			saved = Game.save(game,fos);
		} catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}
		return saved;
	}
	
	/**
	 * Returns true when the instance save completes, and false on an IOException, whose stack
	 * trace is printed.
	 */
	public static boolean save(Game game, OutputStream os) {
		boolean saved;
		try {
			game.save(new DataOutputStream(os));
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}
		return saved;
	}
	
	/**
	 * Returns null when the file cannot be opened or reading fails. On success, filename is
	 * overwritten with the file's name.
	 */
	public static Game load(File file, Universe universe) {
		Game game;
		try (FileInputStream fis = new FileInputStream(file)) {
			game = load(fis,universe);
			if (game != null) {
				game.filename = file.getName();
			}
		} catch (IOException e) {
			e.printStackTrace();
			game = null;
		}
		return game;
	}
	
	public static Game load(InputStream is, Universe universe) {
		Game game;
		try {
			game = new Game();
			// The universe is assigned before reading, and finish relinks all loaded objects to it
			// afterwards.
			game.universe = universe;
			game.load(new DataInputStream(is));
			game.finish(universe,game);
		} catch (IOException e) {
			e.printStackTrace();
			game = null;
		}
		return game;
	}
	
	/**
	 * Writes the game as a flat sequence: the names, campaign and mission numbers, speed, and
	 * counted lists of players, defeated players, planets and fleets. Then come the messages, the
	 * time, fleet movements as id and arrival turn, the map size, and the ear-marked planet ids.
	 * load reads in exactly this order, so both must change together.
	 */
	@Override
	public void save(DataOutputStream out) throws IOException {
	    out.writeUTF(filename);
	    // universeFilename is refreshed from the current universe before being written.
	    universeFilename = universe.filename;
	    out.writeUTF(universeFilename);
	    out.writeInt(campaignNumber);
	    out.writeInt(missionNumber);
	    out.writeFloat(speed);
	    out.writeInt(players.size());
	    for (Player player : players) {
			player.save(out);
		}
	    out.writeInt(defeatedPlayers.size());
	    for (Player player : defeatedPlayers) {
			player.save(out);
		}
	    out.writeInt(planets.size());
	    for (Planet planet : planets) {
			planet.save(out);
		}
	    out.writeInt(fleets.size());
	    for (Fleet fleet : fleets) {
			fleet.save(out);
		}
	    messageService.save(out);
	    out.writeLong(time);
	    out.writeInt(fleetMovement.size());
	    for (Fleet fleet : fleetMovement.keySet()) {
	    	out.writeInt(fleet.getId());
	    	out.writeLong(fleetMovement.get(fleet));
		}
	    out.writeInt(width);
	    out.writeInt(height);
	    out.writeInt(earMarked.size());
	    for (Planet planet : earMarked) {
	    	out.writeInt(planet.getId());
		}
		// Closing the DataOutputStream also closes the stream it wraps, so callers cannot write to
		// it afterwards.
		out.close();
	}

	/**
	 * Reads the fields in the order save wrote them, clearing each list first. Fleets and planets
	 * are read before the fleet movements and ear-marked planets, which are resolved by id through
	 * getFleetById and getPlanetById.
	 */
	@Override
	public void load(DataInputStream in) throws IOException {
		filename = in.readUTF();
		universeFilename = in.readUTF();
		campaignNumber = in.readInt();
		missionNumber = in.readInt();
		speed = in.readFloat();
		players.clear();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			Player player = new Player(0);
			player.load(in);
			players.add(player);
		}
		defeatedPlayers.clear();
		size = in.readInt();
		for (int i = 0; i < size; i++) {
			Player player = new Player(0);
			player.load(in);
			defeatedPlayers.add(player);
		}
		planets.clear();
		size = in.readInt();
		for (int i = 0; i < size; i++) {
			Planet planet = new Planet(0);
			planet.load(in);
			planets.add(planet);
		}
		fleets.clear();
		size = in.readInt();
		for (int i = 0; i < size; i++) {
			Fleet fleet = new Fleet(0);
			fleet.load(in);
			fleets.add(fleet);
		}
		messageService.load(in);
		time = in.readLong();
		fleetMovement.clear();
		size = in.readInt();
		for (int i = 0; i < size; i++) {
			// A fleet id that matches no loaded fleet puts a null key into fleetMovement.
			Fleet fleet = getFleetById(in.readInt());
			fleetMovement.put(fleet,in.readLong());
		}
		width = in.readInt();
		height = in.readInt();
		earMarked.clear();
		size = in.readInt();
		for (int i = 0; i < size; i++) {
			// An id that matches no planet adds null to earMarked.
			earMarked.add(getPlanetById(in.readInt()));
		}
		in.close();
	}

	/**
	 * Links every player, defeated player, planet, fleet and the message service to the universe
	 * and the game. It then sets universe.uniqueId to one more than the highest id among all
	 * identifiables; for example, 43 when the highest id in use is 42.
	 */
	@Override
	public void finish(Universe universe, Game game) {
		this.universe = universe;
		for (Player player : players) {
			player.finish(universe,game);
		}
		for (Player player : defeatedPlayers) {
			player.finish(universe,game);
		}
		for (Planet planet : planets) {
			planet.finish(universe,game);
		}
		for (Fleet fleet : fleets) {
			fleet.finish(universe,game);
		}
		messageService.finish(universe,game);
		
		int max = 0;
		List<Identifiable> ids = getIdentifiables();
		for (Identifiable id : ids) {
			if (id.getId() > max) {
				max = id.getId();
			}
		}
		universe.uniqueId = max+1;
	}
	
}
