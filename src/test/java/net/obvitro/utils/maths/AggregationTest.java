/*
 * Checks that Aggregation.sum adds the list and returns the total in the requested class; 0.25 +
 * 0.5 is exact in binary, so Double equality holds.
 */
package net.obvitro.utils.maths;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class AggregationTest {

	@Test
	public void sumGivesTheTotalInTheAskedType() {
		assertEquals(Integer.valueOf(6), Aggregation.sum(Arrays.asList(1, 2, 3), Integer.class));
		assertEquals(Long.valueOf(6), Aggregation.sum(Arrays.asList(1L, 2L, 3L), Long.class));
		assertEquals(Double.valueOf(0.75), Aggregation.sum(Arrays.asList(0.25, 0.5), Double.class));
	}
}
