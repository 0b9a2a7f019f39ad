package net.obvitro.utils.maths;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Aggregation
{
	/**
	 * Get the total of a set of numbers
	 * @param values the set of numbers
	 * @return the total
	 */
	public static double sum(Collection<? extends Number> values) {
		double result = 0.0;

		for(Number n: values){
			result += n.doubleValue();
		}

		return result;
	}

	/**
	 * Get the total of a set of numbers
	 * @param values the set of numbers
	 * @return the total
	 */
	public static <T extends Number> T sum(Collection<T> values, Class<T> type) {
		double result = 0.0;

		for(T n: values){
			result += n.doubleValue();
		}

		// The double total is converted to the asked type, e.g. Integer.class gives an Integer.
		if (type == Integer.class) return type.cast((int) result);
		if (type == Long.class) return type.cast((long) result);
		if (type == Short.class) return type.cast((short) result);
		if (type == Byte.class) return type.cast((byte) result);
		if (type == Float.class) return type.cast((float) result);
		return type.cast(result);
	}
	
	/**
	 * Get the average of a set of numbers
	 * @param values the set of numbers
	 * @return the average
	 */
	public static double avg(Collection<? extends Number> values) {
		return sum(values) / values.size();
	}

	/**
	 * Get the middle value of the sorted set of numbers
	 * @param values the set of numbers
	 * @return the middle value
	 */
	public static <T extends Number> T mean(Collection<T> values) {
		if(values.isEmpty()){
			throw new IllegalArgumentException("Cannot calculate the mean of an empty set.");
		}
		else {
			List<T> sort = new ArrayList<T>(values.size());
			sort.addAll(values);

			Collections.sort(sort, getComparator());

			return sort.get(sort.size() / 2);
		}
	}

	/**
	 * Get the smallest number
	 * @param values the set of numbers
	 * @return the smallest
	 */
	public static <T extends Number> T min(Collection<T> values) {
		return Collections.min(values, getComparator());
	}

	/**
	 * Get the largest number
	 * @param values the set of numbers
	 * @return the largest
	 */

	public static <T extends Number> T max(Collection<T> values) {
		return Collections.max(values, getComparator());
	}

	/**
	 * Get a comparator to be able to compare numbers
	 * @return a comparator
	 */
	public static <T extends Number> Comparator<T> getComparator() {
		return new Comparator<T>()
        {
			@Override
			public int compare(T n1, T n2) {
				return Double.compare(n1.doubleValue(), n2.doubleValue());
			}
        };
	}

	/**
	 * Get the mean deviation of a set of numbers
	 * @param values the set of numbers
	 * @return the mean deviation
	 */
	public static <T extends Number> double meanDeviation(Collection<T> values) {
		double result = 0.0;
		double avg = avg(values);

		for(T n: values){
			result += Math.abs(n.doubleValue() - avg);
		}

		return result / values.size();
	}

	/**
	 * Get the root mean square deviation of a set of numbers
	 * @param values the set of numbers
	 * @return the root mean square deviation
	 */
	public static <T extends Number> double meanSquareDeviation(Collection<T> values) {
		double result = 0.0;
		double avg = avg(values);

		for(T n: values){
			result += (n.doubleValue() - avg) * (n.doubleValue() - avg);
		}

		return Math.sqrt(result / values.size());
	}
}
