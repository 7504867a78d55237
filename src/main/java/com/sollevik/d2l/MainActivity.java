/*
 * Hosts every screen as a fragment in R.id.container, with the matches list always present under
 * the tag "Matches". A first launch adds that list. After recreation the fragment manager restores
 * it, which is why it isn't added again. Each menu choice runs one fading transaction: it removes
 * every other fragment, then either shows Matches again or hides it and adds the chosen screen
 * under its own tag, which the tests look screens up by.
 */
package com.sollevik.d2l;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if(savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.container, new MatchesFragment(), "Matches").commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Fragment next = null;
		// Stays "Matches" with next null for the matches item, which below means show the list
		// rather than add a screen.
		String tag = "Matches";
		switch(item.getItemId())
		{
			case R.id.menu_matches: break;
			case R.id.menu_bets: next = new BetsFragment(); tag = "Bets"; break;
			case R.id.menu_rewards: next = new RewardsFragment(); tag = "Rewards"; break;
			case R.id.menu_account: next = new AccountFragment(); tag = "Account"; break;
			default: return super.onOptionsItemSelected(item);
		}

		//Remove every fragment except the matches list, as MatchFragment's goToBets does
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction rt = fm.beginTransaction();
		for(Fragment f : fm.getFragments())
		{
			// getFragments can hold null slots, hence the check; f.getTag() assumes every fragment
			// was added with a tag.
			if(f != null && !f.getTag().equals("Matches"))
				rt.remove(f);
		}

		// Assumed present: onCreate or restoration always puts it in the manager before any menu
		// click.
		Fragment matches = fm.findFragmentByTag("Matches");
		rt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		if(next == null)
			rt.show(matches);
		else
		{
			rt.hide(matches);
			rt.add(R.id.container, next, tag);
		}
		rt.commit();
		return true;
	}
}
