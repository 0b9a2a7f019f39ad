/*
 * Keeps the catalogue of resource ids: the ordinary ones in resIds plus a money id and a work id,
 * each with a localized name, a description and an icon id kept in maps keyed by that id. Two
 * derived lists are rebuilt by update(): allIds is the ordinary ids plus money, and allCostIds is
 * allIds plus work. Every method that adds, renames or removes an id also creates, moves or drops
 * that id's map entries and then rebuilds the derived lists. save and load cover only resIds, the
 * two special ids and the maps; the derived lists are rebuilt in finish.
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

public class Resources implements Permeable, java.io.Serializable {
    protected List<String> resIds;
    /**
     * Derived from resIds and moneyId by update(); never written to the stream.
     */
    protected List<String> allIds;
    protected List<String> allCostIds;
    protected String moneyId;
    protected String workId;
    
    protected Map<String, LanguageString> names;
    protected Map<String, LanguageString> descriptions;
    protected Map<String, String> iconIds;
    
    /**
     * Starts with no ordinary resources: allIds is [money], allCostIds is [money, work], and each
     * of these ids gets an empty name, an empty description and the icon prefix "resources_".
     */
    public Resources() {
        resIds = new ArrayList<String>();
        allIds = new ArrayList<String>();
        allCostIds = new ArrayList<String>();
        moneyId = "money";
        workId = "work";
        names = new HashMap<String, LanguageString>();
        descriptions = new HashMap<String, LanguageString>();
        iconIds = new HashMap<String, String>();
        allIds.add(moneyId);
        allCostIds.addAll(allIds);
        allCostIds.add(workId);
        for(String rid : allCostIds) {
            names.put(rid, new LanguageString());
            descriptions.put(rid, new LanguageString());
            iconIds.put(rid, "resources_");
        }
    }
    
    /**
     * Moves all three map entries from oldId to newId, then rebuilds the derived lists. When the
     * ids are equal, the entry is removed and put back unchanged. If oldId has no entry, null is
     * stored under newId.
     */
    private void update(String oldId, String newId) {
        names.put(newId, names.remove(oldId));
        descriptions.put(newId, descriptions.remove(oldId));
        iconIds.put(newId, iconIds.remove(oldId));
        update();
    }
    
    /**
     * Order is ordinary ids in resIds order, then money, then work last. For example resIds [ore,
     * gas] gives allIds [ore, gas, money] and allCostIds [ore, gas, money, work].
     */
    private void update() {
        allIds.clear();
        allIds.addAll(resIds);
        allIds.add(moneyId);
        allCostIds.clear();
        allCostIds.addAll(allIds);
        allCostIds.add(workId);
    }
    
    public String getMoneyId() {
        // Reads only: the derived lists are rebuilt wherever an id changes, and the game loop calls
        // this while screens walk them.
        return moneyId;
    }
    
    /**
     * The previous id is kept so its name, description and icon follow the new id.
     */
    public void setMoneyId(String moneyId) {
        String oldId = this.moneyId;
        this.moneyId = moneyId;
        update(oldId, moneyId);
    }
    
    public String getWorkId() { return workId; }
    public void setWorkId(String workId) {
        String oldId = this.workId;
        this.workId = workId;
        update(oldId, workId);
    }
    public List<String> getResIds() { return resIds; }
    /**
     * The new id gets a fresh empty name and description and the bare icon prefix. A duplicate id
     * is appended to resIds again, and its existing map entries are replaced with empty ones.
     */
    public void addResId(String newId) {
        resIds.add(newId);
        names.put(newId, new LanguageString());
        descriptions.put(newId, new LanguageString());
        iconIds.put(newId, "resources_");
        update();
    }
    public void replaceResId(String oldId, String newId) {
        // If oldId is absent, indexOf returns -1 and set throws IndexOutOfBoundsException before
        // any map is changed.
        resIds.set(resIds.indexOf(oldId), newId);
        update(oldId, newId);
    }
    public void removeResId(String oldId) {
        // List.remove(Object) removes only the first matching entry.
        resIds.remove(oldId);
        names.remove(oldId);
        descriptions.remove(oldId);
        iconIds.remove(oldId);
        update();
    }
    
    public Map<String, LanguageString> getNames() { return names; }
    public Map<String, LanguageString> getDescriptions() { return descriptions; }
    public Map<String, String> getIconIds() { return iconIds; }
    
    public List<String> getAllIds() { return allIds; }
    public List<String> getAllCostIds() { return allCostIds; }
    
    @Override
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(resIds.size());
        for(String id : resIds) {
            out.writeUTF(id);
        }
        out.writeUTF(moneyId);
        out.writeUTF(workId);
        // Each map is written as a count followed by id and value pairs, in HashMap iteration
        // order.
        out.writeInt(names.size());
        for(String id : names.keySet()) {
            out.writeUTF(id);
            names.get(id).save(out);
        }
        out.writeInt(descriptions.size());
        for(String id : descriptions.keySet()) {
            out.writeUTF(id);
            descriptions.get(id).save(out);
        }
        out.writeInt(iconIds.size());
        for(String id : iconIds.keySet()) {
            out.writeUTF(id);
            out.writeUTF(iconIds.get(id));
        }
    }
    
    @Override
    public void load(DataInputStream in) throws IOException {
        resIds.clear();
        int size = in.readInt();
        for(int i = 0; i < size; i++) {
            resIds.add(in.readUTF());
        }
        // allIds and allCostIds are left untouched here, so they still reflect the old ids until
        // finish runs.
        moneyId = in.readUTF();
        workId = in.readUTF();
        names.clear();
        size = in.readInt();
        for(int i = 0; i < size; i++) {
            String id = in.readUTF();
            LanguageString s = new LanguageString();
            s.load(in);
            names.put(id, s);
        }
        descriptions.clear();
        size = in.readInt();
        for(int i = 0; i < size; i++) {
            String id = in.readUTF();
            LanguageString s = new LanguageString();
            s.load(in);
            descriptions.put(id, s);
        }
        iconIds.clear();
        size = in.readInt();
        for(int i = 0; i < size; i++) {
            String id = in.readUTF();
            iconIds.put(id, in.readUTF());
        }
    }
    
    @Override
    public void finish(Universe universe, Game game) {
        // The derived lists are rebuilt first so that they match the ids just loaded.
        update();
        for(String id : names.keySet()) names.get(id).finish(universe, game);
        for(String id : descriptions.keySet()) descriptions.get(id).finish(universe, game);
    }
}
