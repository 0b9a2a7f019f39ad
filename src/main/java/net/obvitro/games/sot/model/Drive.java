/*
 * A named drive with a type, a speed and a fuel consumption per use, persisted through the same
 * save, load and finish cycle as the other model objects. The type is stored by ordinal behind a
 * presence flag so that it can be null. BuildingOrUnit.calculateCost uses speed divided by
 * consumption to score fuel efficiency.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

public class Drive implements Identifiable, Permeable, java.io.Serializable {

	protected LanguageString name=new LanguageString();
	/**
	 * Starts as sublight, but load can set it to null when the saved flag is false.
	 */
	protected DriveType type=DriveType.sublight;
	protected int speed=0;
	/**
	 * A value of 0 makes BuildingOrUnit.calculateCost skip this drive when scoring fuel.
	 */
	protected double consumption=0.0;
	
	protected int id;
	public Drive(final int id) {
		this.id=id;
	}
	
	public LanguageString getName() {
		return name;
	}
	public DriveType getType() {
		return type;
	}
	public void setType(final DriveType type) {
		this.type=type;
	}
	public int getSpeed() {
		return speed;
	}
	public void setSpeed(final int speed) {
		this.speed=speed;
	}
	public double getConsumption() {
		return consumption;
	}
	public void setConsumption(final double consumption) {
		this.consumption=consumption;
	}
	
	@Override
	public int getId() {
		return id;
	}
	@Override
	public String getName(final String lang) {
		return name.getValue(lang);
	}

	// Permeable Interface
	@Override
	public void save(final DataOutputStream out) throws IOException {
		out.writeInt(id);
		name.save(out);
		// An ordinal outside DriveType's range will throw on load.
		if(type==null)
			out.writeBoolean(false);
		else {
			out.writeBoolean(true);
			out.writeInt(type.ordinal());
		}
		out.writeInt(speed);
		out.writeDouble(consumption);
	}
	@Override
	public void load(final DataInputStream in) throws IOException {
		id=in.readInt();
		name.load(in);
		if(in.readBoolean())
			type=DriveType.values()[in.readInt()];
		else
			type=null;
		speed=in.readInt();
		consumption=in.readDouble();
	}
	@Override
	public void finish(final Universe universe, final Game game) {
		name.finish(universe,game);
	}
	
	@Override
	public String toString() {
		// Uses the name's default value rather than a specific language.
		return name.getValue();
	}
}
