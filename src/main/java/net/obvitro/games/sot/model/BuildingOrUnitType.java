/*
 * Building and unit kinds, saved by ordinal, so their order is fixed.
 */
package net.obvitro.games.sot.model;

public enum BuildingOrUnitType {
	building,
	orbital_building,
	small_ship,
	medium_ship,
	large_ship,
	fighter,
	tank,
	troops
}
