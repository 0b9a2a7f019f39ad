/*
 * Turns game model objects into display strings written in an inline markup: "$I<icon>_small$"
 * embeds an icon, a one-letter code after "$" opens a styled span that a later "$" closes, and
 * "$^<id>|<name>$" pairs an id with a shown name. Every method reads shared global data from
 * Common.universe, such as resource ids, the icon map, the work resource id and the lists of all
 * buildings, units and technologies. The two cost methods append to a builder the caller passes in
 * and return whether the player's stock covers the cost. All other methods build and return a new
 * string. The "Lines" variants put entries on separate lines, indented by four spaces, with "\n"
 * only between entries.
 */
package net.obvitro.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obvitro.games.sot.model.Building;
import net.obvitro.games.sot.model.BuildingOrUnit;
import net.obvitro.games.sot.model.FleetOrPlanet;
import net.obvitro.games.sot.model.ModifierType;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Race;
import net.obvitro.games.sot.model.Requirements;
import net.obvitro.games.sot.model.Shield;
import net.obvitro.games.sot.model.Technology;
import net.obvitro.games.sot.model.Unit;
import net.obvitro.games.sot.model.Weapon;
import net.obvitro.utils.maths.Numbers;

/**
 * Support class to create human readable string from internal data
 */
public class StringMaker {
	
	/**
	 * Makes effects string
	 * @param bou Building or Unit
	 * @return Effect string
	 */
	public static String makeEffectsString(BuildingOrUnit bou) {
		
		// comma records that an earlier section was written, so a later section is preceded by ",
		// ". first handles separators between items inside one section and is reset at the start
		// of each section.
		boolean comma = false;
		boolean first = true;

		StringBuilder builder = new StringBuilder();
		
		// The construction section lists the icons of the buildings this object can construct,
		// then its construction speed measured in the work resource per time unit.
		if (!bou.getConstruction().isEmpty()) { // if has construction modifier
			for (Building b : bou.getConstruction()) {
				if (!first) builder.append(" "); else first = false;
				builder.append("$I"); builder.append(b.getIconId()); builder.append("_small$");
			}
			builder.append(": ");
			builder.append(Integer.toString(bou.getConstructionSpeed()));
			builder.append(" $I");
			// The work resource's icon is found by looking up getWorkId() in the icon map. The
			// fabrication and research sections use the same lookup.
			builder.append(Common.universe.getResources().getIconIds().get(Common.universe.getResources().getWorkId()));
			builder.append("_small$/$Iicons_time_small$");
			comma = true;
		}
		
		if (!bou.getFabrication().isEmpty()) { // if has fabrication modifier
			if (comma) builder.append(",   ");
			// Reset so the first unit icon of this section gets no leading space.
			first = true;
			for (Unit u : bou.getFabrication()) {
				if (!first) builder.append(" "); else first = false;
				builder.append("$I"); builder.append(u.getIconId()); builder.append("_small$");
			}
			builder.append(": ");
			builder.append(Integer.toString(bou.getFabricationSpeed()));
			builder.append(" $I");
			builder.append(Common.universe.getResources().getIconIds().get(Common.universe.getResources().getWorkId()));
			builder.append("_small$/$Iicons_time_small$");
			comma = true;
		}
		
		if (!bou.getProduction().isEmpty()) { // if has production
			if (comma) builder.append(",   ");
			first = true;
			// Resources are walked in the universe's id order, not in the production map's order,
			// so the output order stays the same across objects. Null and non-positive amounts are
			// skipped. For example, {a:5, b:0} prints only "5 $I<a
			// icon>_small$/$Iicons_time_small$".
			for (String res : Common.universe.getResources().getAllIds()) {
				if ((bou.getProduction().get(res) != null) && (bou.getProduction().get(res) > 0)) {
					if (!first) builder.append(", "); else first = false;
					builder.append(Long.toString(bou.getProduction().get(res)));
					builder.append(" $I");
					builder.append(Common.universe.getResources().getIconIds().get(res));
					builder.append("_small$/$Iicons_time_small$");
					// comma becomes true only once a resource is actually printed, so a production
					// map holding only zeros adds no separator before the research part.
					comma = true;
				}
			}
		}

		// Research speed uses the work resource icon too. This is the last section, so comma is
		// not updated afterwards.
		if (bou.getResearchSpeed() > 0) { // if has research modifier
			if (comma) builder.append(",   ");
			builder.append(Integer.toString(bou.getResearchSpeed()));
			builder.append(" $I");
			builder.append(Common.universe.getResources().getIconIds().get(Common.universe.getResources().getWorkId()));
			builder.append("_small$/$Iicons_time_small$");
		}
		
		return builder.toString();
	}
	
