/*
 * Tests the Rewards screen: a WebView on the My Bets page whose D2LJSInterface hands the page HTML
 * back to fill an available grid and a requested grid, plus a Request Items button that checks the
 * trade. The tests fire the WebView callbacks, call the interface with HTML fetched using the
 * saved cookies, and set the WebView's current address through request.
 */
package com.sollevik.d2l;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class RewardsFragmentTest extends SiteTest
{
	static final String BETS = "http://dota2lounge.com/mybets";
	static final String OFFER = "https://steamcommunity.com/tradeoffer/9001/";

	static RewardsFragment openRewards(MainActivity activity)
	{
		menu(activity, R.id.menu_rewards);
		RewardsFragment rewards = fragment(activity, "Rewards");
		assertEquals(BETS, shadowOf(rewards.web).getLastLoadedUrl());
		return rewards;
	}

	/** Presses Request Items while the WebView stays on the page at url, which a javascript: load doesn't leave. */
	static void request(RewardsFragment rewards, String url)
	{
		rewards.requestButton.performClick();
		shadowOf(rewards.web).pushEntryToHistory(url);
	}

	@Test
	public void rewardsFillBothGridsAndRequestShowsTheOffer() throws Exception
	{
		signIn();
		MainActivity activity = start();
		final RewardsFragment rewards = openRewards(activity);
		final ShadowWebView web = shadowOf(rewards.web);
		WebViewClient client = web.getWebViewClient();
		RewardsFragment.RewardsJSInterface page = (RewardsFragment.RewardsJSInterface) web.getJavascriptInterface("D2LJSInterface");

		client.onPageStarted(rewards.web, BETS, null);
		client.onPageFinished(rewards.web, BETS);
		assertTrue(web.getLastLoadedUrl().contains("window.D2LJSInterface.getItems"));
		String html = html(activity, BETS);
		Thread bridge = new Thread(() -> page.getItems(html)); // the WebView calls its interface on a thread of its own
		bridge.start();
		bridge.join();
		// Nothing shows before idle, so the grid update must be passed to the main thread rather
		// than done on the bridge thread.
		assertEquals(0, rewards.grid.getAdapter().getCount());
		idle();
		assertEquals(2, rewards.grid.getAdapter().getCount());
		assertEquals(1, rewards.requestedGrid.getAdapter().getCount());
		// Grid item 1 is legendary and the single requested item is common.
		assertEquals(activity.getString(R.string.legendary),
				ReflectionHelpers.getField(rewards.grid.getAdapter().getView(1, null, rewards.grid), "strokeColor"));
		assertEquals(activity.getString(R.string.common),
				ReflectionHelpers.getField(rewards.requestedGrid.getAdapter().getView(0, null, rewards.requestedGrid), "strokeColor"));

		// Filling the grids also loads the trade offer. Its dialog appears when that page
		// finishes, and dismissing it loads the bets page again.
		assertEquals(OFFER, web.getLastLoadedUrl());
		client.onPageFinished(rewards.web, OFFER);
		idle();
		Dialog trade = ShadowDialog.getLatestDialog();
		assertEquals("Trade Offer Available", shadowOf(trade).getTitle());
		trade.dismiss();
		idle();
		assertEquals(BETS, web.getLastLoadedUrl());
		client.onPageFinished(rewards.web, BETS);
		assertEquals(View.VISIBLE, rewards.requestButton.getVisibility());

		rewards.grid.performItemClick(null, 1, 1);
		// Tapping grid item n clicks the page's item with the same index, here 1; the requested
		// grid does the same under #freeze.
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:$('.full:not(#freeze) .item').eq(1).click();"));
		rewards.requestedGrid.performItemClick(null, 0, 0);
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:$('#freeze .item').eq(0).click();"));

		request(rewards, BETS);
		waitFor(() -> web.getLastLoadedUrl().contains(".checkTrade("));
		// On the bets page, checkTrade accepts the HTML, toasts "No Error Returning" and opens the
		// offer.
		assertTrue(page.checkTrade(html));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No Error Returning", ShadowToast.getTextOfLatestToast());
		assertEquals(OFFER, web.getLastLoadedUrl());
	}

	@Test
	public void requestAwayFromTheBetsPageSaysItIsTheWrongPage() throws Exception
	{
		signIn();
		RewardsFragment rewards = openRewards(start());
		// Pressing Request while the WebView is on the offer must be refused with the wrong-page
		// toast.
		request(rewards, OFFER);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Error, wrong page for some reason. Reload the rewards page.", ShadowToast.getTextOfLatestToast());
	}
}
