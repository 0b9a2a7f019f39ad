/*
 * Fills an Android Intent with the extras a list screen reads: parallel string lists values1,
 * values2 (and values3 for some kinds), returnValues and images, where index i in each list
 * describes the same row, plus an int array "update" whose first element identifies the list kind
 * (0 for save files up to 9 for messages), followed by the ids and flags the list was built from.
 * Rows come from the caller's arguments and the shared Common.universe, Common.game and
 * Common.savedir. Some methods also add a String array "update2" carrying caller-supplied labels.
 * Each method adds a row to every list it uses in the same loop pass, keeping the lists aligned.
 */
package net.obvitro.utils;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.games.sot.model.Building;
import net.obvitro.games.sot.model.BuildingOrUnit;
import net.obvitro.games.sot.model.Fleet;
import net.obvitro.games.sot.model.FleetOrPlanet;
import net.obvitro.games.sot.model.Government;
import net.obvitro.games.sot.model.MessageService;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Race;
import net.obvitro.games.sot.model.Technology;
import net.obvitro.games.sot.model.Trait;
import net.obvitro.games.sot.model.Unit;
import net.obvitro.games.sot.model.Universe;

public class ListUtils
{
    /**
     * Lists saved games found in Common.savedir; update holds only the kind code 0.
     */
    public static void prepareListSaveFiles(final Intent data)
    {
        int update[] = new int[]{Common.UPD_SAVE_FILES};
        ArrayList<String> listValues1 = new ArrayList<String>();
        ArrayList<String> listValues2 = new ArrayList<String>();
        ArrayList<String> returnValues = new ArrayList<String>();

        String ext = LoadSaveUtils.getExt();

        List<File> files = new ArrayList<File>();

        for(File f : Common.savedir.listFiles())
        {
            // Skips directories and any file whose name does not end with the save extension from
            // LoadSaveUtils.
            if(f == null || !f.isFile() || !f.getName().endsWith(ext))
                continue;
            files.add(f);
        }

        // Sorts newest first: b is compared against a, so a larger lastModified time comes
        // earlier.
        Collections.sort(files, new Comparator<File>() {
                    public int compare(File a, File b) {
                        return Double.compare(b.lastModified(), a.lastModified());
                    }
            });

        for(File f : files)
        {
            // The visible name drops the extension, e.g. "game1" plus the extension shows as
            // "game1", while returnValues keeps the full file name for loading.
            listValues1.add(f.getName().substring(0, f.getName().length() - ext.length()));
            // Save files have no second line, but an empty entry keeps values2 the same length as
            // the other lists.
            listValues2.add("");
            returnValues.add(f.getName());
        }

        data.putStringArrayListExtra("values1", listValues1);
        data.putStringArrayListExtra("values2", listValues2);
        data.putStringArrayListExtra("returnValues", returnValues);
        data.putExtra("update", update);
    }

    public static void prepareListRaces(final Intent data)
    {
        int update[] = new int[]{Common.UPD_RACES};
        ArrayList<String> listValues1 = new ArrayList<String>();
        ArrayList<String> listValues2 = new ArrayList<String>();
        ArrayList<String> returnValues = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();

        // Lists the races offered by the universe, in the order it returns them; update holds only
        // the kind code 1.
        for(Race r : Common.universe.getHumanAvailableRaces(null))
        {
            listValues1.add(r.getName().getValue());
            listValues2.add(r.getDescription().getValue());
            returnValues.add(Integer.toString(r.getId()));
            images.add(r.getIconId());
        }

        data.putStringArrayListExtra("values1", listValues1);
        data.putStringArrayListExtra("values2", listValues2);
        data.putStringArrayListExtra("returnValues", returnValues);
        data.putStringArrayListExtra("images", images);
        data.putExtra("update", update);
    }