	/**
	 * Makes cost string in single line
	 * @param cost Cost
	 * @param resources Player resource can be null not not show cumparison
	 * @param builder StringBuilder
	 * @return true if player can afford cost
	 */
	public static boolean makeCostString(Map<String, Long> cost, 
										Map<String, Long> resources, 
										StringBuilder builder) {
		// affordable starts true and turns false on the first shortfall it finds. Text is appended
		// to the caller's builder, so the caller decides what comes before and after it.
		boolean affordable = true;
		// Only cost ids whose cost entry is present and positive are printed. Ids missing from the
		// cost map are skipped.
		for (String res : Common.universe.getResources().getAllCostIds()) {
			if ((cost.get(res) != null) && (cost.get(res) > 0)) {
				builder.append("$I");
				builder.append(Common.universe.getResources().getIconIds().get(res));
				builder.append("_small$");
				builder.append(" ");
				// With a null resources map, only the plain amounts are printed, and the method
				// always returns true.
				if (resources == null) {
					builder.append(Long.toString(cost.get(res)));
				}
				else {
					// The work resource is never compared with the player's stock. It gets the
					// "$B" style and can never make the cost unaffordable.
					if (res.equals(Common.universe.getResources().getWorkId())) {
						builder.append("$B");
					}
					else if ((resources.get(res) != null) && (resources.get(res) >= cost.get(res))) {
						builder.append("$G");
					}
					else {	
						builder.append("$R");
						affordable = false;
					}
					builder.append(Long.toString(cost.get(res)));
					builder.append("$");
				}
				// Each entry, the last one included, is followed by three spaces.
				builder.append("   ");
			}
		}
		return affordable;
	}
	
	/**
	 * Make cost string in multiple lines
	 * @param cost Cost
	 * @param resources Player resource can be null not not show cumparison
	 * @param builder StringBuilder
	 * @return true if player can afford cost
	 */
	public static boolean makeCostStringLines(Map<String, Long> cost, 
										Map<String, Long> resources, 
										StringBuilder builder) {
		// Follows the same affordability rules as makeCostString, including the exempt work
		// resource and the null-resources case. The difference is that entries go on indented
		// lines with no trailing separator.
		boolean affordable = true;
		boolean first = true;
		for (String res : Common.universe.getResources().getAllCostIds()) {
			if ((cost.get(res) != null) && (cost.get(res) > 0)) {
				// The newline goes before every entry except the first, so the text neither starts
				// nor ends with a blank line.
				if (!first) {
					builder.append("\n");
				}
				builder.append("    $I");
				builder.append(Common.universe.getResources().getIconIds().get(res));
				builder.append("_small$");
				builder.append(" ");
				if (resources == null) {
					builder.append(Long.toString(cost.get(res)));
				}
				else {
					if (res.equals(Common.universe.getResources().getWorkId())) {
						builder.append("$B");
					}
					else if ((resources.get(res) != null) && (resources.get(res) >= cost.get(res))) {
						builder.append("$G");
					}
					else {	
						builder.append("$R");
						affordable = false;
					}
					builder.append(Long.toString(cost.get(res)));
					builder.append("$");
				}
				first = false;
			}
		}
		return affordable;
	}
	
