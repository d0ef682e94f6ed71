package com.cyreno.solitairenativeandroidutils;

import java.io.Serializable;

// The daily challenge archive's records, as the game's older versions saved them in the daily files
// (as com.cyreno.solitaire.DailyChallengeArchive$X or com.cyreno.sfl.dailychallenge.DailyChallengeArchive$X)

public class DailyChallengeArchive
{
	// The old writers' serialVersionUIDs are not known from the code; save files load only if they match.

	public static class DailyDate implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public int year;
		public int month;
		public int day;
	}

	public static class DayArchive implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public DailyDate date;
		public boolean won;
		public boolean wonOnFirstDayAvailable;
		public int score;
		public int time;
		public int moves;
		public boolean[] playedGameType;
	}

	public static class MonthArchive implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public int year;
		public int month;
		public int daysCompleted;
		public int daysCompletedSameDay;
	}
}
