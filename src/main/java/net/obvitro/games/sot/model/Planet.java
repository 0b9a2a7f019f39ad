/*
 * Models a map node with a grid position, a count per building type, the fleets present and two
 * neighbour lists, on top of the shared FleetOrPlanet state. Fleet queries split the fleets
 * present into those owned by a given player and the rest, and both skip fleets in transit. These
 * queries hold the fleet list's lock while scanning. Saving writes every reference as an id, and
 * load rebuilds each one as an id-only placeholder object. finish must run afterwards to swap
 * every placeholder for the instance that the universe or game returns.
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

public class Planet extends FleetOrPlanet {

    protected int xPos;
    protected int yPos;

    /**
     * Counts per building type; an entry can sit at 0 or below and stay in the map, but
     * countBuildings does not count it.
     */
    protected Map<Building, Long> buildings = new HashMap<>();
    protected List<Fleet> fleets = new ArrayList<>();
    protected List<Planet> closeNeighbours = new ArrayList<>();
    protected List<Planet> distantNeighbours = new ArrayList<>();

    public Planet(int id) {
        super(id);
    }

    public Planet(Universe universe) {
        super(universe);
    }

    public int getxPos() {
        return xPos;
    }

    public void setxPos(int xPos) {
        this.xPos = xPos;
    }

    public int getyPos() {
        return yPos;
    }

    public void setyPos(int yPos) {
        this.yPos = yPos;
    }

    public List<Planet> getCloseNeighbours() {
        return closeNeighbours;
    }

    public List<Planet> getDistantNeighbours() {
        return distantNeighbours;
    }

    /**
     * The lock covers only reading the reference, and callers get the live map rather than a copy,
     * so any change made through it alters this planet.
     */
    public Map<Building, Long> getBuildings() {
        synchronized (buildings) {
            return buildings;
        }
    }

    /**
     * Returns a read-only view backed by the fleet list, so it reflects later changes, but callers
     * cannot add or remove fleets through it.
     */
    public List<Fleet> getFleets() {
        synchronized (fleets) {
            return Collections.unmodifiableList(fleets);
        }
    }

    @Override
    public boolean isFleet() {
        return false;
    }

    @Override
    public boolean isPlanet() {
        return true;
    }

    /**
     * Owner equality is Player.equals, so it compares class and id. Fleets in transit are left out
     * here and in getHostileFleets, so a moving fleet counts as neither allied nor hostile.
     */
    public List<Fleet> getAlliedFleets(Player player) {
        List<Fleet> result = new ArrayList<>();
        synchronized (fleets) {
            for (Fleet f : fleets) {
                if (f.owner.equals(player) && !f.inTransit) {
                    result.add(f);
                }
            }
            return result;
        }
    }

    public int countAlliedFleets(Player player) {
        int result = 0;
        synchronized (fleets) {
            for (Fleet f : fleets) {
                if (f.owner.equals(player) && !f.inTransit) {
                    ++result;
                }
            }
            return result;
        }
    }

    /**
     * Any owner other than player counts as hostile, so fleets of several different other players
     * all appear together.
     */
    public List<Fleet> getHostileFleets(Player player) {
        List<Fleet> result = new ArrayList<>();
        synchronized (fleets) {
            for (Fleet f : fleets) {
                if (!f.owner.equals(player) && !f.inTransit) {
                    result.add(f);
                }
            }
            return result;
        }
    }

    public int countHostileFleets(Player player) {
        int result = 0;
        synchronized (fleets) {
            for (Fleet f : fleets) {
                if (!f.owner.equals(player) && !f.inTransit) {
                    ++result;
                }
            }
            return result;
        }
    }

    /**
     * Counts building types with a positive count, not the total number of buildings: {mine=3,
     * farm=0} gives 1.
     */
    public int countBuildings() {
        int result = 0;
        synchronized (buildings) {
            for (Building b : buildings.keySet()) {
                if (buildings.get(b) > 0) {
                    ++result;
                }
            }
            return result;
        }
    }

    /**
     * The write order must match load exactly: superclass data, position, building id/count pairs,
     * then length-prefixed id lists for fleets, close neighbours and distant neighbours.
     */
    @Override
    public void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeInt(xPos);
        out.writeInt(yPos);
        out.writeInt(buildings.size());
        for (Building build : buildings.keySet()) {
            out.writeInt(build.getId());
            out.writeLong(buildings.get(build));
        }
        out.writeInt(fleets.size());
        for (Fleet f : fleets) {
            out.writeInt(f.getId());
        }
        out.writeInt(closeNeighbours.size());
        for (Planet p : closeNeighbours) {
            out.writeInt(p.getId());
        }
        out.writeInt(distantNeighbours.size());
        for (Planet p : distantNeighbours) {
            out.writeInt(p.getId());
        }
    }

    @Override
    public void load(DataInputStream in) throws IOException {
        super.load(in);
        xPos = in.readInt();
        yPos = in.readInt();
        buildings.clear();
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            // An id-only Building stands in until finish looks up the universe's instance with the
            // same id.
            Building build = new Building(in.readInt());
            buildings.put(build, in.readLong());
        }
        fleets.clear();
        size = in.readInt();
        for (int i = 0; i < size; ++i) {
            fleets.add(new Fleet(in.readInt()));
        }
        closeNeighbours.clear();
        size = in.readInt();
        for (int i = 0; i < size; ++i) {
            closeNeighbours.add(new Planet(in.readInt()));
        }
        distantNeighbours.clear();
        size = in.readInt();
        for (int i = 0; i < size; ++i) {
            distantNeighbours.add(new Planet(in.readInt()));
        }
    }

    @Override
    public void finish(Universe universe, Game game) {
        super.finish(universe, game);
        // Keys are copied to a separate list first, because removing and putting keys while
        // iterating keySet directly would throw ConcurrentModificationException.
        List<Identifiable> list = new ArrayList<>();
        list.addAll(buildings.keySet());
        for (Identifiable id : list) {
            Long l = buildings.get(id);
            // The placeholder key is removed before the resolved building is put, so the count
            // moves over to the real instance.
            buildings.remove(id);
            buildings.put(universe.getBuildingById(id.getId()), l);
        }
        IDPlaceholder.clearNull(buildings);
        for (int i = 0; i < fleets.size(); ++i) {
            // Each element is replaced in place by index, so the list keeps its order. Fleets and
            // neighbours resolve through game, while buildings resolve through universe.
            fleets.set(i, game.getFleetById(fleets.get(i).getId()));
        }
        IDPlaceholder.clearNull(fleets);
        for (int i = 0; i < closeNeighbours.size(); ++i) {
            closeNeighbours.set(i, game.getPlanetById(closeNeighbours.get(i).getId()));
        }
        IDPlaceholder.clearNull(closeNeighbours);
        for (int i = 0; i < distantNeighbours.size(); ++i) {
            distantNeighbours.set(i, game.getPlanetById(distantNeighbours.get(i).getId()));
        }
        IDPlaceholder.clearNull(distantNeighbours);
    }

    @Override
    public String toString() {
        return name;
    }
}
