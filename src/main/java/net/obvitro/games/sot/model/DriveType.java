/*
 * Drive kinds, saved by Drive as ordinals, so their order is fixed.
 */
package net.obvitro.games.sot.model;

public enum DriveType {
	ground,
	sublight,
	warp,
	hyperspace
}