    public static void prepareListTraits(final Intent data, Race currentRace)
    {
        // update is {2, race id}, or {2, 0} when no race is given, so the list can be rebuilt for
        // the same race.
        int update[] = new int[2];
        update[0] = Common.UPD_TRAITS;
        update[1] = currentRace != null ? currentRace.getId() : 0;

        ArrayList<String> listValues1 = new ArrayList<String>();
        ArrayList<String> listValues2 = new ArrayList<String>();
        ArrayList<String> returnValues = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();

        for(Trait t : Common.universe.getTraits())
        {
            // With no race every trait is listed; otherwise only traits whose requirements accept
            // the race and that are not already the race's own trait.
            if(currentRace == null
               || (t.getRequirements().checkRace(currentRace) && !currentRace.getTrait().equals(t)))
            {
                listValues1.add(t.getName().getValue());
                listValues2.add(t.getDescription().getValue());
                returnValues.add(Integer.toString(t.getId()));
                images.add(t.getIconId());
            }
        }
        
        data.putStringArrayListExtra("values1", listValues1);
        data.putStringArrayListExtra("values2", listValues2);
        data.putStringArrayListExtra("returnValues", returnValues);
        data.putStringArrayListExtra("images", images);
        data.putExtra("update", update);
    }

    public static void prepareListPlanets(final Intent data,
                                          List<Planet> planets, final Fleet currentFleet)
    {
        // Layout is kind 3, the planet count, one id per planet, then the current fleet id or 0;
        // for 2 planets the array is {3, 2, p1, p2, fleet}.
        int update[] = new int[planets.size() + 3];
        update[0] = Common.UPD_PLANETS;

        update[1] = planets.size();
        for(int i = 0; i < planets.size(); ++i)
            update[i + 2] = planets.get(i).getId();

        update[update.length - 1] = currentFleet == null ? 0 : currentFleet.getId();

        // Both the sort and the distance and ownership labels depend on these; with no fleet,
        // planets keep the caller's order and show only owner names.
        final Planet currentPlanet = currentFleet == null ? null : currentFleet.getPlanet();
        final Player owner = currentFleet == null ? null : currentFleet.getOwner();

        ArrayList<String> listValues1 = new ArrayList<String>();
        ArrayList<String> listValues2 = new ArrayList<String>();
        ArrayList<String> returnValues = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();

        if(currentPlanet != null)
        {
            // Works on a copy so removing the fleet's own planet and sorting leave the caller's
            // list untouched; update above still lists every planet, including the removed one.
            planets = new ArrayList<Planet>(planets);
            planets.remove(currentPlanet);

            // Own planets first, then planets of other players, then unowned ones; ties by distance
            Collections.sort(planets, new Comparator<Planet>()
            {
                    public int compare(Planet a, Planet b)
                    {
                        Player playerA = a.getOwner(), playerB = b.getOwner();

                        if(owner != null && playerA != null && owner.equals(playerA)
                           && !(playerB != null && owner.equals(playerB)))
                            return -1;
                        else if(owner != null && playerB != null && owner.equals(playerB)
                                && !(playerA != null && owner.equals(playerA)))
                            return 1;
                        else if(owner != null && playerA != null
                                && playerB == null)
                            return -1;
                        else if(owner != null && playerB != null
                                && playerA == null)
                            return 1;
                        else return (int)(Universe.calculateDistance(currentPlanet, a)
                                          - Universe.calculateDistance(currentPlanet, b));
                    }
            });
        }

        for(Planet planet : planets)
        {
            listValues1.add(planet.getName());
            StringBuilder builder = new StringBuilder();
            if(currentPlanet != null)
            {
                // Travel time to each planet is computed for the current fleet; anything above 999
                // is shown as "*" instead of the number, followed by the time icon markup.
                long dist = Universe.calculateDistance(currentPlanet, planet);
                long time = Universe.calculateMoveDuration(dist, currentFleet);

                if(time > 999) builder.append("*");
                else builder.append(time);
                builder.append(" $Iicons_time_small$");
            }
            // Unowned planets get the generic planet icon and no owner text; owned ones show the
            // owner's race icon.
            if(planet.getOwner() == null)
                images.add("icons_planet");
            else
            {
                // When a fleet owner is known, the owner name is wrapped in parentheses with
                // markup chosen by whether that owner also owns the planet, closed by "$)".
                if(owner != null)
                {
                    builder.append(" (");
                    if(owner.equals(planet.getOwner()))
                        builder.append("$G");
                    else builder.append("$R");
                }
                builder.append(planet.getOwner().getName());
                if(owner != null)
                    builder.append("$)");
                images.add(planet.getOwner().getRace().getIconId());
            }
            listValues2.add(builder.toString());
            returnValues.add(Integer.toString(planet.getId()));
        }

        data.putStringArrayListExtra("values1", listValues1);
        data.putStringArrayListExtra("values2", listValues2);
        data.putStringArrayListExtra("returnValues", returnValues);
        data.putStringArrayListExtra("images", images);
        data.putExtra("update", update);
    }

