/*
 * Holds a technology definition: localized name and description, requirements, era, layout
 * positions, a per-resource cost map and an icon id. The fields are serialized in a fixed order,
 * and after loading, finish resolves the nested objects and rebuilds requiredFor. requiredFor
 * lists every building or unit whose requirements contain this technology. Equality and hashing
 * depend only on the exact class and the id.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

/**
 * This class defines an technology in the game
 *
 */
public class Technology extends Modifiable implements Identifiable, Permeable {
	
	protected int id;
	protected int era;
	protected LanguageString name = new LanguageString();
	protected LanguageString description = new LanguageString();
	protected Requirements requirements = new Requirements();
	protected List<BuildingOrUnit> requiredFor = new ArrayList<BuildingOrUnit>();
	/**
	 * The six position fields all start at -1 until they are set or loaded.
	 */
	protected int xPosTech = -1;
	protected int yPosTech = -1;
	protected int xPosUnit = -1;
	protected int yPosUnit = -1;
	protected int xPosBuild = -1;
	protected int yPosBuild = -1;
	protected Map<String,Long> cost = new HashMap<String,Long>();
	protected String iconId = "technologies_";

	public Technology(int id){
		this.id = id;
	}
	
	@Override
	public String getName(String lang) {
		return name.getValue(lang);
	}
	
	public LanguageString getName() {
		return name;
	}

	public void setName(LanguageString name) {
		this.name = name;
	}

	public LanguageString getDescription() {
		return description;
	}

	public void setDescription(LanguageString description) {
		this.description = description;
	}

	public Requirements getRequirements() {
		return requirements;
	}

	public void setRequirements(Requirements requirements) {
		this.requirements = requirements;
	}

	public int getEra() {
		return era;
	}

	public void setEra(int era) {
		this.era = era;
	}

	public int getxPosTech() {
		return xPosTech;
	}

	public void setxPosTech(int xPos) {
		this.xPosTech = xPos;
	}

	public int getyPosTech() {
		return yPosTech;
	}

	public void setyPosTech(int yPos) {
		this.yPosTech = yPos;
	}

	public int getxPosUnit() {
		return xPosUnit;
	}

	public void setxPosUnit(int xPosUnit) {
		this.xPosUnit = xPosUnit;
	}

	public int getyPosUnit() {
		return yPosUnit;
	}

	public void setyPosUnit(int yPosUnit) {
		this.yPosUnit = yPosUnit;
	}

	public int getxPosBuild() {
		return xPosBuild;
	}

	public void setxPosBuild(int xPosBuild) {
		this.xPosBuild = xPosBuild;
	}

	public int getyPosBuild() {
		return yPosBuild;
	}

	public void setyPosBuild(int yPosBuild) {
		this.yPosBuild = yPosBuild;
	}
	
	public Map<String,Long> getCost(){
		return cost;
	}

	public List<BuildingOrUnit> getRequiredFor(){
		return requiredFor;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public void setId(int id){
		this.id = id;
	}
	
	@Override
	public int getId() {
		return id;
	}

	/**
	 * Returning the id keeps hashCode consistent with equals, which compares only the id. Lookups
	 * such as contains(this) in finish depend on this.
	 */
	@Override
	public int hashCode() {
		return getId();
	}

	/**
	 * Objects count as equal when they have the same concrete class and the same id, so a
	 * placeholder built from an id matches the fully loaded technology.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Identifiable other = (Identifiable) obj;
		if (this.getId() != other.getId())
			return false;
		return true;
	}

	/**
	 * The write order (superclass data, id, texts, requirements, era, positions, cost entries,
	 * icon) must match load. requiredFor is not written because finish derives it.
	 */
	@Override
	public void save(DataOutputStream out) throws IOException {
		super.save(out);
		out.writeInt(id);
		name.save(out);
		description.save(out);
		requirements.save(out);
		out.writeInt(era);
		out.writeInt(xPosTech);
		out.writeInt(yPosTech);
		out.writeInt(xPosUnit);
		out.writeInt(yPosUnit);
		out.writeInt(xPosBuild);
		out.writeInt(yPosBuild);
		out.writeInt(cost.size());
		for (String res : cost.keySet()) {
			out.writeUTF(res);
			out.writeLong(cost.get(res));
		}
		out.writeUTF(iconId);
	}

	@Override
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		id = in.readInt();
		name.load(in);
		description.load(in);
		requirements.load(in);
		era = in.readInt();
		xPosTech = in.readInt();
		yPosTech = in.readInt();
		xPosUnit = in.readInt();
		yPosUnit = in.readInt();
		xPosBuild = in.readInt();
		yPosBuild = in.readInt();
		// A new map is created instead of clearing the old one, so a map obtained earlier through
		// getCost no longer reflects this object after a load.
		cost = new HashMap<String,Long>();
		int size = in.readInt();
		String res;
		for (int i=0 ; i<size ; i++){
			res = in.readUTF();
			cost.put(res, in.readLong());
		}
		iconId = in.readUTF();
	}

	@Override
	public void finish(Universe universe, Game game) {
		super.finish(universe, game);
		
		name.finish(universe, game);
		description.finish(universe, game);
		requirements.finish(universe, game);
		
		// Cleared first so that calling finish again does not add duplicates. Each building or
		// unit in the universe is checked through its requirements' technology list, which uses
		// equals by id.
		requiredFor.clear();
		for (BuildingOrUnit bou : universe.getBuildingOrUnits()) {
			if (bou.getRequirements().getTechnologies().contains(this))
				requiredFor.add(bou);
		}
	}
	
	public String toString() {
		return name.getValue() + " " + requirements.getRaces().toString();
	}

	/**
	 * The local variable cost shadows the field, so the map is always reached through getCost().
	 * Every resource name and the money id receive 2^era × (required technologies + 1) × 100, and
	 * the work id then receives the square of round((era + modifiers) × 2.5). Example: era 2, 3
	 * required technologies and 1 modifier give 4×4×100 = 1600 for each resource; round(7.5) = 8,
	 * so work costs 64. Because work is put last, it overrides any earlier value under that key.
	 */
	public void calculateCost(Resources resources) {
		getCost().clear();
		
		long cost = Math.round(Math.pow(2,getEra())) * (getRequirements().getTechnologies().size() + 1) * 100;
		for (String rid : resources.getNames().keySet()) {
			getCost().put(rid, cost);
		}
		
		getCost().put(resources.moneyId, cost);
		
		cost = Math.round((getEra() + getModifiers().size()) * 2.5);
		getCost().put(resources.getWorkId(), cost * cost);
	}

}
