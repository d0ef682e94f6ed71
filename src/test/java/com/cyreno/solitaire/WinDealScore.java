package com.cyreno.solitaire;

import java.io.Serializable;

// A score as the game's older versions wrote it: the old class name the loader maps

public class WinDealScore implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String alias;
	public int score;
	public int moves;
	public int playTime;

	public WinDealScore(String alias, int score, int moves, int playTime)
	{
		this.alias = alias;
		this.score = score;
		this.moves = moves;
		this.playTime = playTime;
	}
}