    /**
     * Lists the governments whose requirements accept the player's race; player must not be null
     * because its race is read for every government.
     */
    public static void prepareListGovernments(final Intent data, Player player)
    {
        int update[] = new int[] {Common.UPD_GOVERNMENTS};
        ArrayList<String> listValues1 = new ArrayList<String>();
        ArrayList<String> listValues2 = new ArrayList<String>();
        ArrayList<String> returnValues = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();

        for(Government gov : Common.universe.getGovernments())
        {
            if(gov.getRequirements().checkRace(player.getRace()))
            {
                listValues1.add(gov.getName().getValue());
                listValues2.add(gov.getDescription().getValue());
                images.add(gov.getIconId());
                returnValues.add(Integer.toString(gov.getId()));
            }
        }

        data.putStringArrayListExtra("values1", listValues1);
        data.putStringArrayListExtra("values2", listValues2);
        data.putStringArrayListExtra("returnValues", returnValues);
        data.putStringArrayListExtra("images", images);
        data.putExtra("update", update);
    }

    public static void prepareListBuildings(final Intent data,
                                            FleetOrPlanet surface, Collection<Building> activeBuildings,
                                            Map<String, Long> resources,
                                            String title, String planetTypeObitalBuilding)
    {
        // Layout is kind 5, the surface id, the building count, one id per active building, then
        // the owner id; for 2 buildings the array has 6 elements.
        int update[] = new int[activeBuildings.size() + 4];
        update[0] = Common.UPD_BUILDINGS;
        update[1] = surface.getId();
        update[2] = activeBuildings.size();
        int i = 0;
        for(Building b : activeBuildings)
            update[i++ + 3] = b.getId();
        // The last element is 0 when no resources are given or the surface has no owner, otherwise
        // the owner's id.
        update[update.length - 1] = resources == null ? 0 : surface.getOwner() == null ? 0: surface.getOwner().getId();

        // update2 passes the caller's level label and orbital-building label so the list can be
        // rebuilt with the same text.
        String update2[] = new String[2];
        update2[0] = title;
        update2[1] = planetTypeObitalBuilding;
        ArrayList<String> listValues1 = new ArrayList<String>();
        ArrayList<String> listValues2 = new ArrayList<String>();
        ArrayList<String> listValues3 = new ArrayList<String>();
        ArrayList<String> returnValues = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();

        // Levels and costs are looked up for a planet: a fleet's own planet, or the surface itself
        // when it is a planet.
        Planet planet;
        if(surface.isFleet()) planet = surface.asFleet().getPlanet();
        else planet = surface.asPlanet();

        // Rows follow the universe's catalogue order, not the order of activeBuildings; anything
        // in the catalogue that is not an active building is skipped.
        for(BuildingOrUnit bou : Common.universe.getBuildingOrUnits())
        {
            if(bou.isBuilding() && activeBuildings.contains(bou))
            {
                Building b = bou.asBuilding();
                long next = b.getNextLevel(planet);
                // Without resources one is subtracted, so a building whose next level is 3 shows
                // level 2, and a result of 0 shows no level at all.
                if(resources == null)
                    --next;
                StringBuilder costString = new StringBuilder();
                // makeCostString writes the cost text into costString and returns whether the
                // resources cover it; that result decides the markup below.
                boolean affordable = StringMaker.makeCostString(b.getCost(planet), resources, costString);
                listValues2.add(costString.toString());

                StringBuilder sb = new StringBuilder();
                // Unaffordable rows wrap the name and level in "$e" ... "$" markup.
                if(!affordable) sb.append("$e");
                sb.append(b.getName().getValue());
                if(next > 0)
                {
                    sb.append(" ("); sb.append(title); sb.append(" ");
                    sb.append(Long.toString(next)); sb.append(")");
                }
                if(!affordable) sb.append("$");
                listValues1.add(sb.toString());
                String effects = StringMaker.makeEffectsString(b);
                // The newline is added only when there are effects, so a building without effects
                // gets no trailing blank line.
                if(!effects.isEmpty()) effects = "\n" + effects;

                // values3 holds the detail text: the orbital label on its own line for orbital
                // buildings, then description and effects.
                listValues3.add((b.isOrbital() ? planetTypeObitalBuilding + "\n" : "")
                                + b.getDescription().getValue() + effects);
                images.add(b.getIconId());
                returnValues.add(Integer.toString(b.getId()));
            }
        }

        data.putStringArrayListExtra("values1", listValues1);
        data.putStringArrayListExtra("values2", listValues2);
        data.putStringArrayListExtra("values3", listValues3);
        data.putStringArrayListExtra("returnValues", returnValues);
        data.putStringArrayListExtra("images", images);
        data.putExtra("update", update);
        data.putExtra("update2", update2);
    }

