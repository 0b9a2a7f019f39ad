/*
 * Adds to the shared building-or-unit model what only units have: optional ground, sublight and
 * FTL drives, a coloniser flag, checks on the unit type, and an upkeep calculation. Drives are
 * stored by id, come back from load as placeholders, and are swapped for the universe's Drive
 * objects in finish. Both constructors set the unit icon prefix after the superclass constructor
 * has run.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents units defined in the game
 *
 */
public class Unit extends BuildingOrUnit {
	
	protected Drive groundDrive;
	protected Drive sublightDrive;
	protected Drive ftlDrive;

	protected boolean coloniser;

	public Unit(Universe universe) {
		super(universe);
		iconId = "units_";
	}
	
	public Unit(int id) {
		super(id);
		iconId = "units_";
	}

	public Drive getGroundDrive() {
		return groundDrive;
	}

	public Drive getSublightDrive() {
		return sublightDrive;
	}

	public Drive getFtlDrive() {
		return ftlDrive;
	}
	
	public void setGroundDrive(Drive groundDrive) {
		this.groundDrive = groundDrive;
	}

	public void setSublightDrive(Drive sublightDrive) {
		this.sublightDrive = sublightDrive;
	}

	public void setFtlDrive(Drive ftlDrive) {
		this.ftlDrive = ftlDrive;
	}

	public boolean isColoniser() {
		return coloniser;
	}

	public void setColoniser(boolean coloniser) {
		this.coloniser = coloniser;
	}

	@Override
	public boolean isBuilding() {
		return false;
	}
	
	@Override
	public boolean isUnit() {
		return true;
	}

	public boolean isShip() {
		return type == BuildingOrUnitType.small_ship ||
			   type == BuildingOrUnitType.medium_ship ||
			   type == BuildingOrUnitType.large_ship;
	}

	public boolean isFighter() {
		return type == BuildingOrUnitType.fighter;
	}
	
	public boolean isGroundUnit() {
		return type == BuildingOrUnitType.troops || type == BuildingOrUnitType.tank;
	}
	
	public boolean isTank() {
		return type == BuildingOrUnitType.tank;
	}
	
	/**
	 * Upkeep is 1% of the money cost per unit, multiplied by count. For example, a money cost of
	 * 500 and a count of 4 give 20.0. A unit with no money cost entry gives 0.
	 */
	public double getMaintenance(Resources resources, long count){
		Long cost = getCost().get(resources.getMoneyId()); 
		return cost!=null ? cost*count*0.01 : 0;
	}
	
	/**
	 * Each drive slot is written as a presence flag, followed by its id only when the flag is
	 * true. Load reads the three slots in the same ground, sublight, FTL order.
	 */
	@Override
	public void save(DataOutputStream out) throws IOException {
		super.save(out);
		for (Drive drive : new Drive[]{groundDrive , sublightDrive , ftlDrive }) {
			if (drive == null)
				out.writeBoolean(false);
			else {
				out.writeBoolean(true);
				out.writeInt(drive.getId());
			}
		}
		out.writeBoolean(coloniser);
	}

	/**
	 * A missing drive is set to null explicitly, so old values never carry over from before the
	 * load.
	 */
	@Override
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		if (in.readBoolean()) {
			groundDrive = new Drive(in.readInt());
		} else
			groundDrive = null;
		if (in.readBoolean()) {
			sublightDrive = new Drive(in.readInt());
		} else
			sublightDrive = null;
		if (in.readBoolean()) {
			ftlDrive = new Drive(in.readInt());
		} else
			ftlDrive = null;
		
		coloniser = in.readBoolean();
	}
	
	/**
	 * Only non-null drives are resolved, and each placeholder is replaced by the Drive the
	 * universe returns for its id.
	 */
	@Override
	public void finish(Universe universe, Game game) {
		super.finish(universe, game);
		
		if (groundDrive != null)
			groundDrive = universe.getDriveById(groundDrive.getId());
		if (sublightDrive != null)
			sublightDrive = universe.getDriveById(sublightDrive.getId());
		if (ftlDrive != null)
			ftlDrive = universe.getDriveById(ftlDrive.getId());
	}

	public String toString() {
		return name.getValue() + " " + requirements.getRaces().toString();
	}
}
