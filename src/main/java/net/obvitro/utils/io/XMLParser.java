/*
 * Builds a Universe game model from a folder of XML files with fixed names. All documents are read
 * first. Then a static id-to-language-to-text table is filled, and weapons, hulls, shields,
 * drives, races, traits, governments, resources, technologies, buildings and units are created in
 * dependency order. Each parsed object is stored in a local map keyed by its XML id; later passes
 * use that map to resolve ref_* elements and $^ / $% text tags, so an id can only be referenced
 * after the pass that registers it has run. Help ("speedipedia") entries are built last from the
 * resolved model by the createPedia helpers, which read their label texts from the universe field.
 */
package net.obvitro.utils.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.games.sot.model.AI;
import net.obvitro.games.sot.model.Building;
import net.obvitro.games.sot.model.BuildingOrUnit;
import net.obvitro.games.sot.model.BuildingOrUnitType;
import net.obvitro.games.sot.model.Drive;
import net.obvitro.games.sot.model.DriveType;
import net.obvitro.games.sot.model.ExtendedBuildingOrUnitType;
import net.obvitro.games.sot.model.Gender;
import net.obvitro.games.sot.model.Government;
import net.obvitro.games.sot.model.Hull;
import net.obvitro.games.sot.model.Identifiable;
import net.obvitro.games.sot.model.Modifiable;
import net.obvitro.games.sot.model.ModifierType;
import net.obvitro.games.sot.model.Race;
import net.obvitro.games.sot.model.Requirements;
import net.obvitro.games.sot.model.Shield;
import net.obvitro.games.sot.model.Speedipedia;
import net.obvitro.games.sot.model.Technology;
import net.obvitro.games.sot.model.Trait;
import net.obvitro.games.sot.model.Unit;
import net.obvitro.games.sot.model.Universe;
import net.obvitro.games.sot.model.Weapon;
import net.obvitro.utils.maths.Numbers;
import net.obvitro.utils.string.LanguageString;
import net.obvitro.utils.string.Valuable;
import net.obvitro.utils.xml.XMLException;
import net.obvitro.utils.xml.XMLFactory;
import net.obvitro.utils.xml.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class to create a <tt>Universe</tt> instance by a given sub-directory.
 */
public class XMLParser {
	
	/**
	 * Every language-dependent value is filled by looping over this array, so each LanguageString
	 * receives one block of text per listed code. Adding a code means every XML file needs
	 * matching lang attributes on its name, description, title and content elements.
	 */
	public static final String[] SUPPORTED_LANGUAGES = new String[] { "en" };

	/**
	 * Maps a string id to a map of language code to text, filled from strings.xml. Being static,
	 * it is shared by all parser instances and is never cleared here, so a second parse keeps the
	 * ids of the first and overwrites only the id/lang pairs that appear again.
	 */
	protected static Map<String, Map<String, String>> stringMap = new HashMap<String, Map<String, String>>();
	
	/**
	 * The universe being built by the current parse call. The private pedia helpers read headline
	 * and label texts from its text map, so they only produce labels once parse has filled
	 * universe.getText().
	 */
	private Universe universe;
	
	/**
	 * Returns the live static map itself, so callers see the same table the parser fills and later
	 * parses keep adding to.
	 */
	public static Map<String, Map<String, String>> getStringMap() {
		return stringMap;
	}
	
	/**
	 * Parses the data folder args[0] and saves the universe under its own file name (for example
	 * SOL-1.uni) in the folder args[1].
	 */
	public static void main(String[] args) throws Exception {
		Universe universe = new XMLParser().parse(args[0]);
		
		if (!Universe.save(universe, new File(args[1], universe.getFilename()))) {
			throw new IOException("Cannot write " + universe.getFilename());
		}
	}
	
	/**
	 * Parses the specified base sub-directory and returns a universe object containing all specified data.
	 * @param path Path to mod data 
	 * @return Returns the universe.
	 * @throws XMLException Thrown if an XML processing error occurs.
	 */
	public Universe parse(String path) throws XMLException {
		
		// A new Universe for each call. Its lists are still cleared below before they are filled,
		// so the filling code does not depend on what the constructor puts in them.
		universe = new Universe();
		
		// Adds a trailing separator when there is none, and uses a backslash only if the path
		// already contains one. So "data/base" becomes "data/base/" and "data\base" becomes
		// "data\base\". This is needed because file names are appended by plain string
		// concatenation.
		if (!path.endsWith("/") && !path.endsWith("\\")) {
			if (path.contains("\\")) {
				path = path + "\\";
			}
			else {
				path = path + "/";
			}
		}
		
		// Maps an XML id to its parsed object, or to an IDPlaceholder for resources. All files
		// share this one id namespace. If the same id appears twice in any files, the later put
		// replaces the earlier object, and every lookup after that sees only the last one.
		Map<String, Identifiable> ref = new HashMap<String, Identifiable>();
		
		try {		
			Document univ = XMLFactory.read(path + "universe.xml");
				
			// read documents
			Document ai = XMLFactory.read(path + "ai.xml");
			Document buildings = XMLFactory.read(path + "buildings.xml");
			Document defence = XMLFactory.read(path + "defence.xml");
			Document governments = XMLFactory.read(path + "governments.xml");
			Document offence = XMLFactory.read(path + "offence.xml");
			Document propulsion = XMLFactory.read(path + "propulsion.xml");
			Document races = XMLFactory.read(path + "races.xml");
			Document resources = XMLFactory.read(path + "resources.xml");
			Document technologies = XMLFactory.read(path + "technologies.xml");
			Document traits = XMLFactory.read(path + "traits.xml");
			Document units = XMLFactory.read(path + "units.xml");
			Document strings = XMLFactory.read(path + "strings.xml");
			Document speedipedia = XMLFactory.read(path + "speedipedia.xml");

			// fill string map
			for (Element strNode : XPath.evaluateElements("//string", strings)) {
				// One string id can appear once per language. Its inner map is created the first
				// time the id is seen and then gets one text per lang attribute. If an id/lang
				// pair repeats, the text read last wins.
				Map<String, String> map = stringMap.get(strNode.getAttribute("id"));
				
				if (map == null) {
					map = new HashMap<String, String>();
					stringMap.put(strNode.getAttribute("id"), map);					
				}
				
				map.put(strNode.getAttribute("lang"), strNode.getTextContent());
			}

			// set filename based on mod id and version
			universe.setFilename(XPath.evaluateString("/universe/@id", univ) + "-" +
					XPath.evaluateString("/universe/@version", univ) + ".uni");
			
			// global properties
			universe.setNoFleetBattle(toBoolean(XPath.evaluateString("/universe/no_fleet_battle", univ), false));
			// If tax_rate is missing or not a number, the converter returns the universe's current
			// tax rate, so the Universe default stays in place.
			universe.setTaxRate(toDouble(XPath.evaluateString("/universe/@tax_rate", univ), universe.getTaxRate()));
			
			// name generator
			universe.getFleetBaseName().addAll(stringMap.get("fleetBaseName"));
			universe.getSystemBaseName().addAll(stringMap.get("systemBaseName"));
			
			// return codes
			universe.getNotifications().put(Universe.RC_OK, new LanguageString(stringMap.get("RC_OK")));
			universe.getNotifications().put(Universe.RC_PLANET_ALREADY_OCCUPIED, new LanguageString(stringMap.get("RC_PLANET_ALREADY_OCCUPIED")));
			universe.getNotifications().put(Universe.RC_FLEET_NOT_EMPTY, new LanguageString(stringMap.get("RC_FLEET_NOT_EMPTY")));
			universe.getNotifications().put(Universe.RC_PLANET_HAS_NO_OWNER, new LanguageString(stringMap.get("RC_PLANET_HAS_NO_OWNER")));
			universe.getNotifications().put(Universe.RC_FLEET_ALREADY_IN_TRANSIT, new LanguageString(stringMap.get("RC_FLEET_ALREADY_IN_TRANSIT")));
			universe.getNotifications().put(Universe.RC_FLEET_ALREADY_AT_TARGET, new LanguageString(stringMap.get("RC_FLEET_ALREADY_AT_TARGET")));
			universe.getNotifications().put(Universe.RC_NO_FTL_UNITS_IN_FLEET, new LanguageString(stringMap.get("RC_NO_FTL_UNITS_IN_FLEET")));
			universe.getNotifications().put(Universe.RC_NOT_ENOUGH_FUEL, new LanguageString(stringMap.get("RC_NOT_ENOUGH_FUEL")));
			universe.getNotifications().put(Universe.RC_REQUIREMENTS_NOT_MET, new LanguageString(stringMap.get("RC_REQUIREMENTS_NOT_MET")));
			universe.getNotifications().put(Universe.RC_CANNOT_ATTACK_SELF, new LanguageString(stringMap.get("RC_CANNOT_ATTACK_SELF")));
			universe.getNotifications().put(Universe.RC_NO_OPPOSING_FLEET, new LanguageString(stringMap.get("RC_NO_OPPOSING_FLEET")));
			universe.getNotifications().put(Universe.RC_FLEET_EMPTY, new LanguageString(stringMap.get("RC_FLEET_EMPTY")));
			universe.getNotifications().put(Universe.RC_PLANET_ABANDONED, new LanguageString(stringMap.get("RC_PLANET_ABANDONED")));
			universe.getNotifications().put(Universe.RC_NOT_ENOUGH_RESOURCES, new LanguageString(stringMap.get("RC_NOT_ENOUGH_RESOURCES")));
			universe.getNotifications().put(Universe.RC_DOES_NOT_OWN_PLANET, new LanguageString(stringMap.get("RC_DOES_NOT_OWN_PLANET")));
			universe.getNotifications().put(Universe.RC_ALREADY_RESEARCHED, new LanguageString(stringMap.get("RC_ALREADY_RESEARCHED")));		
			universe.getNotifications().put(Universe.RC_PLANET_ALREADY_OWNED, new LanguageString(stringMap.get("RC_PLANET_ALREADY_OWNED")));
			universe.getNotifications().put(Universe.RC_OPPOSING_FLEET_IN_ORBIT, new LanguageString(stringMap.get("RC_OPPOSING_FLEET_IN_ORBIT")));
			universe.getNotifications().put(Universe.RC_NO_TROOPS, new LanguageString(stringMap.get("RC_NO_TROOPS")));
			universe.getNotifications().put(Universe.RC_NO_STORAGE_ROOM, new LanguageString(stringMap.get("RC_NO_STORAGE_ROOM")));
			universe.getNotifications().put(Universe.RC_DESTINATION_AT_OTHER_LOCATION, new LanguageString(stringMap.get("RC_DESTINATION_AT_OTHER_LOCATION")));
			universe.getNotifications().put(Universe.RC_NO_COLONISER_IN_FLEET, new LanguageString(stringMap.get("RC_NO_COLONISER_IN_FLEET")));
			universe.getNotifications().put(Universe.RC_VICTORY, new LanguageString(stringMap.get("RC_VICTORY")));
			universe.getNotifications().put(Universe.RC_DEFEAT, new LanguageString(stringMap.get("RC_DEFEAT")));
			
			// standard text strings
			for (String key : Universe.TEXT_IDS) {
				// Each id in Universe.TEXT_IDS becomes a LanguageString built from its stringMap
				// entry. The pedia helpers later fetch labels such as HEADLINE_COST, TEXT_SPEED or
				// a type name from this map by id.
				universe.getText().put(key, new LanguageString(stringMap.get(key)));
			}			
			
			// weapons
			universe.getWeapons().clear();
			// Weapons, hulls, shields and drives are parsed first because parseBuildingOrUnit and
			// the unit pass later resolve ref_weapon, ref_hull, ref_shield and ref_drive ids
			// through ref.
			for (Element weapNode : XPath.evaluateElements("//weapon", offence)) {
				Weapon weapon = new Weapon(universe.getUniqueId());
				
				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(weapon.getName(), lang, XPath.evaluateString("name[@lang='" + 
							lang + "']/text()", weapNode));	
				}
				
				// Each modifier maps a ModifierType constant name to a factor. The factor defaults
				// to 1.0 when it is absent or not numeric. If a type repeats in one element, the
				// last factor overwrites the earlier ones.
				for (Element modNode : XPath.evaluateElements("modifier", weapNode)) {
					weapon.getModifiers().put(ModifierType.valueOf(modNode.getAttribute("type")),
							toDouble(modNode.getAttribute("factor"), 1.0));
				}
				
				// calculate total damage per tick
				double minDamage = toInteger(weapNode.getAttribute("min_damage"), 0);
				// Damage per tick is the midpoint of min and max damage divided by delay. With min
				// 10, max 20 and delay 2 this is ((20 - 10) / 2 + 10) / 2 = 7.5. With all three
				// attributes missing, the defaults 0, 1 and 1 give 0.5. Because the division is on
				// doubles, a delay of 0 gives Infinity, or NaN when the midpoint is also 0.
				double maxDamage = toInteger(weapNode.getAttribute("max_damage"), 1);
				double delay = toInteger(weapNode.getAttribute("delay"), 1);
				double dps = (((maxDamage - minDamage) / 2) + minDamage) / delay;
				weapon.setDamage(dps);
				
				// calculate deviation
				double deriv = (maxDamage - minDamage) / 2;
				// Half the damage spread: min 10 and max 20 give 5. Equal min and max give 0.
				weapon.setDerivation(deriv);
				
				// calculate weapon range (0 = short, 1 = medium, 2 = long, 3 = any)
				double minRange = toInteger(weapNode.getAttribute("min_range"), 0);
				// With both range attributes missing, the defaults 0 and 1 place the weapon in the
				// short class below.
				double maxRange = toInteger(weapNode.getAttribute("max_range"), 1);
				
				// Range classes: a max below 5 is short (0). Otherwise, a min above 3 with a max
				// below 8 is medium (1). Otherwise, a min above 5 is long (2), and anything else
				// stays 3. Examples: 0 to 4 gives 0, 4 to 7 gives 1, 6 to 12 gives 2, and 2 to 10
				// gives 3. A weapon from 6 to 7 is medium, because the medium test runs before the
				// long test.
				int range = 3;
				
				if (maxRange < 5.0) {
					range = 0;
				}
				else {
					if ((minRange > 3.0) && maxRange < 8.0) {
						range = 1;
					}
					else {
						if (minRange > 5.0) {
							range = 2;
						}
					}
				}
				
				weapon.setRange(range);
				
				// set weapon type
				weapon.setType(ModifierType.valueOf(weapNode.getAttribute("type")));
				
				universe.getWeapons().add(weapon);
				// Registered under its XML id so that buildings and units can name it with
				// offence/ref_weapon.
				ref.put(weapNode.getAttribute("id"), weapon);
			}
			
			// hulls
			universe.getHulls().clear();
			// Hulls and shields both come from defence.xml. A hull carries only a name and
			// modifiers. The strength a hull gives is set per building or unit through the power
			// attribute of ref_hull.
			for (Element hullNode : XPath.evaluateElements("//hull", defence)) {
				Hull hull = new Hull(universe.getUniqueId());

				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(hull.getName(), lang, XPath.evaluateString("name[@lang='" + 
													lang + "']/text()", hullNode));
				}
				
				for (Element modNode : XPath.evaluateElements("modifier", hullNode)) {
					hull.getModifiers().put(ModifierType.valueOf(modNode.getAttribute("type")),
							toDouble(modNode.getAttribute("factor"), 1.0));
				}

				universe.getHulls().add(hull);
				ref.put(hullNode.getAttribute("id"), hull);
			}
			