    public static void prepareListUnits(final Intent data,
                                        Collection<Unit> troops, Map<Unit, Long> troopsToBuild,
                                        Collection<Unit> fighters, Map<Unit, Long> fightersToBuild,
                                        Map<String, Long> resources, Player player)
    {
        // Callers pass null for the lists and maps they do not use; null counts as empty.
        if(troops == null) troops = Collections.emptyList();
        if(fighters == null) fighters = Collections.emptyList();
        if(troopsToBuild == null) troopsToBuild = Collections.emptyMap();
        if(fightersToBuild == null) fightersToBuild = Collections.emptyMap();
        // Layout: type, troop ids, fighter ids, troop (id, count) pairs, fighter (id, count) pairs,
        // each section prefixed by its size, then the resources flag and the player id
        int update[] = new int[7 + troops.size() + fighters.size()
                               + troopsToBuild.size()*2 + fightersToBuild.size()*2];
        // Sections follow each other with no gaps, each led by its size; e.g. one troop t, one
        // fighter f, one troop order (u, 5) and no fighter orders give {6, 1, t, 1, f, 1, u, 5, 0,
        // flag, player}, 11 elements.
        update[0] = Common.UPD_UNITS;
        update[1] = troops.size();
        int i = 0; int j = 0;
        for(Unit u : troops)
            update[j++ + 2] = u.getId();
        // i counts the ids already written and j the position inside the current section, so each
        // section starts right after the previous one.
        update[2 + i + j] = fighters.size();
        i += j; j = 0;
        for(Unit u : fighters)
            update[1 + i + j++ + 2] = u.getId();
        i += j; j = 0;

        update[3 + i] = troopsToBuild.size();
        for(Unit u : troopsToBuild.keySet())
        {
            update[4 + i + j] = u.getId();
            // Order counts are stored as int, so a count above Integer.MAX_VALUE does not survive
            // in update.
            update[5 + i + j] = troopsToBuild.get(u).intValue();
            j += 2;
        }

        i += j; j = 0;

        update[4 + i] = fightersToBuild.size();
        for(Unit u : fightersToBuild.keySet())
        {
            update[5 + i + j] = u.getId();
            update[6 + i + j] = fightersToBuild.get(u).intValue();
            j += 2;
        }

        // The second to last element flags whether resources were given, the last holds the player
        // id or 0.
        update[update.length - 2] = resources == null ? 0 : 1;
        update[update.length - 1] = player == null ? 0 : player.getId();
        
        List<Unit> all = new ArrayList<Unit>();
        
        if(troops != null) all.addAll(troops);
        if(fighters != null) all.addAll(fighters);

        // Troop and fighter orders are merged into one map for count lookup; if a unit is in both,
        // the fighter count replaces the troop count.
        Map<Unit, Long> toBuild = null;
        if(troopsToBuild != null || fightersToBuild != null)
        {
            toBuild = new HashMap<Unit, Long>();
            if(troopsToBuild != null) toBuild.putAll(troopsToBuild);
            if(fightersToBuild != null) toBuild.putAll(fightersToBuild);
        }

        ArrayList<String> listValues1 = new ArrayList<String>();
        ArrayList<String> listValues2 = new ArrayList<String>();
        ArrayList<String> listValues3 = new ArrayList<String>();
        ArrayList<String> returnValues = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();

        // Rows follow the universe's catalogue order and include only units present in troops or
        // fighters.
        for(BuildingOrUnit bou : Common.universe.getBuildingOrUnits())
        {
            if(bou.isUnit() && all.contains(bou))
            {
                Unit u = bou.asUnit();
                Long count = 0L;
                if(toBuild != null && toBuild.get(u) != null)
                    count = toBuild.get(u).longValue();

                StringBuilder costString = new StringBuilder();
                boolean affordable = StringMaker.makeCostString(u.getCost(), resources, costString);
                listValues2.add(costString.toString());

                StringBuilder sb = new StringBuilder();
                if(!affordable) sb.append("$e");
                sb.append(u.getName().getValue());
                // The "$e" markup closes after the name, so the order count in parentheses is
                // shown outside it and only when above 0.
                if(!affordable) sb.append("$");
                if(count > 0)
                {
                    sb.append(" (");
                    sb.append(Long.toString(count));
                    sb.append(")");
                }
                listValues1.add(sb.toString());
                listValues3.add(u.getDescription().getValue());
                images.add(u.getIconId());
                returnValues.add(Integer.toString(u.getId()));
            }
        }

        data.putStringArrayListExtra("values1", listValues1);
        data.putStringArrayListExtra("values2", listValues2);
        data.putStringArrayListExtra("values3", listValues3);
        data.putStringArrayListExtra("returnValues", returnValues);
        data.putStringArrayListExtra("images", images);
        data.putExtra("update", update);
    }

