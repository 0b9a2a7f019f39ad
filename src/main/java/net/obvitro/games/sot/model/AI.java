/*
 * Drives a computer-controlled player. Each call to process works through a research list, then
 * handles every owned planet in stages: an initial build order, then refilling whatever from that
 * order is missing, then fabricating units from one of three force lists. After the build stages
 * are done, process picks a defence, offence or colonise target and sends fleets to it. It then
 * lets coloniser fleets settle, and retunes levelOffset from the share of planets that are owned.
 * Default event templates live in events, keyed by trigger code, and activate copies them into a
 * player's event manager. save writes ids in a fixed order, load reads them back as id-only
 * objects, and finish must run after load to swap those for live game objects before process is
 * used.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obvitro.utils.io.IDPlaceholder;
import net.obvitro.utils.io.Permeable;

/**
 * The Permeable contract is a three-step cycle: save writes ids, load builds objects that hold
 * only ids, and finish resolves them against a Universe and Game.
 */
public class AI implements Permeable, java.io.Serializable  {

	/**
	 * These values match the fabrication types stored in fabricationType and tested in process: 0
	 * selects defenceForce, 1 offenceForce and 2 coloniseForce.
	 */
	public static final int DEF=0;
	public static final int OFF=1;
	public static final int EXP=2;

	/**
	 * Not written by save; activate and finish set it, and collectFleet calls addFleet and
	 * transferUnits on it.
	 */
	protected transient Game game;
	/**
	 * Written by save as an id only; finish swaps it for the live player found by that id.
	 */
	protected Player player;

	protected String name="";
	
	/**
	 * Ordered list worked through one entry at a time, with researchIndex pointing at the next
	 * entry to start.
	 */
	protected List<Technology> research=new ArrayList<Technology>();
	/**
	 * Build order applied to each planet. A duplicate entry means that item is wanted more than
	 * once, because findMissing counts multiplicity.
	 */
	protected List<BuildingOrUnit> initial=new ArrayList<BuildingOrUnit>();
	/**
	 * Force lists are treated as recipes: each occurrence of a unit adds one to the count needed
	 * for one complete set in hasForce and collectFleet.
	 */
	protected List<Unit> defenceForce=new ArrayList<Unit>();
	protected List<Unit> offenceForce=new ArrayList<Unit>();
	protected List<Unit> coloniseForce=new ArrayList<Unit>();
	
	/**
	 * The three levels weight priorities in calcPrio and getNextFabricationType; levelOffset is
	 * added to the first two and subtracted from expansionistLevel.
	 */
	protected int defensivenessLevel=2;
	protected int aggressivenessLevel=2;
	protected int expansionistLevel=2;
	
	/**
	 * Maps a trigger code to the events registered for it. Several events can share one trigger
	 * code.
	 */
	protected Map<Integer,List<Event>> events=new HashMap<Integer,List<Event>>();
	
	/**
	 * Maps a planet to its raw priority. process reads these maps, and a colonise entry is removed
	 * once a coloniser fleet has been sent to that planet.
	 */
	protected Map<Planet,Integer> defencePriorities=new HashMap<Planet,Integer>();
	protected Map<Planet,Integer> offencePriorities=new HashMap<Planet,Integer>();
	protected Map<Planet,Integer> colonisePriorities=new HashMap<Planet,Integer>();

	/**
	 * Set at the end of every process call to a value from 0 to 3, depending on how much of the
	 * map is owned.
	 */
	protected int levelOffset=0;
	
	protected int researchIndex=0;
	/**
	 * Per-planet position in initial. A value equal to initial.size() means that planet has
	 * finished the initial build order.
	 */
	protected Map<Planet,Integer> initialIndex=new HashMap<Planet,Integer>();
	/**
	 * Counts how often each fabrication type has been chosen. getNextFabricationType divides by
	 * these counts, so a type chosen less often gains weight.
	 */
	protected long fabricationHistoryDefenceCount=0;
	protected long fabricationHistoryOffenceCount=0;
	protected long fabricationHistoryColoniseCount=0;
	/**
	 * Per-planet fabrication type (0, 1 or 2), together with the position reached in the matching
	 * force list in fabricationIndex.
	 */
	protected Map<Planet,Integer> fabricationType=new HashMap<Planet,Integer>();
	protected Map<Planet,Integer> fabricationIndex=new HashMap<Planet,Integer>();

	protected Universe universe;
	
	public AI () {}

	/**
	 * Needs a non-null universe, because createDefaultEvents draws a unique id from it for every
	 * event.
	 */
	public AI (Universe universe) {
		this.universe=universe;
		createDefaultEvents();
	}
	
