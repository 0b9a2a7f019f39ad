package net.obvitro.utils.io;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obvitro.games.sot.model.Identifiable;
import net.obvitro.games.sot.model.Universe;
import net.obvitro.utils.xml.XMLException;
import net.obvitro.utils.xml.XMLFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLSerialiser {

	/**
	 * Load a universe; the file is not read yet, an empty universe is returned
	 * @param filename the filename
	 * @return a new universe
	 */
	public static Universe load(String filename) {
		Universe result = new Universe();

		return result;
	}

	/**
	 * Send universe to an XML file
	 * @param universe the universe
	 * @param filename the filename
	 */
	public static void save(Universe universe, String filename) {
		Set<Integer> refs = new HashSet<>();

		try {
			Document doc = XMLFactory.create("universe");

			save(universe, doc.getDocumentElement(), doc, refs);

			XMLFactory.write(doc, filename);
		} catch (XMLException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Construct an object in a suitable output format
	 */
	private static void save(Object obj, Element parent, Document doc, Set<Integer> refs) {
		if(obj == null) {
			parent.setAttribute("null", "true");
		}
		else {
			int id = obj.hashCode();

			if(obj instanceof Identifiable) {
				id = ((Identifiable) obj).getId();
			}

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
				String obj2 = (String) obj;

				node.setTextContent(obj2);
			}
			else if(obj.getClass().isArray()) {
				int length = Array.getLength(obj);

				node.setAttribute("length",Integer.toString(length));

				for (int i = 0; i < length; i++) {
					Element child = doc.createElement("a" + Integer.toString(i));

					save(Array.get(obj, i), child, doc, refs);

					node.appendChild(child);
				}
			}
			else if(obj.getClass().isEnum()) {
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
			else if(refs.contains(id)) {
				node.setAttribute("ref", Integer.toString(id));
			}
			else {
				refs.add(id);

				node.setAttribute("id", Integer.toString(id));

				for (Field field : obj.getClass().getDeclaredFields()) {
					if(!Modifier.isStatic(field.getModifiers()) || !Modifier.isFinal(field.getModifiers())) {
						field.setAccessible(true);

						Element child = doc.createElement(field.getName().replace("$", "_"));
						try {
							save(field.get(obj), child, doc, refs);
						}
						catch (IllegalArgumentException | IllegalAccessException e) {
							e.printStackTrace();
						}

						node.appendChild(child);
					}
				}
			}

			parent.appendChild(node);
		}
	}
}
