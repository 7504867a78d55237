/*
 * Covers the matches list MainActivity opens first. It checks the four front-page games and how
 * their rows look, and a pull to refresh that reloads without storing team logos in the Database
 * twice. It also checks that rows are restored from saved state when the network can't be reached,
 * and the toasts for a maintenance page and for no answer. text is shared with the other screen
 * tests for reading a TextView by id.
 */
package com.sollevik.d2l;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalritra.view.OutlinedTextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import site.SiteStandIn;

public class MatchesFragmentTest extends SiteTest
{
	/** The row as the list shows it; the list's first row is the pull header. */
	static View row(MatchesFragment matches, int game)
	{
		ListAdapter adapter = matches.matchesList.getAdapter();
		return adapter.getView(game + 1, null, matches.matchesList);
	}

	static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void launchListsEveryMatchOfTheFrontPage() throws Exception
	{
		MainActivity activity = start();
		MatchesFragment matches = fragment(activity, "Matches");
		assertEquals(4, matches.mainGames.size());

		View open = row(matches, 0);
		assertEquals("in 2 hours", text(open, R.id.matchInfo));
		assertEquals("Azure Dragons", text(open, R.id.teamA));
		assertEquals("55%", text(open, R.id.teamAPerc));
		assertEquals("Iron Wolves", text(open, R.id.teamB));
		assertEquals("45%", text(open, R.id.teamBPerc));
		// Both the team logo and the background image must be loaded for an open match.
		assertNotNull(((ImageView) open.findViewById(R.id.teamAImg)).getDrawable());
		assertNotNull(((ImageView) open.findViewById(R.id.bgImage)).getDrawable());
		assertEquals(activity.getResources().getColor(R.color.textgrey), ((TextView) open.findViewById(R.id.matchInfo)).getCurrentTextColor());
		// A team that hasn't won is outlined in "#FFFFFF".
		assertEquals("#FFFFFF", ReflectionHelpers.getField(open.findViewById(R.id.teamA), "strokeColor"));

		// Row 2 has finished with team A winning, so its time is in textred, team A is outlined in
		// specialgreen and team B stays white. In row 3 it is team B that won.
		View finished = row(matches, 2);
		assertEquals("Night Owls", text(finished, R.id.teamA));
		assertEquals(activity.getResources().getColor(R.color.textred), ((TextView) finished.findViewById(R.id.matchInfo)).getCurrentTextColor());
		OutlinedTextView winner = finished.findViewById(R.id.teamA);
		assertEquals(activity.getString(R.color.specialgreen), ReflectionHelpers.getField(winner, "strokeColor"));
		assertEquals("#FFFFFF", ReflectionHelpers.getField(finished.findViewById(R.id.teamB), "strokeColor"));
		assertEquals(activity.getString(R.color.specialgreen), ReflectionHelpers.getField(row(matches, 3).findViewById(R.id.teamB), "strokeColor"));
	}

	@Test
	public void pullingDownLoadsTheListAgainWithoutDownloadingLogosTwice() throws Exception
	{
		MainActivity activity = start();
		final MatchesFragment matches = fragment(activity, "Matches");
		final Game first = matches.mainGames.get(0);
		Database db = new Database(activity);
		// Eight teams after the first load; the same eight after the reload shows the logos
		// weren't stored again.
		assertEquals(8, db.getSize("Teams"));

		matches.updateGames(false); // a load still running when the list is pulled
		pull(matches.refresher);
		waitFor(() -> matches.mainGames.size() == 4 && matches.mainGames.get(0) != first && !matches.refresher.isRefreshing());

		assertEquals(4, matches.mainGames.size());
		assertNotSame(first, matches.mainGames.get(0));
		// New Game objects with the same printed content, so the reload brought back identical
		// data.
		assertEquals(first.toString(), matches.mainGames.get(0).toString());
		assertFalse(matches.refresher.isRefreshing());
		assertEquals(8, db.getSize("Teams"));
		assertEquals(2, db.getSize("Leagues"));
	}

	@Test
	public void recreationBringsBackTheSameRowsFromTheSavedState() throws Exception
	{
		ActivityController<MainActivity> controller = launch();
		String before = ((MatchesFragment) fragment(controller.get(), "Matches")).mainGames.toString();

		// With the proxy on port 1 nothing can be fetched, so the recreated list, team A's image
		// and the winner value must all come from the saved state.
		proxyPort(1);
		try
		{
			controller.recreate();
			MatchesFragment matches = fragment(controller.get(), "Matches");
			assertEquals(before, matches.mainGames.toString());
			assertNotNull(matches.mainGames.get(2).a.img);
			assertEquals(0, matches.mainGames.get(2).winner);
			assertEquals("Night Owls", text(row(matches, 2), R.id.teamA));
		}
		finally
		{
			proxyPort(site.getPort());
		}
	}

	@Test
	public void maintenanceOrNoAnswerShowsItsToast() throws Exception
	{
		Path data = Files.createTempFile("site", ".txt");
		// Data holding only a maintenance line makes the server answer with the maintenance page.
		Files.write(data, "maintenance|\n".getBytes());
		try(SiteStandIn maintenance = new SiteStandIn(0, data))
		{
			proxyPort(maintenance.getPort());
			MatchesFragment matches = fragment(start(), "Matches");
			assertEquals("D2L Is Currently Under Maintenance...", ShadowToast.getTextOfLatestToast());
			assertTrue(matches.mainGames.isEmpty());

			// With the server closed the next launch gets no answer at all. The toast reset keeps
			// the earlier maintenance toast from satisfying the check.
			maintenance.close();
			ShadowToast.reset();
			start();
			assertEquals("Unknown Error!", ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			proxyPort(site.getPort());
		}
	}
}
