/*
 * Reads Java-serialized save files from the app's private storage and turns them into JSON strings
 * for Unity: the winning-deal scores file and the daily-challenge archive. Each public loader
 * opens a file through the SFLUtils context and wraps it in an ObjectInputStream subclass whose
 * resolveClass maps stored class names onto local classes. It then reads the objects in their
 * fixed serialized order and builds a JSONObject of nested JSONArrays. Daily-challenge data comes
 * from two alternating files, chosen by a shared-preferences index, with an older file as the last
 * fallback. Load failures are logged and yield null.
 */
package com.cyreno.solitairenativeandroidutils;

import android.content.Context;
import android.util.Log;

import com.cyreno.sflnativeandroidutils.SFLUtils;
import com.cyreno.solitairenativeandroidutils.DailyChallengeArchive.DailyDate;
import com.cyreno.solitairenativeandroidutils.DailyChallengeArchive.DayArchive;
import com.cyreno.solitairenativeandroidutils.DailyChallengeArchive.MonthArchive;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This class will serialize native data into JSON objects, and return them to Unity

public class SolitaireNativeDataLoader
{
	private static final String TAG = "SolNativeDataLoader";

	private static final String SCORES_SAVE_FILE_NAME = "scores.dat";
	/**
	 * Key inside the DEFAULT_SHARED_PREFS_NAME preferences whose integer value's parity picks
	 * which of the A/B archive files is tried first.
	 */
	private static final String DAILY_CHALLENGE_FILE_INDEX_KEY = "dailyChallengeFileIndex";
	private static final String DEFAULT_SHARED_PREFS_NAME = "MWSolitaire";

	/**
	 * The A and B files alternate by index parity; the older file is tried only after both of them
	 * fail.
	 */
	private static final String DAILY_CHALLENGE_ARCHIVE_FILE_OLDER = "daily.dat";
	private static final String DAILY_CHALLENGE_ARCHIVE_FILE_A = "daily2.dat";
	private static final String DAILY_CHALLENGE_ARCHIVE_FILE_B = "dailyB2.dat";


