/*
 * Holds the conditions that must hold before something is allowed: buildings present on a planet,
 * technologies the player knows, and a list of allowed races. check tests all three against a
 * location and a player, and checkRace tests only the race rule. The lists are saved as id lists.
 * load fills them with id-only objects, and finish replaces those with the Universe's instances.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.obvitro.utils.io.IDPlaceholder;
import net.obvitro.utils.io.Permeable;

public class Requirements implements Permeable, java.io.Serializable {
    protected List<Building> buildings;
    protected List<Technology> technologies;
    protected List<Race> races;
    
    public Requirements() {
        buildings = new ArrayList<Building>();
        technologies = new ArrayList<Technology>();
        races = new ArrayList<Race>();
    }
    
    public List<Building> getBuildings() { return buildings; }
    public List<Technology> getTechnologies() { return technologies; }
    public List<Race> getRaces() { return races; }
    
    /**
     * Research still in progress does not count here.
     */
    public boolean check(FleetOrPlanet location, Player player) {
        return check(location, player, false);
    }
    
    public boolean check(FleetOrPlanet location, Player player, boolean includeCurrentResearch) {
        // The building rule applies only when buildings are required; a location that is not a
        // Planet (a fleet, for example) then always fails.
        if(!buildings.isEmpty()) {
            if(!(location instanceof Planet)) return false;
            Planet planet = (Planet) location;
            for(Building building : buildings) {
                Long count = 0L;
                // The lock guards only the read from the planet's building map; the count is then
                // tested outside it.
                synchronized(planet.buildings) {
                    count = planet.buildings.get(building);
                }
                // A missing entry (null) or a count of zero or less fails; each required building
                // needs at least one copy.
                if(count == null || count <= 0) return false;
            }
        }
        
        for(Technology tech : technologies) {
            // The player's two collections are locked in the order technologies, then
            // currentResearch.
            synchronized(player.technologies) { synchronized(player.currentResearch) {
                // A technology passes if it is already known, or if includeCurrentResearch is true
                // and it is being researched. With the flag false, research in progress does not
                // count.
                if(!player.technologies.contains(tech) && (!includeCurrentResearch || !player.currentResearch.contains(tech))) return false;
            } }
        }
        
        // An empty race list allows every race.
        return races.isEmpty() || races.contains(player.race);
    }
    
    public boolean checkRace(Race race) {
        return races.isEmpty() || races.contains(race);
    }
    
    public boolean isEmpty() {
        return buildings.isEmpty() && technologies.isEmpty() && races.isEmpty();
    }
    
    @Override
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(buildings.size());
        for(Building build : buildings) {
            out.writeInt(build.getId());
        }
        
        out.writeInt(technologies.size());
        for(Technology tech : technologies) {
            out.writeInt(tech.getId());
        }
        
        out.writeInt(races.size());
        for(Race race : races) {
            out.writeInt(race.getId());
        }
    }
    
    @Override
    public void load(DataInputStream in) throws IOException {
        buildings.clear();
        int size = in.readInt();
        for(int i = 0; i < size; i++) {
            buildings.add(new Building(in.readInt()));
        }
        
        technologies.clear();
        size = in.readInt();
        for(int i = 0; i < size; i++) {
            technologies.add(new Technology(in.readInt()));
        }
        
        races.clear();
        size = in.readInt();
        for(int i = 0; i < size; i++) {
            races.add(new Race(in.readInt()));
        }
    }
    
    @Override
    public void finish(Universe universe, Game game) {
        // Each list is copied to the scratch list, emptied, and refilled with lookups by id in the
        // same order. The scratch list is reused for all three lists.
        List<Identifiable> list = new ArrayList<Identifiable>();
        
        list.addAll(buildings);
        buildings.clear();
        for(Identifiable id : list) {
            buildings.add(universe.getBuildingById(id.getId()));
        }
        IDPlaceholder.clearNull(buildings);
        
        list.clear();
        list.addAll(technologies);
        technologies.clear();
        for(Identifiable id : list) {
            technologies.add(universe.getTechnologyById(id.getId()));
        }
        IDPlaceholder.clearNull(technologies);
        
        list.clear();
        list.addAll(races);
        races.clear();
        for(Identifiable id : list) {
            races.add(universe.getRaceById(id.getId()));
        }
        IDPlaceholder.clearNull(races);
    }
}
