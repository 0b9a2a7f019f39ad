/*
 * Shared model for anything that can be built or fabricated: stats, what it can build, production,
 * shields, weapons, targets, cost and layout positions. It persists through the Permeable cycle.
 * load reads fields in exactly the order save writes them and fills references to buildings,
 * units, hull, shields and weapons with id-only placeholders. finish then swaps those placeholders
 * for the universe's real objects, so finish must follow load. calculateCost derives the cost map
 * from the other stats and should run after they are set. Equality and hashing rest only on the
 * runtime class and the id.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.utils.datastructure.DS;
import net.obvitro.utils.io.IDPlaceholder;
import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

public abstract class BuildingOrUnit implements Identifiable, Permeable, java.io.Serializable {

	protected BuildingOrUnitType type;
	protected ExtendedBuildingOrUnitType extendedType;
	protected LanguageString name = new LanguageString();
	protected LanguageString description = new LanguageString();
	protected Requirements requirements = new Requirements();
	protected int constructionSpeed;
	protected int fabricationSpeed;
	protected int researchSpeed;
	protected int fighterSpace;
	protected int troopsSpace;
	protected long hullStrength;
	protected Hull hull;
	protected String iconId;
	protected List<Building> construction = new ArrayList<Building>();
	protected List<Unit> fabrication = new ArrayList<Unit>();
	protected Map<String,Long> production = new HashMap<String, Long>(); // production of Resources!
	protected Map<Shield,Long> shields = new HashMap<Shield, Long>();
	protected Map<Weapon,Integer> weapons = new HashMap<Weapon, Integer>();
	protected List<BuildingOrUnitType> targets = new ArrayList<BuildingOrUnitType>();
	/**
	 * Cleared and rebuilt by calculateCost, keyed by resource id.
	 */
	protected Map<String,Long> cost = new HashMap<String, Long>();
	/**
	 * All six start at -1 until set, and save and load handle them in the fixed order Tech, Unit,
	 * Build.
	 */
	protected int xPosTech=-1, yPosTech=-1,xPosUnit=-1, yPosUnit=-1,xPosBuild=-1, yPosBuild=-1;
	
	protected int id;
	public BuildingOrUnit(final int id) {
		this.id=id;
	}
	/**
	 * Takes two ids from the universe, the first for this object and the second for its new Hull.
	 */
	public BuildingOrUnit(final Universe universe) {
		this(universe.getUniqueId());
		hull=new Hull(universe.getUniqueId());
	}
	@Override
	public String getName(final String lang) {
		return name.getValue(lang);
	}
	
	public BuildingOrUnitType getType() {
		return type;
	}
	public void setType(final BuildingOrUnitType type) {
		this.type=type;
	}
	public ExtendedBuildingOrUnitType getExtendedType() {
		return extendedType;
	}
	public void setExtendedType(final ExtendedBuildingOrUnitType extendedType) {
		this.extendedType=extendedType;
	}
	public LanguageString getName() {
		return name;
	}
	public void setName(final LanguageString name) {
		this.name=name;
	}
	public LanguageString getDescription() {
		return description;
	}
	public void setDescription(final LanguageString description) {
		this.description=description;
	}
	public Requirements getRequirements() {
		return requirements;
	}
	public void setRequirements(final Requirements requirements) {
		this.requirements=requirements;
	}
	public int getConstructionSpeed() {
		return constructionSpeed;
	}
	public void setConstructionSpeed(final int constructionSpeed) {
		this.constructionSpeed=constructionSpeed;
	}
	public int getFabricationSpeed() {
		return fabricationSpeed;
	}
	public void setFabricationSpeed(final int fabricationSpeed) {
		this.fabricationSpeed=fabricationSpeed;
	}
	public int getResearchSpeed() {
		return researchSpeed;
	}
	public void setResearchSpeed(final int researchSpeed) {
		this.researchSpeed=researchSpeed;
	}
	public int getFighterSpace() {
		return fighterSpace;
	}
	public void setFighterSpace(final int fighterSpace) {
		this.fighterSpace=fighterSpace;
	}
	public int getTroopsSpace() {
		return troopsSpace;
	}
	public void setTroopsSpace(final int troopsSpace) {
		this.troopsSpace=troopsSpace;
	}
	public long getHullStrength() {
		return hullStrength;
	}
	public void setHullStrength(final long hullStrength) {
		this.hullStrength=hullStrength;
	}
	public Hull getHull() {
		return hull;
	}
	public void setHull(final Hull hull) {
		this.hull=hull;
	}
	public List<Building> getConstruction() {
		return construction;
	}
	public List<Unit> getFabrication() {
		return fabrication;
	}
	public Map<String,Long> getProduction() {
		return production;
	}
	public Map<Shield,Long> getShields() {
		return shields;
	}
	public Map<Weapon,Integer> getWeapons() {
		return weapons;
	}
	public List<BuildingOrUnitType> getTargets() {
		return targets;
	}

	public String getIconId() {
		return iconId;
	}
	public void setIconId(final String iconId) {
		this.iconId=iconId;
	}
	
	public abstract boolean isBuilding();
	public abstract boolean isUnit();
	/**
	 * Plain cast that throws ClassCastException unless isBuilding holds; asUnit works the same way
	 * with isUnit.
	 */
	public Building asBuilding() {
		return (Building)this;
	}
	public Unit asUnit() {
		return (Unit)this;
	}
	
	public Map<String, Long> getCost() {
		return cost;
	}
	public int getxPosTech() {
		return xPosTech;
	}
	public void setxPosTech(final int xPosTech) {
		this.xPosTech=xPosTech;
	}
	public int getyPosTech() {
		return yPosTech;
	}
	public void setyPosTech(final int yPosTech) {
		this.yPosTech=yPosTech;
	}
	public int getxPosUnit() {
		return xPosUnit;
	}
	public void setxPosUnit(final int xPosUnit) {
		this.xPosUnit=xPosUnit;
	}
	public int getyPosUnit() {
		return yPosUnit;
	}
	public void setyPosUnit(final int yPosUnit) {
		this.yPosUnit=yPosUnit;
	}
	public int getxPosBuild() {
		return xPosBuild;
	}
	public void setxPosBuild(final int xPosBuild) {
		this.xPosBuild=xPosBuild;
	}
	public int getyPosBuild() {
		return yPosBuild;
	}
	public void setyPosBuild(final int yPosBuild) {
		this.yPosBuild=yPosBuild;
	}
	
	/**
	 * hashCode returns the id, so changing it while this object is a key in a HashMap or HashSet
	 * makes it unreachable there.
	 */
	public void setId(final int id) {
		this.id=id;
	}
	@Override
	public int getId() {
		return id;
	}
	@Override
	public int hashCode() {
		return getId();
	}
	@Override
	public boolean equals(final Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		// The cast to Identifiable cannot fail here because the classes were just checked to be
		// equal.
		if(getId() != ((Identifiable)obj).getId()) return false;
		return true;
	}
	
	// Permeable Interface
	@Override
	public void save(final DataOutputStream out) throws IOException {
		// Each nullable reference is written as a presence flag followed by its value, and load
		// mirrors this layout field by field, so any change must be made in both methods.
		out.writeInt(id);
		if(type==null)
			out.writeBoolean(false);
		else {
			out.writeBoolean(true);
			// Enum values are stored by ordinal, so reordering BuildingOrUnitType constants
			// changes the meaning of saved data.
			out.writeInt(type.ordinal());
		}
		if(extendedType==null)
			out.writeBoolean(false);
		else {
			out.writeBoolean(true);
			out.writeInt(extendedType.ordinal());
		}
		name.save(out);
		description.save(out);
		requirements.save(out);
		out.writeInt(constructionSpeed);
		// A count comes before every list or map so that load knows how many entries to read; a
		// map entry is its key followed by its value.
		out.writeInt(construction.size());
		for(Building build:construction)
			out.writeInt(build.getId());
		out.writeInt(fabricationSpeed);
		out.writeInt(fabrication.size());
		for(Unit unit:fabrication)
			out.writeInt(unit.getId());
		out.writeInt(production.size());
		for(String res:production.keySet()) {
			out.writeUTF(res);
			out.writeLong(production.get(res));
		}
		out.writeInt(researchSpeed);
		out.writeInt(fighterSpace);
		out.writeInt(troopsSpace);
		out.writeLong(hullStrength);
		if(hull==null)
			out.writeBoolean(false);
		else {
			out.writeBoolean(true);
			out.writeInt(hull.getId());
		}
		out.writeInt(shields.size());
		for(Shield shield:shields.keySet()) {
			out.writeInt(shield.getId());
			out.writeLong(shields.get(shield));
		}
		out.writeInt(weapons.size());
		for(Weapon weapon:weapons.keySet()) {
			out.writeInt(weapon.getId());
			out.writeInt(weapons.get(weapon));
		}
		out.writeInt(targets.size());
		for(BuildingOrUnitType t:targets)
			out.writeInt(t.ordinal());
		
		out.writeInt(cost.size());
		for(String res:cost.keySet()) {
			out.writeUTF(res);
			out.writeLong(cost.get(res));
		}
		// writeUTF throws NullPointerException on null, so iconId must be set before saving.
		out.writeUTF(iconId);
		
		out.writeInt(xPosTech);
		out.writeInt(yPosTech);
		out.writeInt(xPosUnit);
		out.writeInt(yPosUnit);
		out.writeInt(xPosBuild);
		out.writeInt(yPosBuild);		
	}
	@Override
	public void load(final DataInputStream in) throws IOException {
		id=in.readInt();
		// An ordinal outside the enum's range makes values()[...] throw
		// ArrayIndexOutOfBoundsException.
		if(in.readBoolean())
			type=BuildingOrUnitType.values()[in.readInt()];
		else
			type=null;
		if(in.readBoolean())
			extendedType=ExtendedBuildingOrUnitType.values()[in.readInt()];
		else
			extendedType=null;
		name.load(in);
		description.load(in);
		requirements.load(in);
		constructionSpeed=in.readInt();
		construction.clear();
		// New Building, Unit, Hull, Shield and Weapon objects here carry only an id and stand in
		// until finish resolves them.
		int size=in.readInt();
		for(int i=0;i<size;i++)
			construction.add(new Building(in.readInt()));
		fabricationSpeed=in.readInt();
		fabrication.clear();
		size=in.readInt();
		for(int i=0;i<size;i++)
			fabrication.add(new Unit(in.readInt()));

		production.clear();
		size=in.readInt();
		for(int i=0;i<size;i++) {
			String res=in.readUTF();
			production.put(res, in.readLong());
		}
		researchSpeed=in.readInt();
		fighterSpace=in.readInt();
		troopsSpace=in.readInt();
		hullStrength=in.readLong();
		if(in.readBoolean())
			hull=new Hull(in.readInt());
		else
			hull=null;
		size=in.readInt();
		shields.clear();
		for(int i=0;i<size;i++) {
			Shield s=new Shield(in.readInt());
			shields.put(s, in.readLong());
		}
		size=in.readInt();
		weapons.clear();
		for(int i=0;i<size;i++) {
			Weapon w=new Weapon(in.readInt());
			weapons.put(w, in.readInt());
		}
		size=in.readInt();
		targets.clear();
		for(int i=0;i<size;i++)
			targets.add(BuildingOrUnitType.values()[in.readInt()]);
		cost.clear();
		size=in.readInt();
		for(int i=0;i<size;i++) {
			String res=in.readUTF();
			cost.put(res, in.readLong());
		}
		iconId=in.readUTF();
		
		xPosTech=in.readInt();
		yPosTech=in.readInt();
		xPosUnit=in.readInt();
		yPosUnit=in.readInt();
		xPosBuild=in.readInt();
		yPosBuild=in.readInt();
	}
	@Override
	public void finish(final Universe universe, final Game game) {
		name.finish(universe,game);
		description.finish(universe,game);
		requirements.finish(universe,game);
		// Each placeholder is replaced in place by the universe's object with the same id, and the
		// list then goes to IDPlaceholder.clearNull.
		for(int i=0;i<construction.size();i++)
			construction.set(i, universe.getBuildingById(construction.get(i).getId()));
		IDPlaceholder.clearNull(construction);
		for(int i=0;i<fabrication.size();i++)
			fabrication.set(i, universe.getUnitById(fabrication.get(i).getId()));
		IDPlaceholder.clearNull(fabrication);
		if(hull!=null)
			hull=universe.getHullById(hull.getId());
		// The keys are copied first because the loop removes and re-inserts map entries, which
		// would throw ConcurrentModificationException if done while iterating keySet directly.
		List<Identifiable> list=new ArrayList<Identifiable>();
		list.addAll(shields.keySet());
		for(Identifiable id:list) {
			Long l=shields.get(id);
			shields.remove(id);
			shields.put(universe.getShieldById(id.getId()), l);
		}
		IDPlaceholder.clearNull(shields);
		list.clear();
		list.addAll(weapons.keySet());
		for(Identifiable id:list) {
			Integer l=weapons.get(id);
			weapons.remove(id);
			weapons.put(universe.getWeaponById(id.getId()), l);
		}
		IDPlaceholder.clearNull(weapons);
	}
	
	/**
	 * Builds a single value score from the stats and scales it per resource by a type factor. For
	 * example, a small_ship (factor 12) with hull strength 1000, shields totalling 200, one weapon
	 * of damage 5 twice and nothing else scores 100+10+10=120, so each resource costs
	 * round(12*120*0.1)=144.
	 */
	public void calculateCost(final Resources resources) {
		getCost().clear();
		// Stays 1 when the type is null or not listed below.
		double factor=1;
		if(getType()==BuildingOrUnitType.orbital_building)
			factor=1.5;
		else if(getType()==BuildingOrUnitType.building)
			factor=1;
		else if(getType()==BuildingOrUnitType.small_ship)
			factor=12;
		else if(getType()==BuildingOrUnitType.medium_ship)
			factor=13;
		else if(getType()==BuildingOrUnitType.large_ship)
			factor=15;
		else if(getType()==BuildingOrUnitType.fighter)
			factor=8;
		else if(getType()==BuildingOrUnitType.tank)
			factor=1.2;
		else if(getType()==BuildingOrUnitType.troops)
			factor=1;
		Map<String,Double> factors=new HashMap<String, Double>();
		for(String rid:resources.getNames().keySet())
			factors.put(rid, factor);
		factors.put(resources.getMoneyId(), 1.0*factor);
		factors.put(resources.getWorkId(), 1.0*factor);
		// Race resource modifiers apply only when exactly one race is required, and they replace
		// the plain factor for those resources.
		if(getRequirements().getRaces().size()==1) {
			for(String rid:getRequirements().getRaces().get(0).getResourceModifiers().keySet())
				factors.put(rid,getRequirements().getRaces().get(0).getResourceModifiers().get(rid)*factor);
		}
		Map<String,Long> adds=new HashMap<String, Long>();	// initial cost! (for colonies that do not exist yet)
		for(String rid:resources.getNames().keySet())
			adds.put(rid, 0L);
		// fuel sums, over each drive with non-zero consumption, 10*speed/consumption; a drive of
		// speed 100 and consumption 2 gives 500 and adds 1000 to value through the 2*fuel term.
		double value=0;
		double fuel=0;
		value+=10*(getConstructionSpeed()+getConstruction().size());
		value+=10*(getFabricationSpeed()+getFabrication().size());
		// Every production entry adds at least 10, even when its amount is 0.
		for(String  rid:getProduction().keySet())
			value+=10*(1L+getProduction().get(rid));
		// The divisions are done in double, so for example 30 total fighter and troop space adds
		// 0.6, not 0.
		value+=((double)(getFighterSpace()+getTroopsSpace()))/50L;
		value+=((double)getHullStrength())/10L;
		double sum=0;
		for(long v:getShields().values())
			sum+=v;
		sum/=20;
		value+=sum;
		sum=0;
		for(Weapon w:getWeapons().keySet())
			sum+=w.getDamage()*getWeapons().get(w);
		value+=sum;
		if(isUnit()) {	// some modification for fuel supply
			Unit unit=asUnit();
			if(unit.getGroundDrive()!=null && unit.getGroundDrive().getConsumption()!=0)
				fuel+=10*unit.getGroundDrive().getSpeed()/unit.getGroundDrive().getConsumption(); 
			if(unit.getSublightDrive()!=null && unit.getSublightDrive().getConsumption()!=0)
				fuel+=10*unit.getSublightDrive().getSpeed()/unit.getSublightDrive().getConsumption(); 
			if(unit.getFtlDrive()!=null && unit.getFtlDrive().getConsumption()!=0)
				fuel+=10*unit.getFtlDrive().getSpeed()/unit.getFtlDrive().getConsumption(); 
			value+=2*fuel;
			// For colonisers, the entry for each resource becomes the average initial amount over
			// the required races that list it.
			if(unit.isColoniser() && unit.getRequirements().getRaces().size()>0) {	// calculate additional initial resources needed to create a colony
				double avg2=0,count2=0;
				for(String rid:resources.getNames().keySet()) {
					long avg=0;
					int count=0;
					for(Race race:unit.getRequirements().getRaces()) {
						Long initialAmount=race.getInitialResources().get(rid);
						if(initialAmount!=null) {
							avg+=initialAmount;
							count++;
						}
					}
					// When no race lists the resource, count is 0 and 0.0/0 gives NaN, which
					// Math.round turns into 0.
					avg=Math.round((double)avg/count);
					adds.put(rid, avg);
					if(avg>0){
						avg2+=avg;
						count2++;
					}
				}
				// Work gets a tenth of the mean of the positive averages; averages of 20 and 40
				// give round(30/10)=3.
				if(count2>0)
					adds.put(resources.getWorkId(), Math.round(avg2/count2/10));
			}
		}
		for(String rid:resources.getResIds())
			getCost().put(rid, Math.round(factors.get(rid)*value*0.1));
		getCost().put(resources.getMoneyId(), Math.round(factors.get(resources.getMoneyId())*value*0.1));
		getCost().put(resources.getWorkId(), Math.round(factors.get(resources.getWorkId())*value*0.1));
		// Each initial colony amount adds a tenth of itself, rounded, on top of the scaled cost
		// through DS.plus.
		for(String rid:adds.keySet())
			DS.plus(getCost(), rid, Math.round(adds.get(rid)*0.1));
		if(getCost().get(resources.getWorkId())==0)	// work cost is at least 1
			getCost().put(resources.getWorkId(), 1L);
	}
}