    public static void prepareListTechnologies(final Intent data,
                                               List<Technology> allTechs,
                                               Map<String, Long> resources, Player player,
                                               String type)
    {
        // Layout is kind 7, the technology count, one id per technology, the resources flag and
        // the player id, so 3 technologies give 7 elements.
        int update[] = new int[allTechs.size() + 4];
        update[0] = Common.UPD_TECHNOLOGIES;
        update[1] = allTechs.size();
        for(int i = 0; i < allTechs.size(); ++i)
            update[i + 2] = allTechs.get(i).getId();

        update[update.length - 2] = resources == null ? 0 : 1;
        update[update.length - 1] = player == null ? 0 : player.getId();

        // The type string is passed both in update2 and as the "empty" extra.
        String update2[] = new String[1];
        update2[0] = type;

        ArrayList<String> listValues1 = new ArrayList<String>();
        ArrayList<String> listValues2 = new ArrayList<String>();
        ArrayList<String> listValues3 = new ArrayList<String>();
        ArrayList<String> returnValues = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();

        // Unlike buildings and units, rows follow the order of allTechs itself and every
        // technology is listed.
        for(Technology tech : allTechs)
        {
            StringBuilder costString = new StringBuilder();
            boolean affordable = StringMaker.makeCostString(tech.getCost(), resources, costString);
            listValues2.add(costString.toString());

            StringBuilder sb = new StringBuilder();
            if(!affordable) sb.append("$e");
            sb.append(tech.getName().getValue());
            if(!affordable) sb.append("$");
            listValues1.add(sb.toString());

            String effects = StringMaker.makeEffectsString(tech);
            if(!effects.isEmpty()) effects = "\n" + effects;
            listValues3.add(tech.getDescription().getValue() + effects);
            images.add(tech.getIconId());
            returnValues.add(Integer.toString(tech.getId()));
        }

        data.putStringArrayListExtra("values1", listValues1);
        data.putStringArrayListExtra("values2", listValues2);
        data.putStringArrayListExtra("values3", listValues3);
        data.putStringArrayListExtra("returnValues", returnValues);
        data.putStringArrayListExtra("images", images);
        data.putExtra("update", update);
        data.putExtra("update2", update2);
        data.putExtra("empty", type);
    }

