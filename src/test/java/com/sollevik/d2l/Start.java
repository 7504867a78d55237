/*
 * Starts the app through the inherited start(), takes its Matches fragment and prints one line per
 * entry of mainGames, read from that entry's row view: the time, starred when drawn in textred,
 * then each team with its percentage, a team bracketed as the winner when its view's strokeColor
 * field equals the specialgreen resource's text.
 */
package com.sollevik.d2l;

import static com.sollevik.d2l.MatchesFragmentTest.row;
import static com.sollevik.d2l.MatchesFragmentTest.text;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start here: MainActivity under Robolectric, its host, with the site stand-in serving
 * its shipped data. Prints the Matches screen's rows as the app shows them, then exits.
 * Run: mvn -q test -Dtest=Start
 */
public class Start extends SiteTest
{
	@Test
	public void run() throws Exception
	{
		MainActivity activity = start();
		MatchesFragment matches = fragment(activity, "Matches");
		String winner = activity.getString(R.color.specialgreen);
		System.out.println("Matches (" + matches.mainGames.size() + ")");
		for(int i = 0; i < matches.mainGames.size(); i++)
		{
			View row = row(matches, i);
			TextView time = row.findViewById(R.id.matchInfo);
			boolean over = time.getCurrentTextColor() == activity.getResources().getColor(R.color.textred);
			System.out.println(String.format("  %-13s %s %s  vs  %s %s", time.getText() + (over ? "*" : ""),
					team(row, R.id.teamA, winner), text(row, R.id.teamAPerc), team(row, R.id.teamB, winner), text(row, R.id.teamBPerc)));
		}
		System.out.println("  (* finished, its time in red; [team] the winner, outlined green)");
	}

	static String team(View row, int id, String winner)
	{
		// The reflected field comes back as Object, so only a value equal to that text counts;
		// anything else, null included, prints the plain name.
		boolean won = winner.equals(ReflectionHelpers.getField(row.findViewById(id), "strokeColor"));
		return won ? "[" + text(row, id) + "]" : text(row, id);
	}
}