	 /**
	  * Replaces every event with the default set. Each action gets a parameter map, most with a
	  * "priority" entry, and activate later adds "player". The onPlanetColonised and onPlanetAttack
	  * lists are created by the first put for each key, so the later events.get(...).add calls
	  * depend on this ordering.
	  */
	 public void createDefaultEvents()	{
		 events.clear();
		
		Event e=new Event(universe.getUniqueId());
		e.name="AI home defence, col. targets";
		e.actionTypes.add(EventManager.doSetColonisationTarget);
		e.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 3 }));
		e.actionTypes.add(EventManager.doSetColonisationTarget);
		e.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 3 }));
		e.actionTypes.add(EventManager.doSetColonisationTarget);
		e.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 3 }));
		e.actionTypes.add(EventManager.doSetDefensiveTarget);
		e.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 3 }));
		events.put(EventManager.onInitial, Event.asList(e));
		
		Event e1=new Event(universe.getUniqueId());
		e1.name="AI col. in threat. terr.";		
		e1.triggerParameters.put("FE(off)", EventManager.FNE_FRIENDLY);
		e1.conditionTypes.add(EventManager.ifThreatened);
		e1.conditionParameters.add(Event.asMap(new String[] { "CMP","priority" },new Object[] { EventManager.CMP_GT,1 }));
		e1.actionTypes.add(EventManager.doSetDefensiveTarget);
		e1.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 3 }));
		e1.actionTypes.add(EventManager.doSetColonisationTarget);
		e1.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 1 }));
		events.put(EventManager.onPlanetColonised, Event.asList(e1));
		
		Event e2=new Event(universe.getUniqueId());
		e2.name="AI col. in sec. terr.";		
		e2.triggerParameters.put("FE(off)", EventManager.FNE_FRIENDLY);
		e2.conditionTypes.add(EventManager.ifSecure);
		e2.conditionParameters.add(Event.asMap(new String[] { "CMP","priority" },new Object[] { EventManager.CMP_GT,1 }));
		e2.actionTypes.add(EventManager.doSetDefensiveTarget);
		e2.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 1 }));
		e2.actionTypes.add(EventManager.doSetColonisationTarget);
		e2.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 2 }));
		events.get(EventManager.onPlanetColonised).add(e2);
		
		Event e3=new Event(universe.getUniqueId());
		e3.name="AI enem. col.";	
		e3.triggerParameters.put("FE(off)", EventManager.FNE_ENEMY);
		e3.actionTypes.add(EventManager.doSetOffensiveTarget);
		e3.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 2 }));
		events.get(EventManager.onPlanetColonised).add(e3);
		
		Event e4=new Event(universe.getUniqueId());
		e4.name="AI lost planet";	
		e4.triggerParameters.put("SFD", EventManager.SFD_SUCCESS);
		e4.triggerParameters.put("FE(off)", EventManager.FNE_ENEMY);
		e4.triggerParameters.put("FE(def)", EventManager.FNE_FRIENDLY);
		e4.actionTypes.add(EventManager.doSetOffensiveTarget);
		e4.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 3 }));
		events.put(EventManager.onPlanetAttack, Event.asList(e4));
		
		Event e5=new Event(universe.getUniqueId());
		e5.name="AI conq. planet";	
		e5.triggerParameters.put("SFD", EventManager.SFD_SUCCESS);
		e5.triggerParameters.put("FE(off)", EventManager.FNE_FRIENDLY);
		e5.triggerParameters.put("FE(def)", EventManager.FNE_ENEMY);
		e5.actionTypes.add(EventManager.doSetDefensiveTarget);
		e5.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 3 }));
		e5.actionTypes.add(EventManager.doSetOffensiveTarget);
		e5.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 2 }));
		events.get(EventManager.onPlanetAttack).add(e5);
		
		Event e6=new Event(universe.getUniqueId());
		e6.name="AI attack lost (planet)";	
		e6.triggerParameters.put("SFD", EventManager.SFD_FAILURE);
		e6.triggerParameters.put("FE(off)", EventManager.FNE_FRIENDLY);
		e6.triggerParameters.put("FE(def)", EventManager.FNE_ENEMY);
		e6.actionTypes.add(EventManager.doIncOffensiveTarget);
		e6.actionParameters.add(Event.asMap(new String[] {},new Object[] {}));
		events.get(EventManager.onPlanetAttack).add(e6);
		
		// onFleetAttack receives a renamed copy with a fresh id rather than sharing e6, so the two
		// registrations are separate Event objects.
		events.put(EventManager.onFleetAttack, Event.asList(e6.copy(universe.getUniqueId(),"AI attack lost (fleet)")));
		
		Event e7=new Event(universe.getUniqueId());
		e7.name="AI def. won (planet)";	
		e7.triggerParameters.put("SFD", EventManager.SFD_SUCCESS);
		e7.triggerParameters.put("FE(off)", EventManager.FNE_ENEMY);
		e7.triggerParameters.put("FE(def)", EventManager.FNE_FRIENDLY);
		e7.actionTypes.add(EventManager.doIncDefensiveTarget);
		e7.actionParameters.add(Event.asMap(new String[] { "priority" },new Object[] { 2 }));
		events.get(EventManager.onPlanetAttack).add(e7);
		
		events.get(EventManager.onFleetAttack).add(e7.copy(universe.getUniqueId(),"AI def. won (fleet)"));
		
		Event e8=new Event(universe.getUniqueId());
		e8.name="AI fleet arrive at enem.";	
		e8.triggerParameters.put("FE(off)", EventManager.FNE_FRIENDLY);
		e8.triggerParameters.put("FNE(def)", EventManager.FNE_ENEMY);
		e8.actionTypes.add(EventManager.doAttackFleet);
		e8.actionParameters.add(Event.asMap(new String[] {},new Object[] {}));
		e8.actionTypes.add(EventManager.doAttackPlanet);
		e8.actionParameters.add(Event.asMap(new String[] {},new Object[] {}));
		events.put(EventManager.onFleetArrival, Event.asList(e8));
	}
	
	/**
	 * Walks every trigger, condition and action parameter map and replaces each Identifiable value
	 * with its integer id, printing each id it converts.
	 */
	public void updateRefs(Universe universe) {	
		for (Integer trigger : events.keySet()) for (Event e : events.get(trigger)) {
			// triggers
			List<String> keys=new ArrayList<String>(e.triggerParameters.keySet());
			for (String key : keys) {
				if (e.triggerParameters.get(key) instanceof Identifiable) {
					Integer id=((Identifiable)e.triggerParameters.get(key)).getId();
					e.triggerParameters.put(key,id);
					System.out.println(id);
				}
			}
			// conditionParameters
			for (Map<String,Object> map : e.conditionParameters) {
				List<String> mapKeys=new ArrayList<String>(map.keySet());
				for (String key : mapKeys) {
					if (map.get(key) instanceof Identifiable) {
						Integer id=((Identifiable)map.get(key)).getId();
						map.put(key,id);
						System.out.println(id);
					}
				}
			}
			// actionParameters
			for (Map<String,Object> map : e.actionParameters) {
				List<String> mapKeys=new ArrayList<String>(map.keySet());
				for (String key : mapKeys) {
					if (map.get(key) instanceof Identifiable) {
						Integer id=((Identifiable)map.get(key)).getId();
						map.put(key,id);
						System.out.println(id);
					}
				}
			}
			
		}
	}
	
	/**
	 * Adds the same Event objects (not copies) to the player's event manager under the same
	 * trigger keys. It creates any list that is missing and stamps the player id into every action
	 * map that has no "player" entry yet.
	 */
	public void activate(Game game, Player player) {
		this.game=game;
		this.player=player;
		for (Integer key : events.keySet()) {
			List<Event> list=player.eventManager.events.get(key);
			if (list==null) {
				list=new ArrayList<Event>();
				player.eventManager.events.put(key, list);
			}
			for (Event e : events.get(key)) {
				for (Map<String,Object> map : e.actionParameters) {
					if (!map.containsKey("player")) {
						map.put("player", player.getId());
					}
				}
				list.add(e);
			}
		}
	}

	/**
	 * Restarts research and all per-planet progress. The fabrication history counts, priorities
	 * and levelOffset are kept.
	 */
	public void reset() {
		researchIndex=0;
		initialIndex.clear();
		fabricationType.clear();
		fabricationIndex.clear();
	}

	/**
	 * The constructor already fills other.events with the defaults. Each key of this AI then
	 * replaces that key's list with fresh-id copies, so default keys absent here survive in the
	 * copy. Force lists are copied shallowly. Priorities, per-planet indexes and player are not
	 * carried over.
	 */
	public AI copy() {

		AI other=new AI(universe);
		other.name=name+" (copy)";
		other.research.addAll(research);
		other.initial.addAll(initial);
		other.defenceForce.addAll(defenceForce);
		other.offenceForce.addAll(offenceForce);
		other.coloniseForce.addAll(coloniseForce);
		other.defensivenessLevel=defensivenessLevel;
		other.aggressivenessLevel=aggressivenessLevel;
		other.expansionistLevel=expansionistLevel;
		
		for (Integer key : events.keySet()) {
			other.events.put(key, new ArrayList<Event>());
			for (Event e : events.get(key)) {
				other.events.get(key).add(e.copy(universe.getUniqueId()));
			}
		}
		
		return other;
	}
	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	public int getDefensivenessLevel() {
		return defensivenessLevel;
	}

	public void setDefensivenessLevel(int defensivenessLevel) {
		this.defensivenessLevel = defensivenessLevel;
	}

	public int getAggressivenessLevel() {
		return aggressivenessLevel;
	}

	public void setAggressivenessLevel(int aggressivenessLevel) {
		this.aggressivenessLevel = aggressivenessLevel;
	}

	public int getExpansionistLevel() {
		return expansionistLevel;
	}

	public void setExpansionistLevel(int expansionistLevel) {
		this.expansionistLevel = expansionistLevel;
	}

	public List<Technology> getResearch() {
		return research;
	}

	public List<BuildingOrUnit> getInitial() {
		return initial;
	}

	public List<Unit> getDefenceForce() {
		return defenceForce;
	}

	public List<Unit> getOffenceForce() {
		return offenceForce;
	}

	public List<Unit> getColoniseForce() {
		return coloniseForce;
	}

	
	public Map<Planet, Integer> getDefencePriorities() {
		return defencePriorities;
	}

	public Map<Planet, Integer> getOffencePriorities() {
		return offencePriorities;
	}

	public Map<Planet, Integer> getColonisePriorities() {
		return colonisePriorities;
	}

	public int getResearchIndex() {
		return researchIndex;
	}

	public Map<Planet, Integer> getInitialIndex() {
		return initialIndex;
	}

	public Map<Planet, Integer> getFabricationType() {
		return fabricationType;
	}

	public Map<Planet, Integer> getFabricationIndex() {
		return fabricationIndex;
	}

	public Map<Integer, List<Event>> getEvents() {
		return events;
	}

	public int getLevelOffset() {
		return levelOffset;
	}

	public long getFabricationHistoryDefenceCount() {
		return fabricationHistoryDefenceCount;
	}

	public long getFabricationHistoryOffenceCount() {
		return fabricationHistoryOffenceCount;
	}

	public long getFabricationHistoryColoniseCount() {
		return fabricationHistoryColoniseCount;
	}

	/**
	 * Expects player and game to be set through activate or finish. Per-planet work runs while
	 * holding the player.planets lock, fleet work while holding player.fleets, and the final count
	 * while holding game.planets.
	 */
	public void process(Game game) {

		if (researchIndex<research.size()) {
			// The index advances only when the call returns 0; any other result retries the same
			// technology on the next call.
			if (game.startResearch(research.get(researchIndex),player)==Universe.RC_OK) {
				researchIndex++;
			}
		}

		synchronized (player.planets) {
		for (Planet planet : player.planets) {

			// A planet seen for the first time starts at the beginning of the initial build order.
			Integer iIndex=initialIndex.get(planet);
			if (iIndex==null) {
				iIndex=0;
				initialIndex.put(planet, iIndex);
			}
			if (iIndex<initial.size()) {
				int result=Universe.RC_OK;
				// The loop starts entries while each start call returns 0 and stops at the first
				// non-zero result, storing that index so the entry is retried next time. Example
				// with 3 entries: if entries 0 and 1 return 0 and entry 2 fails, 2 is stored.
				iIndex=iIndex-1;// offset for the increment at the start of the loop
				while (result==Universe.RC_OK&&iIndex+1<initial.size()) {
					iIndex=iIndex+1;
					if (initial.get(iIndex).isBuilding()) {
						result=game.startBuilding(initial.get(iIndex).asBuilding(), planet);
					} else {
						result=game.startUnit(initial.get(iIndex).asUnit(), planet);
					}
				}
				// Every remaining entry was started, so the stored index marks this planet's
				// initial stage as finished.
				if (result==Universe.RC_OK) iIndex=initial.size();
				initialIndex.put(planet, iIndex);
				// A planet still in its initial stage skips target selection for this call.
				continue;
				
			} else {
				// After the initial stage, any entry of initial that is neither present nor queued
				// is restarted first, stopping at the first non-zero result. Again, target
				// selection is skipped while anything is missing.
				List<BuildingOrUnit> missing=findMissing(planet, initial);
				if (missing.isEmpty()==false) {
					int result=Universe.RC_OK;
					for (int i=0; i<missing.size()&&result==Universe.RC_OK; i++) 
						if (missing.get(i).isBuilding()) {
							result=game.startBuilding(missing.get(i).asBuilding(), planet);
						} else {
							result=game.startUnit(missing.get(i).asUnit(), planet);
						}
					continue;
					
				} else {		

				
					// The type is kept until the planet has filled its force list from start to end,
					// and the next type is chosen then.
					Integer fType=fabricationType.get(planet);
					if (fType==null) {
						fType=getNextFabricationType();
						fabricationType.put(planet, fType);
					}
					Integer fIndex=fabricationIndex.get(planet);
					if (fIndex==null) {
						fIndex=0;
						fabricationIndex.put(planet, fIndex);
					}
					List<Unit> force;
					if (fType==DEF) {
						force=defenceForce;
					} else if (fType==OFF) {
						force=offenceForce;
					} else {
						force=coloniseForce;
					}
					if (fIndex<force.size()) {
						int result=Universe.RC_OK;
						// units whose requirements are not met (8) are skipped
						for (fIndex=fIndex-1; (result==Universe.RC_OK||result==Universe.RC_REQUIREMENTS_NOT_MET)&&fIndex+1<force.size(); ) {
							fIndex=fIndex+1;
							result=game.startUnit(force.get(fIndex), planet);
						}
						// Reaching the end stores force.size(), so later calls take the else
						// branch below instead of retrying.
						if (result==Universe.RC_OK||result==Universe.RC_REQUIREMENTS_NOT_MET) fIndex=force.size();
						fabricationIndex.put(planet, fIndex);
					} else {
						fabricationType.put(planet, getNextFabricationType());
						fabricationIndex.put(planet, 0);
					}
				
				}
			}
				
			
			
			int dprio=0;
			Planet dtarget=null;
			
			int oprio=0;
			Planet otarget=null;
			
			int eprio=0;
			Planet etarget=null;
			
			// A target's score is its blended priority minus the number of complete defence sets
			// already there, capped at that priority. Example: raw 3 with level 2 gives calcPrio
			// 3. If one set is already present, 3-1=2, which still beats 0, and dprio records 3.
			for (Planet p : defencePriorities.keySet()) {
				int prio=calcPrio(defencePriorities.get(p),defensivenessLevel+levelOffset);
				if (prio-hasForce(p, defenceForce,prio)>dprio) {
					dprio=prio;
					dtarget=p;
				}
			}
			for (Planet p : offencePriorities.keySet()) {
				int prio=calcPrio(offencePriorities.get(p),aggressivenessLevel+levelOffset);
				if (prio>oprio) {
					oprio=prio;
					otarget=p;
				}
			}
			for (Planet p : colonisePriorities.keySet()) {
				// levelOffset is subtracted here, so colonising loses weight as more of the map
				// becomes owned.
				int prio=calcPrio(colonisePriorities.get(p),expansionistLevel-levelOffset);
				if (prio>eprio) {
					eprio=prio;
					etarget=p;
				}
			}
			
			// The level is added a second time only when a target was found, so with no target
			// each score stays 0 and its branch below is skipped.
			if (dtarget!=null) dprio=dprio+defensivenessLevel+levelOffset;
			if (otarget!=null) oprio=oprio+aggressivenessLevel+levelOffset;
			if (etarget!=null) eprio=eprio+expansionistLevel-levelOffset;
			
			
			// Ties go to defence, then offence, then colonise.
			if (dprio>=oprio&&dprio>=eprio&&dtarget!=null) {
				// Sends fleets of 1, 2, ... up to dprio sets while enough units remain. With dprio
				// 3 that is up to 1+2+3=6 sets; a size that cannot be met yields null and sends
				// nothing.
				for (int i=1; i<=dprio; i++) {
					Fleet fleet=collectFleet(planet, defenceForce, i);
					if (fleet!=null) {
						game.moveFleet(fleet, dtarget);
					}
				}
			} else if (oprio>=dprio&&oprio>=eprio&&otarget!=null) {
				// Offence sends one fleet holding oprio complete sets, and only if that many sets
				// are available.
				Fleet fleet=collectFleet(planet, offenceForce, oprio);
				if (fleet!=null) {
					game.moveFleet(fleet, otarget);
				}				
			} else if (eprio>=dprio&&eprio>=oprio&&etarget!=null) {
				// Colonising sends one set, and the target is dropped from the map so no other
				// planet sends a second coloniser to it.
				Fleet fleet=collectFleet(planet, coloniseForce, 1);
				if (fleet!=null) {
					game.moveFleet(fleet, etarget);
					colonisePriorities.remove(etarget);
				}
			}
 
		}
		}
		
		synchronized (player.fleets) {
			Set<Fleet> removes=new HashSet<Fleet>();
			for (Fleet fleet : player.fleets) {
				// Only stationary coloniser fleets act. An unowned planet is colonised on the
				// spot; a planet owned by someone else makes the fleet move on; a planet the
				// player owns leaves the fleet idle.
				if (fleet.coloniser
					&&fleet.inTransit==false) {
					if (fleet.planet.owner==null) {
						game.colonisePlanet(fleet.planet, fleet);
					} else if (fleet.planet.owner.equals(player)==false) {

						
						int eprio=0;
						Planet etarget=null;
						// The break takes the first entry with a positive priority in HashMap
						// iteration order, not the highest one.
						for (Planet p : colonisePriorities.keySet()) {
							if (colonisePriorities.get(p)>eprio)  {
								eprio=colonisePriorities.get(p);
								etarget=p;
								break;
							}
						}
						if (etarget!=null) {
							game.moveFleet(fleet, etarget);
							colonisePriorities.remove(etarget);
						}

					}
				}
				// Empty fleets are gathered during iteration and removed afterwards, still inside
				// the lock, so player.fleets is not changed while it is being iterated.
				if (!fleet.hasShips()) {
					removes.add(fleet);
				}
			}
			for (Fleet fleet : removes) game.removeFleet(fleet);
		}

		int colonised=0;
		int total;
		synchronized (game.planets) {
			for (Planet p : game.planets) if (p.owner!=null) colonised++;
			total=game.planets.size();
		}
		
		// Gives the owned share as a percentage. Example: 80 owned of 100 gives 80, so levelOffset
		// becomes 1. With no planets, 0/0f is NaN, every comparison fails and the offset is 0.
		float percent=(colonised)/(total/100f);
		if (percent>=99) levelOffset=3;
		else if (percent>=85) levelOffset=2;
		else if (percent>=70) levelOffset=1;
		else levelOffset=0;

	}

	/**
	 * Returns each item of force once for every copy still lacking. Example: force lists A twice
	 * and one A is present, so one A is returned; a surplus adds nothing. Items present on the
	 * planet count only if the player owns it; the player's fleets at the planet, and all
	 * construction and fabrication queues, count too. Order follows HashMap key order.
	 */
	private List<BuildingOrUnit> findMissing(Planet planet, List<BuildingOrUnit> force) {
		
		List<BuildingOrUnit> result=new ArrayList<BuildingOrUnit>();
		
		Map<BuildingOrUnit,Long> want=new HashMap<BuildingOrUnit,Long>();
		for (BuildingOrUnit bou : force) {
			if (want.get(bou)==null) want.put(bou, 0l);
			want.put(bou, want.get(bou)+1);
		}

		Map<BuildingOrUnit,Long> have=new HashMap<BuildingOrUnit,Long>();
		if (planet.owner!=null&&planet.owner.equals(player)) {
			addMap3(have, planet.buildings);
			addMap2(have, planet.fighters);
			addMap2(have, planet.troops);
			addList(have,planet.currentConstruction);
			addList2(have,planet.currentFabrication);
		}
		
		synchronized (planet.fleets) {
			for (Fleet fleet : planet.fleets) {
				if (fleet.owner.equals(player)) {
					addMap2(have, fleet.ships);
					addMap2(have, fleet.fighters);
					addMap2(have, fleet.troops);
					addList(have,fleet.currentConstruction);
					addList2(have,fleet.currentFabrication);
				}
			}
		}
		
		for (BuildingOrUnit bou : want.keySet()) {
			Long value=have.get(bou);
			if (value==null) value=0l;
			long count=want.get(bou)-value;
			for (long l=0; l<count; l++) result.add(bou);
		}

		return result;
	}

	/**
	 * Adds one per queued entry, so a unit queued twice counts as 2.
	 */
	private void addList2(Map<BuildingOrUnit, Long> map, List<Unit> add) {
		for (Unit bou : add) {
			Long value=map.get(bou);
			if (value==null) value=0l;
			map.put(bou, value+1);	
		}
	}

	private void addList(Map<BuildingOrUnit, Long> map, List<Building> add) {
		for (Building bou : add) {
			Long value=map.get(bou);
			if (value==null) value=0l;
			map.put(bou, value+1);	
		}
	}

	/**
	 * Returns how many complete sets of the usable part of force are present, capped at prio. Only
	 * units passing their requirements check for this planet and player count toward a set, and 0
	 * is returned when none do. Queues are not counted. Example: a set needs {A:2, B:1} and A:5,
	 * B:1 are present, so min(2.5, 1) truncates to 1.
	 */
	private int hasForce(Planet planet, List<Unit> force, int prio) {
		
		int result=0;
		Map<Unit,Long> want=new HashMap<Unit,Long>();
		for (Unit unit : force) if (unit.requirements.check(planet,player)) {
			if (want.get(unit)==null) want.put(unit, 0l);
			want.put(unit, want.get(unit)+1);
		}
		if (want.isEmpty()) {
			result=0;
		} else {

		Map<Unit,Long> have=new HashMap<Unit,Long>();
		if (planet.owner!=null&&planet.owner.equals(player)) {
			addMap(have, planet.fighters);
			addMap(have, planet.troops);
		}
		
		synchronized (planet.fleets) {
			for (Fleet fleet : planet.fleets) {
				if (fleet.owner.equals(player)) {
					addMap(have, fleet.ships);
					addMap(have, fleet.fighters);
					addMap(have, fleet.troops);
				}
			}
		}

		int number=Integer.MAX_VALUE;
		for (Unit unit : want.keySet()) {
			Long count=have.get(unit);
			if (count==null) count=0l;
			// Math.min with a double yields a double, and the int cast truncates, so a partial set
			// is dropped.
			number=(int) Math.min(number,Math.floor(count)/want.get(unit));
		}
		result= Math.min(number,prio);

		}
		return result;

	}

	private void addMap(Map<Unit, Long> map, Map<Unit, Long> add) {
		for (Unit unit : add.keySet()) {
			Long count=map.get(unit);
			if (count==null) count=0l;
			count=count+add.get(unit);
			map.put(unit,count);
		}
	}

	private void addMap2(Map<BuildingOrUnit, Long> map, Map<Unit, Long> add) {
		for (Unit unit : add.keySet()) {
			Long count=map.get(unit);
			if (count==null) count=0l;
			count=count+add.get(unit);
			map.put(unit,count);
		}
	}

	private void addMap3(Map<BuildingOrUnit, Long> map, Map<Building, Long> add) {
		for (Building building : add.keySet()) {
			Long count=map.get(building);
			if (count==null) count=0l;
			count=count+add.get(building);
			map.put(building,count);
		}
	}

	/**
	 * Returns null unless at least prio complete sets exist and some unit passes its requirements
	 * check. Otherwise it creates a new fleet and moves units into it.
	 */
	private Fleet collectFleet(Planet planet, List<Unit> force, int prio) {
		
		Fleet result;
		if (hasForce(planet, force, prio)<prio) {
			result= null;
		} else {
			Map<Unit,Long> want=new HashMap<Unit,Long>();
			for (Unit unit : force) if (unit.requirements.check(planet,player)) {
				if (want.get(unit)==null) want.put(unit, 0l);
				// Each occurrence adds prio, so a unit listed twice with prio 2 asks for 4.
				want.put(unit, want.get(unit)+prio);
			}
			if (want.isEmpty()) {
				result= null;
			} else {

				result=game.addFleet(planet, player);
				// Two passes, each drawing first from the player's other fleets at the planet and
				// then from the planet itself if the player owns it. Each transfer asks for what the
				// new fleet still lacks, so troops without room in the first pass join in the
				// second, once the ships are aboard.
				for (int i=0; i<2; i++) {
					synchronized (planet.fleets) {
						for (Fleet fleet : planet.fleets) {
							if (fleet!=result&&fleet.owner.equals(player)&&notEmpty(lacking(want, result))) {
								game.transferUnits(fleet, result, lacking(want, result));
							}
						}
					}
					if (planet.owner!=null&&planet.owner.equals(player)&&notEmpty(lacking(want, result))) {
						game.transferUnits(planet, result, lacking(want, result));
					}
				}
			}

		}
		return result;
	}

	/**
	 * Each count of want less what the fleet already holds of that unit.
	 */
	private Map<Unit,Long> lacking(Map<Unit,Long> want, Fleet fleet) {
		Map<Unit,Long> have=new HashMap<Unit,Long>();
		addMap(have, fleet.ships);
		addMap(have, fleet.fighters);
		addMap(have, fleet.troops);
		Map<Unit,Long> result=new HashMap<Unit,Long>();
		for (Unit unit : want.keySet()) {
			Long count=have.get(unit);
			if (count==null) count=0l;
			result.put(unit, want.get(unit)-count);
		}
		return result;
	}

	/**
	 * True if any count in the map is still above zero.
	 */
	private boolean notEmpty(Map<Unit, Long> map) {
		boolean found=false;
		for (Unit unit : map.keySet()) {
			if (map.get(unit)>0) {
				found= true;
				break;
			}
		}
		return found;
	}

	/**
	 * Averages priority and level, rounding halves up: (3+2)/2=2.5 gives 3, (1+0)/2=0.5 gives 1,
	 * and (0-1)/2=-0.5 gives 0.
	 */
	private int calcPrio(int prio, int level) {
		
		return Math.round((prio+level)/2f);
		
	}
	
	/**
	 * Weights each type as its level divided by how often it was chosen, increments the winner's
	 * count and returns it. A count of 0 with a positive level gives infinity, so untried types
	 * win first. A level of zero or less gives weight 0. Ties go to offence, then defence. Example
	 * with all levels 2 and offset 0: offence, then defence, then colonise, then offence again on
	 * the 2/1 tie.
	 */
	private Integer getNextFabricationType() {
		
		int result=OFF;
		double dprio=0;
		if (defensivenessLevel+levelOffset>0) dprio=(double)(defensivenessLevel+levelOffset)/(double)fabricationHistoryDefenceCount;
		double oprio=0;
		if (aggressivenessLevel+levelOffset>0) oprio=(double)(aggressivenessLevel+levelOffset)/(double)fabricationHistoryOffenceCount;
		double eprio=0;
		if (expansionistLevel-levelOffset>0) eprio=(double)(expansionistLevel-levelOffset)/(double)fabricationHistoryColoniseCount;
		
		if (oprio>=dprio&&oprio>=eprio) result=OFF;
		else if (dprio>=oprio&&dprio>=eprio) result=DEF;
		else if (eprio>=oprio&&eprio>=dprio) result=EXP;
		else if (expansionistLevel-levelOffset>0) result=EXP;
		if (result==DEF) fabricationHistoryDefenceCount++;
		else if (result==OFF) fabricationHistoryOffenceCount++;
		else fabricationHistoryColoniseCount++;
		return result;
	}

	@Override
	public void save(DataOutputStream out) throws IOException {
	
		out.writeUTF(name);
		if (player==null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeInt(player.getId());
		}

		out.writeInt(research.size());
		for (Technology tech : research) out.writeInt(tech.getId());
		out.writeInt(initial.size());
		for (BuildingOrUnit bou : initial) out.writeInt(bou.getId());

		out.writeInt(defenceForce.size());
		for (Unit unit : defenceForce) out.writeInt(unit.getId());
		out.writeInt(offenceForce.size());
		for (Unit unit : offenceForce) out.writeInt(unit.getId());
		out.writeInt(coloniseForce.size());
		for (Unit unit : coloniseForce) out.writeInt(unit.getId());

		out.writeInt(defensivenessLevel);
		out.writeInt(aggressivenessLevel);
		out.writeInt(expansionistLevel);
		
		out.writeInt(events.size());
		for (Integer key : events.keySet()) {
			out.writeInt(key);
			List<Event> list=events.get(key);
			out.writeInt(list.size());
			// Each event writes itself through its own save.
			for (Event event : list) event.save(out);
		}
		
		
		out.writeInt(defencePriorities.size());
		for (Planet planet : defencePriorities.keySet()) {
			out.writeInt(planet.getId());
			out.writeInt(defencePriorities.get(planet));
		}
		out.writeInt(offencePriorities.size());
		for (Planet planet : offencePriorities.keySet()) {
			out.writeInt(planet.getId());
			out.writeInt(offencePriorities.get(planet));
		}
		out.writeInt(colonisePriorities.size());
		for (Planet planet : colonisePriorities.keySet()) {
			out.writeInt(planet.getId());
			out.writeInt(colonisePriorities.get(planet));
		}
		
		out.writeInt(levelOffset);

		out.writeInt(researchIndex);

		out.writeInt(initialIndex.size());
		for (Planet planet : initialIndex.keySet()) {
			out.writeInt(planet.getId());
			out.writeInt(initialIndex.get(planet));
		}
		out.writeLong(fabricationHistoryDefenceCount);
		out.writeLong(fabricationHistoryOffenceCount);
		out.writeLong(fabricationHistoryColoniseCount);
		out.writeInt(fabricationType.size());
		for (Planet planet : fabricationType.keySet()) {
			out.writeInt(planet.getId());
			out.writeInt(fabricationType.get(planet));
		}
		out.writeInt(fabricationIndex.size());
		for (Planet planet : fabricationIndex.keySet()) {
			out.writeInt(planet.getId());
			out.writeInt(fabricationIndex.get(planet));
		}

	}

	
	@Override
	public void load(DataInputStream in) throws IOException {

		name=in.readUTF();
		if (in.readBoolean()) {
			player=new Player(in.readInt());
		} else {
			player=null;
		}
		
		research.clear();
		int size=in.readInt();
		for (int i=0; i<size; i++) research.add(new Technology(in.readInt()));
		initial.clear();
		int count=in.readInt();
		// Entries are read back as Building objects holding only an id, whatever their kind;
		// finish looks each id up with getBuildingOrUnitById, which decides the real kind.
		for (int i=0; i<count; i++) initial.add(new Building(in.readInt()));
		

		defenceForce.clear();
		count=in.readInt();
		for (int i=0; i<count; i++) defenceForce.add(new Unit(in.readInt()));
		offenceForce.clear();
		count=in.readInt();
		for (int i=0; i<count; i++) offenceForce.add(new Unit(in.readInt()));
		coloniseForce.clear();
		count=in.readInt();
		for (int i=0; i<count; i++) coloniseForce.add(new Unit(in.readInt()));
		
		defensivenessLevel=in.readInt();
		aggressivenessLevel=in.readInt();
		expansionistLevel=in.readInt();
		
		events.clear();
		count = in.readInt();
		for (int i = 0; i <count; i++) {
			Integer key = in.readInt();
			int listSize = in.readInt();
			List<Event> list=new ArrayList<Event>();
			for (int j = 0; j <listSize; j++) {
				// The placeholder id is overwritten by the event's own load.
				Event event=new Event(0);
				event.load(in);
				list.add(event);
			}
			events.put(key, list);
		}
		
		defencePriorities.clear();
		count=in.readInt();
		// Priority and index maps are keyed by id-only Planet objects until finish re-keys them
		// with live planets.
		for (int i=0; i<count; i++) defencePriorities.put(new Planet(in.readInt()), in.readInt());
		offencePriorities.clear();
		count=in.readInt();
		for (int i=0; i<count; i++) offencePriorities.put(new Planet(in.readInt()), in.readInt());
		colonisePriorities.clear();
		count=in.readInt();
		for (int i=0; i<count; i++) colonisePriorities.put(new Planet(in.readInt()), in.readInt());
		
		levelOffset=in.readInt();

		researchIndex=in.readInt();

		initialIndex.clear();
		count=in.readInt();
		for (int i=0; i<count; i++) initialIndex.put(new Planet(in.readInt()), in.readInt());

		fabricationHistoryDefenceCount=in.readLong();
		fabricationHistoryOffenceCount=in.readLong();
		fabricationHistoryColoniseCount=in.readLong();
		fabricationType.clear();
		count=in.readInt();
		for (int i=0; i<count; i++) fabricationType.put(new Planet(in.readInt()), in.readInt());
		fabricationIndex.clear();
		count=in.readInt();
		for (int i=0; i<count; i++) fabricationIndex.put(new Planet(in.readInt()), in.readInt());
		
		
	}


	@Override
	public void finish(Universe universe, Game game) {		
		this.universe=universe;
		this.game=game;

		if (player!=null) {
			player=game.getPlayerById(player.getId());
		}
		for (int i=0; i<research.size(); i++) {
			research.set(i, universe.getTechnologyById(research.get(i).getId()));
		}
		IDPlaceholder.clearNull(research);

		for (int i=0; i<initial.size(); i++) {
			initial.set(i, universe.getBuildingOrUnitById(initial.get(i).getId()));
		}
		IDPlaceholder.clearNull(initial);
		
		for (int i=0; i<defenceForce.size(); i++) {
			defenceForce.set(i, universe.getUnitById(defenceForce.get(i).getId()));
		}
		IDPlaceholder.clearNull(defenceForce);
		for (int i=0; i<offenceForce.size(); i++) {
			offenceForce.set(i, universe.getUnitById(offenceForce.get(i).getId()));
		}
		IDPlaceholder.clearNull(offenceForce);
		for (int i=0; i<coloniseForce.size(); i++) {
			coloniseForce.set(i, universe.getUnitById(coloniseForce.get(i).getId()));
		}
		IDPlaceholder.clearNull(coloniseForce);

		for (Integer key : events.keySet()) {
			for (Event event : events.get(key)) {
				event.finish(universe, game);
			}
		}
		
		// Keys are copied into a list first because the map is written to inside the loop; each
		// entry is removed under its old key and put back under the live planet with the same
		// value.
		List<Planet> list=new ArrayList<Planet>();
		list.addAll(defencePriorities.keySet());
		for (Planet p : list) {
			Integer value=defencePriorities.get(p);
			defencePriorities.remove(p);
			defencePriorities.put(game.getPlanetById(p.getId()), value);
		}
		IDPlaceholder.clearNull(defencePriorities);
		list.clear();
		list.addAll(offencePriorities.keySet());
		for (Planet p : list) {
			Integer value=offencePriorities.get(p);
			offencePriorities.remove(p);
			offencePriorities.put(game.getPlanetById(p.getId()), value);
		}
		IDPlaceholder.clearNull(offencePriorities);
		list.clear();
		list.addAll(colonisePriorities.keySet());
		for (Planet p : list) {
			Integer value=colonisePriorities.get(p);
			colonisePriorities.remove(p);
			colonisePriorities.put(game.getPlanetById(p.getId()), value);
		}
		IDPlaceholder.clearNull(colonisePriorities);
		list.clear();
		list.addAll(initialIndex.keySet());
		for (Planet p : list) {
			Integer value=initialIndex.get(p);
			initialIndex.remove(p);
			initialIndex.put(game.getPlanetById(p.getId()), value);
		}
		IDPlaceholder.clearNull(initialIndex);
		list.clear();
		list.addAll(fabricationType.keySet());
		for (Planet p : list) {
			Integer value=fabricationType.get(p);
			fabricationType.remove(p);
			fabricationType.put(game.getPlanetById(p.getId()), value);
		}
		IDPlaceholder.clearNull(fabricationType);
		list.clear();
		list.addAll(fabricationIndex.keySet());
		for (Planet p : list) {
			Integer value=fabricationIndex.get(p);
			fabricationIndex.remove(p);
			fabricationIndex.put(game.getPlanetById(p.getId()), value);
		}
		IDPlaceholder.clearNull(fabricationIndex);

	}

	@Override
	public String toString() {
		return name;
	}
}
