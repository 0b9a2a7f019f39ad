/*
 * Event is a named, switchable rule made of one trigger parameter map and parallel lists of
 * condition and action entries, each entry an integer type with its own parameter map. The static
 * helpers build these maps and lists from arrays. Saving and loading must happen in the same
 * order: load reads fields exactly as save writes them, and any parameter that referred to an
 * Identifiable comes back holding only its id. finish must then run to swap those ids for the
 * game's real objects. copy produces a fresh event whose parameter maps are separate from the
 * source's.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.utils.io.IDPlaceholder;
import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

public class Event implements Identifiable, Permeable, java.io.Serializable {
	
	/**
	 * Pairs keys[i] with values[i], so values must be at least as long as keys or an index
	 * exception is thrown. A repeated key keeps the last value, so {"a","a"} with {1,2} gives
	 * {a=2}.
	 */
	public static Map<String, Object> asMap(String[] keys, Object[] values) {
		Map<String, Object> result = new HashMap<String, Object>();
		for(int i = 0; i < keys.length; i++)
			result.put(keys[i], values[i]);
		return result;
	}
	
	/**
	 * The list is fixed-size and backed by the array, so add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static List<Integer> asList(Integer[] values) {
		return Arrays.asList(values);
	}
	
	/**
	 * Builds one map per row, pairing keys[i][j] with values[i][j]; the result is a mutable
	 * ArrayList, unlike the array-backed overloads.
	 */
	public static List<Map<String, Object>>  asList(String[][] keys, Object[][] values) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for(int i = 0; i < keys.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			for(int j = 0; j < keys[i].length; j++)
				map.put(keys[i][j], values[i][j]);
			result.add(map);
		}
		return result;
	}
	
	/**
	 * Unlike Arrays.asList, this one-element list can still grow.
	 */
	public static <T> List<T>  asList(T item) {
		List<T> result = new ArrayList<T>();
		result.add(item);
		return result;
	}
	
	/**
	 * Fixed-size view of the array, as in the Integer[] overload.
	 */
	public static List<Map<String, Object>>  asList(Map<String, Object>[] values) {
		return Arrays.asList(values);
	}
	
	protected int id;
	protected String name = "";
	protected boolean active = true;
	protected int triggerRepeat = 0;
	/**
	 * Values are expected to be Identifiable, Integer, Long, String or LanguageString; save writes
	 * any other value with tag 0 and no data.
	 */
	protected Map<String, Object> triggerParameters = new HashMap<String, Object>();
	/**
	 * conditionTypes and conditionParameters are kept as separate lists that save and load walk in
	 * the same order, one map per condition at the same index; the same holds for the two action
	 * lists.
	 */
	protected List<Integer> conditionTypes = new ArrayList<Integer>();
	protected List<Map<String, Object>> conditionParameters = new ArrayList<Map<String, Object>>();
	protected List<Integer> actionTypes = new ArrayList<Integer>();
	protected List<Map<String, Object>> actionParameters = new ArrayList<Map<String, Object>>();
	
	public Event(int id) {
		this.id = id;
	}
	
	public Event copy(int id) {
		// An empty name stays empty; a name such as "Raid" becomes "Raid (copy)".
		return copy(id, name.isEmpty() ? "" : name + " (copy)");
	}
	
	public Event copy(int id, String name) {
		Event other = new Event(id);
		other.name = name;
		other.active = active;
		other.triggerRepeat = triggerRepeat;
		// Each parameter map is copied so the copy can be edited without touching this event, but
		// the values themselves are shared, not cloned.
		other.triggerParameters.putAll(triggerParameters);
		other.conditionTypes.addAll(conditionTypes);
		for(Map<String, Object> map : conditionParameters)
			other.conditionParameters.add(new HashMap<String, Object>(map));
		other.actionTypes.addAll(actionTypes);
		for(Map<String, Object> map : actionParameters)
			other.actionParameters.add(new HashMap<String, Object>(map));
		return other;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public int getTriggerRepeat() {
		return triggerRepeat;
	}
	
	public void setTriggerRepeat(int triggerRepeat) {
		this.triggerRepeat = triggerRepeat;
	}
	
	public Map<String, Object> getTriggerParameters() {
		return triggerParameters;
	}
	
	
	
	public List<Integer> getConditionTypes() {
		return conditionTypes;
	}
	
	public List<Map<String, Object>> getConditionParameters() {
		return conditionParameters;
	}

	public List<Integer> getActionTypes() {
		return actionTypes;
	}

	public List<Map<String, Object>> getActionParameters() {
		return actionParameters;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName(String lang) {
		// Returns the same label whatever language is asked for.
		return "Event";
	}

	@Override
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeUTF(name);
		out.writeBoolean(active);
		out.writeInt(triggerRepeat);
		// The count includes entries that fall into the tag-0 branch, so load still reads that
		// many keys.
		out.writeInt(triggerParameters.size());
		for(String key : triggerParameters.keySet()) {
			out.writeUTF(key);
			Object obj = triggerParameters.get(key);
			// Identifiable is tested first, so any Identifiable value is written only as its id
			// with tag 1, whatever else it is.
			if(obj instanceof Identifiable) {
				out.writeInt(1);
				out.writeInt(((Identifiable)obj).getId());
			} else if(obj instanceof Integer) {
				out.writeInt(2);
				out.writeInt((Integer)obj);
			} else if(obj instanceof Long) {
				out.writeInt(3);
				out.writeLong((Long)obj);
			} else if(obj instanceof String) {
				out.writeInt(4);
				out.writeUTF((String)obj);
			} else if(obj instanceof LanguageString) {
				out.writeInt(5);
				((LanguageString)obj).save(out);
			} else {
				// Tag 0 is followed by no value bytes; load reads the key and tag, stores nothing,
				// and so that key is gone after a reload.
				out.writeInt(0);
				if(obj == null)
					System.err.println(id + ": NULL");
				else
					System.err.println(id + ": " + obj.getClass().getName());
			}
		}
		// From here on the layout is: condition type count and ints, condition map count, then for
		// each map its size followed by key, tag and value triples; the action lists follow in the
		// same shape.
		out.writeInt(conditionTypes.size());
		for(Integer type : conditionTypes)
			out.writeInt(type);
		out.writeInt(conditionParameters.size());
		for(Map<String, Object> map : conditionParameters) {
			out.writeInt(map.size());
			for(String key : map.keySet()) {
				out.writeUTF(key);
				Object obj = map.get(key);
				if(obj instanceof Identifiable) {
					out.writeInt(1);
					out.writeInt(((Identifiable)obj).getId());
				} else if(obj instanceof Integer) {
					out.writeInt(2);
					out.writeInt((Integer)obj);
				} else if(obj instanceof Long) {
					out.writeInt(3);
					out.writeLong((Long)obj);
				} else if(obj instanceof String) {
					out.writeInt(4);
					out.writeUTF((String)obj);
				} else if(obj instanceof LanguageString) {
					out.writeInt(5);
					((LanguageString)obj).save(out);
				} else {
					out.writeInt(0);
					if(obj == null)
						System.err.println(id + ": NULL");
					else
						System.err.println(id + ": " + obj.getClass().getName());
				}
			}
		}
		out.writeInt(actionTypes.size());
		for(Integer type : actionTypes)
			out.writeInt(type);
		out.writeInt(actionParameters.size());
		for(Map<String, Object> map : actionParameters) {
			out.writeInt(map.size());
			for(String key : map.keySet()) {
				out.writeUTF(key);
				Object obj = map.get(key);
				if(obj instanceof Identifiable) {
					out.writeInt(1);
					out.writeInt(((Identifiable)obj).getId());
				} else if(obj instanceof Integer) {
					out.writeInt(2);
					out.writeInt((Integer)obj);
				} else if(obj instanceof Long) {
					out.writeInt(3);
					out.writeLong((Long)obj);
				} else if(obj instanceof String) {
					out.writeInt(4);
					out.writeUTF((String)obj);
				} else if(obj instanceof LanguageString) {
					out.writeInt(5);
					((LanguageString)obj).save(out);
				} else {
					out.writeInt(0);
					if(obj == null)
						System.err.println(id + ": NULL");
					else
						System.err.println(id + ": " + obj.getClass().getName());
				}
			}
		}
	}

	@Override
	public void load(DataInputStream in) throws IOException {
		// Fields are read in exactly the order save writes them; any change to one method's layout
		// must be mirrored in the other or every later field is misread.
		id = in.readInt();
		name = in.readUTF();
		active = in.readBoolean();
		triggerRepeat = in.readInt();
		// Clearing first makes a load into a reused Event replace its parameters rather than merge
		// with them.
		triggerParameters.clear();
		int size = in.readInt();
		for(int i = 0; i < size; i++) {
			String key = in.readUTF();
			int type = in.readInt();
			// An Identifiable comes back as an IDPlaceholder carrying only its id; finish later
			// resolves it through the game.
			if(type == 1)
				triggerParameters.put(key, new IDPlaceholder(in.readInt()));
			else if(type == 2)
				triggerParameters.put(key, in.readInt());
			else if(type == 3)
				triggerParameters.put(key, in.readLong());
			else if(type == 4)
				triggerParameters.put(key, in.readUTF());
			else if(type == 5) {
				LanguageString langString = new LanguageString();
				langString.load(in);
				triggerParameters.put(key, langString);
			}
		}
		conditionTypes.clear();
		size = in.readInt();
		for(int i = 0; i < size; i++)
			conditionTypes.add(in.readInt());
		conditionParameters.clear();
		size = in.readInt();
		for(int i = 0; i < size; i++) {
			int size2 = in.readInt();
			// Sized with the stored entry count so the map starts at the right capacity.
			Map<String, Object> map = new HashMap<String, Object>(size2);
			for(int j = 0; j < size2; j++) {
				String key = in.readUTF();
				int type = in.readInt();
				if(type == 1)
					map.put(key, new IDPlaceholder(in.readInt()));
				else if(type == 2)
					map.put(key, in.readInt());
				else if(type == 3)
					map.put(key, in.readLong());
				else if(type == 4)
					map.put(key, in.readUTF());
				else if(type == 5) {
					LanguageString langString = new LanguageString();
					langString.load(in);
					map.put(key, langString);
				}
			}
			conditionParameters.add(map);
		}
		actionTypes.clear();
		size = in.readInt();
		for(int i = 0; i < size; i++)
			actionTypes.add(in.readInt());
		actionParameters.clear();
		size = in.readInt();
		for(int i = 0; i < size; i++) {
			int size2 = in.readInt();
			Map<String, Object> map = new HashMap<String, Object>(size2);
			for(int j = 0; j < size2; j++) {
				String key = in.readUTF();
				int type = in.readInt();
				if(type == 1)
					map.put(key, new IDPlaceholder(in.readInt()));
				else if(type == 2)
					map.put(key, in.readInt());
				else if(type == 3)
					map.put(key, in.readLong());
				else if(type == 4)
					map.put(key, in.readUTF());
				else if(type == 5) {
					LanguageString langString = new LanguageString();
					langString.load(in);
					map.put(key, langString);
				}
			}
			actionParameters.add(map);
		}
	}

	@Override
	public void finish(Universe universe, Game game) {
		// Putting a new value under an existing key is not a structural change to a HashMap, so
		// the map can be updated while its keySet is being iterated.
		for(String key : triggerParameters.keySet()) {
			if(triggerParameters.get(key) instanceof IDPlaceholder)
				triggerParameters.put(key, game.getIdentifiable((Identifiable)triggerParameters.get(key)));
		}
		// Only after every placeholder has been looked up is the map handed to
		// IDPlaceholder.clearNull.
		IDPlaceholder.clearNull(triggerParameters);
		for(Map<String, Object> map : conditionParameters) {
			for(String key : map.keySet())
				if(map.get(key) instanceof IDPlaceholder)
					map.put(key, game.getIdentifiable((Identifiable)map.get(key)));
			IDPlaceholder.clearNull(map);
		}
		for(Map<String, Object> map : actionParameters) {
			for(String key : map.keySet())
				if(map.get(key) instanceof IDPlaceholder)
					map.put(key, game.getIdentifiable((Identifiable)map.get(key)));
			IDPlaceholder.clearNull(map);
		}
	}
	
	@Override
	public String toString() {
		// An unnamed event shows its id and trigger parameters, e.g. "#7 {k=3}"; a named one shows
		// just the name, e.g. "Raid". Either form gets " *" appended when the event is inactive.
		return name.isEmpty() ? "#" + Integer.toString(id) + " " + triggerParameters.toString() + (active ? "" : " *")
				: name + (active ? "" : " *");
	}

}
