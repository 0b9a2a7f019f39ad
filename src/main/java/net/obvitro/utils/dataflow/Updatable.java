/*
 * Receives the set of integer codes posted for an observed object.
 */
package net.obvitro.utils.dataflow;

import java.util.Set;

public interface Updatable {
	
	public void update(Set<Integer> value);

}
