/*
 * Opens Bets, Rewards and Account from the menu in turn, then Matches. Each screen must appear
 * visible beside the hidden matches list, and returning to Matches must remove the last one.
 */
package com.sollevik.d2l;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;

import org.junit.Test;

public class MainActivityTest extends SiteTest
{
	@Test
	public void theMenuOpensEachScreenUnderItsTag() throws Exception
	{
		signIn();
		MainActivity activity = start();
		Fragment matches = fragment(activity, "Matches");
		String[] tags = {"Bets", "Rewards", "Account"};
		int[] items = {R.id.menu_bets, R.id.menu_rewards, R.id.menu_account};
		for(int i = 0; i < tags.length; i++)
		{
			menu(activity, items[i]);
			assertTrue(fragment(activity, tags[i]).isVisible());
			assertTrue(matches.isHidden());
			// Only Matches and the current screen, since each switch removes the one before.
			assertEquals(2, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());
		}

		menu(activity, R.id.menu_matches);
		assertTrue(matches.isVisible());
		assertNull(fragment(activity, "Account"));
	}
}
