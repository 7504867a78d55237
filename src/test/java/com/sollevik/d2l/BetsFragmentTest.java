/*
 * Checks the My Bets screen against the server's data: three bets with their times, team lines,
 * rewards, item outline colours and offer buttons. It also covers the trade dialog a ready offer
 * opens, the signed-out toast, and a pull to refresh started while a load is still running. Rows
 * are built straight from the list adapter, and item outlines are read from each gallery view's
 * private strokeColor field by reflection.
 */
package com.sollevik.d2l;

import static com.sollevik.d2l.MatchesFragmentTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Gallery;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BetsFragmentTest extends SiteTest
{
	static BetsFragment openBets(MainActivity activity) throws InterruptedException
	{
		menu(activity, R.id.menu_bets);
		final BetsFragment bets = fragment(activity, "Bets");
		waitFor(() -> bets.pb.getVisibility() == View.GONE);
		return bets;
	}

	/** The bet's row as the list shows it, under the pull header. */
	static View row(BetsFragment bets, int bet)
	{
		// Bet 0 is at adapter position 1.
		return bets.bets.getAdapter().getView(bet + 1, null, bets.bets);
	}

	static String outline(View row, int item)
	{
		Gallery items = row.findViewById(R.id.itemsGallery);
		// strokeColor is a String, so it is compared with the rarity's string resource rather than
		// a colour int.
		return ReflectionHelpers.getField(items.getAdapter().getView(item, null, items), "strokeColor");
	}

	@Test
	public void signedInMyBetsListsEachBetWithItsItemsAndOffer() throws Exception
	{
		signIn();
		MainActivity activity = start();
		final BetsFragment bets = openBets(activity);
		assertEquals(3, bets.betsList.size());
		// A signed-in load that finds a ready offer also raises this dialog.
		assertEquals("Trade Offer Available", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		View open = row(bets, 0);
		assertEquals("in 2 hours", text(open, R.id.time));
		assertEquals("Azure Dragons\n55%\n(Your Bet)", text(open, R.id.teama));
		assertEquals("Iron Wolves\n45%", text(open, R.id.teamb));
		assertEquals("2.45 Keys", text(open, R.id.potentialReward));
		assertEquals(activity.getString(R.string.immortal), outline(open, 0));
		assertEquals(View.INVISIBLE, open.findViewById(R.id.action).getVisibility());

		View waiting = row(bets, 1);
		assertTrue(text(waiting, R.id.time).startsWith("Protection code"));
		assertEquals("Blue Herons\n36%\n(Your Bet)", text(waiting, R.id.teamb));
		Button wait = waiting.findViewById(R.id.action);
		assertEquals(View.VISIBLE, wait.getVisibility());
		assertFalse(wait.isEnabled());
		assertEquals("Offer Not Ready Yet", wait.getText().toString());

		View ready = row(bets, 2);
		// Row 2's offer is announced by its enabled button, not by its time line.
		assertFalse(text(ready, R.id.time).contains("Offer is ready"));
		assertEquals(activity.getString(R.string.mythical), outline(ready, 0));
		assertEquals(activity.getString(R.string.legendary), outline(ready, 1));
		Button offer = ready.findViewById(R.id.action);
		assertTrue(offer.isEnabled());
		assertEquals("Offer is Ready", offer.getText().toString());

		final Bet first = bets.betsList.get(0);
		bets.StartFindBets(false); // a load still running when the list is pulled
		pull(bets.refresher);
		// The second load must replace the Bet objects without adding to the first run's rows, and
		// must still turn the refresh spinner off.
		waitFor(() -> bets.betsList.size() == 3 && bets.betsList.get(0) != first && !bets.refresher.isRefreshing());
		assertEquals(3, bets.betsList.size());
		assertNotSame(first, bets.betsList.get(0));
		assertFalse(bets.refresher.isRefreshing());
	}

	@Test
	public void offerIsReadyOpensTheTradeOnTheOffer() throws Exception
	{
		signIn();
		BetsFragment bets = openBets(start());
		// Row 2 holds the ready offer. Its button opens a "Trade" dialog whose content view is a
		// WebView on the offer's address.
		row(bets, 2).findViewById(R.id.action).performClick();

		AlertDialog trade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Trade", shadowOf(trade).getTitle().toString());
		WebView web = (WebView) shadowOf(trade).getView();
		assertEquals("https://steamcommunity.com/tradeoffer/8842/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void signedOutMyBetsAsksToLogIn() throws Exception
	{
		BetsFragment bets = openBets(start());
		// With no saved cookies the load yields no bets, only a toast.
		assertTrue(bets.betsList.isEmpty());
		assertEquals("Error: Must Login First", ShadowToast.getTextOfLatestToast());
	}
}
