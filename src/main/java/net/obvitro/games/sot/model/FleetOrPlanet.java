/*
 * Holds the state shared by fleets and planets: an id-based identity, a name, an owner, queues of
 * buildings and units in progress with their progress and duration values, fighter and troop
 * stocks with capacities, per-resource production, and lists and counts of buildings or units.
 * save writes every field to a binary stream in a fixed order, and load reads them back in that
 * same order, rebuilding each reference as a bare object that carries only an id. finish must run
 * after load to swap each of those for the matching object from the Universe or Game, so a loaded
 * instance is incomplete until then.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.utils.io.IDPlaceholder;
import net.obvitro.utils.io.Permeable;

public abstract class FleetOrPlanet implements Identifiable, Permeable {
	protected int id;
	protected String name = "";
	/**
	 * Transient only affects Java's built-in serialization; save and load still write this and the
	 * other transient fields explicitly.
	 */
	protected transient Player owner;
	/**
	 * The building queue and its two Long lists are saved and loaded as three separate
	 * length-prefixed sequences, and nothing here ties their sizes together.
	 */
	protected transient List<Building> currentConstruction = new ArrayList<>();
	protected List<Long> currentConstructionProgress = new ArrayList<>();
	protected List<Long> currentConstructionDuration = new ArrayList<>();
	protected transient List<Unit> currentFabrication = new ArrayList<>();
	protected List<Long> currentFabricationProgress = new ArrayList<>();
	protected List<Long> currentFabricationDuration = new ArrayList<>();
	protected long fighterCapacity, troopCapacity;
	/**
	 * Each map goes from a unit type to how many of it are present; countFighters and countTroops
	 * sum these values.
	 */
	protected transient Map<Unit, Long> fighters = new HashMap<>(), troops = new HashMap<>();
	protected Map<String, Long> production = new HashMap<>();
	protected transient List<Building> construction = new ArrayList<>();
	protected transient List<Unit> fabrication = new ArrayList<>();
	/**
	 * After load, constructionBoUs holds Building objects and fabricationBoUs holds Unit objects
	 * made from ids, until finish resolves them through getBuildingOrUnitById.
	 */
	protected transient List<BuildingOrUnit> constructionBoUs = new ArrayList<>(),
			fabricationBoUs = new ArrayList<>();
	protected transient Map<BuildingOrUnit, Long> constructionBoUCount = new HashMap<>(),
			fabricationBoUCount = new HashMap<>();
	
	/**
	 * Takes a given id rather than drawing one from the Universe, for instances whose id is
	 * already known.
	 */
	public FleetOrPlanet(int id) {
		this.id = id;
	}
	
	/**
	 * Takes its id from universe.getUniqueId(), the path for newly created instances.
	 */
	public FleetOrPlanet(Universe universe) {
		id = universe.getUniqueId();
	}
	
	public abstract boolean isFleet();
	
	public abstract boolean isPlanet();
	
	public String getName() {
		return name;
	}
	
	@Override
	public String getName(String lang) {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Player getOwner() {
		return owner;
	}
	
	public void setOwner(Player owner) {
		this.owner = owner;
	}
	
	/**
	 * Returns a read-only view, not a copy: later changes to the list show through it, and the
	 * lock is held only while the view is made.
	 */
	public List<Building> getCurrentConstruction() {
		synchronized (currentConstruction) {
			return Collections.unmodifiableList(currentConstruction);
		}
	}
	
	public List<Long> getCurrentConstructionProgress() {
		synchronized (currentConstructionProgress) {
			return Collections.unmodifiableList(currentConstructionProgress);
		}
	}
	
	public List<Long> getCurrentConstructionDuration() {
		synchronized (currentConstructionDuration) {
			return Collections.unmodifiableList(currentConstructionDuration);
		}
	}
	
	public List<Unit> getCurrentFabrication() {
		synchronized (currentFabrication) {
			return Collections.unmodifiableList(currentFabrication);
		}
	}
	
	public List<Long> getCurrentFabricationProgress() {
		synchronized (currentFabricationProgress) {
			return Collections.unmodifiableList(currentFabricationProgress);
		}
	}
	
	public List<Long> getCurrentFabricationDuration() {
		synchronized (currentFabricationDuration) {
			return Collections.unmodifiableList(currentFabricationDuration);
		}
	}
	
	public long getFighterCapacity() {
		return fighterCapacity;
	}
	
	public void setFighterCapacity(long fighterCapacity) {
		this.fighterCapacity = fighterCapacity;
	}
	
	public long getTroopCapacity() {
		return troopCapacity;
	}
	
	public void setTroopCapacity(long troopCapacity) {
		this.troopCapacity = troopCapacity;
	}
	
	/**
	 * Unlike the list getters, this hands back the live map itself, so callers can change fighter
	 * counts directly.
	 */
	public Map<Unit, Long> getFighters() {
		synchronized (fighters) {
			return fighters;
		}
	}
	
	public Map<Unit, Long> getTroops() {
		synchronized (troops) {
			return troops;
		}
	}
	
	public Map<String, Long> getProduction() {
		synchronized (production) {
			return Collections.unmodifiableMap(production);
		}
	}
	
	public List<Building> getConstruction() {
		synchronized (construction) {
			return Collections.unmodifiableList(construction);
		}
	}
	
	public List<Unit> getFabrication() {
		synchronized (fabrication) {
			return Collections.unmodifiableList(fabrication);
		}
	}
	
	/**
	 * This and the next three getters return the live collections, which callers may modify.
	 */
	public List<BuildingOrUnit> getConstructionBoUs() {
		return constructionBoUs;
	}

	public List<BuildingOrUnit> getFabricationBoUs() {
		return fabricationBoUs;
	}

	public Map<BuildingOrUnit, Long> getConstructionBoUCount() {
		return constructionBoUCount;
	}

	public Map<BuildingOrUnit, Long> getFabricationBoUCount() {
		return fabricationBoUCount;
	}

	/**
	 * Casts without checking; calling it on a planet throws ClassCastException, so test isFleet
	 * first.
	 */
	public Fleet asFleet() {
		return (Fleet) this;
	}
	
	public Planet asPlanet() {
		return (Planet) this;
	}
	
	/**
	 * Sums the per-unit counts under the map's lock, casting each long to int before adding.
	 * Example: two unit types holding 3 and 5 give 8; an empty map gives 0.
	 */
	public int countFighters() {
		int count = 0;
		synchronized (fighters) {
			for (Unit u : fighters.keySet())
				count += (int) fighters.get(u).longValue();
			return count;
		}
	}
	
	public int countTroops() {
		int count = 0;
		synchronized (troops) {
			for (Unit u : troops.keySet())
				count += (int) troops.get(u).longValue();
			return count;
		}
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Hash and equality depend only on the id, so an instance must not change id while stored in a
	 * hash collection, and load overwrites it.
	 */
	@Override
	public int hashCode() {
		return getId();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a Fleet and a Planet with the same id are never equal.
		if (getClass() != obj.getClass())
			return false;
		Identifiable other = (Identifiable) obj;
		if (getId() != other.getId())
			return false;
		return true;
	}

	@Override
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeUTF(name);
		// A boolean flag precedes the owner id so that a missing owner round-trips as null.
		if (owner == null)
			out.writeBoolean(false);
		else {
			out.writeBoolean(true);
			out.writeInt(owner.getId());
		}
		// Every collection is written as an int count followed by its entries; map entries are
		// written as the key's id, then its long value.
		out.writeInt(currentConstruction.size());
		for (Building build : currentConstruction)
			out.writeInt(build.getId());
		out.writeInt(currentConstructionProgress.size());
		for (long l : currentConstructionProgress)
			out.writeLong(l);
		out.writeInt(currentConstructionDuration.size());
		for (long l : currentConstructionDuration)
			out.writeLong(l);
		out.writeInt(currentFabrication.size());
		for (Unit unit : currentFabrication)
			out.writeInt(unit.getId());
		out.writeInt(currentFabricationProgress.size());
		for (long l : currentFabricationProgress)
			out.writeLong(l);
		out.writeInt(currentFabricationDuration.size());
		for (long l : currentFabricationDuration)
			out.writeLong(l);
		out.writeLong(fighterCapacity);
		out.writeInt(fighters.size());
		for (Unit unit : fighters.keySet()) {
			out.writeInt(unit.getId());
			out.writeLong(fighters.get(unit));
		}
		out.writeLong(troopCapacity);
		out.writeInt(troops.size());
		for (Unit unit : troops.keySet()) {
			out.writeInt(unit.getId());
			out.writeLong(troops.get(unit));
		}
		// Production keys are resource names, written as UTF strings rather than ids.
		out.writeInt(production.size());
		for (String res : production.keySet()) {
			out.writeUTF(res);
			out.writeLong(production.get(res));
		}
		out.writeInt(construction.size());
		for (Building build : construction)
			out.writeInt(build.getId());
		out.writeInt(fabrication.size());
		for (Unit unit : fabrication)
			out.writeInt(unit.getId());
		out.writeInt(constructionBoUs.size());
		for (BuildingOrUnit bou : constructionBoUs)
			out.writeInt(bou.getId());
		out.writeInt(fabricationBoUs.size());
		for (BuildingOrUnit bou : fabricationBoUs)
			out.writeInt(bou.getId());
		out.writeInt(constructionBoUCount.size());
		for (BuildingOrUnit bou : constructionBoUCount.keySet()) {
			out.writeInt(bou.getId());
			out.writeLong(constructionBoUCount.get(bou));
		}
		out.writeInt(fabricationBoUCount.size());
		for (BuildingOrUnit bou : fabricationBoUCount.keySet()) {
			out.writeInt(bou.getId());
			out.writeLong(fabricationBoUCount.get(bou));
		}
	}

	@Override
	public void load(DataInputStream in) throws IOException {
		id = in.readInt();
		name = in.readUTF();
		if (in.readBoolean())
			owner = new Player(in.readInt());
		else
			owner = null;
		currentConstruction.clear();
		int size = in.readInt();
		for (int i=0;i<size;i++)
			currentConstruction.add(new Building(in.readInt()));
		currentConstructionProgress.clear();
		size = in.readInt();
		for (int i=0;i<size;i++)
			currentConstructionProgress.add(in.readLong());
		currentConstructionDuration.clear();
		size = in.readInt();
		for (int i=0;i<size;i++)
			currentConstructionDuration.add(in.readLong());
		currentFabrication.clear();
		size = in.readInt();
		for (int i=0;i<size;i++)
			currentFabrication.add(new Unit(in.readInt()));
		currentFabricationProgress.clear();
		size = in.readInt();
		for (int i=0;i<size;i++)
			currentFabricationProgress.add(in.readLong());
		currentFabricationDuration.clear();
		size = in.readInt();
		for (int i=0;i<size;i++)
			currentFabricationDuration.add(in.readLong());
		fighterCapacity = in.readLong();
		fighters.clear();
		size = in.readInt();
		for (int i=0;i<size;i++) {
			Unit unit = new Unit(in.readInt());
			fighters.put(unit, in.readLong());
		}
		troopCapacity = in.readLong();
		troops.clear();
		size = in.readInt();
		for (int i=0;i<size;i++) {
			Unit unit = new Unit(in.readInt());
			troops.put(unit, in.readLong());
		}
		production.clear();
		size = in.readInt();
		for (int i=0;i<size;i++) {
			String res = in.readUTF();
			production.put(res, in.readLong());
		}
		construction.clear();
		size = in.readInt();
		for (int i=0;i<size;i++)
			construction.add(new Building(in.readInt()));
		fabrication.clear();
		size = in.readInt();
		for (int i=0;i<size;i++)
			fabrication.add(new Unit(in.readInt()));
		constructionBoUs.clear();
		size = in.readInt();
		// Entries of constructionBoUs and constructionBoUCount are rebuilt as Building objects,
		// and the fabrication ones as Unit objects; finish looks them up through
		// getBuildingOrUnitById using only the id.
		for (int i=0;i<size;i++)
			constructionBoUs.add(new Building(in.readInt()));
		fabricationBoUs.clear();
		size = in.readInt();
		for (int i=0;i<size;i++)
			fabricationBoUs.add(new Unit(in.readInt()));
		constructionBoUCount.clear();
		size = in.readInt();
		for (int i=0;i<size;i++) {
			BuildingOrUnit bou = new Building(in.readInt());
			constructionBoUCount.put(bou, in.readLong());
		}
		fabricationBoUCount.clear();
		size = in.readInt();
		for (int i=0;i<size;i++) {
			BuildingOrUnit bou = new Unit(in.readInt());
			fabricationBoUCount.put(bou, in.readLong());
		}
	}

	@Override
	public void finish(Universe universe, Game game) {
		if (owner != null)
			owner = game.getPlayerById(owner.getId());
		// Lists are rewritten in place by index, so their order and size stay fixed during the
		// loop.
		for (int i=0;i<currentConstruction.size();i++)
			currentConstruction.set(i, universe.getBuildingById(currentConstruction.get(i).getId()));
		IDPlaceholder.clearNull(currentConstruction);
		for (int i=0;i<currentFabrication.size();i++)
			currentFabrication.set(i, universe.getUnitById(currentFabrication.get(i).getId()));
		IDPlaceholder.clearNull(currentFabrication);
		// Keys are copied out first, because changing a HashMap while iterating its keySet would
		// throw ConcurrentModificationException.
		List<Identifiable> list = new ArrayList<>();
		list.addAll(fighters.keySet());
		for (Identifiable id : list) {
			Long l = fighters.get(id);
			// Removing before putting matters: HashMap.put on a key equal to one already present
			// keeps the old key object and replaces only the value, so the id-only key could
			// otherwise stay in the map.
			fighters.remove(id);
			fighters.put(universe.getUnitById(id.getId()), l);
		}
		IDPlaceholder.clearNull(fighters);
		list.clear();
		list.addAll(troops.keySet());
		for (Identifiable id : list) {
			Long l = troops.get(id);
			troops.remove(id);
			troops.put(universe.getUnitById(id.getId()), l);
		}
		IDPlaceholder.clearNull(troops);
		for (int i=0;i<construction.size();i++)
			construction.set(i, universe.getBuildingById(construction.get(i).getId()));
		IDPlaceholder.clearNull(construction);
		for (int i=0;i<fabrication.size();i++)
			fabrication.set(i, universe.getUnitById(fabrication.get(i).getId()));
		IDPlaceholder.clearNull(fabrication);
		for (int i=0;i<constructionBoUs.size();i++)
			constructionBoUs.set(i, universe.getBuildingOrUnitById(constructionBoUs.get(i).getId()));
		IDPlaceholder.clearNull(constructionBoUs);
		for (int i=0;i<fabricationBoUs.size();i++)
			fabricationBoUs.set(i, universe.getBuildingOrUnitById(fabricationBoUs.get(i).getId()));
		IDPlaceholder.clearNull(fabricationBoUs);
		list.clear();
		list.addAll(constructionBoUCount.keySet());
		for (Identifiable id : list) {
			Long l = constructionBoUCount.get(id);
			constructionBoUCount.remove(id);
			constructionBoUCount.put(universe.getBuildingOrUnitById(id.getId()), l);
		}
		IDPlaceholder.clearNull(constructionBoUCount);
		list.clear();
		list.addAll(fabricationBoUCount.keySet());
		for (Identifiable id : list) {
			Long l = fabricationBoUCount.get(id);
			fabricationBoUCount.remove(id);
			fabricationBoUCount.put(universe.getBuildingOrUnitById(id.getId()), l);
		}
		IDPlaceholder.clearNull(fabricationBoUCount);
	}
}