			// shields
			universe.getShields().clear();
			for (Element shieldNode : XPath.evaluateElements("//shield", defence)) {
				Shield shield = new Shield(universe.getUniqueId());
				
				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(shield.getName(), lang, XPath.evaluateString("name[@lang='" + 
							lang + "']/text()", shieldNode));
				}
				
				for (Element modNode : XPath.evaluateElements("modifier", shieldNode)) {
					shield.getModifiers().put(ModifierType.valueOf(modNode.getAttribute("type")),
							toDouble(modNode.getAttribute("factor"), 1.0));
				}
				
				// Regeneration is a whole number. It defaults to 0 when missing or not parsable,
				// and is shown per time unit in the defence section.
				shield.setRegeneration(toLong(shieldNode.getAttribute("regeneration"), 0));

				universe.getShields().add(shield);
				ref.put(shieldNode.getAttribute("id"), shield);
			}
			
			// drives
			universe.getDrives().clear();
			for (Element driveNode : XPath.evaluateElements("//drive", propulsion)) {
				Drive drive = new Drive(universe.getUniqueId());
				
				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(drive.getName(), lang, XPath.evaluateString("name[@lang='" + 
							lang + "']/text()", driveNode));
				}
				
				// The type text must exactly match ground, sublight, hyperspace or warp, case
				// included. For any other value setType is never called. The unit pass then puts
				// such a drive in the FTL slot, because that slot takes everything that is neither
				// ground nor sublight.
				if (driveNode.getAttribute("type").equals("ground")) {
					drive.setType(DriveType.ground);
				}
				else {
					if (driveNode.getAttribute("type").equals("sublight")) {
						drive.setType(DriveType.sublight);
					}
					else {
						if (driveNode.getAttribute("type").equals("hyperspace")) {
							drive.setType(DriveType.hyperspace);
						}
						else {
							if (driveNode.getAttribute("type").equals("warp")) {
								drive.setType(DriveType.warp);
							}
						}
					}
				}
				
				// Speed is a whole number with a default of 1. It is shown as an integer in the
				// propulsion section.
				drive.setSpeed(toInteger(driveNode.getAttribute("speed"), 1));
				drive.setConsumption(toDouble(driveNode.getAttribute("consumption"), 1.0));

				universe.getDrives().add(drive);
				ref.put(driveNode.getAttribute("id"), drive);
			}
			
			// speedipedia categories
			universe.getSpeedipedia().getCategories().clear();
			// The categories, entry lists and id index are emptied together, so no entry from an
			// earlier state of this universe stays reachable through the index.
			universe.getSpeedipedia().getEntries().clear();
			universe.getSpeedipedia().getIndex().clear();
			
			// Each internal category gets an empty entry list right away. The resource,
			// government, trait, building, unit, technology and race passes append to the lists
			// named resources, governments, traits, buildings, units, technologies and races. So
			// speedipedia.xml must declare internal_category elements with exactly those ids, or
			// those get calls return null.
			for (Element pedNode : XPath.evaluateElements("//internal_category", speedipedia)) {
				LanguageString title = new LanguageString(SUPPORTED_LANGUAGES);
				
				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(title, lang, XPath.evaluateString("title[@lang='" + lang + "']/@value", pedNode));					
				}
				
				universe.getSpeedipedia().getCategories().put(pedNode.getAttribute("id"), title);
				universe.getSpeedipedia().getEntries().put(pedNode.getAttribute("id"), new ArrayList<Speedipedia.Entry>());
			}
			
			// Ordinary categories only get a title here. Their entry lists are built much later
			// from their entry children, once every referable object is in ref and the $ tags in
			// their text can be resolved.
			for (Element pedNode : XPath.evaluateElements("//category", speedipedia)) {
				LanguageString title = new LanguageString(SUPPORTED_LANGUAGES);
				
				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(title, lang, XPath.evaluateString("title[@lang='" + lang + "']/@value", pedNode));					
				}
				
				universe.getSpeedipedia().getCategories().put(pedNode.getAttribute("id"), title);
			}
			
			// races
			universe.getRaces().clear();
			// Races get their names, availability flags and icons now. Their resources are added
			// after the resource pass. Their trait, initial government, buildings and technologies
			// are resolved near the end, once those objects are registered.
			for (Element raceNode : XPath.evaluateElements("//race", races)) {
				Race race = new Race(universe.getUniqueId());
				
				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(race.getName(), lang, XPath.evaluateString("name[@lang='" + 
						lang + "']/text()", raceNode));
					
					parseLanguageString(race.getDescription(), lang, XPath.evaluateString("description[@lang='" + 
							lang + "']/text()", raceNode));	
				}
				
				// The attribute is true only for yes, true or 1 (any case, trimmed), and false for
				// any other non-blank text. An absent attribute reads as "" from getAttribute, so
				// availability defaults to true.
				race.setHumanAvailable(toBoolean(raceNode.getAttribute("human_available"), true));
				race.setAiAvailable(toBoolean(raceNode.getAttribute("ai_available"), true));
				
				// The icon id is "races_" plus the XML id. For example, id alpha gives
				// races_alpha; the pedia entries reuse this id.
				race.setIconId("races_" + raceNode.getAttribute("id"));
				
				universe.getRaces().add(race);
				ref.put(raceNode.getAttribute("id"), race);					
			}
			
			// traits
			universe.getTraits().clear();
			for (Element traitNode : XPath.evaluateElements("//trait", traits)) {
				Trait trait = new Trait(universe.getUniqueId());
				
				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(trait.getName(), lang, XPath.evaluateString("name[@lang='" + 
							lang + "']/text()", traitNode));
					
					parseLanguageString(trait.getDescription(), lang, XPath.evaluateString("description[@lang='" + 
							lang + "']/text()", traitNode));					
				}
		
				// Trait requirements are read at this point, when only races, weapons, hulls,
				// shields and drives are in ref. So a trait requirement can name a race that is
				// already registered, while buildings and technologies are registered only in
				// later passes.
				parseRequirements(trait.getRequirements(), traitNode, ref);
				
				for (Element modNode : XPath.evaluateElements("modifier", traitNode)) {
					trait.getModifiers().put(ModifierType.valueOf(modNode.getAttribute("type")),
							toDouble(modNode.getAttribute("factor"), 1.0));
				}
				
				trait.setIconId("traits_" + traitNode.getAttribute("id"));
				
				universe.getTraits().add(trait);
				ref.put(traitNode.getAttribute("id"), trait);					
			}	
					
			// governments
			universe.getGovernments().clear();
			for (Element govNode : XPath.evaluateElements("//government", governments)) {
				Government gov = new Government(universe.getUniqueId());
				
				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(gov.getName(), lang,
							XPath.evaluateString("name[@lang='" + lang + "']", govNode));
					
					parseLanguageString(gov.getDescription(), lang, 
							XPath.evaluateString("description[@lang='" + lang + "']", govNode));					
				}
		
				// Like trait requirements, these are resolved against ref as it stands now, with
				// races registered but buildings and technologies not yet.
				parseRequirements(gov.getRequirements(), govNode, ref);

				// Every Gender gets an empty title first. A government with no title for some
				// gender still maps to an empty LanguageString instead of having no key. The
				// gender attribute of each title must be the exact name of a Gender constant.
				for (Gender g : Gender.values()) {
					gov.getTitles().put(g, new LanguageString(SUPPORTED_LANGUAGES));
				}
				
				for (String lang : SUPPORTED_LANGUAGES) {
					for (Element titleNode : XPath.evaluateElements("titles/title[@lang='" + lang + "']", govNode)) {
						parseLanguageString(gov.getTitles().get(Gender.valueOf(titleNode.getAttribute("gender"))),
								lang, titleNode.getTextContent());
					}					
				}
				
				for (Element modNode : XPath.evaluateElements("modifier", govNode)) {
					gov.getModifiers().put(ModifierType.valueOf(modNode.getAttribute("type")), toDouble(modNode.getAttribute("factor"), 1.0));
				}
				
				gov.setIconId("governments_" + govNode.getAttribute("id"));
				
				universe.getGovernments().add(gov);
				ref.put(govNode.getAttribute("id"), gov);					
			}
			
			// resources
			universe.getResources().getDescriptions().clear();
			// The four resource tables are keyed by the resource id string and read together by
			// the pedia code. They are all cleared before refilling so that no stale id keeps a
			// name without an icon, or the other way round.
			universe.getResources().getIconIds().clear();
			universe.getResources().getNames().clear();
			universe.getResources().getResIds().clear();
			
			// Each resource also gets an empty pedia entry in the internal resources list. In ref,
			// the resource id maps to an IDPlaceholder built from that entry's id and the resource
			// name, not to a model object. A $^ tag naming a resource therefore points at its
			// pedia entry. The entry's icon, title and content are filled in later, after the
			// descriptions have been tag-processed.
			for (Element resNode : XPath.evaluateElements("//resource", resources)) {
				String id = resNode.getAttribute("id");
				LanguageString name = new LanguageString(SUPPORTED_LANGUAGES);
				LanguageString desc = new LanguageString(SUPPORTED_LANGUAGES);
				
				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(name, lang, XPath.evaluateString("name[@lang='" + 
							lang + "']/text()", resNode));
					parseLanguageString(desc, lang, XPath.evaluateString("description[@lang='" + 
							lang + "']/text()", resNode));					
				}
				
				universe.getResources().getNames().put(id, name);
				universe.getResources().getDescriptions().put(id, desc);
				universe.getResources().getIconIds().put(id, "resources_" + id);
				// Only ordinary resources are added to getResIds. Money and work are recorded
				// below through setMoneyId and setWorkId instead.
				universe.getResources().getResIds().add(id);
				
				// register speedipedia entry
				Speedipedia.Entry entry = universe.getSpeedipedia().new Entry();
				
				// Pedia entries take their ids from the same getUniqueId source as model objects.
				// The index maps model ids and entry ids into one table.
				entry.setId(universe.getUniqueId());
				universe.getSpeedipedia().getEntries().get("resources").add(entry);
				universe.getSpeedipedia().getIndex().put(entry.getId(), entry);
				
				ref.put(id, new IDPlaceholder(entry.getId(), name));
			}
					
			// money (must be unique)
			Element resNode = XPath.evaluateElement("//money", resources);
			// A single money element is picked by evaluateElement. Its name, description, icon and
			// pedia entry are registered exactly like an ordinary resource, except that its id
			// goes to setMoneyId.
			String id = resNode.getAttribute("id");
			universe.getResources().setMoneyId(id);

			LanguageString name = new LanguageString(SUPPORTED_LANGUAGES);
			LanguageString desc = new LanguageString(SUPPORTED_LANGUAGES);
			
			for (String lang : SUPPORTED_LANGUAGES) {
				parseLanguageString(name, lang, XPath.evaluateString("name[@lang='" + 
						lang + "']/text()", resNode));
				
				parseLanguageString(desc, lang, XPath.evaluateString("description[@lang='" + 
						lang + "']/text()", resNode));				
			}
			
			universe.getResources().getNames().put(id, name);
			universe.getResources().getDescriptions().put(id, desc);
			universe.getResources().getIconIds().put(id, "resources_" + id);
			
			// register speedipedia entry
			Speedipedia.Entry moneyEntry = universe.getSpeedipedia().new Entry();
			
			moneyEntry.setId(universe.getUniqueId());
			universe.getSpeedipedia().getEntries().get("resources").add(moneyEntry);
			universe.getSpeedipedia().getIndex().put(moneyEntry.getId(), moneyEntry);
			
			ref.put(id, new IDPlaceholder(moneyEntry.getId(), name));
			
			// work (must be unique)
			resNode = XPath.evaluateElement("//work", resources);
			// Work is registered the same way as money, reusing the resNode and id variables; its
			// id is stored with setWorkId. Technology pedia text and the construction and
			// fabrication lines later look up the work icon and name through getWorkId.
			id = resNode.getAttribute("id");
			universe.getResources().setWorkId(id);

			LanguageString workName = new LanguageString(SUPPORTED_LANGUAGES);
			LanguageString workDesc = new LanguageString(SUPPORTED_LANGUAGES);
			
			for (String lang : SUPPORTED_LANGUAGES) {
				parseLanguageString(workName, lang, XPath.evaluateString("name[@lang='" + 
						lang + "']/text()", resNode));
				
				parseLanguageString(workDesc, lang, XPath.evaluateString("description[@lang='" + 
						lang + "']/text()", resNode));				
			}
			
			universe.getResources().getNames().put(id, workName);
			universe.getResources().getDescriptions().put(id, workDesc);
			universe.getResources().getIconIds().put(id, "resources_" + id);
			
			// register speedipedia entry
			Speedipedia.Entry workEntry = universe.getSpeedipedia().new Entry();
			
			workEntry.setId(universe.getUniqueId());
			universe.getSpeedipedia().getEntries().get("resources").add(workEntry);
			universe.getSpeedipedia().getIndex().put(workEntry.getId(), workEntry);
			
			ref.put(id, new IDPlaceholder(workEntry.getId(), workName));
			
			// Called only after every resource id, including money and work, has its name,
			// description and icon registered. The cost calculations for buildings, units and
			// technologies later read these resource tables through universe.getResources().
			universe.getResources().finish(universe, null);
			
			// parse race resources
			for (Element raceNode : XPath.evaluateElements("//race", races)) {
				Race race = (Race)ref.get(raceNode.getAttribute("id"));
				
				for (Element resourceNode : XPath.evaluateElements("initial/ref_resource", raceNode)) {
					race.getInitialResources().put(resourceNode.getAttribute("id"), toLong(resourceNode.getAttribute("count"), 0));
				}
				
				for (Element modNode : XPath.evaluateElements("resource_modifiers/ref_resource", raceNode)) {
					race.getResourceModifiers().put(modNode.getAttribute("id"), toDouble(modNode.getAttribute("factor"), 1.0));
				}
			}
				
			// technologies
			universe.getTechnologies().clear();
			// Technologies get texts, modifiers, era, positions and icons here. Their requirements
			// are read in a later pass, because a requirement can name a building or a technology
			// that is registered only after this loop.
			for (Element techNode : XPath.evaluateElements("//technology", technologies)) {
				Technology tech = new Technology(universe.getUniqueId());
				
				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(tech.getName(), lang, XPath.evaluateString("name[@lang='" + 
							lang + "']/text()", techNode));
					
					parseLanguageString(tech.getDescription(), lang, XPath.evaluateString("description[@lang='" + 
							lang + "']/text()", techNode));
				}
		
				for (Element modNode : XPath.evaluateElements("modifier", techNode)) {
					tech.getModifiers().put(ModifierType.valueOf(modNode.getAttribute("type")),
							toDouble(modNode.getAttribute("factor"), 1.0));
				}
				
				// The era defaults to 1 when missing or not a whole number. It is shown as a plain
				// integer in the technology pedia text.
				tech.setEra(toInteger(techNode.getAttribute("era"), 1));
				
				// xyTech holds two comma-separated integers: "3,4" gives x 3 and y 4, and "3,x"
				// gives 3 and 0. An absent attribute is "", which splits into a single element, so
				// the setters are skipped and the positions keep their prior values. The same rule
				// applies to xyBuild and xyUnit here and in the building and unit passes.
				String[] xy = techNode.getAttribute("xyTech").split("\\,");
				
				if (xy.length == 2) {
					tech.setxPosTech(toInteger(xy[0], 0));
					tech.setyPosTech(toInteger(xy[1], 0));
				}
				
				xy = techNode.getAttribute("xyBuild").split("\\,");
				
				if (xy.length == 2) {
					tech.setxPosBuild(toInteger(xy[0], 0));
					tech.setyPosBuild(toInteger(xy[1], 0));
				}
				
				xy = techNode.getAttribute("xyUnit").split("\\,");
				
				if (xy.length == 2) {
					tech.setxPosUnit(toInteger(xy[0], 0));
					tech.setyPosUnit(toInteger(xy[1], 0));
				}
				
				String icon = techNode.getAttribute("id");
				
				// The icon name drops everything up to and including the first underscore. For
				// example, id tech_laser gives technologies_laser, and an id with no underscore is
				// used whole.
				int pos = icon.indexOf('_');
				
				if (pos > -1 && pos < icon.length()) {
					icon = icon.substring(pos + 1);
				}
				
				tech.setIconId("technologies_" + icon);
				universe.getTechnologies().add(tech);
				ref.put(techNode.getAttribute("id"), tech);					
			}	
			
			// buildings
			for (Element buildNode : XPath.evaluateElements("//building", buildings)) {
				Building build = new Building(universe.getUniqueId());
				
				parseBuildingOrUnit(build, buildNode, ref, defence, offence);
				// The orbital flag depends only on the base type produced by the extended type.
				// Any other base type clears the flag.
				build.setOrbital(build.getType() == BuildingOrUnitType.orbital_building);
				
				String[] xy = buildNode.getAttribute("xyTech").split("\\,");
				
				if (xy.length == 2) {
					build.setxPosTech(toInteger(xy[0], 0));
					build.setyPosTech(toInteger(xy[1], 0));
				}
				
				xy = buildNode.getAttribute("xyBuild").split("\\,");
				
				if (xy.length == 2) {
					build.setxPosBuild(toInteger(xy[0], 0));
					build.setyPosBuild(toInteger(xy[1], 0));
				}
				
				xy = buildNode.getAttribute("xyUnit").split("\\,");
				
				if (xy.length == 2) {
					build.setxPosUnit(toInteger(xy[0], 0));
					build.setyPosUnit(toInteger(xy[1], 0));
				}
				
				// Buildings and units take their icon from the type attribute, not the id. So
				// every building of the same extended type shares one icon, for example
				// buildings_orbital_building.
				build.setIconId("buildings_" + buildNode.getAttribute("type"));
				universe.getBuildingOrUnits().add(build);
				ref.put(buildNode.getAttribute("id"), build);					
			}
			
			// units
			for (Element unitNode : XPath.evaluateElements("//unit", units)) {
				Unit unit = new Unit(universe.getUniqueId());
				
				parseBuildingOrUnit(unit, unitNode, ref, defence, offence);
				// A unit counts as a coloniser only when its extended type is colony_ship.
				unit.setColoniser(unit.getExtendedType() == ExtendedBuildingOrUnitType.colony_ship);
				
				// Drives are sorted into slots by type: ground and sublight go to their own slots,
				// and every other type goes to the FTL slot. If several drives of the same kind
				// are listed, the last one stays in the slot.
				for (Element propNode : XPath.evaluateElements("propulsion/ref_drive", unitNode)) {
					Drive drive = (Drive)ref.get(propNode.getAttribute("id"));
					
					if (drive.getType() == DriveType.ground) {
						unit.setGroundDrive(drive);
					}
					else {
						if (drive.getType() == DriveType.sublight) {
							unit.setSublightDrive(drive);
						}
						else {
							unit.setFtlDrive(drive);
						}
					}
				}

				String[] xy = unitNode.getAttribute("xyTech").split("\\,");
				
				if (xy.length == 2) {
					unit.setxPosTech(toInteger(xy[0], 0));
					unit.setyPosTech(toInteger(xy[1], 0));
				}
				
				xy = unitNode.getAttribute("xyBuild").split("\\,");
				
				if (xy.length == 2) {
					unit.setxPosBuild(toInteger(xy[0], 0));
					unit.setyPosBuild(toInteger(xy[1], 0));
				}
				
				xy = unitNode.getAttribute("xyUnit").split("\\,");
				
				if (xy.length == 2) {
					unit.setxPosUnit(toInteger(xy[0], 0));
					unit.setyPosUnit(toInteger(xy[1], 0));
				}
				
				unit.setIconId("units_" + unitNode.getAttribute("type"));
				
				universe.getBuildingOrUnits().add(unit);
				ref.put(unitNode.getAttribute("id"), unit);					
			}	
			
			// process governments
			for (Government gov : universe.getGovernments()) {
				process(gov.getDescription(), ref, gov);
				
				// register speedipedia entry
				Speedipedia.Entry entry = universe.getSpeedipedia().new Entry();
				
				entry.setId(universe.getUniqueId());
				entry.setIconId(gov.getIconId());
				entry.setTitle(gov.getName().copy());
				entry.setContent(gov.getDescription().copy());

				// Sections are added in order: requirements first, then modifiers. Each one is
				// added only when it is non-empty, so entries can have zero, one or two sections.
				createPediaForRequirements(entry, gov.getRequirements());
				createPediaForModifiers(entry, gov);
				
				universe.getSpeedipedia().getEntries().get("governments").add(entry);
				universe.getSpeedipedia().getIndex().put(gov.getId(), entry);
				universe.getSpeedipedia().getIndex().put(entry.getId(), entry);
			}
			
			// process traits
			for (Trait trait : universe.getTraits()) {
				process(trait.getDescription(), ref, trait);
				
				// register speedipedia entry
				Speedipedia.Entry entry = universe.getSpeedipedia().new Entry();
				
				entry.setId(universe.getUniqueId());
				entry.setIconId(trait.getIconId());
				entry.setTitle(trait.getName().copy());
				entry.setContent(trait.getDescription().copy());
				
				createPediaForRequirements(entry, trait.getRequirements());
				createPediaForModifiers(entry, trait);

				universe.getSpeedipedia().getEntries().get("traits").add(entry);
				universe.getSpeedipedia().getIndex().put(trait.getId(), entry);
				universe.getSpeedipedia().getIndex().put(entry.getId(), entry);
			}
			
			// process speedipedia entries
			for (Element pedNode : XPath.evaluateElements("//category", speedipedia)) {
				List<Speedipedia.Entry> entries = new ArrayList<Speedipedia.Entry>();
				
				for (Element entryNode : XPath.evaluateElements("entry", pedNode)) {
					Speedipedia.Entry entry = universe.getSpeedipedia().new Entry();
					
					entry.setId(universe.getUniqueId());
					
					for (String lang : SUPPORTED_LANGUAGES) {
						parseLanguageString(entry.getTitle(), lang, XPath.evaluateString("title[@lang='" + 
								lang + "']/@value", entryNode));						
					}
					
					for (String lang : SUPPORTED_LANGUAGES) {
						parseLanguageString(entry.getContent(), lang, XPath.evaluateString("content[@lang='" + 
								lang + "']/text()", entryNode));						
					}
					
					process(entry.getContent(), ref, null);
					
					for (Element sectNode : XPath.evaluateElements("section", entryNode)) {
						LanguageString sTitle = new LanguageString(SUPPORTED_LANGUAGES);
						
						for (String lang : SUPPORTED_LANGUAGES) {
							parseLanguageString(sTitle, lang, XPath.evaluateString("title[@lang='" + 
									lang + "']/@value", sectNode));
						}
						
						LanguageString sContent = new LanguageString(SUPPORTED_LANGUAGES);
						
						for (String lang : SUPPORTED_LANGUAGES) {
							parseLanguageString(sContent, lang, XPath.evaluateString("content[@lang='" + 
									lang + "']/text()", sectNode));
						}
						
						process(sContent, ref, null);
						
						// Section titles and contents are appended in pairs, so index i in both
						// lists describes the same section. Every pedia builder in this class
						// keeps that pairing.
						entry.getSectionTitles().add(sTitle);
						entry.getSectionContents().add(sContent);
					}
					
					entries.add(entry);
					universe.getSpeedipedia().getIndex().put(entry.getId(), entry);
				}
				
				universe.getSpeedipedia().getEntries().put(pedNode.getAttribute("id"), entries);
			}
			
			// resources
			for (String rid : universe.getResources().getAllCostIds()) {
				process(universe.getResources().getDescriptions().get(rid), ref, ref.get(rid));
				int entryId = ref.get(rid).getId();

				Speedipedia.Entry entry = universe.getSpeedipedia().getIndex().get(entryId);
				
				entry.setIconId(universe.getResources().getIconIds().get(rid));
				entry.setTitle(universe.getResources().getNames().get(rid).copy());
				entry.setContent(universe.getResources().getDescriptions().get(rid).copy());
			}
			
			// create relations
			for (Element buildNode : XPath.evaluateElements("//building", buildings)) {
				Building build = (Building)ref.get(buildNode.getAttribute("id"));
				
				parseBuildingOrUnitRelations(build, buildNode, ref);
				calculateCost(build);
			}
			
			// add building speedipedia entries
			for (Element buildNode : XPath.evaluateElements("//building", buildings)) {
				Building build = (Building)ref.get(buildNode.getAttribute("id"));
				process(build.getDescription(), ref, build);
				
				// register speedipedia entry
				Speedipedia.Entry entry = universe.getSpeedipedia().new Entry();
				
				entry.setId(universe.getUniqueId());
				entry.setIconId(build.getIconId());
				entry.setTitle(build.getName().copy());
				entry.setContent(build.getDescription().copy());
				
				createPediaForRequirements(entry, build.getRequirements());
				createPediaForBoU(entry, build, buildNode, defence, offence, propulsion);

				universe.getSpeedipedia().getEntries().get("buildings").add(entry);
				universe.getSpeedipedia().getIndex().put(build.getId(), entry);
				universe.getSpeedipedia().getIndex().put(entry.getId(), entry);			
			}
			
			// create relations
			for (Element unitNode : XPath.evaluateElements("//unit", units)) {
				Unit unit = (Unit)ref.get(unitNode.getAttribute("id"));
				
				parseBuildingOrUnitRelations(unit, unitNode, ref);
				calculateCost(unit);
			}
			
			// add unit speedipedia entries
			for (Element unitNode : XPath.evaluateElements("//unit", units)) {
				Unit unit = (Unit)ref.get(unitNode.getAttribute("id"));
				process(unit.getDescription(), ref, unit);

				// register speedipedia entry
				Speedipedia.Entry entry = universe.getSpeedipedia().new Entry();

				entry.setId(universe.getUniqueId());
				entry.setIconId(unit.getIconId());
				entry.setTitle(unit.getName().copy());
				entry.setContent(unit.getDescription().copy());

				createPediaForRequirements(entry, unit.getRequirements());
				createPediaForBoU(entry, unit, unitNode, defence, offence, propulsion);

				universe.getSpeedipedia().getEntries().get("units").add(entry);
				universe.getSpeedipedia().getIndex().put(unit.getId(), entry);
				universe.getSpeedipedia().getIndex().put(entry.getId(), entry);			
			}
			
			// create relations
			for (Element techNode : XPath.evaluateElements("//technology", technologies)) {
				Technology tech = (Technology)ref.get(techNode.getAttribute("id"));
				
				parseRequirements(tech.getRequirements(), techNode, ref);
				calculateCost(tech);
			}
			
			// add technology speedipedia entries
			for (Element techNode : XPath.evaluateElements("//technology", technologies)) {
				Technology tech = (Technology)ref.get(techNode.getAttribute("id"));
				process(tech.getDescription(), ref, tech);
				
				// register speedipedia entry
				Speedipedia.Entry entry = universe.getSpeedipedia().new Entry();
				
				entry.setId(universe.getUniqueId());
				entry.setIconId(tech.getIconId());
				entry.setTitle(tech.getName().copy());
				
				// Appends the era and cost after the description. For example, era 2, a cost of
				// 100 in one resource and 50 work give roughly "description, break, Era: 2, break,
				// Cost: [icon] 100, [work icon] 50", with the labels taken from TEXT_ERA and
				// TEXT_COST. Resources whose cost is zero or missing are left out. The work cost
				// is appended after the loop without a trailing comma.
				LanguageString content = tech.getDescription().copy();
				content.addBreak();
				content.addAll(universe.getText().get("TEXT_ERA"));
				content.addText(": ");
				content.addText(Integer.toString(tech.getEra()));
				content.addBreak();
				content.addAll(universe.getText().get("TEXT_COST"));
				content.addText(": ");
					
				for (String rid : universe.getResources().getAllIds()) {
					if ((tech.getCost().get(rid) != null) && (tech.getCost().get(rid) > 0)) {
						content.addIcon(universe.getResources().getIconIds().get(rid), universe.getResources().getNames().get(rid));
						content.addText(" ");
						content.addText(Long.toString(tech.getCost().get(rid)));
						content.addText(", ");
					}
				}
				
				content.addIcon(universe.getResources().getIconIds().get(universe.getResources().getWorkId()), universe.getResources().getNames().get(universe.getResources().getWorkId()));
				content.addText(" ");
				content.addText(Long.toString(tech.getCost().get(universe.getResources().getWorkId())));
				
				entry.setContent(content);
				
				createPediaForRequirements(entry, tech.getRequirements());
				createPediaForModifiers(entry, tech);
				
				// required for section
				List<Technology> reqfort = new ArrayList<Technology>();
				// "Required for" lists every technology whose requirements contain this one, then
				// every building or unit whose requirements contain it. The section is added only
				// when at least one of them exists.
				List<BuildingOrUnit> reqforb = new ArrayList<BuildingOrUnit>();
				
				for (Technology t : universe.getTechnologies()) {
					if (t.getRequirements().getTechnologies().contains(tech)) {
						reqfort.add(t);
					}
				}
				
				for (BuildingOrUnit b : universe.getBuildingOrUnits()) {
					if (b.getRequirements().getTechnologies().contains(tech)) {
						reqforb.add(b);						
					}
				}
				
				if (!reqfort.isEmpty() || !reqforb.isEmpty()) {
					LanguageString title = new LanguageString(universe.getText().get("HEADLINE_REQUIREDFOR"));
					LanguageString content1 = new LanguageString(SUPPORTED_LANGUAGES);
					
					for (Technology t : reqfort) {
						content1.addListItem();
						
						content1.addIcon(t.getIconId(), "");
						content1.addText(" ");
						content1.addReference(t.getName(), t);
						content1.addBreak();
					}
					
					for (BuildingOrUnit b : reqforb) {
						content1.addListItem();
						
						content1.addIcon(b.getIconId(), "");
						content1.addText(" ");
						content1.addReference(b.getName(), b);
						content1.addBreak();
					}
					
					entry.getSectionTitles().add(title);
					entry.getSectionContents().add(content1);				
				}
	
				universe.getSpeedipedia().getEntries().get("technologies").add(entry);
				universe.getSpeedipedia().getIndex().put(tech.getId(), entry);
				universe.getSpeedipedia().getIndex().put(entry.getId(), entry);
			}
			
			// races
			for (Element raceNode : XPath.evaluateElements("//race", races)) {
				Race race = (Race)ref.get(raceNode.getAttribute("id"));
				process(race.getDescription(), ref, race);
				
				race.setTrait((Trait)ref.get(XPath.evaluateString("ref_trait/@id", raceNode)));
				
				for (String lang : SUPPORTED_LANGUAGES) {
					parseLanguageString(race.getHomeplanetName(), lang, XPath.evaluateString("homeplanet[@lang='" + 
							lang + "']/text()", raceNode));
				}
				
				for (Element buildNode : XPath.evaluateElements("initial/ref_building", raceNode)) {
					race.getInitialBuildings().put((Building)ref.get(buildNode.getAttribute("id")),
							toLong(buildNode.getAttribute("count"), 1));
				}
				
				for (Element techNode : XPath.evaluateElements("initial/ref_technology", raceNode)) {
					race.getInitialTechnologies().add((Technology)ref.get(techNode.getAttribute("id")));
				}

				race.setInitialGovernment((Government)ref.get(XPath.evaluateString("initial/ref_government/@id", raceNode)));
				
				// register speedipedia entry
				Speedipedia.Entry entry = universe.getSpeedipedia().new Entry();
				
				entry.setId(universe.getUniqueId());
				entry.setIconId(race.getIconId());
				entry.setTitle(race.getName().copy());
				
				LanguageString content = race.getDescription().copy();
							
				content.addBreak();
				
				content.addAll(universe.getText().get("TEXT_TRAIT"));
				content.addText(": ");
				content.addIcon(race.getTrait().getIconId(), "");
				content.addText(" ");
				content.addReference(race.getTrait().getName(), race.getTrait());
				
				entry.setContent(content);
				
				// available traits
				LanguageString title = new LanguageString(universe.getText().get("TEXT_AVAIL_TRAITS"));
				LanguageString content1 = new LanguageString(SUPPORTED_LANGUAGES);
				
				for (Trait trait : universe.getTraits()) {
					// The race's own trait is already named in the main content, so it is left out
					// of the list of available traits.
					if ((race.getTrait() != trait) && trait.getRequirements().checkRace(race)) {
						content1.addListItem();
						
						content1.addIcon(trait.getIconId(), "");
						content1.addText(" ");
						content1.addReference(trait.getName().copy(), trait);
						content1.addBreak();
					}
				}
				
				entry.getSectionTitles().add(title);
				entry.getSectionContents().add(content1);
				
				// available governments
				LanguageString title1 = new LanguageString(universe.getText().get("TEXT_AVAIL_GOVERNMENTS"));
				LanguageString content2 = new LanguageString(SUPPORTED_LANGUAGES);
				
				for (Government gov : universe.getGovernments()) {
					if (gov.getRequirements().checkRace(race)) {
						content2.addListItem();
						
						content2.addIcon(gov.getIconId(), "");
						content2.addText(" ");
						content2.addReference(gov.getName().copy(), gov);
						
						// The initial government is marked with TEXT_INITIAL. Buildings are marked
						// the same way when they appear in getInitialBuildings, and technologies
						// when they appear in getInitialTechnologies.
						if (race.getInitialGovernment().equals(gov)) {
							content2.addText(" (");
							content2.addAll(universe.getText().get("TEXT_INITIAL"));
							content2.addText(")");
						}
						
						content2.addBreak();
					}
				}
				
				entry.getSectionTitles().add(title1);
				entry.getSectionContents().add(content2);
				
				// available buildings
				LanguageString title2 = new LanguageString(universe.getText().get("TEXT_AVAIL_BUILDINGS"));
				LanguageString content3 = new LanguageString(SUPPORTED_LANGUAGES);
				
				for (BuildingOrUnit build : universe.getBuildingOrUnits()) {
					if (build.isBuilding() && build.getRequirements().checkRace(race)) {
						content3.addListItem();
						
						content3.addIcon(build.getIconId(), "");
						content3.addText(" ");
						content3.addReference(build.getName().copy(), build);
						
						if (race.getInitialBuildings().get(build) != null) {
							content3.addText(" (");
							content3.addAll(universe.getText().get("TEXT_INITIAL"));
							content3.addText(")");
						}
						
						content3.addBreak();
					}
				}
				
				entry.getSectionTitles().add(title2);
				entry.getSectionContents().add(content3);

				// available units
				LanguageString title3 = new LanguageString(universe.getText().get("TEXT_AVAIL_UNITS"));
				LanguageString content4 = new LanguageString(SUPPORTED_LANGUAGES);
				
				for (BuildingOrUnit unit : universe.getBuildingOrUnits()) {
					if (unit.isUnit() && unit.getRequirements().checkRace(race)) {
						content4.addListItem();
						
						content4.addIcon(unit.getIconId(), "");
						content4.addText(" ");
						content4.addReference(unit.getName().copy(), unit);
						content4.addBreak();
					}
				}
				
				entry.getSectionTitles().add(title3);
				entry.getSectionContents().add(content4);
				
				// available technologies
				LanguageString title4 = new LanguageString(universe.getText().get("TEXT_AVAIL_TECHNOLOGIES"));
				LanguageString content5 = new LanguageString(SUPPORTED_LANGUAGES);
				
				for (Technology tech : universe.getTechnologies()) {
					if (tech.getRequirements().checkRace(race)) {
						content5.addListItem();
						
						content5.addIcon(tech.getIconId(), "");
						content5.addText(" ");
						content5.addReference(tech.getName().copy(), tech);
						
						if (race.getInitialTechnologies().contains(tech)) {
							content5.addText(" (");
							content5.addAll(universe.getText().get("TEXT_INITIAL"));
							content5.addText(")");
						}
						
						content5.addBreak();
					}
				}
				
				entry.getSectionTitles().add(title4);
				entry.getSectionContents().add(content5);
				
				universe.getSpeedipedia().getEntries().get("races").add(entry);
				universe.getSpeedipedia().getIndex().put(race.getId(), entry);
				universe.getSpeedipedia().getIndex().put(entry.getId(), entry);						
			}
			
			// default AIs
			for (Element aiNode : XPath.evaluateElements("//list", ai)) {
				// Each list element in ai.xml creates a default AI for the race named in its race
				// attribute. getDefaultAIs is keyed by Race, so if two lists name the same race,
				// the later one replaces the earlier.
				Race race = (Race)ref.get(aiNode.getAttribute("race"));
				AI dai = new AI(universe);
				
				dai.setName("AI (" + race.getName().getValue() + ")");
				
				for (Element buildNode : XPath.evaluateElements("build/entry", aiNode)) {
					// The same object is added count times, so count 3 puts it in the initial list
					// three times. count defaults to 1 and is parsed again on every loop test.
					for (int i = 0; i < toInteger(buildNode.getAttribute("count"), 1); i++) {
						dai.getInitial().add((BuildingOrUnit)ref.get(buildNode.getAttribute("id")));
					}
				}
				
				for (Element techNode : XPath.evaluateElements("tech/entry", aiNode)) {
					dai.getResearch().add((Technology)ref.get(techNode.getAttribute("id")));
				}
				
				// The force lists are read like the build list: count repeats the unit in the recipe.
				Map<String, List<Unit>> forces = new HashMap<String, List<Unit>>();
				forces.put("defence", dai.getDefenceForce());
				forces.put("offence", dai.getOffenceForce());
				forces.put("colonise", dai.getColoniseForce());
				
				for (String force : forces.keySet()) {
					for (Element unitNode : XPath.evaluateElements(force + "/entry", aiNode)) {
						for (int i = 0; i < toInteger(unitNode.getAttribute("count"), 1); i++) {
							forces.get(force).add((Unit)ref.get(unitNode.getAttribute("id")));
						}
					}
				}
				
				universe.getDefaultAIs().put(race, dai);
			}
		}
		catch (IOException e) {
			// All documents are read before any object is built, so an I/O failure surfaces here
			// as XMLException before any model data has been parsed.
			throw new XMLException(e);
		}

		return universe;
	}

	// processes all "$%xyz$" and "$^xyz$" tags within a LanguageString (replace with content strings)
	private void process(LanguageString l, Map<String, Identifiable> ref, Identifiable self) {
		for (String lang : SUPPORTED_LANGUAGES) {
			for (Valuable v : l.getValues(lang)) {
				if (v.isText()) {
					String text = v.asText().getValue();
					
					int pos = text.indexOf("$^");
					
					while (pos > -1) {
						int pos2 = text.indexOf("$", pos + 1);
						
						if (pos2 > -1) {
							String refid = text.substring(pos + 2, pos2);
							int length = text.length();
							
							if (refid.equals("self")) {
								text = text.substring(0, pos + 2) + self.getId() + "|" + self.getName(lang) + text.substring(pos2);
							}
							else {
								if (ref.get(refid) != null) {
									text = text.substring(0, pos + 2) +
											ref.get(refid).getId() + "|" + ref.get(refid).getName(lang) + text.substring(pos2);							
								}
								else {
									System.err.println("Warning: Cannot resolve '" + refid + "'!");
								}
							}

							// The search resumes one past the closing position of the tag just
							// handled, moved by the change in length, so that tag's own opening
							// mark is never matched again.
							pos = text.indexOf("$^", pos2 + 1 + text.length() - length);
						}
						else {
							pos = -1;
						}
					}
					
					pos = text.indexOf("$%");
					
					while (pos > -1) {
						int pos2 = text.indexOf("$", pos + 1);
						
						if (pos2 > -1) {
							String refid = text.substring(pos + 2, pos2);
							int length = text.length();
							
							if (refid.equals("self")) {
								// The whole tag, including both $ signs, is replaced: "Needs
								// $%iron$." with iron named Iron becomes "Needs Iron.".
								text = text.substring(0, pos) + self.getName(lang) + text.substring(pos2 + 1);
							}
							else {
								if (ref.get(refid) != null) {
									text = text.substring(0, pos) + ref.get(refid).getName(lang) + text.substring(pos2 + 1);
								}
								else {
									System.err.println("Warning: Cannot resolve '" + refid + "'!");
								}
							}

							pos = text.indexOf("$%", pos2 + 1 + text.length() - length);
						}
						else {
							pos = -1;
						}
					}
					
					// The result is written back into the same Valuable, so l is changed in place
					// and the caller needs no return value.
					v.asText().setValue(text);
				}
			}
		}
	}

	// parses language string
	private void parseLanguageString(LanguageString l, String lang, String s) {
		// Splits the text on newlines and appends the pieces to one language, with a break between
		// them. "a", newline, "b" adds text a, a break, then text b. Trailing newlines disappear
		// because String.split drops trailing empty strings. Pieces are appended, so calling this
		// twice for one language joins both texts.
		String[] ss = s.split("\\n");
		
		if (ss.length > 0) {
			l.addText(lang, ss[0]);
			
			for (int i = 1; i < ss.length; i++) {
				l.addBreak(lang);
				l.addText(lang, ss[i]);
			}
		}
	}
	
	// builds speedipedia sections for a building or unit
	private void createPediaForBoU(Speedipedia.Entry entry, BuildingOrUnit bou, Element node, Document defence, 
			Document offence, Document propulsion) {
		// Sections are appended in a fixed order: cost, built in, required for, construction,
		// fabrication, production, storage, defence, offence and propulsion. Required for,
		// construction, fabrication, production, storage and offence are added only when they have
		// content, and propulsion only for units. The type label is the universe text whose id is
		// the base type's name.
		entry.getType().addAll(universe.getText().get(bou.getType().toString()));
		
		for (int i = 0; i < bou.getRequirements().getRaces().size(); i++) {
			if (i > 0) {
				entry.getRaces().addText(", ");
			}
			
			entry.getRaces().addReference(bou.getRequirements().getRaces().get(i).getName(), bou.getRequirements().getRaces().get(i));
		}
		
		// Buildings show costs for levels 1 to 10. The title ends with "1 / 2 / ... / 10", and
		// each resource line shows getCost() followed by build.getCost(l) for l from 2 to 10.
		// Units show a single value per resource.
		LanguageString title = new LanguageString(universe.getText().get("HEADLINE_COST"));
		Building build = null;
		
		if (bou.isBuilding()) {
			build = bou.asBuilding();
			title.addText(" (");
			title.addAll(universe.getText().get("TEXT_LEVEL"));
			title.addText(" 1 / 2 / 3 / ... / 10)");
		}
		
		LanguageString content = new LanguageString(SUPPORTED_LANGUAGES);
		
		for (String rid : universe.getResources().getAllCostIds()) {
			// Only resources with a positive cost get a line. The order follows getAllCostIds, not
			// the order of the cost map.
			if ((bou.getCost().get(rid) != null) && (bou.getCost().get(rid) > 0)) {
				content.addListItem();
				
				content.addIcon(universe.getResources().getIconIds().get(rid), universe.getResources().getNames().get(rid));
				content.addText(" ");
				content.addAll(Numbers.formatDoubleNDP(bou.getCost().get(rid), SUPPORTED_LANGUAGES));

				if (bou.isBuilding()) {
					for (int l = 2; l <= 10; l++) {
						content.addText(" / ");
						content.addAll(Numbers.formatDoubleNDP(build.getCost(l).get(rid), SUPPORTED_LANGUAGES));
					}
				}
				
				content.addBreak();
			}
		}
		
		entry.getSectionTitles().add(title);
		entry.getSectionContents().add(content);				
		
		// build in
		LanguageString title1 = new LanguageString(universe.getText().get("HEADLINE_BUILTIN"));
		LanguageString content1 = new LanguageString(SUPPORTED_LANGUAGES);
		
		// Lists every building or unit whose construction or fabrication list contains this one.
		// The section is always added, even when nothing builds it.
		for (BuildingOrUnit b : universe.getBuildingOrUnits()) {
			if (b.getConstruction().contains(bou) || b.getFabrication().contains(bou)) {
				content1.addListItem();
				
				content1.addIcon(b.getIconId(), "");
				content1.addText(" ");
				content1.addReference(b.getName(), b);
				content1.addBreak();
			}
		}
		
		entry.getSectionTitles().add(title1);
		entry.getSectionContents().add(content1);				
		
		// required for
		List<BuildingOrUnit> reqfor = new ArrayList<BuildingOrUnit>();
		
		for (BuildingOrUnit b : universe.getBuildingOrUnits()) {
			if (b.getRequirements().getBuildings().contains(bou)) {
				reqfor.add(b);						
			}
		}
		
		if (!reqfor.isEmpty()) {
			LanguageString title2 = new LanguageString(universe.getText().get("HEADLINE_REQUIREDFOR"));
			LanguageString content2 = new LanguageString(SUPPORTED_LANGUAGES);
			
			for (BuildingOrUnit b : reqfor) {
				content2.addListItem();
				
				content2.addIcon(b.getIconId(), "");
				content2.addText(" ");
				content2.addReference(b.getName(), b);
				content2.addBreak();
			}
			
			entry.getSectionTitles().add(title2);
			entry.getSectionContents().add(content2);				
		}

		// construction
		if (!bou.getConstruction().isEmpty()) {
			LanguageString title2 = new LanguageString(universe.getText().get("HEADLINE_CONSTRUCTION"));
			LanguageString content2 = new LanguageString(SUPPORTED_LANGUAGES);
			
			content2.addAll(universe.getText().get("TEXT_SPEED"));
			content2.addText(": ");
			// Shows the speed as work per time unit, for example "Speed: 5 [work]/[time]",
			// followed by one linked line per building it can construct.
			content2.addText(Integer.toString(bou.getConstructionSpeed()));
			content2.addText(" ");
			content2.addIcon(universe.getResources().getIconIds().get(universe.getResources().getWorkId()), universe.getText().get("TEXT_WORK"));
			content2.addText("/");
			content2.addIcon("icons_time", universe.getText().get("TEXT_TIME_UNIT"));
			
			for (Building b : bou.getConstruction()) {
				content2.addBreak();
				content2.addListItem();
				content2.addIcon(b.getIconId(), "");
				content2.addText(" ");
				content2.addReference(b.getName(), b);
			}
			
			entry.getSectionTitles().add(title2);
			entry.getSectionContents().add(content2);			
		}
		
		// fabrication
		if (!bou.getFabrication().isEmpty()) {
			LanguageString title2 = new LanguageString(universe.getText().get("HEADLINE_FABRICATION"));
			LanguageString content2 = new LanguageString(SUPPORTED_LANGUAGES);
			
			content2.addAll(universe.getText().get("TEXT_SPEED"));
			content2.addText(": ");
			content2.addText(Integer.toString(bou.getFabricationSpeed()));			
			content2.addText(" ");
			content2.addIcon(universe.getResources().getIconIds().get(universe.getResources().getWorkId()), universe.getText().get("TEXT_WORK"));
			content2.addText("/");
			content2.addIcon("icons_time", universe.getText().get("TEXT_TIME_UNIT"));
			
			for (Unit u : bou.getFabrication()) {
				content2.addBreak();
				content2.addListItem();
				content2.addIcon(u.getIconId(), "");
				content2.addText(" ");
				content2.addReference(u.getName(), u);
			}
			
			entry.getSectionTitles().add(title2);
			entry.getSectionContents().add(content2);			
		}

		// production
		if (!bou.getProduction().isEmpty()) {
			LanguageString title2 = new LanguageString(universe.getText().get("HEADLINE_PRODUCTION"));
			LanguageString content2 = new LanguageString(SUPPORTED_LANGUAGES);
			
			// One line per produced resource, for example "Name: 3 [icon]/[time]". The order
			// follows the production map's key order.
			for (String rid : bou.getProduction().keySet()) {
				content2.addListItem();
				content2.addAll(universe.getResources().getNames().get(rid));
				content2.addText(": ");
				content2.addText(Long.toString(bou.getProduction().get(rid)));
				content2.addText(" ");
				content2.addIcon(universe.getResources().getIconIds().get(rid), universe.getText().get("TEXT_RESUNITS"));
				content2.addText("/");
				content2.addIcon("icons_time", universe.getText().get("TEXT_TIME_UNIT"));
				content2.addBreak();
			}
			
			entry.getSectionTitles().add(title2);
			entry.getSectionContents().add(content2);			
		}

		// storage
		if ((bou.getFighterSpace() + bou.getTroopsSpace()) > 0) {
			LanguageString title2 = new LanguageString(universe.getText().get("HEADLINE_STORAGE"));
			LanguageString content2 = new LanguageString(SUPPORTED_LANGUAGES);
			
			if (bou.getFighterSpace() > 0) {
				content2.addListItem();
				content2.addAll(universe.getText().get("TEXT_FIGHTERS"));
				content2.addText(": ");
				content2.addText(Integer.toString(bou.getFighterSpace()));
				content2.addBreak();
			}
			
			if (bou.getTroopsSpace() > 0) {
				content2.addListItem();
				content2.addAll(universe.getText().get("TEXT_TROOPS"));
				content2.addText(": ");
				content2.addText(Integer.toString(bou.getTroopsSpace()));
				content2.addBreak();
			}
			
			entry.getSectionTitles().add(title2);
			entry.getSectionContents().add(content2);			
		}
		
		// defence
		LanguageString title2 = new LanguageString(universe.getText().get("HEADLINE_DEFENCE"));
		LanguageString content2 = new LanguageString(SUPPORTED_LANGUAGES);
		
		content2.addListItem();
		content2.addAll(bou.getHull().getName());
		content2.addText(": ");
		content2.addText(Long.toString(bou.getHullStrength()));
		content2.addText(" ");
		content2.addIcon("icons_hull_strength", universe.getText().get("TEXT_STRENGTH"));
		
		if (!bou.getHull().getModifiers().isEmpty()) {
			content2.addText("; ");
			content2.addAll(universe.getText().get("TEXT_WEAPON_EFFECTIVENESS"));
			content2.addText(": ");

			createPediaForModifiers(bou.getHull(), content2, false, false);			
		}
			
		content2.addBreak();
		
		// Iterates the universe's shield list rather than the unit's map, so shields appear in the
		// order of defence.xml.
		for (Shield shield : universe.getShields()) {
			if ((bou.getShields().get(shield) != null) &&
					(bou.getShields().get(shield) > 0)) {
				content2.addListItem();
				content2.addAll(shield.getName());
				content2.addText(": ");
				content2.addText(Long.toString(bou.getShields().get(shield)));
				content2.addText(" ");
				content2.addIcon("icons_shield_strength", universe.getText().get("TEXT_STRENGTH"));
				content2.addText(" (");
				
				content2.addAll(universe.getText().get("TEXT_REGENERATION"));
				content2.addText(": ");
				content2.addText(Long.toString(shield.getRegeneration()));
				content2.addText("/");
				content2.addIcon("icons_time", universe.getText().get("TEXT_TIME_UNIT"));
				
				if (!shield.getModifiers().isEmpty()) {
					content2.addText("; ");
					content2.addAll(universe.getText().get("TEXT_WEAPON_EFFECTIVENESS"));
					content2.addText(": ");					
					
					createPediaForModifiers(shield, content2, false, false);
				}
				
				content2.addText(")");
				content2.addBreak();
			}
		}
		
		entry.getSectionTitles().add(title2);
		entry.getSectionContents().add(content2);			

		// offence
		if (!bou.getWeapons().isEmpty()) {
			LanguageString title3 = new LanguageString(universe.getText().get("HEADLINE_OFFENCE"));
			LanguageString content3 = new LanguageString(SUPPORTED_LANGUAGES);
			
			// Iterates the universe weapon list, so weapons appear in offence.xml order. For
			// example: "2 x Laser (type): 7.5 [damage]/[time] total, medium range", with the range
			// class 0 to 3 mapped to short, medium, long or any.
			for (Weapon weapon : universe.getWeapons()) {
				if ((bou.getWeapons().get(weapon) != null) && (bou.getWeapons().get(weapon) > 0)) {
					content3.addListItem();
					content3.addText(Integer.toString(bou.getWeapons().get(weapon)));
					content3.addText(" x ");			
					content3.addAll(weapon.getName());				
					content3.addText(" (");
										
					content3.addAll(universe.getText().get(weapon.getType().toString()));
					content3.addText("): ");
					content3.addAll(Numbers.formatDouble(weapon.getDamage(), SUPPORTED_LANGUAGES));
					content3.addText(" ");
					content3.addIcon("icons_damage", universe.getText().get("TEXT_DAMAGE"));
					content3.addText("/");
					content3.addIcon("icons_time", universe.getText().get("TEXT_TIME_UNIT"));
					content3.addText(" ");
					content3.addAll(universe.getText().get("TEXT_TOTAL"));
					
					content3.addText(", ");
					
					if (weapon.getRange() == 0) {
						content3.addAll(universe.getText().get("TEXT_SHORT"));
					}
					else {
						if (weapon.getRange() == 1) {
							content3.addAll(universe.getText().get("TEXT_MEDIUM"));
						}
						else {
							if (weapon.getRange() == 2) {
								content3.addAll(universe.getText().get("TEXT_LONG"));
							}
							else {
								content3.addAll(universe.getText().get("TEXT_ANY"));
							}
						}
					}
					
					content3.addText(" ");
					content3.addAll(universe.getText().get("TEXT_RANGE"));
					
					if (!weapon.getModifiers().isEmpty()) {
						content3.addText(" (");
						content3.addAll(universe.getText().get("TEXT_EFFECTIVENESS_AGAINST"));
						content3.addText(" ");
						
						createPediaForModifiers(weapon, content3, false, false);
						
						content3.addText(")");
					}
						
					content3.addBreak();
				}
			}
			
			entry.getSectionTitles().add(title3);
			entry.getSectionContents().add(content3);							
		}
		
		// propulsion
		if (bou.isUnit()) {
			Unit unit = bou.asUnit();
			LanguageString title3 = new LanguageString(universe.getText().get("HEADLINE_PROPULSION"));
			LanguageString content3 = new LanguageString(SUPPORTED_LANGUAGES);

			// Drives are listed in the order ground, sublight, FTL. Empty slots are skipped.
			for (Drive drive : new Drive[] { unit.getGroundDrive(), unit.getSublightDrive(), unit.getFtlDrive() }) {
				if (drive != null) {
					content3.addListItem();
					content3.addAll(drive.getName());				
					
					content3.addText(" (");
					content3.addAll(universe.getText().get(drive.getType().toString()));
					content3.addText("). ");					
					
					content3.addAll(universe.getText().get("TEXT_SPEED"));				
					content3.addText(": ");
					content3.addText(Integer.toString(drive.getSpeed()));
					content3.addText(", ");
					
					content3.addAll(universe.getText().get("TEXT_CONSUMPTION"));
					content3.addText(": ");
					
					for (String lang : SUPPORTED_LANGUAGES) {
						// Consumption is formatted separately for each language, so each language
						// can use its own number format.
						content3.addText(lang, Numbers.formatDouble(drive.getConsumption(), lang));
					}					

					content3.addBreak();
				}
			}
			
			// Units without any drive get no propulsion section.
			if (!content3.isEmpty(LanguageString.DEFAULT_LANG)) {
				entry.getSectionTitles().add(title3);
				entry.getSectionContents().add(content3);
			}
		}		
	}
	
	// builds speedipedia requirements section
	private void createPediaForRequirements(Speedipedia.Entry entry, Requirements req) {
		// Adds nothing when req is empty. Races are joined as alternatives, buildings and
		// technologies as conjunctions: races A, B, C give "A, B or C", two technologies give "X
		// and Y", and a single item stands alone. The title is added first and the content at the
		// end, so the pair stays aligned.
		if (!req.isEmpty()) {
			entry.getSectionTitles().add(new LanguageString(universe.getText().get("HEADLINE_REQUIREMENTS")));
			
			LanguageString content = new LanguageString(SUPPORTED_LANGUAGES);
			
			if (!req.getRaces().isEmpty()) {
				content.addListItem();
				content.addAll(universe.getText().get("TEXT_RACES"));
				content.addText(": ");

				for (int i = 0; i < req.getRaces().size(); i++) {
					if (i != 0) {
						if (i < (req.getRaces().size() - 1)) {
							content.addText(", ");
						}
						else {
							content.addText(" ");
							content.addAll(universe.getText().get("TEXT_OR"));
							content.addText(" ");
						}
					}
					
					content.addIcon(req.getRaces().get(i).getIconId(), "");
					content.addText(" ");					
					content.addReference(req.getRaces().get(i).getName(), req.getRaces().get(i));
				}

				content.addBreak();
			}
			
			if (!req.getBuildings().isEmpty()) {
				content.addListItem();
				content.addAll(universe.getText().get("TEXT_BUILDINGS"));
				content.addText(": ");

				for (int i = 0; i < req.getBuildings().size(); i++) {
					if (i != 0) {
						if (i < (req.getBuildings().size() - 1)) {
							content.addText(", ");
						}
						else {
							content.addText(" ");
							content.addAll(universe.getText().get("TEXT_AND"));
							content.addText(" ");
						}
					}
					
					content.addIcon(req.getBuildings().get(i).getIconId(), "");
					content.addText(" ");					
					content.addReference(req.getBuildings().get(i).getName(), req.getBuildings().get(i));
				}

				content.addBreak();
			}

			if (!req.getTechnologies().isEmpty()) {
				content.addListItem();
				content.addAll(universe.getText().get("TEXT_TECHNOLOGIES"));
				content.addText(": ");

				// The first technology is written before the loop, so the loop only has to choose
				// ", " or " and " before each later item. The output matches the race and building
				// lists above.
				content.addIcon(req.getTechnologies().get(0).getIconId(), "");
				content.addText(" ");						
				content.addReference(req.getTechnologies().get(0).getName(), req.getTechnologies().get(0));
				
				for (int i = 1; i < req.getTechnologies().size(); i++) {
					if (i < (req.getTechnologies().size() - 1)) {
						content.addText(", ");
					}
					else {
						content.addText(" ");
						content.addAll(universe.getText().get("TEXT_AND"));
						content.addText(" ");
					}
					
					content.addIcon(req.getTechnologies().get(i).getIconId(), "");
					content.addText(" ");						
					content.addReference(req.getTechnologies().get(i).getName(), req.getTechnologies().get(i));
				}

				content.addBreak();
			}
						
			entry.getSectionContents().add(content);
		}
	}
	
	// builds speedipedia modifiers section
	private void createPediaForModifiers(Speedipedia.Entry entry, Modifiable mod) {
		// A headline plus a list section, added only when the object has modifiers, so entries
		// without modifiers get no empty section.
		if (!mod.getModifiers().isEmpty()) {
			LanguageString title = new LanguageString(universe.getText().get("HEADLINE_MODIFIERS"));
			LanguageString content = new LanguageString(SUPPORTED_LANGUAGES);
			
			createPediaForModifiers(mod, content);
			
			entry.getSectionTitles().add(title);
			entry.getSectionContents().add(content);
		}
	}	
	
	/**
	 * Defaults to list mode with parentheses.
	 */
	private void createPediaForModifiers(Modifiable mod, LanguageString l) {
		createPediaForModifiers(mod, l, true);
	}
	
	/**
	 * Defaults to parentheses on; this setting only matters when list is false.
	 */
	private void createPediaForModifiers(Modifiable mod, LanguageString l, boolean list) {
		createPediaForModifiers(mod, l, list, true);
	}
	
	/**
	 * List mode writes one list item per modifier: icon, name, ": " and a percent. Inline mode
	 * writes "icon Name: p1, icon Name2: p2", wrapped in " (" and ")" when parentheses is set. The
	 * defence and offence lines pass false, false because they write their own separators. Icon
	 * ids are "mods_" plus the type name in lower case, so a type named Kinetic gives
	 * mods_kinetic.
	 */
	private void createPediaForModifiers(Modifiable mod, LanguageString l, boolean list, boolean parentheses) {
		if (list) {
			for (ModifierType type : mod.getModifiers().keySet()) {
				l.addListItem();
				l.addIcon("mods_" + type.toString().toLowerCase(), universe.getText().get(type.toString()));
				l.addText(" ");
				l.addAll(universe.getText().get(type.toString()));
				l.addText(": ");
				l.addText(Numbers.formatPercent(mod.getModifier(type)));				
				l.addBreak();
			}			
		}
		else {
			// The keys are copied into a list so that the index tells whether the current type is
			// the last one, which decides whether ", " follows it.
			List<ModifierType> types = new ArrayList<ModifierType>();

			for (ModifierType type : mod.getModifiers().keySet()) {
				types.add(type);
			}
			
			if (!types.isEmpty()) {
				if (parentheses) {
					l.addText(" (");					
				}

				for (int i = 0; i < types.size(); i++) {
					l.addIcon("mods_" + types.get(i).toString().toLowerCase(), universe.getText().get(types.get(i).toString()));
					l.addText(" ");
					l.addAll(universe.getText().get(types.get(i).toString()));
					l.addText(": ");
					l.addText(Numbers.formatPercent(mod.getModifier(types.get(i))));

					if (i < (types.size() - 1)) {
						l.addText(", ");
					}
				}

				if (parentheses) {
					l.addText(")");										
				}
			}
		}
	}
	
	/**
	 * Second-pass reader: requirements, construction and fabrication targets, and research speed.
	 * These can name any building or unit in either file, so it must run after every building and
	 * unit is in ref. All three speeds default to 0.
	 */
	private void parseBuildingOrUnitRelations(BuildingOrUnit bou, Element node, Map<String, Identifiable> ref) {
		parseRequirements(bou.getRequirements(), node, ref);
		
		bou.setConstructionSpeed(toInteger(XPath.evaluateString("construction/@speed", node), 0));
		
		for (Element buildNode : XPath.evaluateElements("construction/ref_building", node)) {
			bou.getConstruction().add((Building)ref.get(buildNode.getAttribute("id")));
		}
		
		bou.setFabricationSpeed(toInteger(XPath.evaluateString("fabrication/@speed", node), 0));
		
		for (Element unitNode : XPath.evaluateElements("fabrication/ref_unit", node)) {
			bou.getFabrication().add((Unit)ref.get(unitNode.getAttribute("id")));
		}
		
		bou.setResearchSpeed(toInteger(XPath.evaluateString("research/@speed", node), 0));
	}
	
	/**
	 * First-pass reader for type, texts, production, storage, hull, shields, weapons and target
	 * types. The type attribute must be an ExtendedBuildingOrUnitType constant name, and the base
	 * type is derived from it. The shield and weapon maps are cleared before filling, so reading
	 * the same object again replaces these maps instead of merging into them.
	 */
	private void parseBuildingOrUnit(BuildingOrUnit bou, Element node, Map<String, Identifiable> ref,
			Document defence, Document offence) {
		bou.setExtendedType(ExtendedBuildingOrUnitType.valueOf(node.getAttribute("type")));
		bou.setType(bou.getExtendedType().getBaseType());
		
		for (String lang : SUPPORTED_LANGUAGES) {
			parseLanguageString(bou.getName(), lang, XPath.evaluateString("name[@lang='" + 
					lang + "']/text()", node));
			
			parseLanguageString(bou.getDescription(), lang, XPath.evaluateString("description[@lang='" + 
					lang + "']/text()", node));
		}
		
		for (Element prodNode : XPath.evaluateElements("production/ref_resource", node)) {
			bou.getProduction().put(prodNode.getAttribute("id"), toLong(prodNode.getAttribute("speed"), 0));
		}
		
		bou.setFighterSpace(toInteger(XPath.evaluateString("storage/ref_fighters/@count", node), 0));
		bou.setTroopsSpace(toInteger(XPath.evaluateString("storage/ref_troops/@count", node), 0));
		
		// Hull power defaults to 0 when missing or not a whole number. It is shown as the strength
		// in the defence section.
		bou.setHullStrength(toInteger(XPath.evaluateString("defence/ref_hull/@power", node), 0));
		bou.setHull((Hull)ref.get(XPath.evaluateString("defence/ref_hull/@id", node)));
		bou.getShields().clear();
		
		for (Element shieldNode : XPath.evaluateElements("defence/ref_shield", node)) {
			bou.getShields().put((Shield)ref.get(shieldNode.getAttribute("id")), toLong(shieldNode.getAttribute("power"), 0));
		}
		
		bou.getWeapons().clear();
		
		for (Element wNode : XPath.evaluateElements("offence/ref_weapon", node)) {
			// Weapon count defaults to 1. It is shown as the "n x" prefix on the offence line.
			bou.getWeapons().put((Weapon)ref.get(wNode.getAttribute("id")), toInteger(wNode.getAttribute("count"), 1));
		}

		// Target text such as "x, y" is split on commas, and each piece is trimmed and turned into
		// a BuildingOrUnitType. Blank text adds no targets, and an unknown name throws
		// IllegalArgumentException.
		String target = XPath.evaluateString("offence/targets/text()", node).trim();

		if (!target.equals("")) {
			String[] targets = target.split("\\,");
			
			for (String t : targets) {
				bou.getTargets().add(BuildingOrUnitType.valueOf(t.trim()));
			}
		}
	}
	
	/**
	 * Appends to the three lists in document order, which is the order the pedia later uses for
	 * "A, B or C". Nothing is cleared first, so existing entries stay.
	 */
	private void parseRequirements(Requirements requirements, Element node, Map<String, Identifiable> ref) {
		for (Element reqRaceNode : XPath.evaluateElements("requirements/ref_race", node)) {
			requirements.getRaces().add((Race)ref.get(reqRaceNode.getAttribute("id")));
		}
		
		for (Element reqBuildNode : XPath.evaluateElements("requirements/ref_building", node)) {
			requirements.getBuildings().add((Building)ref.get(reqBuildNode.getAttribute("id")));
		}
		
		for (Element reqTechNode : XPath.evaluateElements("requirements/ref_technology", node)) {
			requirements.getTechnologies().add((Technology)ref.get(reqTechNode.getAttribute("id")));
		}
	}
	
	// calculate cost
	private void calculateCost(BuildingOrUnit bou) {
		bou.calculateCost(universe.getResources());
	}
	
	// calculate cost
	private void calculateCost(Technology tech) {
		tech.calculateCost(universe.getResources());
	}
	
	// cut off any number characters
	private String truncateNumber(String s) {		
		// Returns the prefix before the first digit: "lab2x" gives "lab", "abc" is returned
		// unchanged, and "3x" gives "".
		int pos = -1;
		
		for (int i = 0; i < s.length(); i++) {
			if (Character.isDigit(s.charAt(i))) {
				pos = i;
				break;
			}
		}
		
		return pos > -1 ? s.substring(0, pos) : s;
	}
	
	// parse double
	private Double toDouble(String s, double defaultValue) {
		Double result;
		
		try {
			// Any unparsable text, including a blank attribute, gives the default.
			// Double.parseDouble ignores surrounding whitespace, so " 2.5 " parses as 2.5.
			result = Double.parseDouble(s);
		}
		catch (NumberFormatException e) {
			result = defaultValue;
		}
		
		return result;
	}

	// parse long
	private Long toLong(String s, long defaultValue) {
		Long result;
		
		try {
			// Falls back to the default on any NumberFormatException, including blank text and
			// values outside the long range.
			result = Long.parseLong(s);
		}
		catch (NumberFormatException e) {
			result = defaultValue;
		}
		
		return result;
	}

	// parse integer
	private Integer toInteger(String s, int defaultValue) {
		Integer result;
		
		try {
			// Integer.parseInt does not trim, so " 5" with a space falls back to the default.
			// Decimal text such as "2.5" and values beyond the int range also give the default.
			result = Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			result = defaultValue;
		}
		
		return result;
	}

	// parse boolean
	private boolean toBoolean(String s, boolean defaultValue) {
		boolean result;
		
		// Case and surrounding spaces are ignored: " YES " is true, and "no" or "2" is false. Only
		// blank text returns the default.
		String s1 = s.toLowerCase().trim();
		
		if (!s1.equals("")) {
			result = s1.equals("yes") || s1.equals("true") || s1.equals("1");			
		}
		else {
			result = defaultValue;
		}
				
		return result;
	}
}