	/**
	 * Returns the Unity-encoded scores JSON, or null if the file is missing or the stream header
	 * is bad. It also returns null if reading the required first list, or any later step, throws,
	 * because every Throwable is caught here.
	 */
	public static String GetWinningDealScoresData()
	{
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		String scoresJson;
		try
		{
			fis = SFLUtils.GetContext().openFileInput(SCORES_SAVE_FILE_NAME);
			ois = new WinningDealScoresObjectInputStream(fis);

			scoresJson = ParseWinningDealScoresIntoJson(ois);

		}
		catch (Throwable e)
		{
			Log.e(TAG, "Exception while reading wining deals scores file", e);
			return null;
		}
		finally
		{
			// Closing the ObjectInputStream also closes the FileInputStream beneath it, so fis is
			// closed directly only when the wrapper constructor failed.
			if (ois != null)
			{
				try
				{
					ois.close();
				}
				catch (Throwable ignored)
				{
				}
			}
			else if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Throwable ignored)
				{
				}
			}
		}
		return SFLUtils.EncodeStringForUnity(scoresJson);
	}

	/**
	 * Only bestScores is mandatory; its failure propagates to the caller. The optional reads stop
	 * at the first failure and keep whatever was read before it. For example, a file holding just
	 * bestScores and firstPlays keeps firstPlays, rebuilds fewestMoves, leaves currentScore null
	 * and sets currentScoreFirstPlay to false.
	 */
	@SuppressWarnings("unchecked")
	private static String ParseWinningDealScoresIntoJson(ObjectInputStream ois) throws Exception
	{
		List<WinDealScore> bestScores = (List<WinDealScore>) ois.readObject();
		List<WinDealScore> firstPlays = null;
		List<WinDealScore> fewestMoves = null;
		WinDealScore currentScore = null;
		boolean currentScoreFirstPlay = false;
		try
		{
			firstPlays = (List<WinDealScore>) ois.readObject();
			fewestMoves = (List<WinDealScore>) ois.readObject();
			currentScore = (WinDealScore) ois.readObject();
			currentScoreFirstPlay = ois.readBoolean();
		}
		catch (Throwable ignored)
		{ }

		// Prepare firstPlays and fewestMoves lists for the case where
		// an older saved file didn't have them
		if (firstPlays == null)
		{
			firstPlays = new ArrayList<WinDealScore>();
		}
		if (fewestMoves == null)
		{
			fewestMoves = new ArrayList<WinDealScore>();
			// The rebuilt list is a separate ArrayList, so sorting it by the moves comparator
			// leaves bestScores in its stored order.
			fewestMoves.addAll(bestScores);

			Collections.sort(fewestMoves, WinDealScore.getMovesComparator());
		}
		return ConvertWinningDealScoresToJson(bestScores, firstPlays, fewestMoves, currentScore, currentScoreFirstPlay);
	}

	private static String ConvertWinningDealScoresToJson(List<WinDealScore> bestScores, List<WinDealScore> firstPlays,
														 List<WinDealScore> fewestMoves, WinDealScore currentScore,
														 boolean currentScoreFirstPlay)
	{
		// If a put throws JSONException, the error is logged and the object is returned holding
		// only the keys added before the failure, rather than null.
		JSONObject scoresLists = new JSONObject();
		try
		{
			JSONArray bestScoresJson = BuildListWinDealScoresJsonArray(bestScores);
			JSONArray firstPlaysJson = BuildListWinDealScoresJsonArray(firstPlays);
			JSONArray fewestMovesJson = BuildListWinDealScoresJsonArray(fewestMoves);

			scoresLists.put("bestScores", bestScoresJson);
			scoresLists.put("firstPlays", firstPlaysJson);
			scoresLists.put("fewestMoves", fewestMovesJson);
			// The currentScore key is left out entirely when no current score was stored, while
			// currentScoreFirstPlay is always written.
			if (currentScore != null)
			{
				scoresLists.put("currentScore", BuildWinDealScoreJsonArray(currentScore));
			}
			scoresLists.put("currentScoreFirstPlay", currentScoreFirstPlay);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "ConvertWinningDealScoresToJson exception", e);
		}

		return scoresLists.toString();
	}

	/**
	 * A null list throws NullPointerException here, which is not a JSONException, so it escapes to
	 * GetWinningDealScoresData and turns the result into null.
	 */
	private static JSONArray BuildListWinDealScoresJsonArray(List<WinDealScore> scoresList)
	{
		JSONArray scoresJsonArray = new JSONArray();
		for (WinDealScore score : scoresList)
		{
			scoresJsonArray.put(BuildWinDealScoreJsonArray(score));
		}

		return scoresJsonArray;
	}

	/**
	 * Encodes one score as a four-element array: alias as stored, then score, moves and playTime
	 * as decimal strings. For example, score 1200, 85 moves and time 300 give [alias, "1200",
	 * "85", "300"].
	 */
	private static JSONArray BuildWinDealScoreJsonArray(WinDealScore score)
	{
		JSONArray scoreJsonArray = new JSONArray();
		scoreJsonArray.put(score.alias);
		scoreJsonArray.put(Integer.toString(score.score));
		scoreJsonArray.put(Integer.toString(score.moves));
		scoreJsonArray.put(Integer.toString(score.playTime));

		return scoreJsonArray;
	}

	/**
	 * Tries the file for the stored index, then index+1, whose flipped parity selects the other
	 * file, then the older file. The short-circuiting || keeps the first successful load. A
	 * missing key gives index 0, so A is tried before B; index 3 tries B before A. A successful
	 * load assigns all five fields, overwriting anything a failed attempt left behind.
	 */
	public static String GetDailyChallengeData()
	{
		try
		{
			int dailyChallengesArchiveFileIndex = SFLUtils.GetSharedPreferences(DEFAULT_SHARED_PREFS_NAME)
					.getInt(DAILY_CHALLENGE_FILE_INDEX_KEY, 0);

			DailyChallengeData dailyChallengeData = new DailyChallengeData();
			if (! (LoadDailyChallengeSaveFile(GetDailyChallengeSaveFileName(dailyChallengesArchiveFileIndex), dailyChallengeData) ||
				LoadDailyChallengeSaveFile(GetDailyChallengeSaveFileName(++dailyChallengesArchiveFileIndex), dailyChallengeData) ||
				LoadDailyChallengeSaveFile(DAILY_CHALLENGE_ARCHIVE_FILE_OLDER, dailyChallengeData)) )
			{
				return null;
			}

			return ConvertDailyChallengeDataIntoJson(dailyChallengeData);
		}
		catch(Throwable e)
		{
			Log.e(TAG, "Exception while reading data challenge file", e);
			return null;
		}
	}

	/**
	 * Java's % keeps the sign, so a negative odd index such as -1 gives -1, not 0, and still
	 * selects file B.
	 */
	private static String GetDailyChallengeSaveFileName(int dailyChallengesArchiveFileIndex)
	{
		if (dailyChallengesArchiveFileIndex % 2 == 0)
		{
			return DAILY_CHALLENGE_ARCHIVE_FILE_A;
		}
		else
		{
			return DAILY_CHALLENGE_ARCHIVE_FILE_B;
		}
	}

	/**
	 * Returns true only after all five values are read. A missing file is logged at info level and
	 * any other error at error level. Both return false, so the caller moves on to its next
	 * candidate file.
	 */
	@SuppressWarnings("unchecked")
	private static boolean LoadDailyChallengeSaveFile(String saveFile, DailyChallengeData dailyArchiveObjectData)
	{
		DailyChallengesObjectInputStream ois = null;
		FileInputStream fis = null;
		try
		{
			fis = SFLUtils.GetContext().openFileInput(saveFile);
			ois = new DailyChallengesObjectInputStream(fis);

			// we need to read data in same order as serialized
			dailyArchiveObjectData.dayArchives = (List<DayArchive>) ois.readObject();
			dailyArchiveObjectData.monthArchives = (List<MonthArchive>) ois.readObject();
			dailyArchiveObjectData.latestDateSeen = (DailyDate) ois.readObject();
			dailyArchiveObjectData.currStreak = ois.readInt();
			dailyArchiveObjectData.longestStreak = ois.readInt();
			return true;
		}
		catch (FileNotFoundException fnfe)
		{
			Log.i(TAG, "DC save file not found: " + saveFile);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "Exception while reading data challenge file", e);
		}
		finally
		{
			if (ois != null)
			{
				try
				{
					ois.close();
				}
				catch (Throwable ignored)
				{
				}
			}
			else if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Throwable ignored)
				{
				}
			}
		}

		return false;
	}

	/**
	 * latestDateSeen becomes [year, month, day]. If it is null, the NullPointerException escapes
	 * the JSONException catch and GetDailyChallengeData returns null.
	 */
	private static String ConvertDailyChallengeDataIntoJson(DailyChallengeData dailyChallengeData)
	{
		JSONObject dailyChallengeJson = new JSONObject();
		try
		{
			JSONArray dayArchivesJson = BuildDayArchivesJsonArray(dailyChallengeData);
			JSONArray monthArchivesJson = BuildMonthArchivesJsonArray(dailyChallengeData);
			JSONArray latestDateSeenJson =
					new JSONArray().put(dailyChallengeData.latestDateSeen.year)
					.put(dailyChallengeData.latestDateSeen.month)
					.put(dailyChallengeData.latestDateSeen.day);

			dailyChallengeJson.put("dayArchives", dayArchivesJson);
			dailyChallengeJson.put("monthArchives", monthArchivesJson);
			dailyChallengeJson.put("latestDateSeen", latestDateSeenJson);
			dailyChallengeJson.put("currStreak", dailyChallengeData.currStreak);
			dailyChallengeJson.put("longestStreak", dailyChallengeData.longestStreak);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "ConvertDailyChallengeDataIntoJson exception", e);
		}

		return dailyChallengeJson.toString();
	}

	/**
	 * Each day becomes a ten-element positional array: year, month and day; won;
	 * wonOnFirstDayAvailable; score; time; moves; then the first two playedGameType entries.
	 * playedGameType needs at least two elements, or the index exception aborts the whole load.
	 */
	private static JSONArray BuildDayArchivesJsonArray(DailyChallengeData dailyChallengeData)
	{
		JSONArray dayArchivesJson = new JSONArray();
		for (DayArchive day : dailyChallengeData.dayArchives)
		{
			JSONArray dayJson = new JSONArray();

			dayJson.put(day.date.year);
			dayJson.put(day.date.month);
			dayJson.put(day.date.day);
			dayJson.put(day.won);
			dayJson.put(day.wonOnFirstDayAvailable);
			dayJson.put(day.score);
			dayJson.put(day.time);
			dayJson.put(day.moves);
			dayJson.put(day.playedGameType[0]);
			dayJson.put(day.playedGameType[1]);

			dayArchivesJson.put(dayJson);
		}

		return dayArchivesJson;
	}

	/**
	 * Each month becomes [year, month, daysCompleted, daysCompletedSameDay].
	 */
	private static JSONArray BuildMonthArchivesJsonArray(DailyChallengeData dailyChallengeData)
	{
		JSONArray monthArchivesJson = new JSONArray();
		for (MonthArchive month : dailyChallengeData.monthArchives)
		{
			JSONArray monthJson = new JSONArray();

			monthJson.put(month.year);
			monthJson.put(month.month);
			monthJson.put(month.daysCompleted);
			monthJson.put(month.daysCompletedSameDay);

			monthArchivesJson.put(monthJson);
		}

		return monthArchivesJson;
	}

	/**
	 * Maps the stored WinDealScore class name to the local class so that such files deserialize
	 * here. All other names, including the list classes, use default resolution. Standard
	 * serialization still requires the local class to match the stored serialVersionUID.
	 */
	private static class WinningDealScoresObjectInputStream extends ObjectInputStream
	{
		public WinningDealScoresObjectInputStream(InputStream in) throws StreamCorruptedException, IOException
		{
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			Class<?> lookupClass = null;
			if (desc.getName().equals("com.cyreno.solitaire.WinDealScore"))
			{
				lookupClass = WinDealScore.class;
			}

			return (lookupClass == null) ? super.resolveClass(desc) : lookupClass;
		}
	}

	private static class DailyChallengesObjectInputStream extends ObjectInputStream
	{
		/**
		 * Filled once when the class initializes and only read afterwards. Both stored package
		 * names for each archive class resolve to the same local nested class.
		 */
		private static HashMap<String, Class<?>> classesLookup;

		static
		{
			classesLookup = new HashMap<String, Class<?>>();
			classesLookup.put("com.cyreno.solitaire.DailyChallengeArchive$DayArchive", DayArchive.class);
			classesLookup.put("com.cyreno.solitaire.DailyChallengeArchive$MonthArchive", MonthArchive.class);
			classesLookup.put("com.cyreno.solitaire.DailyChallengeArchive$DailyDate", DailyDate.class);
			classesLookup.put("com.cyreno.sfl.dailychallenge.DailyChallengeArchive$DayArchive", DayArchive.class);
			classesLookup.put("com.cyreno.sfl.dailychallenge.DailyChallengeArchive$MonthArchive", MonthArchive.class);
			classesLookup.put("com.cyreno.sfl.dailychallenge.DailyChallengeArchive$DailyDate", DailyDate.class);
		}

		public DailyChallengesObjectInputStream(InputStream in) throws StreamCorruptedException, IOException
		{
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			Class<?> lookupClass = classesLookup.get(desc.getName());

			return (lookupClass == null) ? super.resolveClass(desc): lookupClass;
		}
	}

	/**
	 * Holder that LoadDailyChallengeSaveFile fills field by field in serialized order, later read
	 * by the JSON builders.
	 */
	private static class DailyChallengeData
	{
		List<DayArchive> dayArchives;
		List<MonthArchive> monthArchives;
		DailyDate latestDateSeen;
		int currStreak;
		int longestStreak;
	}

	/**
	 * Removes the scores file and all three daily-challenge files. Context.deleteFile returns
	 * false for an absent file instead of throwing.
	 */
	private static void DeleteNativeFiles()
	{
		Context context = SFLUtils.GetContext();
		context.deleteFile(SCORES_SAVE_FILE_NAME);
		context.deleteFile(DAILY_CHALLENGE_ARCHIVE_FILE_A);
		context.deleteFile(DAILY_CHALLENGE_ARCHIVE_FILE_B);
		context.deleteFile(DAILY_CHALLENGE_ARCHIVE_FILE_OLDER);
	}

	/**
	 * Modifies parameter daily date string to be in format: YYYY MM DD
	 * For example, a 2016 March 6 daily date is: 2016 3 6, instead of: 2016 3 6 0 0 0 0 0 0
	 */
	public static String SanitizeDailyDateString(String string)
	{
		// Keeps the first three space-separated integers, reformatted with Locale.US so they stay
		// ASCII digits. Leading zeros are dropped, so "2016 03 06 0 0" gives "2016 3 6". Fewer
		// than three parts or a non-integer part is logged and the input is returned unchanged. A
		// null input returns null.
		try
		{
			String[] elementsArray = string.split(" ");
			int year = Integer.parseInt(elementsArray[0]);
			int month = Integer.parseInt(elementsArray[1]);
			int day = Integer.parseInt(elementsArray[2]);

			return String.format(Locale.US,"%d %d %d", year, month, day);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "SanitizeDailyDateString exception, string = " + string + ", ", e);
		}

		return string;
	}
}
