/*
 * Robolectric tests for SolitaireNativeDataLoader. Each test writes Java-serialized save files
 * into the app's private storage, then calls one of the loader's static getters and checks the
 * JSON string it returns, or null. The scores tests cover the full file layout and a shorter one;
 * the daily tests cover which of several files is chosen and what happens with unreadable ones.
 * SFLUtils gets the context before any test body runs, so preferences and files share one
 * application.
 */
package com.cyreno.solitairenativeandroidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyreno.sflnativeandroidutils.SFLUtils;
import com.cyreno.solitaire.DailyChallengeArchive.DailyDate;
import com.cyreno.solitaire.DailyChallengeArchive.DayArchive;
import com.cyreno.solitaire.DailyChallengeArchive.MonthArchive;
import com.cyreno.solitaire.WinDealScore;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolitaireNativeDataLoaderTest
{
	/**
	 * The Robolectric application; files opened through it are where the loader finds the saves in
	 * these tests.
	 */
	private Context context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		// Set before each test so the preference helper and the loader have a context from the
		// start.
		SFLUtils.SetContext(context);
	}

	private ObjectOutputStream saveFile(String name) throws Exception
	{
		// MODE_PRIVATE replaces any earlier file of the same name; the caller must close the
		// stream so the data is written out.
		return new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
	}

	/**
	 * Writes, in this order, a day list, a month list, the latest date seen, the current streak
	 * and a longest streak fixed at 9; the order matters because the stream is read back in
	 * sequence. Only the streak varies, so currStreak shows which file was read.
	 */
	private void saveDailyFile(String name, int streak) throws Exception
	{
		DayArchive day = new DayArchive();
		day.date = new DailyDate(2016, 3, 6);
		day.won = true;
		day.score = 1200;
		day.time = 95;
		day.moves = 80;
		day.playedGameType = new boolean[] {true, false};
		MonthArchive month = new MonthArchive();
		month.year = 2016;
		month.month = 3;
		month.daysCompleted = 4;
		month.daysCompletedSameDay = 2;
		ObjectOutputStream oos = saveFile(name);
		oos.writeObject(new ArrayList<>(Arrays.asList(day)));
		oos.writeObject(new ArrayList<>(Arrays.asList(month)));
		oos.writeObject(new DailyDate(2016, 3, 7));
		oos.writeInt(streak);
		oos.writeInt(9);
		oos.close();
	}

	private void setDailyIndex(int index)
	{
		// commit writes at once, so the next loader call sees the new index: 1 selects dailyB2.dat
		// and 0 selects daily2.dat.
		SFLUtils.GetSharedPreferences("MWSolitaire").edit().putInt("dailyChallengeFileIndex", index).commit();
	}

	@Test
	public void scoresFileBecomesJsonWithNamesEncodedForUnity() throws Exception
	{
		// Full layout: best scores, first plays and fewest moves lists, then the current score and
		// its first-play flag.
		ObjectOutputStream oos = saveFile("scores.dat");
		oos.writeObject(new ArrayList<>(Arrays.asList(new WinDealScore("Zoë", 900, 120, 300))));
		oos.writeObject(new ArrayList<>(Arrays.asList(new WinDealScore("Al", 500, 99, 200))));
		oos.writeObject(new ArrayList<>(Arrays.asList(new WinDealScore("Bo", 400, 70, 250))));
		oos.writeObject(new WinDealScore("Cy", 100, 50, 60));
		oos.writeBoolean(true);
		oos.close();

		String data = SolitaireNativeDataLoader.GetWinningDealScoresData();

		assertTrue(data, data.contains("Zo\\u00eb"));
		JSONObject json = new JSONObject(data);
		assertEquals("[\"Zoë\",\"900\",\"120\",\"300\"]", json.getJSONArray("bestScores").getJSONArray(0).toString());
		assertEquals("Al", json.getJSONArray("firstPlays").getJSONArray(0).getString(0));
		assertEquals("Bo", json.getJSONArray("fewestMoves").getJSONArray(0).getString(0));
		assertEquals("[\"Cy\",\"100\",\"50\",\"60\"]", json.getJSONArray("currentScore").toString());
		assertTrue(json.getBoolean("currentScoreFirstPlay"));
	}

	@Test
	public void olderScoresFileGetsFewestMovesSortedFromBestScores() throws Exception
	{
		// Only the best scores list is written; fewestMoves is derived by sorting it by moves: B
		// 60, C 90, A 120.
		ObjectOutputStream oos = saveFile("scores.dat");
		oos.writeObject(new ArrayList<>(Arrays.asList(new WinDealScore("A", 900, 120, 1),
				new WinDealScore("B", 800, 60, 1), new WinDealScore("C", 700, 90, 1))));
		oos.close();

		JSONObject json = new JSONObject(SolitaireNativeDataLoader.GetWinningDealScoresData());

		JSONArray best = json.getJSONArray("bestScores");
		JSONArray fewest = json.getJSONArray("fewestMoves");
		assertEquals("A", best.getJSONArray(0).getString(0));
		assertEquals("B", fewest.getJSONArray(0).getString(0));
		assertEquals("C", fewest.getJSONArray(1).getString(0));
		assertEquals("A", fewest.getJSONArray(2).getString(0));
		assertEquals(0, json.getJSONArray("firstPlays").length());
		assertFalse(json.has("currentScore"));
		assertFalse(json.getBoolean("currentScoreFirstPlay"));
	}

	@Test
	public void dailyChallengeReadsTheFileAtTheSavedIndex() throws Exception
	{
		saveDailyFile("daily2.dat", 1);
		saveDailyFile("dailyB2.dat", 2);

		setDailyIndex(1);
		JSONObject json = new JSONObject(SolitaireNativeDataLoader.GetDailyChallengeData());
		assertEquals(2, json.getInt("currStreak"));
		assertEquals(9, json.getInt("longestStreak"));
		assertEquals("[[2016,3,6,true,false,1200,95,80,true,false]]", json.getJSONArray("dayArchives").toString());
		assertEquals("[[2016,3,4,2]]", json.getJSONArray("monthArchives").toString());
		assertEquals("[2016,3,7]", json.getJSONArray("latestDateSeen").toString());

		setDailyIndex(0);
		assertEquals(1, new JSONObject(SolitaireNativeDataLoader.GetDailyChallengeData()).getInt("currStreak"));
	}

	@Test
	public void dailyChallengeFallsBackToTheOtherThenTheOlderFile() throws Exception
	{
		// With no daily file at all the result is null.
		assertNull(SolitaireNativeDataLoader.GetDailyChallengeData());

		// With no index saved and only daily.dat present, the loader falls back to it (streak 3).
		saveDailyFile("daily.dat", 3);
		assertEquals(3, new JSONObject(SolitaireNativeDataLoader.GetDailyChallengeData()).getInt("currStreak"));

		// Once dailyB2.dat exists it is preferred over daily.dat (streak 4).
		saveDailyFile("dailyB2.dat", 4);
		assertEquals(4, new JSONObject(SolitaireNativeDataLoader.GetDailyChallengeData()).getInt("currStreak"));
	}

	@Test
	public void corruptFilesAreSkippedOrGiveNull() throws Exception
	{
		// An unreadable scores file makes the getter return null, but an unreadable daily2.dat is
		// skipped in favour of dailyB2.dat, so streak 5 is read.
		for (String name : new String[] {"scores.dat", "daily2.dat"})
		{
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write("not a save file".getBytes("UTF-8"));
			out.close();
		}
		saveDailyFile("dailyB2.dat", 5);

		assertNull(SolitaireNativeDataLoader.GetWinningDealScoresData());
		assertEquals(5, new JSONObject(SolitaireNativeDataLoader.GetDailyChallengeData()).getInt("currStreak"));
	}

	@Test
	public void dailyDateStringKeepsYearMonthDay()
	{
		// Only year, month and day are kept, and each is written without leading zeros; input with
		// fewer fields, such as "2016 3", comes back unchanged.
		assertEquals("2016 3 6", SolitaireNativeDataLoader.SanitizeDailyDateString("2016 03 06 0 0 0 0 0 0"));
		assertEquals("2016 3", SolitaireNativeDataLoader.SanitizeDailyDateString("2016 3"));
	}
}
