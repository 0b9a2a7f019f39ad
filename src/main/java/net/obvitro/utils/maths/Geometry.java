/*
 * Plane geometry on integer map coordinates.
 */
package net.obvitro.utils.maths;

public class Geometry {

	/**
	 * The Euclidean distance of (x1,y1) and (x2,y2), rounded to the nearest whole number.
	 */
	public static long distance(double x1, double y1, double x2, double y2) {
		return Math.round(Math.hypot(x2 - x1, y2 - y1));
	}
}