	/**
	 * Make requirements string in multiple lines
	 * @param req Requirements
	 * @param player Players
	 * @param location Object location
	 * @param races Races keyword
	 * @param buildings Building keyword
	 * @param technologies Technologies keyword
	 * @return Requirements string
	 */
	public static String makeRequirementsStringLines(Requirements req,
 													 Player player,
 													 FleetOrPlanet location,
 													 String races, 
													 String buildings, 
													 String technologies) {
		// first does two jobs. It separates race entries, and once any group has been written it
		// makes later groups start on a new line.
		boolean first = true;

		StringBuilder builder = new StringBuilder();
		
			// In the races group, the player's own race gets the "$g" style and every other listed
			// race gets "$r".
			if (!req.getRaces().isEmpty()) { // Races
				builder.append("    ");
				builder.append(races);
				builder.append(": ");

				for (Race race : req.getRaces()) {
					if (!first) builder.append(",   "); else first = false;
					builder.append("$I");
					builder.append(race.getIconId());
					builder.append("_small$ ");
					if (race.equals(player.getRace())) {
						builder.append("$g");
					}
					else {
						builder.append("$r");
					}
					builder.append(race.getName().getValue());
					builder.append("$");
				}
			}
			
			// Buildings and technologies use their own per-item flags (firstBuilding,
			// firstTechnology), so the shared first flag only controls the newline between groups.
			if (!req.getBuildings().isEmpty()) { // Buildings
				if (!first) builder.append("\n");
				builder.append("    ");
				builder.append(buildings);
				builder.append(": ");
				boolean firstBuilding = true;
				for (Building build : req.getBuildings()) {
					if (!firstBuilding) builder.append(",   "); else firstBuilding = false;
					builder.append("$I");
					builder.append(build.getIconId());
					builder.append("_small$ ");
					// A planet meets a building requirement when its building count is above zero.
					// A fleet meets it only when the planet it is at has an owner, that owner
					// equals the fleet's owner, and that planet has the building with a count
					// above zero. Every other case, unowned planets included, gets "$r".
					if (location.isPlanet() && 
						location.asPlanet().getBuildings().containsKey(build) &&
						location.asPlanet().getBuildings().get(build) > 0) {
						builder.append("$g");
					}
					else if (location.isFleet() && 
							 (location.asFleet().getPlanet().getOwner() != null) &&
							 location.getOwner().equals(location.asFleet().getPlanet().getOwner()) &&
							 location.asFleet().getPlanet().getBuildings().containsKey(build) &&
							 location.asFleet().getPlanet().getBuildings().get(build) > 0) {
						builder.append("$g");
					}
					else {
						builder.append("$r");
					}
					builder.append(build.getName().getValue());
					builder.append("$");
				}
				first = false;
			}
			if (!req.getTechnologies().isEmpty()) { // Technologies
				if (!first) builder.append("\n");
				builder.append("    ");
				builder.append(technologies);
				builder.append(": ");
				boolean firstTechnology = true;
				for (Technology tech : req.getTechnologies()) {
					if (!firstTechnology) builder.append(",   "); else firstTechnology = false;
					builder.append("$I");
					builder.append(tech.getIconId());
					builder.append("_small$ ");
					// A technology counts as met only when the player's technology collection
					// contains it.
					if (player.getTechnologies().contains(tech)) {
						builder.append("$g");
					}
					else {
						builder.append("$r");
					}
					builder.append(tech.getName().getValue());
					builder.append("$");
				}
				first = false;
			}

		return builder.toString();
	}

	/**
	 * Make built in string in multiple lines
	 * @param bou Building or Unit
	 * @return String with fabricators and construction
	 */
	public static String makeBuiltInStringLines(BuildingOrUnit bou) {

		boolean first = true;

		StringBuilder builder = new StringBuilder();

		// Scans every building and unit in the universe, so the cost grows with the size of the
		// universe. An entry is listed when bou appears in its construction list or its
		// fabrication list.
		for (BuildingOrUnit b : Common.universe.getBuildingOrUnits()) {
			if (b.getConstruction().contains(bou) || b.getFabrication().contains(bou)) {
				if (!first) builder.append("\n"); else first = false;
				builder.append("    $I");
				builder.append(b.getIconId());
				// The entry is an icon followed by an "$^id|name$" token built from the producing
				// object's id and name.
				builder.append("_small$ $^");
				builder.append(b.getId());
				builder.append("|");
				builder.append(b.getName().getValue());
				builder.append("$");
			}
		}
		
		return builder.toString();
	}
	/**
	 * Make Defence string in multiple lines
	 * @param bou Building of Unit
	 * @return String with hull and shield
	 */
	public static String makeDefenceStringLines(BuildingOrUnit bou) {

		StringBuilder builder = new StringBuilder();
		
		// The hull line always comes first with no leading newline. Each shield then adds "\n"
		// before its own line, so the text never ends with a newline.
		builder.append("    ");
		builder.append(bou.getHull().getName().getValue());
		builder.append(": ");
		builder.append(bou.getHullStrength());
		builder.append(" ");
		builder.append("$Iicons_hull_strength_small$");
		
		// Shields appear in the key order of the getShields() map, showing each shield's name and
		// strength.
		for (Shield shield : bou.getShields().keySet()) {
			builder.append("\n");
			builder.append("    ");
			builder.append(shield.getName().getValue());
			builder.append(": ");
			builder.append(bou.getShields().get(shield));
			builder.append(" ");
			builder.append("$Iicons_shield_strength_small$");
		}
		
		return builder.toString();
	}

