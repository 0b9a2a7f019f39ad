/*
 * Static read-modify-write helpers for numeric values kept in maps with keys of any type. Each
 * single-key helper locks the map itself while it reads, computes and stores, and treats an absent
 * key as zero. A null operand leaves the map untouched. The bounded plus and minus forms clamp the
 * stored result to a cap or floor and return the amount that did not fit; the three-argument forms
 * discard it.
 */
package net.obvitro.utils.datastructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DS {

	// Integer
	public static <K> void timesI(Map<K, Integer> map, K key, Double value) {
		if (value != null) {
			synchronized (map) {
				Integer tmp = map.get(key);
				if (tmp == null) {
					tmp = 0;
				}
				// Multiplies, then rounds half up: 5 times 0.5 gives 2.5, stored as 3.
				tmp = (int) Math.round(tmp * value);
				map.put(key, tmp);
			}
		}
	}

	// Long
	public static <K> void timesL(Map<K, Long> map, K key, Double value) {
		if (value != null) {
			synchronized (map) {
				Long tmp = map.get(key);
				if (tmp == null) {
					tmp = 0l;
				}
				tmp = Math.round(tmp * value);
				map.put(key, tmp);
			}
		}
	}

	// Double
	public static <K> void timesD(Map<K, Double> map, K key, Double value) {
		if (value != null) {
			synchronized (map) {
				Double tmp = map.get(key);
				if (tmp == null) {
					tmp = 0d;
				}
				tmp = tmp * value;
				map.put(key, tmp);
			}
		}
	}
	
	// Integer
	public static <K> void plus(Map<K, Integer> map, K key, Integer value) {
		plus(map, key, value, Integer.MAX_VALUE);
	}
	/**
	 * Returns the overflow beyond max: stored 8, value 5 and cap 10 store 10 and return 3.
	 * At or below the cap it returns 0.
	 */
	public static <K> long plus(Map<K, Integer> map, K key, Integer value, int max) {
		if (value == null) {
			return 0l;
		} else {
			int plus = 0;
			synchronized (map) {
				Integer tmp = map.get(key);
				if (tmp == null) {
					tmp = 0;
				}
				tmp = tmp + value;
				if (tmp > max) {
					plus = tmp - max;
					tmp = max;
				}
				map.put(key, tmp);
				return plus;
			}
		}
	}

	/**
	 * Adds every entry of values into map, treating absent keys as zero; unlike the single-key
	 * forms it neither locks nor caps.
	 */
	public static <K> void plus(Map<K, Long> map, Map<? extends K, Long> values) {
		for (K key : values.keySet()) {
			Long tmp = map.get(key);
			if (tmp == null) {
				tmp = 0l;
			}
			tmp = tmp + values.get(key);
			map.put(key, tmp);
		}
	}

	// Long
	public static <K> void plus(Map<K, Long> map, K key, Long value) {
		plus(map, key, value, Long.MAX_VALUE);
	}
	public static <K> long plus(Map<K, Long> map, K key, Long value, long max) {
		if (value != null) {
			long plus = 0;
			synchronized (map) {
				Long tmp = map.get(key);
				if (tmp == null) {
					tmp = 0l;
				}
				tmp = tmp + value;
				if (tmp > max) {
					plus = tmp - max;
					tmp = max;
				}
				map.put(key, tmp);
				return plus;
			}
		} else {
			return 0l;
		}
	}

	// Double
	public static <K> void plus(Map<K, Double> map, K key, Double value) {
		plus(map, key, value, Double.MAX_VALUE);
	}
	public static <K> double plus(Map<K, Double> map, K key, Double value, double max) {
		if (value != null) {
			double plus = 0d;
			synchronized (map) {
				Double tmp = map.get(key);
				if (tmp == null) {
					tmp = 0d;
				}
				tmp = tmp + value;
				if (tmp > max) {
					plus = tmp - max;
					tmp = max;
				}
				map.put(key, tmp);
				return plus;
			}
		} else {
			return 0d;
		}
	}
	
	// Integer
	public static <K> void minus(Map<K, Integer> map, K key, Integer value) {
		minus(map, key, value, Integer.MIN_VALUE);
	}
	/**
	 * Returns the shortfall below min: stored 2, value 5 and floor 0 store 0 and return 3.
	 */
	public static <K> long minus(Map<K, Integer> map, K key, Integer value, int min) {
		if (value == null) {
			return 0l;
		} else {
			int minus = 0;
			synchronized (map) {
				Integer tmp = map.get(key);
				if (tmp == null) {
					tmp = 0;
				}
				tmp = tmp - value;
				if (tmp < min) {
					minus = min - tmp;
					tmp = min;
				}
				map.put(key, tmp);
				return minus;
			}
		}
	}

	// Long
	public static <K> void minus(Map<K, Long> map, K key, Long value) {
		minus(map, key, value, Long.MIN_VALUE);
	}
	public static <K> long minus(Map<K, Long> map, K key, Long value, long min) {
		if (value != null) {
			long minus = 0l;
			synchronized (map) {
				Long tmp = map.get(key);
				if (tmp == null) {
					tmp = 0l;
				}
				tmp = tmp - value;
				if (tmp < min) {
					minus = min - tmp;
					tmp = min;
				}
				map.put(key, tmp);
				return minus;
			}
		} else {
			return 0l;
		}
	}

	// Double
	public static <K> void minus(Map<K, Double> map, K key, Double value) {
		// Double.MIN_VALUE is the smallest positive double, not the lowest one
		minus(map, key, value, -Double.MAX_VALUE);
	}
	public static <K> double minus(Map<K, Double> map, K key, Double value, double min) {
		if (value != null) {
			double minus = 0d;
			synchronized (map) {
				Double tmp = map.get(key);
				if (tmp == null) {
					tmp = 0d;
				}
				tmp = tmp - value;
				if (tmp < min) {
					minus = min - tmp;
					tmp = min;
				}
				map.put(key, tmp);
				return minus;
			}
		} else {
			return 0d;
		}
	}

	/**
	 * Tells whether subtracting value would keep the entry at or above min, without changing
	 * the map; a null value always passes.
	 */
	public static <K> boolean check(Map<K, Long> map, K key, Long value, long min) {
		if (value != null) {
			synchronized (map) {
				Long tmp = map.get(key);
				if (tmp == null) {
					tmp = 0l;
				}
				tmp = tmp - value;
				if (tmp < min) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Subtracts only when the result stays at or above min. Stored 10, floor 0 and value 4
	 * store 6 and return true; value 12 returns false and leaves 10. The test and the write share
	 * one lock.
	 */
	public static <K> boolean checkMinus(Map<K, Long> map, K key, Long value, long min) {
		if (value != null) {
			synchronized (map) {
				Long tmp = map.get(key);
				if (tmp == null) {
					tmp = 0l;
				}
				tmp = tmp - value;
				if (tmp < min) {
					return false;
				}
				map.put(key, tmp);
			}
		}
		return true;
	}

	
	/**
	 * Builds a new list in reverse order by inserting each element at the front; the input list is
	 * left unchanged.
	 */
	public static <T> List<T> reverse(List<T> list) {
		List<T> ret = new ArrayList<T>();
		synchronized (list) {
			for (T element : list) {
				ret.add(0, element);
			}
		}
		return ret;
	}
	
}
