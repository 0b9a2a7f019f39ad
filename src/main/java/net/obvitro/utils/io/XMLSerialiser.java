/*
 * Writes an object graph rooted at a Universe to an XML file by reflection and reads it back. save
 * walks the graph recursively: boxed primitives, strings and enums become text, arrays and
 * collections become numbered child elements, and any other object gets an id with its fields as
 * children, or a ref to an id already written. load mirrors that walk, rebuilding each node from
 * the class named by its tag and sharing an id-to-object map so refs resolve to one instance. The
 * public methods print failures and return an empty universe or false.
 */
package net.obvitro.utils.io;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obvitro.games.sot.model.Universe;
import net.obvitro.utils.xml.ElementIterator;
import net.obvitro.utils.xml.XMLException;
import net.obvitro.utils.xml.XMLFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLSerialiser {

	/**
	 * Load a universe written by save
	 * @param filename the filename
	 * @return the universe, or an empty universe if the file cannot be read
	 */
	public static Universe load(String filename) {
		// Stays the result if reading or rebuilding throws; the error is only printed.
		Universe result = new Universe();

		try {
			Document doc = XMLFactory.read(filename);

			// The root element wraps the universe's own node, matching save, which appends it
			// under a root named universe.
			result = (Universe) load(doc.getDocumentElement(), new HashMap<String, Object>());
		} catch (XMLException | IOException | ReflectiveOperationException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Send universe to an XML file
	 * @param universe the universe
	 * @param filename the filename
	 * @return true if the file was written
	 */
	public static boolean save(Universe universe, String filename) {
		// Keyed by identity, not equals, so two equal but distinct objects get separate ids, while
		// one object reached twice is written in full once and as a ref afterwards.
		Map<Object, Integer> refs = new IdentityHashMap<>();

		try {
			Document doc = XMLFactory.create("universe");

			save(universe, doc.getDocumentElement(), doc, refs);

			XMLFactory.write(doc, filename);
			return true;
		} catch (XMLException | IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Construct an object in a suitable output format
	 */
	private static void save(Object obj, Element parent, Document doc, Map<Object, Integer> refs) {
		// A null writes no child; this attribute on the wrapper is the first thing load checks.
		if(obj == null) {
			parent.setAttribute("null", "true");
		}
		else {
			// The tag is the canonical class name with brackets removed, so an int[] becomes int
			// and a String[] becomes java.lang.String; load tells an array apart only by its
			// length attribute.
			Element node = doc.createElement(obj.getClass().getCanonicalName().replace("[", "").replace("]", ""));

			if(obj instanceof Byte) {
				node.setTextContent(Byte.toString((Byte) obj));
			}
			else if(obj instanceof Short) {
				node.setTextContent(Short.toString((Short) obj));
			}
			else if(obj instanceof Integer) {
				node.setTextContent(Integer.toString((Integer) obj));
			}
			else if(obj instanceof Long) {
				node.setTextContent(Long.toString((Long) obj));
			}
			else if(obj instanceof Boolean) {
				node.setTextContent(Boolean.toString((Boolean) obj));
			}
			else if(obj instanceof Float) {
				node.setTextContent(Float.toString((Float) obj));
			}
			else if(obj instanceof Double) {
				node.setTextContent(Double.toString((Double) obj));
			}
			else if(obj instanceof Character) {
				node.setTextContent(Character.toString((Character) obj));
			}
			else if(obj instanceof String) {
				node.setTextContent((String) obj);
			}
			else if(obj.getClass().isArray()) {
				int length = Array.getLength(obj);

				node.setAttribute("length",Integer.toString(length));

				for (int i = 0; i < length; i++) {
					// The names a0, a1, ... are not read back; load relies on element order.
					Element child = doc.createElement("a" + Integer.toString(i));

					save(Array.get(obj, i), child, doc, refs);

					node.appendChild(child);
				}
			}
			else if(obj.getClass().isEnum()) {
				// Finds the constant identical to obj and writes its text, which load passes to
				// Enum.valueOf.
				for (Object e : obj.getClass().getEnumConstants()) {
					if(obj == e) {
						node.setTextContent(e.toString());
						break;
					}
				}
			}
			else if(obj instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) obj;
				int size = list.size();

				node.setAttribute("size",Integer.toString(size));

				for (int i = 0; i < size; i++) {
					Element child = doc.createElement("a" + Integer.toString(i));

					save(list.get(i), child, doc, refs);

					node.appendChild(child);
				}
			}
			else if(obj instanceof Set) {
				@SuppressWarnings("unchecked")
				Set<Object> set = (Set<Object>) obj;
				int i = 0;

				node.setAttribute("size", Integer.toString(set.size()));

				for (Object item : set) {
					Element child = doc.createElement("a" + Integer.toString(i));

					save(item, child, doc, refs);

					node.appendChild(child);

					i++;
				}
			}
			else if(obj instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> map = (Map<Object, Object>) obj;
				int i = 0;

				node.setAttribute("size", Integer.toString(map.size()));

				// Each entry becomes an element holding a key element then a value element; load
				// reads them as the first and second child.
				for (Object item: map.keySet()) {
					Element child = doc.createElement("a" + Integer.toString(i));
					Element key = doc.createElement("key");

					save(item, key, doc, refs);

					child.appendChild(key);

					Element value = doc.createElement("value");

					save(map.get(item), value, doc, refs);

					child.appendChild(value);
					node.appendChild(child);

					i++;
				}
			}
			else if(refs.containsKey(obj)) {
				// Arrays, collections and maps never reach this check, so they are not tracked:
				// one shared by two owners is written twice and read back as two separate copies.
				node.setAttribute("ref", Integer.toString(refs.get(obj)));
			}
			else {
				// ids count the objects written, so no two objects share one
				refs.put(obj, refs.size());

				node.setAttribute("id", Integer.toString(refs.get(obj)));

				// Walks from the runtime class up to, not including, Object, so inherited fields
				// are written too, subclass fields first.
				for (Class<?> cls = obj.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
					for (Field field : cls.getDeclaredFields()) {
						// Skips only fields that are both static and final; static fields that can
						// change are written with each object.
						if(!Modifier.isStatic(field.getModifiers()) || !Modifier.isFinal(field.getModifiers())) {
							field.setAccessible(true);

							// XML element names cannot contain $, as in synthetic names such as
							// this$0, so it becomes _; getField applies the same replacement when
							// reading.
							Element child = doc.createElement(field.getName().replace("$", "_"));
							try {
								// field.get boxes primitive values, so an int field is written as
								// a java.lang.Integer element.
								save(field.get(obj), child, doc, refs);
							}
							catch (IllegalArgumentException | IllegalAccessException e) {
								e.printStackTrace();
							}

							node.appendChild(child);
						}
					}
				}
			}

			parent.appendChild(node);
		}
	}

	/**
	 * Read back the object that save put into an element
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object load(Element parent, Map<String, Object> refs) throws ReflectiveOperationException {
		// getAttribute gives an empty string when the attribute is absent, so only the explicit
		// marker returns null.
		if(parent.getAttribute("null").equals("true")) {
			return null;
		}

		Element node = new ElementIterator(parent).next();
		String text = node.getTextContent();
		Class<?> cls = toClass(node.getTagName());

		if(node.hasAttribute("length")) {
			// cls here is the element type, e.g. int for an int[] of length 2, and Array.set
			// unboxes each loaded Integer into it.
			Object array = Array.newInstance(cls, Integer.parseInt(node.getAttribute("length")));
			int i = 0;

			for (Element child : new ElementIterator(node)) {
				Array.set(array, i++, load(child, refs));
			}

			return array;
		}
		else if(cls == Byte.class) {
			return Byte.valueOf(text);
		}
		else if(cls == Short.class) {
			return Short.valueOf(text);
		}
		else if(cls == Integer.class) {
			return Integer.valueOf(text);
		}
		else if(cls == Long.class) {
			return Long.valueOf(text);
		}
		else if(cls == Boolean.class) {
			return Boolean.valueOf(text);
		}
		else if(cls == Float.class) {
			return Float.valueOf(text);
		}
		else if(cls == Double.class) {
			return Double.valueOf(text);
		}
		else if(cls == Character.class) {
			return text.charAt(0);
		}
		else if(cls == String.class) {
			return text;
		}
		else if(cls.isEnum()) {
			return Enum.valueOf((Class<Enum>) cls, text);
		}
		else if(List.class.isAssignableFrom(cls) || Set.class.isAssignableFrom(cls)) {
			// The recorded concrete class is built with its no-argument constructor and filled in
			// file order.
			Collection<Object> collection = (Collection<Object>) cls.getDeclaredConstructor().newInstance();

			for (Element child : new ElementIterator(node)) {
				collection.add(load(child, refs));
			}

			return collection;
		}
		else if(Map.class.isAssignableFrom(cls)) {
			Map<Object, Object> map = (Map<Object, Object>) cls.getDeclaredConstructor().newInstance();

			for (Element child : new ElementIterator(node)) {
				ElementIterator entry = new ElementIterator(child);

				map.put(load(entry.next(), refs), load(entry.next(), refs));
			}

			return map;
		}
		else if(node.hasAttribute("ref")) {
			// Returns the instance already registered under that id, which may still be filling
			// its own fields when a cycle leads back to it.
			return refs.get(node.getAttribute("ref"));
		}
		else {
			// no constructor runs: every field is set from the file
			Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			unsafe.setAccessible(true);
			// Field initialisers do not run either, so a field with no element keeps its zero or
			// null default.
			Object obj = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), cls);

			// Registered before any field is read, so a ref to this object found among its own
			// fields resolves.
			refs.put(node.getAttribute("id"), obj);

			// primitive fields first, so an object's id is set before a map keyed by it is filled
			for (boolean primitive : new boolean[] { true, false }) {
				for (Element child : new ElementIterator(node)) {
					// A tag naming no field of cls throws NoSuchFieldException, which the public
					// load catches, printing it and returning an empty universe.
					Field field = getField(cls, child.getTagName());

					if(field.getType().isPrimitive() == primitive) {
						field.set(obj, load(child, refs));
					}
				}
			}

			return obj;
		}
	}

	/**
	 * Find the class that save named an element after (getCanonicalName writes Outer.Inner)
	 */
	private static Class<?> toClass(String name) throws ClassNotFoundException {
		// Primitive names are matched first because Class.forName cannot load them.
		for (Class<?> primitive : new Class<?>[] { byte.class, short.class, int.class, long.class, boolean.class, float.class, double.class, char.class }) {
			if(primitive.getName().equals(name)) {
				return primitive;
			}
		}

		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// On failure the last dot becomes $ and the lookup repeats, so p.Outer.Mid.Inner tries
			// p.Outer.Mid$Inner, then p.Outer$Mid$Inner; with no dot left the last failure is
			// rethrown.
			int dot = name.lastIndexOf('.');

			if(dot < 0) {
				throw e;
			}

			return toClass(name.substring(0, dot) + "$" + name.substring(dot + 1));
		}
	}

	/**
	 * Find the field, own or inherited, that save named an element after
	 */
	private static Field getField(Class<?> cls, String name) throws NoSuchFieldException {
		// Searches cls first, then each superclass, returning the first field whose name after the
		// $ replacement matches; setAccessible lets private fields be set.
		for (Class<?> c = cls; c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if(field.getName().replace("$", "_").equals(name)) {
					field.setAccessible(true);

					return field;
				}
			}
		}

		throw new NoSuchFieldException(name);
	}
}