	/**
	 * Make Offence string in multiple lines
	 * @param bou Building of Unit
	 * @return Weapon string
	 */
	public static String makeOffenceStringLines(BuildingOrUnit bou) {

		boolean first = true;

		StringBuilder builder = new StringBuilder();

		// Each weapon gets one line: its count from the weapons map, then "x ", the weapon's
		// name, and a damage range.
		for (Weapon weapon : bou.getWeapons().keySet()) {
			if (!first) builder.append("\n"); else first = false;
			builder.append("    ");
			builder.append(bou.getWeapons().get(weapon));
			builder.append("x ");
			builder.append(weapon.getName().getValue());
			builder.append(" (");
			// The lower bound is floor(damage - derivation). The upper bound is printed only when
			// derivation is positive. Example: damage 10.5 and derivation 2 give "(8-12 ...)".
			// Derivation 0 gives the single value floor(10.5) = 10.
			builder.append(Math.round(Math.floor(weapon.getDamage() - weapon.getDerivation())));
			if (weapon.getDerivation() > 0) {
				builder.append("-"); 
				builder.append(Math.round(Math.floor(weapon.getDamage() + weapon.getDerivation())));
			}
			builder.append(" $Iicons_damage_small$/$Iicons_time_small$)");
		}
		
		return builder.toString();
	}
	
	/**
	 * Make Storage string in multiple lines
	 * @param bou Building or Unit
	 * @param fighters Fighter keyword
	 * @param troops Troops keyword
	 * @return String containing troops and fighters storage capacity
	 */
	public static String makeStorageStringLines(BuildingOrUnit bou, String fighters, String troops) {
		
		boolean first = true;

		StringBuilder builder = new StringBuilder();

		// A line is written only when its capacity is positive. If both capacities are zero, the
		// result is an empty string.
		if (bou.getFighterSpace() > 0) {
			builder.append("$+");
			builder.append(fighters);
			builder.append(":$ ");
			builder.append(bou.getFighterSpace());
			first = false;
		}
		if (bou.getTroopsSpace() > 0) {
			// A newline is inserted only when the fighter line came before this one.
			if (!first) builder.append("\n"); else first = false;
			builder.append("$+");
			builder.append(troops);
			builder.append(":$ ");
			builder.append(bou.getTroopsSpace());
		}

		return builder.toString();
	}

	/**
	 * Make Required For string in multiple lines
	 * Check only in building, unit requirements
	 * @param bou Building or Unit
	 * @return String with all buildings or units that require this bou
	 */
	public static String makeReqForStringLines(BuildingOrUnit bou) {

		boolean first = true;

		StringBuilder builder = new StringBuilder();

		// Only the building requirements of each building or unit are searched. Technology
		// requirements are not checked here.
		List<BuildingOrUnit> reqfor = new ArrayList<BuildingOrUnit>();
		for (BuildingOrUnit b : Common.universe.getBuildingOrUnits()) {
			if (b.getRequirements().getBuildings().contains(bou)) reqfor.add(b);
		}
		
		if (!reqfor.isEmpty()) {
			for (BuildingOrUnit b : reqfor) {
				if (!first) builder.append("\n");
				builder.append("    $I");
				builder.append(b.getIconId());
				builder.append("_small$ $^");
				builder.append(b.getId());
				builder.append("|");
				builder.append(b.getName().getValue());
				builder.append("$");
				first = false;
			}
		}
		
		return builder.toString();
	}

	/**
	 * Make Required For string in multiple lines
	 * Check only in building, unit, and technology requirements
	 * @param tech Technology 
	 * @return String with all buildings, units and technologies that require this technology
	 */
	public static String makeReqForStringLines(Technology tech) {

		boolean first = true;

		StringBuilder builder = new StringBuilder();

		// Two passes are made: first the buildings and units that list tech among their technology
		// requirements, then the technologies that do. Results are printed in that order,
		// buildings and units before technologies.
		List<BuildingOrUnit> reqfor1 = new ArrayList<BuildingOrUnit>();
		for (BuildingOrUnit b : Common.universe.getBuildingOrUnits()) {
			if (b.getRequirements().getTechnologies().contains(tech)) reqfor1.add(b);
		}
		List<Technology> reqfor2 = new ArrayList<Technology>();
		for (Technology t : Common.universe.getTechnologies()) {
			if (t.getRequirements().getTechnologies().contains(tech)) reqfor2.add(t);
		}
		
		for (BuildingOrUnit b : reqfor1) {
			if (!first) builder.append("\n");
			builder.append("    $I");
			builder.append(b.getIconId());
			builder.append("_small$ $^");
			builder.append(b.getId());
			builder.append("|");
			builder.append(b.getName().getValue());
			builder.append("$");
			first = false;
		}
		for (Technology t : reqfor2) {
			if (!first) builder.append("\n");
			builder.append("    $I");
			builder.append(t.getIconId());
			builder.append("_small$ $^");
			builder.append(t.getId());
			builder.append("|");
			builder.append(t.getName().getValue());
			builder.append("$");
			first = false;
		}
		
		return builder.toString();
	}

