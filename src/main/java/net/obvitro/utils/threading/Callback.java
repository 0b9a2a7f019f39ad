/*
 * Receives a notification carrying its source, an integer code and named parameters.
 */
package net.obvitro.utils.threading;

import java.util.Map;

public interface Callback {
	public void processCallback(Object source, int code, Map<String,Object> params);
}
