package com.cyreno.solitairenativeandroidutils;

import java.io.Serializable;
import java.util.Comparator;

// One won deal, as the game's older versions saved it in scores.dat (as com.cyreno.solitaire.WinDealScore)

public class WinDealScore implements Serializable
{
	// The old writer's serialVersionUID is not known from the code; save files load only if it matches.
	private static final long serialVersionUID = 1L;

	public String alias;
	public int score;
	public int moves;
	public int playTime;

	/**
	 * Orders scores by moves, fewest first.
	 */
	public static Comparator<WinDealScore> getMovesComparator()
	{
		return new Comparator<WinDealScore>()
		{
			@Override
			public int compare(WinDealScore a, WinDealScore b)
			{
				return Integer.compare(a.moves, b.moves);
			}
		};
	}
}
