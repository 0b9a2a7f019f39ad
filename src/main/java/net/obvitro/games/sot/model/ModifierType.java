/*
 * Lists the kinds of factor a Modifiable can hold: attack kind, unit size, unit part, and player
 * or planet economy. Modifiable saves these by ordinal, so new constants must be appended at the
 * end for saved games to stay readable.
 */
package net.obvitro.games.sot.model;

public enum ModifierType {
    // projectile type
    projectile,
    missile,
    particle,
    beam,
    melee,
    ranged,
    ranged_melee,

    magic,

    // unit size
    building,
    orbital_building,
    small_ship,
    medium_ship,
    large_ship,
    fighter,
    tank,
    troops,

    // unit modifiers
    ground_weapon,
    fighter_weapon,
    ship_weapon,
    ground_hull,
    hull,
    shield,
    repair,
    ground_drive,
    sublight_drive,
    ftl_drive,

    // player or planet modifiers
    tax,
    production_res1,
    production_res2,
    production_res3,
    production_fuel,
    production_money,
    production_tech,
    construction,
    fabrication,
    research,
    maintenance_buildings,
    maintenance_units,
}
