/*
 * Fleet is a FleetOrPlanet that carries unit counts, drive speeds and fuel consumption figures,
 * flags for transit, warp, hyperspace and colonising, and the planet it is at. Queries over other
 * fleets read the planet's fleet list while holding its lock. Persistence runs in three steps:
 * save writes the superclass data and then this class's fields, load reads them back in the same
 * order, and finish swaps the id-only Planet and Unit objects created by load for the game's and
 * universe's real ones.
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

public class Fleet extends FleetOrPlanet {

	/**
	 * Maps each unit kind to how many of it the fleet holds; a kind can stay in the map with a
	 * count of zero.
	 */
	protected Map<Unit, Long> ships = new HashMap<Unit, Long>();
	protected boolean inTransit;
	protected int maxSublightDriveSpeed;
	protected int maxFTLDriveSpeed;
	protected double avgSublightDriveConsumption;
	protected double avgFTLDriveConsumption;
	protected boolean usingWarpDrive;
	protected boolean usingHyperspaceDrive;
	protected boolean coloniser;
	
	/**
	 * Although marked transient, save still writes the planet's id explicitly and load rebuilds
	 * it.
	 */
	protected transient Planet planet;
	
	public Fleet(int id) {
		super(id);
	}

	public Fleet(Universe universe) {
		super(universe);
	}

	public Planet getPlanet() {
		return planet;
	}

	public void setPlanet(Planet planet) {
		this.planet = planet;
	}

	public Map<Unit, Long> getShips() {
		// The live map is returned, so edits by callers change this fleet's contents and what save
		// writes.
		synchronized(ships) {
			return ships;
		}
	}
	
	/**
	 * True only if at least one unit kind has a positive count; an empty map or all-zero counts
	 * give false.
	 */
	public boolean hasShips() {
		synchronized(ships) {
			for(Unit unit : ships.keySet())
				if(ships.get(unit) > 0)
					return true;
			return false;
		}
	}

	public boolean isInTransit() {
		return inTransit;
	}

	public void setInTransit(boolean inTransit) {
		this.inTransit = inTransit;
	}
	
	public int getMaxSublightDriveSpeed() {
		return maxSublightDriveSpeed;
	}

	public void setMaxSublightDriveSpeed(int maxSublightDriveSpeed) {
		this.maxSublightDriveSpeed = maxSublightDriveSpeed;
	}

	public int getMaxFTLDriveSpeed() {
		return maxFTLDriveSpeed;
	}

	public void setMaxFTLDriveSpeed(int maxFTLDriveSpeed) {
		this.maxFTLDriveSpeed = maxFTLDriveSpeed;
	}
	
	public double getAvgSublightDriveConsumption() {
		return avgSublightDriveConsumption;
	}

	public void setAvgSublightDriveConsumption(double avgSublightDriveConsumption) {
		this.avgSublightDriveConsumption = avgSublightDriveConsumption;
	}

	public double getAvgFTLDriveConsumption() {
		return avgFTLDriveConsumption;
	}

	public void setAvgFTLDriveConsumption(double avgFTLDriveConsumption) {
		this.avgFTLDriveConsumption = avgFTLDriveConsumption;
	}

	public boolean isUsingWarpDrive() {
		return usingWarpDrive;
	}

	public void setUsingWarpDrive(boolean usingWarpDrive) {
		this.usingWarpDrive = usingWarpDrive;
	}

	public boolean isUsingHyperspaceDrive() {
		return usingHyperspaceDrive;
	}

	public void setUsingHyperspaceDrive(boolean usingHyperspaceDrive) {
		this.usingHyperspaceDrive = usingHyperspaceDrive;
	}

	public boolean isColoniser() {
		return coloniser;
	}

	public void setColoniser(boolean coloniser) {
		this.coloniser = coloniser;
	}

	@Override
	public boolean isFleet() {
		return true;
	}

	@Override
	public boolean isPlanet() {
		return false;
	}
	
	/**
	 * Fleets at the same planet that belong to the player, are not in transit and are not this
	 * fleet. planet must be set, otherwise planet.fleets throws a NullPointerException; the same
	 * holds for the three methods below.
	 */
	public List<Fleet> getAlliedFleets(Player player) {
		List<Fleet> result = new ArrayList<Fleet>();
		synchronized(planet.fleets) {
			for(Fleet f : planet.fleets)
				if(f.owner.equals(player) && !f.inTransit && !f.equals(this))
					result.add(f);
			return result;
		}
	}
	
	public int countAlliedFleets(Player player) {
		int result = 0;
		synchronized(planet.fleets) {
			for(Fleet f : planet.fleets)
				if(f.owner.equals(player) && !f.inTransit && !f.equals(this))
					result++;
			return result;
		}
	}
	
	/**
	 * Unlike the allied query, this fleet is not excluded, so it is counted as hostile when its
	 * own owner differs from player.
	 */
	public List<Fleet> getHostileFleets(Player player) {
		List<Fleet> result = new ArrayList<Fleet>();
		synchronized(planet.fleets) {
			for(Fleet f : planet.fleets)
				if(!f.owner.equals(player) && !f.inTransit)
					result.add(f);
			return result;
		}
	}
	
	public int countHostileFleets(Player player) {
		int result = 0;
		synchronized(planet.fleets) {
			for(Fleet f : planet.fleets)
				if(!f.owner.equals(player) && !f.inTransit)
					result++;
			return result;
		}
	}

	@Override
	public void save(DataOutputStream out) throws IOException {
		super.save(out);
		// A boolean flag comes before the id so that load can tell a missing planet from a present
		// one.
		if(planet == null)
			out.writeBoolean(false);
		else {
			out.writeBoolean(true);
			out.writeInt(planet.getId());
		}
		out.writeInt(ships.size());
		// Each entry is written as a unit id followed by its count; load reads the pairs back in
		// that shape.
		for(Unit unit : ships.keySet()) {
			out.writeInt(unit.getId());
			out.writeLong(ships.get(unit));
		}
		out.writeBoolean(inTransit);
		out.writeInt(maxSublightDriveSpeed);
		out.writeInt(maxFTLDriveSpeed);
		out.writeDouble(avgSublightDriveConsumption);
		out.writeDouble(avgFTLDriveConsumption);
		out.writeBoolean(usingWarpDrive);
		out.writeBoolean(usingHyperspaceDrive);
		out.writeBoolean(coloniser);
	}

	@Override
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		// Only the id is kept until finish replaces it with the game's planet of that id.
		if(in.readBoolean())
			planet = new Planet(in.readInt());
		else
			planet = null;
		int size = in.readInt();
		ships.clear();
		for(int i = 0; i < size; i++) {
			// Units are keyed by fresh objects holding just the id; finish rebuilds the map with
			// the universe's units.
			Unit unit = new Unit(in.readInt());
			ships.put(unit, in.readLong());
		}
		inTransit = in.readBoolean();
		maxSublightDriveSpeed = in.readInt();
		maxFTLDriveSpeed = in.readInt();
		avgSublightDriveConsumption = in.readDouble();
		avgFTLDriveConsumption = in.readDouble();
		usingWarpDrive = in.readBoolean();
		usingHyperspaceDrive = in.readBoolean();
		coloniser = in.readBoolean();
	}

	@Override
	public void finish(Universe universe, Game game) {
		super.finish(universe, game);
		if(planet != null)
			planet = game.getPlanetById(planet.getId());
		// The keys are copied into a separate list first because removing and re-adding entries
		// while iterating the keySet itself would throw ConcurrentModificationException.
		List<Identifiable> list = new ArrayList<Identifiable>();
		list.addAll(ships.keySet());
		for(Identifiable id : list) {
			Long amount = ships.get(id);
			// The old key is removed before putting the resolved unit, so the id-only and resolved
			// objects never sit in the map together.
			ships.remove(id);
			ships.put(universe.getUnitById(id.getId()), amount);
		}
		IDPlaceholder.clearNull(ships);
	}

	@Override
	public String toString() {
		// Shows only the fleet's name, with no id or contents.
		return name;
	}
	
}
