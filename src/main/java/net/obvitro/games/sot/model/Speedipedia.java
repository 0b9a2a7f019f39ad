/*
 * Stores a localized encyclopedia: category keys mapped to display names, each category key mapped
 * to an ordered list of entries, and an integer index mapping numbers to entries. Categories and
 * entries are saved in full, but the index saves only each target entry's id. load therefore puts
 * id-only Entry objects in the index, and finish replaces each with the entry of that id found in
 * the category lists. Each Entry holds a title, type, races text, content, an icon id and two
 * section lists, all localized.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

public class Speedipedia implements Permeable, java.io.Serializable {
    protected Map<String, LanguageString> categories;
    protected Map<String, List<Entry>> entries;
    /**
     * Values share identity with entries in the category lists only after finish has run; right
     * after load they are separate id-only objects.
     */
    protected Map<Integer, Entry> index;
    
    public Speedipedia() {
        categories = new HashMap<String, LanguageString>();
        entries = new HashMap<String, List<Entry>>();
        index = new HashMap<Integer, Entry>();
    }
    
    public Map<String, LanguageString> getCategories() { return categories; }
    public Map<String, List<Entry>> getEntries() { return entries; }
    public Map<Integer, Entry> getIndex() { return index; }
    
    /**
     * Sorts the keys by their display names, ignoring case, not by the keys themselves. For
     * example, key "b" named "Alpha" and key "a" named "beta" give ["b", "a"].
     */
    public List<String> getCategoriesSorted() {
        List<String> result = new ArrayList<String>();
        result.addAll(categories.keySet());
        Collections.sort(result, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return categories.get(o1).getValue().compareToIgnoreCase(categories.get(o2).getValue());
            }
        });
        return result;
    }
    
    /**
     * Linear search across every category; the first match wins if ids repeat, and null comes back
     * if none matches. finish calls it once per index key.
     */
    private Entry getEntryById(int id) {
        for(String name : entries.keySet()) {
            for(Entry entry : entries.get(name)) {
                if(entry.getId() == id) return entry;
            }
        }
        return null;
    }
    
    @Override
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(categories.size());
        for(String name : categories.keySet()) {
            out.writeUTF(name);
            categories.get(name).save(out);
        }
        out.writeInt(entries.size());
        // For each category: the key, the entry count, then each entry's full data in list order.
        for(String name : entries.keySet()) {
            out.writeUTF(name);
            out.writeInt(entries.get(name).size());
            for(Entry entry : entries.get(name)) {
                entry.save(out);
            }
        }
        out.writeInt(index.size());
        for(int id : index.keySet()) {
            out.writeInt(id);
            // Only the target entry's id is stored; load and finish rebuild the link.
            out.writeInt(index.get(id).getId());
        }
    }
    
    @Override
    public void load(DataInputStream in) throws IOException {
        categories.clear();
        int size = in.readInt();
        for(int i = 0; i < size; i++) {
            String name = in.readUTF();
            LanguageString s = new LanguageString();
            s.load(in);
            categories.put(name, s);
        }
        entries.clear();
        size = in.readInt();
        for(int i = 0; i < size; i++) {
            String name = in.readUTF();
            int size2 = in.readInt();
            // Capacity is preset to the known count.
            List<Entry> list = new ArrayList<Entry>(size2);
            for(int j = 0; j < size2; j++) {
                Entry entry = new Entry();
                entry.load(in);
                list.add(entry);
            }
            entries.put(name, list);
        }
        index.clear();
        size = in.readInt();
        for(int i = 0; i < size; i++) {
            int id = in.readInt();
            // Placeholder holding only the id; finish swaps it for the real entry.
            index.put(id, new Entry(in.readInt()));
        }
    }
    
    @Override
    public void finish(Universe universe, Game game) {
        for(String name : categories.keySet()) categories.get(name).finish(universe, game);
        for(String name : entries.keySet()) {
            for(Entry entry : entries.get(name)) {
                entry.finish(universe, game);
            }
        }
        
        // The keys are copied because the loop removes and re-puts them. An index number whose
        // entry id matches no loaded entry ends up mapped to null.
        List<Integer> ids = new ArrayList<Integer>(index.keySet());
        for(Integer id : ids) {
            int other = index.get(id).getId();
            index.remove(id);
            index.put(id, getEntryById(other));
        }
    }
    
    /**
     * An inner (non-static) class, so every Entry belongs to a Speedipedia instance; load creates
     * entries through the enclosing one.
     */
    public class Entry implements Identifiable, Permeable, java.io.Serializable {
        protected LanguageString title;
        protected LanguageString type;
        protected LanguageString races;
        protected LanguageString content;
        protected String iconId;
        
        /**
         * Titles and contents are saved with separate counts, so nothing here forces the two lists
         * to have the same length.
         */
        protected List<LanguageString> sectionTitles;
        protected List<LanguageString> sectionContents;
        
        protected int id;
        
        /**
         * id stays 0 until load or setId sets it.
         */
        public Entry() {
            title = new LanguageString();
            type = new LanguageString();
            races = new LanguageString();
            content = new LanguageString();
            iconId = "";
            sectionTitles = new ArrayList<LanguageString>();
            sectionContents = new ArrayList<LanguageString>();
        }
        
        public Entry(int id) {
            this();
            this.id = id;
        }
        
        public String getName(String lang) { return title.getValue(lang); }
        public LanguageString getTitle() { return title; }
        public void setTitle(LanguageString title) { this.title = title; }
        public LanguageString getType() { return type; }
        public void setType(LanguageString type) { this.type = type; }
        public LanguageString getRaces() { return races; }
        public void setRaces(LanguageString races) { this.races = races; }
        public LanguageString getContent() { return content; }
        public void setContent(LanguageString content) { this.content = content; }
        public String getIconId() { return iconId; }
        public void setIconId(String iconId) { this.iconId = iconId; }
        
        public List<LanguageString> getSectionTitles() { return sectionTitles; }
        public List<LanguageString> getSectionContents() { return sectionContents; }
        
        public void setId(int id) { this.id = id; }
        public int getId() { return id; }
        
        /**
         * Like Race, equality and hashing use only the id together with an exact class match.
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
            out.writeInt(id);
            title.save(out);
            type.save(out);
            races.save(out);
            content.save(out);
            out.writeUTF(iconId);
            
            out.writeInt(sectionTitles.size());
            for(LanguageString s : sectionTitles) {
                s.save(out);
            }
            out.writeInt(sectionContents.size());
            for(LanguageString s : sectionContents) {
                s.save(out);
            }
        }
        
        @Override
        public void load(DataInputStream in) throws IOException {
            id = in.readInt();
            title.load(in);
            type.load(in);
            races.load(in);
            content.load(in);
            iconId = in.readUTF();
            
            // Each list element gets a fresh LanguageString, while title and the other single
            // fields load into their existing objects.
            sectionTitles.clear();
            int size = in.readInt();
            for(int i = 0; i < size; i++) {
                LanguageString s = new LanguageString();
                s.load(in);
                sectionTitles.add(s);
            }
            sectionContents.clear();
            size = in.readInt();
            for(int i = 0; i < size; i++) {
                LanguageString s = new LanguageString();
                s.load(in);
                sectionContents.add(s);
            }
        }
        
        @Override
        public void finish(Universe universe, Game game) {
            title.finish(universe, game);
            type.finish(universe, game);
            races.finish(universe, game);
            content.finish(universe, game);
            
            for(LanguageString s : sectionTitles) {
                s.finish(universe, game);
            }
            for(LanguageString s : sectionContents) {
                s.finish(universe, game);
            }
        }
        
        @Override
        public String toString() {
            // Shows the title's value with no language argument.
            return title.getValue();
        }
    }
}
