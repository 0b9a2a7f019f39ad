/*
 * Lists every building and unit kind the model knows, each tied to a coarser BuildingOrUnitType
 * category given in its constructor. Buildings, orbital buildings, three ship size classes,
 * fighters, tanks and troops form the categories, so code can treat, say, cruiser and carrier
 * alike through getBaseType. Because enum ordinals follow declaration order, inserting or
 * reordering constants changes their ordinal() and compareTo results.
 */
package net.obvitro.games.sot.model;

public enum ExtendedBuildingOrUnitType {
	
	construction_yard(BuildingOrUnitType.building),
	res1_mine(BuildingOrUnitType.building),
	res2_mine(BuildingOrUnitType.building),
	res3_mine(BuildingOrUnitType.building),
	res12_mine(BuildingOrUnitType.building),
	res123_mine(BuildingOrUnitType.building),
	fuel_mine(BuildingOrUnitType.building),
	fuel_mine_refinery(BuildingOrUnitType.building),
	market(BuildingOrUnitType.building),
	market2(BuildingOrUnitType.building),
	res1_refinery(BuildingOrUnitType.building),
	res2_refinery(BuildingOrUnitType.building),
	res3_refinery(BuildingOrUnitType.building),
	fuel_refinery(BuildingOrUnitType.building),
	research_lab(BuildingOrUnitType.building),
	research_lab2(BuildingOrUnitType.building),
	research_lab3(BuildingOrUnitType.building),
	weapons_factory(BuildingOrUnitType.building),
	weapons_factory2(BuildingOrUnitType.building),
	planetary_shipyard(BuildingOrUnitType.building),
	fortress(BuildingOrUnitType.building),
	ground_defence(BuildingOrUnitType.building),
	barracks(BuildingOrUnitType.building),
	war_plant(BuildingOrUnitType.building),
	siege_workshop(BuildingOrUnitType.building),
	church(BuildingOrUnitType.building),
	church2(BuildingOrUnitType.building),
	orbital_shipyard(BuildingOrUnitType.orbital_building),
	defence_satellite(BuildingOrUnitType.orbital_building),
	defence_platform(BuildingOrUnitType.orbital_building),
	corvette(BuildingOrUnitType.small_ship),
	frigate(BuildingOrUnitType.small_ship),
	destroyer(BuildingOrUnitType.small_ship),
	light_carrier(BuildingOrUnitType.small_ship),
	troop_transport(BuildingOrUnitType.small_ship),
	light_cruiser(BuildingOrUnitType.medium_ship),
	cruiser(BuildingOrUnitType.medium_ship),
	heavy_cruiser(BuildingOrUnitType.medium_ship),
	carrier(BuildingOrUnitType.medium_ship),
	transport(BuildingOrUnitType.medium_ship),
	battle_cruiser(BuildingOrUnitType.large_ship),
	battleship(BuildingOrUnitType.large_ship),
	dreadnaught(BuildingOrUnitType.large_ship),
	battle_carrier(BuildingOrUnitType.large_ship),
	colony_ship(BuildingOrUnitType.large_ship),
	fighter(BuildingOrUnitType.fighter),
	support_fighter(BuildingOrUnitType.fighter),
	bomber(BuildingOrUnitType.fighter),
	light_tank(BuildingOrUnitType.tank),
	tank(BuildingOrUnitType.tank),
	siege_tank(BuildingOrUnitType.tank),
	troops(BuildingOrUnitType.troops),
	elite_troops(BuildingOrUnitType.troops);
	
	/**
	 * Set once by the constructor and never reassigned, so each constant's category is fixed.
	 */
	protected BuildingOrUnitType baseType;
	
	private ExtendedBuildingOrUnitType(BuildingOrUnitType baseType) {
		this.baseType = baseType;
	}
	
	/**
	 * For example, frigate.getBaseType() returns small_ship and market2.getBaseType() returns
	 * building.
	 */
	public BuildingOrUnitType getBaseType() {
		return baseType;
	}
	
}
