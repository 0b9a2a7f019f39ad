/*
 * Tracks one player's building and unit counts (built, lost, destroyed), researched technologies
 * and planets (colonised, lost, conquered), and turns them into a score and a text report.
 * Serialization is two-phase: load fills the collections with bare placeholders that carry only an
 * id, and finish then swaps each one for the real object from the Universe or Game. The transient
 * game, universe and player references are never written by save. getDetails needs game and player
 * to be set beforehand; finish sets game and universe, but player only comes from setPlayer.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.utils.io.IDPlaceholder;
import net.obvitro.utils.io.Permeable;

/**
 * This class handles the game statistics
 *
 */
public class Statistics implements Permeable {

	/**
	 * Each value is a running count per building or unit type; the same keys are used by count,
	 * getDetailsBoU and getScore.
	 */
	protected Map<BuildingOrUnit,Long> bouBuilt = new HashMap<BuildingOrUnit,Long>();
	protected Map<BuildingOrUnit,Long> bouLost = new HashMap<BuildingOrUnit,Long>();
	protected Map<BuildingOrUnit,Long> bouDestroyed = new HashMap<BuildingOrUnit,Long>();
	protected List<Technology> researched = new ArrayList<Technology>();
	protected List<Planet> planetColonised = new ArrayList<Planet>();
	protected List<Planet> planetLost = new ArrayList<Planet>();
	protected List<Planet> planetConquered = new ArrayList<Planet>();
	
	/**
	 * These are not part of the saved stream and have to be supplied again through finish or the
	 * setters after a load.
	 */
	protected transient Game game;
	protected transient Universe universe;
	protected transient Player player;
	
	public Statistics(Universe universe) {
		this.universe = universe;
	}
	
	public Universe getUniverse() {
		return universe;
	}

	public void setUniverse(Universe universe) {
		this.universe = universe;
	}

	public Game getGame() {
		return game;
	}

	public void setGame(Game game) {
		this.game = game;
	}
	
	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	/**
	 * Builds the report in a fixed order: this player's score first, then every other active
	 * player, then every defeated player, then the three building/unit sections, the three planet
	 * sections and the researched technologies. The equals checks keep this player from being
	 * listed twice. It needs game and player to be non-null.
	 */
	public String getDetails(long time) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("$+" + player.getName() + ":$ " + getScore(time) + "\n");
		
		for (Player p : game.getPlayers()) {
			if (!p.equals(player))
				builder.append(p.getName() + ": " + p.statistics.getScore(time) + "\n");
		}
		
		for (Player p : game.getDefeatedPlayers()) {
			if (!p.equals(player))
				builder.append(p.getName() + ": " + p.statistics.getScore(time) + "\n");
		}
		
		builder.append("\n$*" + universe.text.get("STT_BUILDINGS_UNITS") + ":$\n");
		builder.append("- $g" + Long.toString(count(bouBuilt)) + " " + universe.text.get("STT_BUILT") + ":$\n");
		getDetailsBoU(builder,bouBuilt);
		builder.append("- $b" + Long.toString(count(bouDestroyed)) + " " + universe.text.get("STT_DESTROYED") + ":$\n");
		getDetailsBoU(builder,bouDestroyed);
		builder.append("- $r" + Long.toString(count(bouLost)) + " " + universe.text.get("STT_LOST")+ ":$\n");
		getDetailsBoU(builder,bouLost);
		
		builder.append("\n$*" + universe.text.get("STT_PLANETS") + ":$\n");		
		builder.append("- $g" + Integer.toString(planetColonised.size()) + " " + universe.text.get("STT_COLONISED") + ":$\n");
		getDetailsPlanets(builder,planetColonised);
		builder.append("- $b" + Integer.toString(planetConquered.size()) + " " + universe.text.get("STT_CONQUERED") + ":$\n");
		getDetailsPlanets(builder,planetConquered);
		builder.append("- $r" + Integer.toString(planetLost.size()) + " " + universe.text.get("STT_LOST") + ":$\n");
		getDetailsPlanets(builder,planetLost);

		builder.append("\n$*" + universe.text.get("STT_TECHNOLOGIES") + ":$\n");
		for (Technology tech : researched) {
			builder.append("- " + tech.getName().getValue() + "\n");
		}
		
