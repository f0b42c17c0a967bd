/*
 * Lists three directions in which cinemagraph frames can be looped.
 */
package com.quavoria.main.cineplayer;

public enum LoopType {
	LOOP_FORWARD_BACKWARD,
	LOOP_FORWARD,
	LOOP_BACKWARD,
}
