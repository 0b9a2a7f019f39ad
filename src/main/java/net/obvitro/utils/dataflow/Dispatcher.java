/*
 * Collects change notices per observed object and delivers them in batches to registered Updatable
 * clients. postUpdate merges each object's value codes into the pending lists. commit then hands
 * each pending object's merged set to every client of that object, in first-post order, and clears
 * the queue. updateAll skips the queue and notifies every client at once.
 */
package net.obvitro.utils.dataflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Dispatcher {
	
	protected Map<Object, List<Updatable>> clients = new HashMap<Object, List<Updatable>>();
	/**
	 * Parallel lists: entry i of currentUpdateValues holds the merged values for entry i of
	 * currentUpdateObjects, and objects are matched with equals.
	 */
	protected List<Object> currentUpdateObjects = new ArrayList<Object>();
	protected List<Set<Integer>> currentUpdateValues = new ArrayList<Set<Integer>>();
	
	public synchronized void register(Updatable client, Object obj) {
		if (obj != null) {
			if (clients.get(obj) == null) {
				init(obj);
			}
			// Lists allow duplicates, so a client registered twice for one object gets each update
			// twice.
			clients.get(obj).add(client);
		}
	}

	public synchronized void unregister(Updatable client) {
		for (Object obj : clients.keySet()) {
			clients.get(obj).remove(client);
		}
	}
	
	public void init(Object obj) {
		clients.put(obj, new ArrayList<Updatable>());
	}

	public synchronized void postUpdate(Object obj) {
		postUpdate(obj, new HashSet<Integer>());
	}

	public synchronized void postUpdate(Object obj, int value) {
		int index = currentUpdateObjects.indexOf(obj);
		if (index == -1) {
			Set<Integer> values = new HashSet<Integer>();
			values.add(value);
			currentUpdateObjects.add(obj);
			currentUpdateValues.add(values);
		} else {
			currentUpdateValues.get(index).add(value);
		}
		// Gives every pending object a client list, so commit can iterate one even if nobody
		// registered.
		if (clients.get(obj) == null) {
			init(obj);
		}
	}
	
	public synchronized void postUpdate(Object obj, Set<Integer> values) {
		int index = currentUpdateObjects.indexOf(obj);
		if (index == -1) {
			currentUpdateObjects.add(obj);
			// A copy of the caller's set is stored, so later posts for the same object add into the
			// copy and the caller's set stays as it was.
			currentUpdateValues.add(new HashSet<Integer>(values));
		} else {
			currentUpdateValues.get(index).addAll(values);
		}
		if (clients.get(obj) == null) {
			init(obj);
		}
	}
	
	public synchronized void updateAll(int value) {
		Set<Integer> values = new HashSet<Integer>();
		values.add(value);
		// Hands on to the clients registered now, so a client that registers or unregisters
		// meanwhile leaves the walk intact.
		List<Updatable> all = new ArrayList<Updatable>();
		for (List<Updatable> list : clients.values()) {
			all.addAll(list);
		}
		for (Updatable client : all) {
			client.update(values);
		}
	}
	
	public synchronized void commit() {
		for (int i = 0; i < currentUpdateObjects.size(); i++) {
			Object obj = currentUpdateObjects.get(i);
			for (Updatable upd : new ArrayList<Updatable>(clients.get(obj))) {
				upd.update(currentUpdateValues.get(i));
			}
		}
		currentUpdateObjects.clear();
		currentUpdateValues.clear();
	}

}
