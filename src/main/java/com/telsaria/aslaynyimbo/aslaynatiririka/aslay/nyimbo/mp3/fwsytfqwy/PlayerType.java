/*
 * There is a single constant, so its ordinal is always 0.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * How AudioService plays: STREAM plays each track from its source (0 in the PLAYER_TYPE extra).
 */
public enum PlayerType
{
	STREAM
}