	/**
	 * Make string of construction, fabrication and production in multiple lines
	 * @param bou Building or Unit
	 * @param construction Construction keyword
	 * @param fabrication Fabrication keyword
	 * @param production Production keyword
	 * @return String with Construction, Fabrication and Production
	 */
	public static String makeConstFabProdStringLines(BuildingOrUnit bou,
 													 String construction,
 													 String fabrication,
 													 String production) {

		// Each non-empty section writes a "$+keyword$" header line and then its indented entries.
		// first decides whether a later header needs a newline in front of it.
		boolean first = true;

		StringBuilder builder = new StringBuilder();

		if (!bou.getConstruction().isEmpty()) {
			builder.append("$+");
			builder.append(construction);
			builder.append("$\n");
			boolean firstEntry = true;
			for (Building b : bou.getConstruction()) {
				if (!firstEntry) builder.append("\n");
				builder.append("    $I");
				builder.append(b.getIconId());
				builder.append("_small$ $^");
				builder.append(b.getId());
				builder.append("|");
				builder.append(b.getName().getValue());
				builder.append("$");
				firstEntry = false;
			}
			first = false;
		}
		if (!bou.getFabrication().isEmpty()) {
			if (!first) builder.append("\n");
			builder.append("$+");
			builder.append(fabrication);
			builder.append("$\n");
			boolean firstEntry = true;
			for (Unit u : bou.getFabrication()) {
				if (!firstEntry) builder.append("\n");
				builder.append("    $I");
				builder.append(u.getIconId());
				builder.append("_small$ $^");
				builder.append(u.getId());
				builder.append("|");
				builder.append(u.getName().getValue());
				builder.append("$");
				firstEntry = false;
			}
			first = false;
		}
		// The production header is written whenever the map is non-empty. If every amount in it is
		// zero or below, the header appears with no entries under it.
		if (!bou.getProduction().isEmpty()) {
			if (!first) builder.append("\n");
			builder.append("$+");
			builder.append(production);
			builder.append("$\n");
			boolean firstEntry = true;
			// Production here goes through getAllCostIds(), whereas the effects string uses
			// getAllIds(). A produced resource that is not a cost id is left out of this list.
			for (String rid : Common.universe.getResources().getAllCostIds()) {
				if (bou.getProduction().containsKey(rid) && (bou.getProduction().get(rid) > 0)) {
					if (!firstEntry) builder.append("\n");
					builder.append("    $+");
					builder.append(bou.getProduction().get(rid));
					builder.append("$ $I");
					builder.append(Common.universe.getResources().getIconIds().get(rid));
					builder.append("_small$ $^");
					// In the resource token, the id part is the hash code of the resource id
					// string, not an object id as in the building and unit entries.
					builder.append(rid.hashCode());
					builder.append("|");
					builder.append(Common.universe.getResources().getNames().get(rid).getValue());
					builder.append("$ / $Iicons_time_small$");
					firstEntry = false;
				}
			}
		}

		return builder.toString();
	}
		

	/**
	 * Makes effects string
	 * For research effects
	 * @param tech Technology
	 * @return Effect string
	 */
	public static String makeEffectsString(Technology tech) {

		boolean first = true;
		
		StringBuilder builder = new StringBuilder();
		// Every ModifierType is checked, and any modifier not exactly 1.0 is shown. The entry is
		// an icon named from the lowercased constant name, followed by the value formatted by
		// Numbers.formatPercent.
		for (ModifierType t : ModifierType.values()) {
			if (tech.getModifier(t) != 1.0) {
				if (!first) builder.append(",   ");
				builder.append("$Imods_");
				builder.append(t.toString().toLowerCase());
				builder.append("_small$ ");
				builder.append(Numbers.formatPercent(tech.getModifier(t)));
				first = false;
			}
		}
		// Icons of the buildings or units returned by tech.getRequiredFor() come after the
		// modifiers and share the same ",   " separator logic through first.
		for (BuildingOrUnit bou : tech.getRequiredFor()) {
			if (!first) builder.append(",   ");
			builder.append("$I"); builder.append(bou.getIconId()); builder.append("_small$");
			first = false;
		}
		
		return builder.toString();
	}
}
