package net.obvitro.utils.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.obvitro.games.sot.model.Identifiable;
import net.obvitro.games.sot.model.Universe;

public class Serialiser {
	/**
	 * Known objects, keyed by their IDs
	 */
	protected static Map<Integer, Object> ids = null;
	
	/**
	 * Write the Universe to an output stream
	 * 
	 * @param u
	 *            universe
	 * @param output
	 *            output stream
	 * @throws IOException
	 *             something went wrong with the stream
	 */
	public static void write(Universe u, OutputStream output) throws IOException {
		try (ObjectOutputStream oo = new ObjectOutputStream(new GZIPOutputStream(output))) {
			ids = new HashMap<>();
			oo.writeObject(u);
		}
	}

	/**
	 * Read the Universe from an input stream
	 * 
	 * @param input
	 *            input stream
	 * @return the Universe
	 * @throws IOException
	 *             something went wrong with the stream
	 * @throws ClassNotFoundException
	 *             something went wrong with reflection
	 */
	public static Universe read(InputStream input) throws IOException, ClassNotFoundException {
		return readObject(new GZIPInputStream(input));
	}

	/**
	 * Creates a deep copy of an universe
	 * @param u the universe
	 * @return a copy
	 * @throws IOException something went wrong with the streams
	 * @throws ClassNotFoundException something went wrong with reflection
	 */
	public static Universe clone(Universe u) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oo = new ObjectOutputStream(baos);
		ids = new HashMap<>();
		oo.writeObject(u);
		oo.close();