    /**
     * Lists fleets without excluding any current fleet.
     */
    public static void prepareListFleets(final Intent data, List<Fleet> fleets)
    { prepareListFleets(data, fleets, null); }
    public static void prepareListFleets(final Intent data, List<Fleet> fleets, final Fleet currentFleet)
    {
        int update[] = new int[fleets.size() + 3];

        update[0] = Common.UPD_FLEETS;
        update[1] = fleets.size();
        for(int i = 0; i < fleets.size(); ++i)
            update[i + 2] = fleets.get(i).getId();

        // The last element holds the current fleet id or 0; the fleet ids before it include the
        // current fleet even though its row is skipped below.
        update[update.length - 1] = currentFleet == null ? 0 : currentFleet.getId();

        ArrayList<String> listValues1 = new ArrayList<String>();
        ArrayList<String> listValues2 = new ArrayList<String>();
        ArrayList<String> returnValues = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();

        for(Fleet fleet : fleets)
        {
            // The current fleet is left out of the rows, so values1 can be one shorter than the
            // fleet count stored in update.
            if(currentFleet != null && fleet.equals(currentFleet))
                continue;
            
            listValues1.add(fleet.getName());
            if(fleet.getOwner() == null)
            {
                listValues2.add("");
                images.add("icons_fleet");
            } else {
                listValues2.add(fleet.getOwner().getName());
                images.add(fleet.getOwner().getRace().getIconId());
            }
            returnValues.add(Integer.toString(fleet.getId()));
        }

        data.putStringArrayListExtra("values1", listValues1);
        data.putStringArrayListExtra("values2", listValues2);
        data.putStringArrayListExtra("returnValues", returnValues);
        data.putStringArrayListExtra("images", images);
        data.putExtra("update", update);
    }

    /**
     * Lists the player's messages newest first; player must not be null because its id is read
     * first.
     */
    public static void prepareListMessages(final Intent data, Player player, String systemMessage)
    {
        // update is {9, player id} and update2 carries the label shown as sender for system
        // messages.
        int update[] = new int[]{Common.UPD_MESSAGES, player.getId()};
        String update2[] = new String[]{systemMessage};

        ArrayList<String> listValues1 = new ArrayList<String>();
        ArrayList<String> listValues2 = new ArrayList<String>();
        ArrayList<String> returnValues = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();

        // Without a running game, or when the player has no messages, empty lists are still put,
        // so the screen shows an empty list.
        if(Common.game != null)
        {
            List<MessageService.Message> msgs = Common.game.getMessageService().getMessages().get(player);
            if(msgs != null)
            {
                // Sorting a copy leaves the message service's own list in its stored order.
                msgs = new ArrayList<MessageService.Message>(msgs);
                // Compares b against a, so larger times come first.
                Collections.sort(msgs, new Comparator<MessageService.Message>() {
                        public int compare(MessageService.Message a, MessageService.Message b)
                        { return (int)(b.getTime() - a.getTime()); }
                    });
                for(MessageService.Message msg : msgs)
                {
                    // System messages show the caller's label as sender; other messages show the
                    // sender's name, or "?" when there is none.
                    listValues1.add(msg.isSystemMessage() ? systemMessage
                                    : (msg.getSender() == null ? "?" : msg.getSender().getName()));
                    // Unread messages have their subject wrapped in "$+" ... "$" markup and use
                    // the new-message icon.
                    listValues2.add(msg.isRead() ? msg.getSubject() : "$+" + msg.getSubject() + "$");
                    images.add(msg.isRead() ? "icons_message" : "icons_message_new");
                    returnValues.add(Integer.toString(msg.getId()));
                }
            }
        }

        data.putStringArrayListExtra("values1", listValues1);
        data.putStringArrayListExtra("values2", listValues2);
        data.putStringArrayListExtra("returnValues", returnValues);
        data.putStringArrayListExtra("images", images);
        data.putExtra("update", update);
        data.putExtra("update2", update2);
    }
}
