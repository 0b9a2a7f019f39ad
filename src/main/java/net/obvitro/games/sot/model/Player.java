/*
 * Holds one player's identity, research state, resource stock, and owned planets and fleets, and
 * inherits the modifier table from Modifiable. Building a Player with a Universe and Game draws a
 * fresh id and ties the nested EventManager and Statistics to that game. The id-only constructor
 * leaves all of that unset. Persistence takes two passes: load reads references as id-only
 * placeholder objects, and finish must follow to swap each one for the object the universe or game
 * returns for that id. Equality and hashing rest only on the id.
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
import net.obvitro.utils.io.Permeable;

public class Player extends Modifiable implements Identifiable, Permeable {
    protected Gender gender;
    protected Government government;
    protected String name;
    protected Race race;
    protected Trait trait;

    protected List<Technology> technologies = new ArrayList<>();
    /**
     * Amount held per resource, keyed by the resource name that save writes with writeUTF.
     */
    protected Map<String, Long> storage = new HashMap<>();
    protected List<Technology> currentResearch = new ArrayList<>();
    protected List<Long> currentResearchProgress = new ArrayList<>();
    protected List<Long> currentResearchDuration = new ArrayList<>();

    protected List<Planet> planets = new ArrayList<>();
    protected List<Fleet> fleets = new ArrayList<>();
    protected List<BuildingOrUnit> researchBoUs = new ArrayList<>();
    /**
     * Keys are BuildingOrUnit objects; right after load they are Building placeholders until
     * finish resolves them by id.
     */
    protected Map<BuildingOrUnit, Long> researchBoUCount = new HashMap<>();

    /**
     * Created with no player; the constructor links it to this player, and finish links it again.
     */
    protected Statistics statistics = new Statistics(null);

    /**
     * Null for a human player, and isAi tests exactly this.
     */
    protected AI ai = null;

    protected int id;
    protected EventManager eventManager;

    /**
     * With only an id, the event manager starts without a game, and statistics has no universe or
     * game set.
     */
    public Player(int id) {
        this.id = id;
        eventManager = new EventManager(null, this);
        statistics.player = this;
    }

    /**
     * Only this constructor ties the event manager and statistics to a game; the id comes from
     * universe.getUniqueId.
     */
    public Player(Universe universe, Game game) {
        this(universe.getUniqueId());
        eventManager.setGame(game);
        statistics.universe = universe;
        statistics.game = game;
    }

    @Override
    public String getName(String lang) {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Race getRace() {
        return race;
    }

    public void setRace(Race race) {
        this.race = race;
    }

    public Trait getTrait() {
        return trait;
    }

    public void setTrait(Trait trait) {
        this.trait = trait;
    }

    public Government getGovernment() {
        return government;
    }

    public void setGovernment(Government government) {
        this.government = government;
    }

    /**
     * This getter and the ones below lock only to read the reference and hand out the live
     * collection, so a caller's edits change this player's state directly.
     */
    public Map<String, Long> getStorage() {
        synchronized (storage) {
            return storage;
        }
    }

    public List<Technology> getTechnologies() {
        synchronized (technologies) {
            return technologies;
        }
    }

    public List<Planet> getPlanets() {
        synchronized (planets) {
            return planets;
        }
    }

    public List<Fleet> getFleets() {
        synchronized (fleets) {
            return fleets;
        }
    }

    public List<Long> getCurrentResearchProgress() {
        synchronized (currentResearchProgress) {
            return currentResearchProgress;
        }
    }

    public List<Technology> getCurrentResearch() {
        synchronized (currentResearch) {
            return currentResearch;
        }
    }

    public List<Long> getCurrentResearchDuration() {
        synchronized (currentResearchDuration) {
            return currentResearchDuration;
        }
    }

    public List<BuildingOrUnit> getResearchBoUs() {
        return researchBoUs;
    }

    public Map<BuildingOrUnit, Long> getResearchBoUCount() {
        return researchBoUCount;
    }

    public boolean isAi() {
        return ai != null;
    }

    public AI getAi() {
        return ai;
    }

    public void setAi(AI ai) {
        this.ai = ai;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    /**
     * Fills in a default setup from a player number. Gender cycles female, male, other by number %
     * 3, and race is picked by number modulo the race count. The trait comes from those whose
     * requirements accept that race. For number 4 with 3 races, gender is male, race index is 1,
     * and trait index is 4 modulo the number of candidates.
     */
    public void create(Universe universe, int number) {
        name = "Player " + number;
        if (number % 3 == 0) {
            gender = Gender.female;
        } else if (number % 3 == 1) {
            gender = Gender.male;
        } else {
            gender = Gender.other;
        }
        race = universe.getRaces().get(number % universe.getRaces().size());
        List<Trait> cands = new ArrayList<>();
        for (Trait t : universe.getTraits()) {
            if (t.getRequirements().checkRace(race)) {
                cands.add(t);
            }
        }
        // If no trait accepts the race, cands is empty and the modulo throws ArithmeticException.
        trait = cands.get(number % cands.size());
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Hashing and equals use only the id, with equals also requiring the exact same class. An
     * id-only placeholder therefore equals the fully loaded player with that id, and a subclass
     * instance never equals a plain Player.
     */
    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Identifiable other = (Identifiable) obj;
        if (getId() != other.getId()) {
            return false;
        }
        return true;
    }

    /**
     * The write order must mirror load: Modifiable data, id, name, then four optional references,
     * each as a presence flag followed by an id. Length-prefixed lists and maps come next, then
     * statistics, the event manager, and a flag before the AI data.
     */
    @Override
    public void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeInt(id);
        // writeUTF throws NullPointerException for a null name, so name must be set before saving.
        out.writeUTF(name);
        if (gender == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            // Gender is stored by ordinal and restored through Gender.values(), so reordering
            // Gender constants changes what saved data means.
            out.writeInt(gender.ordinal());
        }
        if (race == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeInt(race.getId());
        }
        if (trait == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeInt(trait.getId());
        }
        if (government == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeInt(government.getId());
        }
        out.writeInt(technologies.size());
        for (Technology tech : technologies) {
            out.writeInt(tech.getId());
        }
        out.writeInt(storage.size());
        for (String res : storage.keySet()) {
            out.writeUTF(res);
            out.writeLong(storage.get(res));
        }
        out.writeInt(currentResearch.size());
        for (Technology tech : currentResearch) {
            out.writeInt(tech.getId());
        }
        out.writeInt(currentResearchProgress.size());
        for (Long l : currentResearchProgress) {
            out.writeLong(l);
        }
        out.writeInt(currentResearchDuration.size());
        for (Long l : currentResearchDuration) {
            out.writeLong(l);
        }
        out.writeInt(planets.size());
        for (Planet planet : planets) {
            out.writeInt(planet.getId());
        }
        out.writeInt(fleets.size());
        for (Fleet fleet : fleets) {
            out.writeInt(fleet.getId());
        }
        out.writeInt(researchBoUs.size());
        for (BuildingOrUnit bou : researchBoUs) {
            out.writeInt(bou.getId());
        }
        out.writeInt(researchBoUCount.size());
        for (BuildingOrUnit bou : researchBoUCount.keySet()) {
            out.writeInt(bou.getId());
            out.writeLong(researchBoUCount.get(bou));
        }
        statistics.save(out);
        eventManager.save(out);
        if (ai != null) {
            out.writeBoolean(true);
            ai.save(out);
        } else {
            out.writeBoolean(false);
        }
    }

    @Override
    public void load(DataInputStream in) throws IOException {
        super.load(in);
        id = in.readInt();
        name = in.readUTF();
        if (in.readBoolean()) {
            gender = Gender.values()[in.readInt()];
        } else {
            gender = null;
        }
        if (in.readBoolean()) {
            // Race, Trait and Government come back as id-only placeholders that finish replaces
            // with the universe's objects.
            race = new Race(in.readInt());
        } else {
            race = null;
        }
        if (in.readBoolean()) {
            trait = new Trait(in.readInt());
        } else {
            trait = null;
        }
        if (in.readBoolean()) {
            government = new Government(in.readInt());
        } else {
            government = null;
        }
        technologies.clear();
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            technologies.add(new Technology(in.readInt()));
        }
        storage.clear();
        int size1 = in.readInt();
        for (int i = 0; i < size1; ++i) {
            String res = in.readUTF();
            storage.put(res, in.readLong());
        }
        currentResearch.clear();
        size1 = in.readInt();
        for (int i = 0; i < size1; ++i) {
            currentResearch.add(new Technology(in.readInt()));
        }
        currentResearchProgress.clear();
        size1 = in.readInt();
        for (int i = 0; i < size1; ++i) {
            currentResearchProgress.add(in.readLong());
        }
        currentResearchDuration.clear();
        size1 = in.readInt();
        for (int i = 0; i < size1; ++i) {
            currentResearchDuration.add(in.readLong());
        }
        planets.clear();
        size1 = in.readInt();
        for (int i = 0; i < size1; ++i) {
            planets.add(new Planet(in.readInt()));
        }
        fleets.clear();
        size1 = in.readInt();
        for (int i = 0; i < size1; ++i) {
            fleets.add(new Fleet(in.readInt()));
        }
        researchBoUs.clear();
        size1 = in.readInt();
        for (int i = 0; i < size1; ++i) {
            // Every research entry is rebuilt as a Building, even if it was saved from a unit.
            // finish resolves it with getBuildingOrUnitById using only the id, so the
            // placeholder's class does not matter.
            researchBoUs.add(new Building(in.readInt()));
        }
        researchBoUCount.clear();
        size1 = in.readInt();
        for (int i = 0; i < size1; ++i) {
            Building build = new Building(in.readInt());
            researchBoUCount.put(build, in.readLong());
        }
        statistics.load(in);
        eventManager.load(in);
        if (in.readBoolean()) {
            // A new AI object is created and its load reads the bytes that follow. A false flag
            // leaves ai null, so isAi returns false.
            ai = new AI();
            ai.load(in);
        } else {
            ai = null;
        }
    }

    /**
     * Must run after load, once the universe and game hold their real objects, because each
     * placeholder is looked up by its id alone.
     */
    @Override
    public void finish(Universe universe, Game game) {
        super.finish(universe, game);
        if (race != null) {
            race = universe.getRaceById(race.getId());
        }
        if (trait != null) {
            trait = universe.getTraitById(trait.getId());
        }
        if (government != null) {
            government = universe.getGovernmentById(government.getId());
        }

        // Lists are patched in place by index to keep their order. Whatever the lookup returns,
        // null included, is stored, and the list is then passed to IDPlaceholder.clearNull.
        for (int i = 0; i < technologies.size(); ++i) {
            technologies.set(i, universe.getTechnologyById(technologies.get(i).getId()));
        }
        IDPlaceholder.clearNull(technologies);
        for (int i = 0; i < currentResearch.size(); ++i) {
            currentResearch.set(i, universe.getTechnologyById(currentResearch.get(i).getId()));
        }
        IDPlaceholder.clearNull(currentResearch);
        for (int i = 0; i < planets.size(); ++i) {
            planets.set(i, game.getPlanetById(planets.get(i).getId()));
        }
        IDPlaceholder.clearNull(planets);
        for (int i = 0; i < fleets.size(); ++i) {
            fleets.set(i, game.getFleetById(fleets.get(i).getId()));
        }
        IDPlaceholder.clearNull(fleets);
        for (int i = 0; i < researchBoUs.size(); ++i) {
            researchBoUs.set(i, universe.getBuildingOrUnitById(researchBoUs.get(i).getId()));
        }
        IDPlaceholder.clearNull(researchBoUs);
        // Keys are copied before the loop because the map changes during it. Each placeholder key
        // is removed, and its count is put back under the resolved BuildingOrUnit.
        List<Identifiable> list = new ArrayList<>();
        list.addAll(researchBoUCount.keySet());
        for (Identifiable id : list) {
            Long l = researchBoUCount.get(id);
            researchBoUCount.remove(id);
            researchBoUCount.put(universe.getBuildingOrUnitById(id.getId()), l);
        }
        IDPlaceholder.clearNull(researchBoUCount);
        statistics.finish(universe, game);
        // Set again after statistics.finish so that the statistics' player field ends up pointing
        // at this object.
        statistics.player = this;
        eventManager.finish(universe, game);
        // Only a player that loaded an AI resolves it; human players skip this step.
        if (ai != null) {
            ai.finish(universe, game);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
