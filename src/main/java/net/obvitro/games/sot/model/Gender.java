/*
 * Genders that key government titles, stored in saves by ordinal.
 */
package net.obvitro.games.sot.model;

public enum Gender {
	male, female, other;
}