		return builder.toString();
	}
	
	/**
	 * Adds up all counts in the map, skipping null values; an empty map gives 0.
	 */
	private long count(Map<BuildingOrUnit,Long> map) {
		long result = 0;
		for (BuildingOrUnit bou : map.keySet()) {
			if (map.get(bou) != null) {
				result += map.get(bou);
			}
		}
		return result;
	}
	
	private void getDetailsPlanets(StringBuilder builder, List<Planet> list) {
		for (Planet planet : list) {
			builder.append("    " + planet.getName() + "\n");
		}
	}
	
	/**
	 * Walks the universe's full list rather than the map, so lines follow universe order, and
	 * types with a null or zero count are left out.
	 */
	private void getDetailsBoU(StringBuilder builder, Map<BuildingOrUnit,Long> map) {
		for (BuildingOrUnit bou : universe.getBuildingOrUnits()) {
			if (map.get(bou) != null && map.get(bou) > 0) {
				builder.append("     " + Long.toString(map.get(bou)) + "x " + bou.getName().getValue() + "\n");
			}
		}
	}
	
	/**
	 * Built and destroyed entries add the summed cost of their type times the count, and lost
	 * entries subtract it. Each researched technology adds ten times its summed cost, each
	 * colonised or conquered planet adds 10000, each lost planet subtracts 10000, and 100 is taken
	 * off per unit of time. Example: 2 built units costing 100+50 give 300, one tech costing 200
	 * gives 2000, one colonised planet gives 10000 and time 30 gives -3000, for a total of 9300.
	 * The number is returned inside a labelled string, not as a value.
	 */
	public String getScore(long time) {
		long result = 0;
		for (BuildingOrUnit bou : bouBuilt.keySet()) {
			result += getScore(bou.getCost())*bouBuilt.get(bou);
		}
		for (BuildingOrUnit bou : bouLost.keySet()) {
			result -= getScore(bou.getCost())*bouLost.get(bou);
		}
		for (BuildingOrUnit bou : bouDestroyed.keySet()) {
			result += getScore(bou.getCost())*bouDestroyed.get(bou);
		}
		for (Technology tech : researched) {
			result += getScore(tech.getCost())*10;
		}
		result += planetColonised.size()*10000;
		result -= planetLost.size()*10000;
		result += planetConquered.size()*10000;
		result -= 100*time;
		return "$+" + universe.text.get("STT_TOTAL_SCORE") + ": " + Long.toString(result) + "$";
	}
	
	/**
	 * Only keys that appear in universe.resources.getAllIds() are counted; any other key in the
	 * cost map is ignored, and missing resources add nothing.
	 */
	private Long getScore(Map<String,Long> cost) {
		long result = 0;
		for (String rid : universe.resources.getAllIds()) {
			Long value = cost.get(rid);
			if (value != null) 
				result += value;
		}
		return result;
	}	
	
	/**
	 * These accessors hand out the live collections, so callers that update the statistics change
	 * this object directly.
	 */
	public Map<BuildingOrUnit, Long> getBouBuilt() {
		return bouBuilt;
	}

	public Map<BuildingOrUnit, Long> getBouLost() {
		return bouLost;
	}
	
	public Map<BuildingOrUnit, Long> getBouDestroyed() {
		return bouDestroyed;
	}
	
	public List<Technology> getResearched() {
		return researched;
	}

	public List<Planet> getPlanetColonised() {
		return planetColonised;
	}

	public List<Planet> getPlanetLost() {
		return planetLost;
	}

	public List<Planet> getPlanetConquered() {
		return planetConquered;
	}

	/**
	 * Each map is written as an int entry count followed by id/count pairs, and each list as an
	 * int size followed by ids. The section order must match load exactly.
	 */
	@Override
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(bouBuilt.size());
		for (BuildingOrUnit bou : bouBuilt.keySet()) {
			out.writeInt(bou.getId());
			out.writeLong(bouBuilt.get(bou));
		}
		
		out.writeInt(bouLost.size());
		for (BuildingOrUnit bou : bouLost.keySet()) {
			out.writeInt(bou.getId());
			out.writeLong(bouLost.get(bou));
		}
		
		out.writeInt(bouDestroyed.size());
		for (BuildingOrUnit bou : bouDestroyed.keySet()) {
			out.writeInt(bou.getId());
			out.writeLong(bouDestroyed.get(bou));
		}
		
		out.writeInt(researched.size());
		for (Technology tech : researched) {
			out.writeInt(tech.getId());
		}
		
		out.writeInt(planetColonised.size());
		for (Planet planet : planetColonised) {
			out.writeInt(planet.getId());
		}
		
		out.writeInt(planetLost.size());
		for (Planet planet : planetLost) {
			out.writeInt(planet.getId());
		}
		
		out.writeInt(planetConquered.size());
		for (Planet planet : planetConquered) {
			out.writeInt(planet.getId());
		}

	}
	
	/**
	 * Clears each collection before reading, so a load replaces the old content instead of adding
	 * to it. Every building or unit id is wrapped in a Building placeholder and every technology
	 * or planet id in a bare object. These placeholders are only useful for their getId and must
	 * be resolved by finish before use.
	 */
	@Override
	public void load(DataInputStream in) throws IOException {
		bouBuilt.clear();
		int size = in.readInt();
		for (int i=0 ; i<size ; i++) {
			BuildingOrUnit bou = new Building(in.readInt());
			bouBuilt.put(bou, in.readLong());
		}

		bouLost.clear();
		size = in.readInt();
		for (int i=0 ; i<size ; i++) {
			BuildingOrUnit bou = new Building(in.readInt());
			bouLost.put(bou, in.readLong());
		}

		bouDestroyed.clear();
		size = in.readInt();
		for (int i=0 ; i<size ; i++) {
			BuildingOrUnit bou = new Building(in.readInt());
			bouDestroyed.put(bou, in.readLong());
		}
		
		researched.clear();
		size = in.readInt();
		for (int i=0 ; i<size ; i++) {
			researched.add(new Technology(in.readInt()));
		}
		
		planetColonised.clear();
		size = in.readInt();
		for (int i=0 ; i<size ; i++) {
			planetColonised.add(new Planet(in.readInt()));
		}
		
		planetLost.clear();
		size = in.readInt();
		for (int i=0 ; i<size ; i++) {
			planetLost.add(new Planet(in.readInt()));
		}
		
		planetConquered.clear();
		size = in.readInt();
		for (int i=0 ; i<size ; i++) {
			planetConquered.add(new Planet(in.readInt()));
		}

	}

	/**
	 * Must run after load. Keys are first copied into a separate list so the map can be changed
	 * while looping over them. Each placeholder key is then removed and put back under the object
	 * the universe returns for its id, keeping the count.
	 */
	@Override
	public void finish(Universe universe, Game game) {
		this.universe = universe;
		this.game = game;
		
		List<Identifiable> list = new ArrayList<Identifiable>();
		list.addAll(bouBuilt.keySet());
		for (Identifiable id : list){
			Long l = bouBuilt.get(id);
			bouBuilt.remove(id);
			bouBuilt.put(universe.getBuildingOrUnitById(id.getId()), l);
		}
		// An id that no longer resolves leaves a null key behind, and that map is then handed to
		// IDPlaceholder.clearNull.
		IDPlaceholder.clearNull(bouBuilt);

		list.clear();
		list.addAll(bouLost.keySet());
		for (Identifiable id : list){
			Long l = bouLost.get(id);
			bouLost.remove(id);
			bouLost.put(universe.getBuildingOrUnitById(id.getId()), l);
		}
		IDPlaceholder.clearNull(bouLost);
		
		list.clear();
		list.addAll(bouDestroyed.keySet());
		for (Identifiable id : list){
			Long l = bouDestroyed.get(id);
			bouDestroyed.remove(id);
			bouDestroyed.put(universe.getBuildingOrUnitById(id.getId()), l);
		}
		IDPlaceholder.clearNull(bouDestroyed);
		
		// Lists are resolved in place by index, which keeps their order; technologies come from
		// the Universe, planets from the Game.
		for (int i=0 ; i<researched.size() ; i++){
			researched.set(i, universe.getTechnologyById(researched.get(i).getId()));
		}
		IDPlaceholder.clearNull(researched);
		
		for (int i=0 ; i<planetColonised.size() ; i++){
			planetColonised.set(i, game.getPlanetById(planetColonised.get(i).getId()));
		}
		IDPlaceholder.clearNull(planetColonised);

		for (int i=0 ; i<planetLost.size() ; i++){
			planetLost.set(i, game.getPlanetById(planetLost.get(i).getId()));
		}
		IDPlaceholder.clearNull(planetLost);

		for (int i=0 ; i<planetConquered.size() ; i++){
			planetConquered.set(i, game.getPlanetById(planetConquered.get(i).getId()));
		}
		IDPlaceholder.clearNull(planetConquered);
		
	}

}
