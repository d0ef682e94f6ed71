/*
 * Three serializable records that tests write with ObjectOutputStream to build old-format daily
 * challenge saves: a list of DayArchive, a list of MonthArchive and a single DailyDate.
 */
package com.cyreno.solitaire;

import java.io.Serializable;

// The daily challenge records as the game's older versions wrote them: the old class names the loader maps

public class DailyChallengeArchive
{
	public static class DailyDate implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public int year;
		public int month;
		public int day;

		public DailyDate(int year, int month, int day)
		{
			this.year = year;
			this.month = month;
			this.day = day;
		}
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
		/**
		 * One flag per game type; the loader's JSON appends these after moves, so two flags end
		 * each day array.
		 */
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
