/*
 * A single-value enum naming how the player plays its tracks.
 */
package com.mivorio.dev445584.app458852;

/**
 * How tracks are played: streamed from where they are.
 */
public enum PlayerType {
	STREAM
}
