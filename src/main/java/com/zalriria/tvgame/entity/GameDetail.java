package com.zalriria.tvgame.entity;

/**
 * A game's details (the reply of the game-detail request) that the game hands to its play view.
 */
public class GameDetail {
}