		return readObject(new ByteArrayInputStream(baos.toByteArray()));
	}

	/**
	 * Read the Universe from an uncompressed stream. Java serialisation may set an object's fields
	 * only after reading the objects they refer to, so a map can receive a key whose id (and hash
	 * code) is not set yet; every map read is therefore filled again at the end.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Universe readObject(InputStream input) throws IOException, ClassNotFoundException {
		final List<Map> maps = new ArrayList<Map>();
		ObjectInputStream oi = new ObjectInputStream(input) {
			{
				enableResolveObject(true);
			}

			@Override
			protected Object resolveObject(Object obj) {
				if (obj instanceof Map) {
					maps.add((Map) obj);
				}
				return obj;
			}
		};
		ids = new HashMap<>();
		Universe result = (Universe) oi.readObject();
		oi.close();

		for (Map map : maps) {
			Map copy = new HashMap(map);
			map.clear();
			map.putAll(copy);
		}
		return result;
	}

	/**
	 * Get the ID of an object
	 * 
	 * @param obj
	 *            the object
	 * @return the ID
	 */
	public static int getId(Object obj) {
		return obj == null ? 0 : (obj instanceof Identifiable ? ((Identifiable) obj).getId() : obj.hashCode());
	}

	/**
	 * Get a previously stored object
	 * 
	 * @param id
	 *            its identifier
	 * @return the stored object
	 */
	public static Object getObject(int id) {
		return ids.get(id);
	}

	/**
	 * Add an object
	 * 
	 * @param obj
	 *            an object
	 */
	public static void addObject(Object obj) {
		ids.put(getId(obj), obj);
	}

	/**
	 * Get the map of IDs
	 * 
	 * @return the map of IDs
	 */
	public static Map<Integer, Object> getIds() {
		return ids;
	}

	/**
	 * Set the map of IDs
	 * 
	 * @param ids
	 *            the map
	 */
	public static void setIds(Map<Integer, Object> ids) {
		Serialiser.ids = ids;
	}

	/**
	 * Add a map of IDs
	 * 
	 * @param map
	 *            a map of already known IDs
	 */
	public static void addIds(Map<Integer, Object> map) {
		if (ids == null) {
			ids = new HashMap<Integer, Object>();
		}
		ids.putAll(map);
	}

	/**
	 * Save a list as IDs
	 * 
	 * @param list
	 *            the list of objects
	 * @return a list of IDs
	 */
	public static List<Integer> getList(List<? extends Object> list) {
		List<Integer> result = new ArrayList<Integer>();

		for (Object obj : list) {
			result.add(getId(obj));
		}

		return result;
	}

	/**
	 * Load a list from IDs
	 * 
	 * @param input
	 *            list of IDs
	 * @param list
	 *            the result
	 */
	@SuppressWarnings("unchecked")
	public static <T> void getList(Object input, List<T> list) {
		List<Integer> inList = (List<Integer>) input;

		list.clear();

		for (int id : inList) {
			list.add((T) Serialiser.ids.get(id));
		}

		return;
	}

	/**
	 * Save a map as IDs
	 * 
	 * @param map
	 *            the map
	 * @return a new map keyed by IDs
	 */
	public static <V> Map<Integer, V> getMapFirst(Map<? extends Object, V> map) {
		Map<Integer, V> result = new HashMap<Integer, V>();

		for (Object obj : map.keySet()) {
			result.put(getId(obj), map.get(obj));
		}

		return result;
	}

	/**
	 * Load a map keyed by IDs
	 * 
	 * @param input
	 *            map keyed by IDs
	 * @param map
	 *            the result
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> void getMapFirst(Object input, Map<K, V> map) {
		Map<Integer, V> inMap = (Map<Integer, V>) input;

		map.clear();

		for (int id : inMap.keySet()) {
			map.put((K) Serialiser.ids.get(id), inMap.get(id));
		}

		return;
	}

	/**
	 * Save a map as IDs
	 * 
	 * @param map
	 *            the map
	 * @return a new map with list of IDs
	 */
	public static Map<Integer, List<Integer>> getMapFirstSecondList(Map<? extends Object, ? extends List<? extends Object>> map) {
		Map<Integer, List<Integer>> result = new HashMap<Integer, List<Integer>>();

		for (Object obj : map.keySet()) {
			result.put(getId(obj), getList(map.get(obj)));
		}

		return result;
	}

	/**
	 * Load a map with IDs
	 * 
	 * @param input
	 *            map of IDs
	 * @param map
	 *            new map with objects
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> void getMapFirstSecondList(Object input, Map<K, List<V>> map) {
		Map<Integer, List<Integer>> inMap = (Map<Integer, List<Integer>>) input;

		map.clear();

		for (int id : inMap.keySet()) {
			K key = (K) Serialiser.getObject(id);
			List<V> list = new ArrayList<V>();
			Serialiser.getList(inMap.get(id), list);

			map.put(key, list);
		}
	}

	/**
	 * Save a map as IDs
	 * 
	 * @param map
	 *            the map
	 * @return a new map of maps with IDs
	 */
	public static <V> Map<Integer, Map<Integer, V>> getMapFirstSecondMapFirst(Map<? extends Object, ? extends Map<? extends Object, V>> map) {
		Map<Integer, Map<Integer, V>> result = new HashMap<Integer, Map<Integer, V>>();

		for (Object obj : map.keySet()) {
			Map<Integer, V> value = new HashMap<Integer, V>();

			for (Object innerKey : map.get(obj).keySet()) {
				value.put(getId(innerKey), map.get(obj).get(innerKey));
			}

			result.put(getId(obj), value);
		}

		return result;
	}

	/**
	 * Load a map with IDs
	 * 
	 * @param input
	 *            map of IDs
	 * @param map
	 *            new map of maps with objects
	 */
	@SuppressWarnings("unchecked")
	public static <K1, K2, V> void getMapFirstSecondMapFirst(Object input, Map<K1, Map<K2, V>> map) {
		Map<Integer, Map<Integer, V>> inMap = (Map<Integer, Map<Integer, V>>) input;

		map.clear();

		for (int id : inMap.keySet()) {
			K1 key = (K1) Serialiser.getObject(id);
			Map<K2, V> value = new HashMap<K2, V>();

			for (int id2 : inMap.get(id).keySet()) {
				K2 key2 = (K2) Serialiser.getObject(id2);

				value.put(key2, inMap.get(id).get(id2));
			}

			map.put(key, value);
		}
	}

}
