/*
 * Defines a playable race: its localized name, description and homeplanet name, whether humans or
 * the AI may pick it, a trait, a starting government, starting buildings with counts, starting
 * technologies, starting resource amounts and per-resource modifiers. save and load write and read
 * all of this in one fixed binary order. load keeps only ids for the linked objects (trait,
 * government, buildings, technologies) and wraps them in new id-only objects. finish must run
 * after load to swap those for the instances the Universe holds. Equality and hashing go by id
 * alone, so an id-only object and the full object compare equal.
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
import net.obvitro.utils.string.LanguageString;

public class Race implements Identifiable, Permeable, java.io.Serializable {
    protected LanguageString name;
    protected LanguageString description;
    protected boolean humanAvailable;
    protected boolean aiAvailable;
    
    protected Trait trait;
    protected Government initialGovernment;
    
    /**
     * Values are starting counts, written and read as longs.
     */
    protected Map<Building, Long> initialBuildings;
    protected List<Technology> initialTechnologies;
    /**
     * Keyed by resource id strings, so these need no resolving in finish.
     */
    protected Map<String, Long> initialResources;
    protected Map<String, Double> resourceModifiers;
    protected LanguageString homeplanetName;
    
    protected String iconId;
    protected int id;
    
    /**
     * Collections start empty, trait and government start null, and both availability flags start
     * false until set; the icon id starts as the bare prefix "races_".
     */
    public Race(int id) {
        name = new LanguageString();
        description = new LanguageString();
        initialBuildings = new HashMap<Building, Long>();
        initialTechnologies = new ArrayList<Technology>();
        initialResources = new HashMap<String, Long>();
        resourceModifiers = new HashMap<String, Double>();
        homeplanetName = new LanguageString();
        iconId = "races_";
        this.id = id;
    }
    
    public String getName(String lang) { return name.getValue(lang); }
    public LanguageString getName() { return name; }
    public void setName(LanguageString name) { this.name = name; }
    public LanguageString getDescription() { return description; }
    public void setDescription(LanguageString description) { this.description = description; }
    public Trait getTrait() { return trait; }
    public void setTrait(Trait trait) { this.trait = trait; }
    public Government getInitialGovernment() {
        return initialGovernment;
    }
    public void setInitialGovernment(Government initialGovernment) {
        this.initialGovernment = initialGovernment;
    }
    public LanguageString getHomeplanetName() {
        return homeplanetName;
    }
    public void setHomeplanetName(LanguageString homeplanet) {
        this.homeplanetName = homeplanet;
    }
    public Map<String, Double> getResourceModifiers() {
        return resourceModifiers;
    }
    public boolean isHumanAvailable() { return humanAvailable; }
    public void setHumanAvailable(boolean humanAvailable) { this.humanAvailable = humanAvailable; }
    public boolean isAiAvailable() { return aiAvailable; }
    public void setAiAvailable(boolean aiAvailable) { this.aiAvailable = aiAvailable; }
    
    public Map<Building, Long> getInitialBuildings() {
        return initialBuildings;
    }
    public List<Technology> getInitialTechnologies() {
        return initialTechnologies;
    }
    public Map<String, Long> getInitialResources() {
        return initialResources;
    }
    
    public String getIconId() { return iconId; }
    public void setIconId(String iconId) { this.iconId = iconId; }
    
    public void setId(int id) { this.id = id; }
    public int getId() { return id; }
    
    /**
     * Matches equals, which compares only ids, so a Race built from an id alone hashes and
     * compares the same as the full one in sets, lists and maps.
     */
    @Override
    public int hashCode() { return getId(); }
    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if(this != obj) {
            if(obj == null) {
                equal = false;
            }
            else {
                // Exact class match: a subclass instance with the same id is not equal to a plain
                // Race.
                if(getClass() != obj.getClass()) {
                    equal = false;
                }
                else {
                    final Identifiable other = (Identifiable) obj;
                    if(getId() != other.getId()) equal = false;
                }
            }
        }
        return equal;
    }
    
    @Override
    public void save(DataOutputStream out) throws IOException {
        // The field order here must be exactly the order load reads in; a field added to one
        // method has to go in the same place in the other.
        out.writeInt(id);
        name.save(out);
        description.save(out);
        // A null trait becomes a single false flag; otherwise true is followed by the trait id.
        // The government below uses the same scheme.
        if(trait == null) {
            out.writeBoolean(false);
        }
        else {
            out.writeBoolean(true);
            out.writeInt(trait.getId());
        }
        
        // Each building is written as an int id followed by a long count, in HashMap iteration
        // order; load does not depend on that order.
        out.writeInt(initialBuildings.size());
        for(Building b : initialBuildings.keySet()) {
            out.writeInt(b.getId());
            out.writeLong(initialBuildings.get(b));
        }
        out.writeInt(initialTechnologies.size());
        for(Technology t : initialTechnologies) {
            out.writeInt(t.getId());
        }
        
        if(initialGovernment == null) {
            out.writeBoolean(false);
        }
        else {
            out.writeBoolean(true);
            out.writeInt(initialGovernment.getId());
        }
        
        out.writeInt(initialResources.size());
        for(String res : initialResources.keySet()) {
            // writeUTF fails on strings whose modified UTF-8 form is longer than 65535 bytes.
            out.writeUTF(res);
            out.writeLong(initialResources.get(res));
        }
        
        out.writeInt(resourceModifiers.size());
        for(String res : resourceModifiers.keySet()) {
            out.writeUTF(res);
            out.writeDouble(resourceModifiers.get(res));
        }
        homeplanetName.save(out);
        out.writeBoolean(humanAvailable);
        out.writeBoolean(aiAvailable);
        out.writeUTF(iconId);
    }
    
    @Override
    public void load(DataInputStream in) throws IOException {
        // Collections are cleared and refilled in place rather than replaced, so references handed
        // out earlier by the getters still see the loaded data.
        id = in.readInt();
        name.load(in);
        description.load(in);
        if(in.readBoolean()) {
            // Only the id is known at this point; finish replaces this Trait with the Universe's
            // own instance.
            trait = new Trait(in.readInt());
        }
        else {
            trait = null;
        }
        
        initialBuildings.clear();
        int size = in.readInt();
        for(int i = 0; i < size; i++) {
            Building b = new Building(in.readInt());
            initialBuildings.put(b, in.readLong());
        }
        initialTechnologies.clear();
        int count = in.readInt();
        for(int i = 0; i < count; i++) {
            initialTechnologies.add(new Technology(in.readInt()));
        }
        
        if(in.readBoolean()) {
            initialGovernment = new Government(in.readInt());
        }
        else {
            initialGovernment = null;
        }
        
        initialResources.clear();
        count = in.readInt();
        for(int i = 0; i < count; i++) {
            String res = in.readUTF();
            initialResources.put(res, in.readLong());
        }
        
        resourceModifiers.clear();
        count = in.readInt();
        for(int i = 0; i < count; i++) {
            String res = in.readUTF();
            resourceModifiers.put(res, in.readDouble());
        }
        
        homeplanetName.load(in);
        humanAvailable = in.readBoolean();
        aiAvailable = in.readBoolean();
        iconId = in.readUTF();
    }
    
    @Override
    public void finish(Universe universe, Game game) {
        name.finish(universe, game);
        description.finish(universe, game);
        if(trait != null) trait = universe.getTraitById(trait.getId());
        // The keys are copied first because the loop removes and puts keys; iterating keySet
        // directly while doing that would throw ConcurrentModificationException.
        List<Identifiable> list = new ArrayList<Identifiable>();
        list.addAll(initialBuildings.keySet());
        for(Identifiable id : list) {
            long value = initialBuildings.get(id);
            // Re-keys the entry and keeps its count: a placeholder for building 7 with count 3
            // becomes the Universe's building 7 with count 3. A lookup that finds nothing puts a
            // null key, and the map is then passed to IDPlaceholder.clearNull.
            initialBuildings.remove(id);
            initialBuildings.put(universe.getBuildingById(id.getId()), value);
        }
        IDPlaceholder.clearNull(initialBuildings);
        // Replaced by index, so the list order stays the same.
        for(int i = 0; i < initialTechnologies.size(); i++) {
            initialTechnologies.set(i, universe.getTechnologyById(initialTechnologies.get(i).getId()));
        }
        IDPlaceholder.clearNull(initialTechnologies);
        // The null check keeps a race without a starting government at null instead of doing a
        // lookup.
        if(initialGovernment != null) {
            initialGovernment = universe.getGovernmentById(initialGovernment.getId());
        }
        homeplanetName.finish(universe, game);
    }
    
    @Override
    public String toString() {
        // Uses the name value with no language argument, unlike getName(lang).
        return name.getValue();
    }
}
