/*
 * Drives the single-match screen. It covers opening a match from the list, its detail fields, the
 * stream button and its failure toast, and reloading after recreation. It also covers the
 * signed-in backpack WebView, which places or adds to bets and follows the trade offer back to My
 * Bets. The tests fire the WebView callbacks and call its HtmlSnagger interface by hand, passing
 * HTML that html fetches with the saved cookies. Analytics events are checked through log lines
 * under the EasyTracker tag.
 */
package com.sollevik.d2l;

import static com.sollevik.d2l.MatchesFragmentTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class MatchFragmentTest extends SiteTest
{
	/** Taps the game's row in the matches list and waits for its page. */
	static MatchFragment open(MainActivity activity, int game) throws InterruptedException
	{
		MatchesFragment matches = fragment(activity, "Matches");
		// Position and id are game + 1 because row 0 is the pull header. idle runs the fragment
		// transaction the click starts.
		matches.matchesList.performItemClick(null, game + 1, game + 1);
		idle();
		final MatchFragment match = fragment(activity, "Match");
		waitFor(() -> match.content.getVisibility() == View.VISIBLE);
		// The list is hidden, not removed, so the back stack of screens keeps it.
		assertTrue(matches.isHidden());
		return match;
	}

	/**
	 * Returns the first EasyTracker message containing action, or null if there is none. Callers
	 * call contains on the result, so a missing event fails the test with an exception.
	 */
	static String event(String action)
	{
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker"))
			if(item.msg.contains(action))
				return item.msg;
		return null;
	}

	@Test
	public void tappingAMatchShowsItsDetails() throws Exception
	{
		MainActivity activity = start();
		// Game 2 is the finished match, won by Night Owls, so team A carries the specialgreen
		// outline and there is no stream.
		MatchFragment match = open(activity, 2);
		View v = match.getView();

		assertEquals("Night Owls", text(v, R.id.teamA));
		assertEquals("Gold Rush", text(v, R.id.teamB));
		assertEquals("71%", text(v, R.id.teamAPerc));
		assertEquals("29%", text(v, R.id.teamBPerc));
		assertEquals("3 hours ago", text(v, R.id.matchTillTV));
		assertEquals("Best of 3", text(v, R.id.matchTypeTV));
		assertEquals("12:00 CET", text(v, R.id.matchTimeTV));
		assertEquals("Bets", text(v, R.id.akey1).trim());
		assertEquals("2400", text(v, R.id.aval1).trim());
		assertEquals("Items", text(v, R.id.bkey1).trim());
		assertEquals("6100", text(v, R.id.bval1).trim());
		assertNotNull(match.atImg.getDrawable());
		assertNotNull(match.btImg.getDrawable());
		assertEquals(activity.getString(R.color.specialgreen), ReflectionHelpers.getField(v.findViewById(R.id.teamA), "strokeColor"));
		assertEquals(View.GONE, match.streamButton.getVisibility());
		assertTrue(event("clicked_match").contains("match?m=103"));

		assertEquals("Login to place a bet!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, match.backpack.getVisibility());
	}

	@Test
	public void theStreamButtonOpensTheStream() throws Exception
	{
		MainActivity activity = start();
		MatchFragment match = open(activity, 0);
		assertEquals(View.VISIBLE, match.streamButton.getVisibility());

		match.streamButton.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.twitch.tv/summitcast", intent.getDataString());

		// From here startActivity throws when nothing handles the intent, which sends the second
		// click into the error-toast path.
		shadowOf(activity.getApplication()).checkActivities(true);
		match.streamButton.performClick();
		idle();
		assertEquals("Error opening up stream. It could possibly be non-existant now.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreationLoadsTheMatchAgain() throws Exception
	{
		ActivityController<MainActivity> controller = launch();
		open(controller.get(), 2);
		controller.recreate();
		final MatchFragment match = fragment(controller.get(), "Match");
		// The recreated fragment must fetch the match again; the type text returning shows that
		// load finished.
		waitFor(() -> "Best of 3".equals(text(match.getView(), R.id.matchTypeTV)));
		assertEquals("12:00 CET", text(match.getView(), R.id.matchTimeTV));
	}

	@Test
	public void aStreamWithoutAChannelOpensItsOwnAddress() throws Exception
	{
		MainActivity activity = start();
		MatchFragment match = open(activity, 3);
		assertEquals(View.VISIBLE, match.streamButton.getVisibility());
		match.streamButton.performClick();
		// Match 3's stream has no channel, so the button opens the player address as the page
		// gives it.
		assertEquals("http://player.twitch.tv/?video=v104", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aSavedCookieWithNoValueStillSendsTheSignIn() throws Exception
	{
		// The first saved cookie has no value. The match must still be fetched with the id cookie,
		// which alreadyBet being true proves.
		RuntimeEnvironment.getApplication().getSharedPreferences("D2LCookies", 0).edit().putString("cookies", "lang=; id=" + USER).commit();
		MatchFragment match = open(start(), 0);
		assertEquals("Best of 3", text(match.getView(), R.id.matchTypeTV));
		assertTrue(match.alreadyBet);
	}

	@Test
	public void signedInTheBackpackTakesABetOnTheChosenTeam() throws Exception
	{
		signIn();
		MainActivity activity = start();
		MatchFragment match = open(activity, 1);
		String url = "http://www.dota2lounge.com/match?m=102";
		ShadowWebView web = shadowOf(match.backpackWeb);
		assertEquals(url, web.getLastLoadedUrl());

		WebViewClient client = web.getWebViewClient();
		// Finishing the match page makes the client inject JavaScript that hands the page HTML to
		// HtmlSnagger.HandleHtml.
		client.onPageStarted(match.backpackWeb, url, null);
		client.onPageFinished(match.backpackWeb, url);
		assertTrue(web.getLastLoadedUrl().contains("HtmlSnagger.HandleHtml"));
		MatchFragment.BackpackJavaInterface snagger = (MatchFragment.BackpackJavaInterface) web.getJavascriptInterface("HtmlSnagger");
		snagger.HandleHtml(html(activity, url));
		// The backpack and the place-bet button are updated on the main looper, so they only
		// change once idle runs.
		idle();
		assertEquals(View.VISIBLE, match.placeBet.getVisibility());

		match.placeBet.performClick();
		assertEquals("Select A Team First", ShadowToast.getTextOfLatestToast());

		// Tapping team b outlines its image, clears team a's, and selects team b in the page
		// through JavaScript.
		match.btImg.performClick();
		assertTrue(match.btImg.getStrokeEnabled());
		assertFalse(match.atImg.getStrokeEnabled());
		assertEquals("javascript:selectTeam($('.team'), 'b')", web.getLastLoadedUrl());

		match.placeBet.performClick();
		// The bet is placed by clicking the page's own button and is logged with match id 102.
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:$('#placebut').click();"));
		assertTrue(event("bet_placed").contains("102"));
	}

	@Test
	public void withABetAlreadyOnTheMatchPlaceBetAddsItemsToIt() throws Exception
	{
		signIn();
		MainActivity activity = start();
		MatchFragment match = open(activity, 0);
		String url = "http://www.dota2lounge.com/match?m=101";
		ShadowWebView web = shadowOf(match.backpackWeb);
		web.getWebViewClient().onPageFinished(match.backpackWeb, url);
		MatchFragment.BackpackJavaInterface snagger = (MatchFragment.BackpackJavaInterface) web.getJavascriptInterface("HtmlSnagger");
		snagger.HandleHtml(html(activity, url));
		idle();
		// The user already has a bet on match 101, so team a comes outlined and placeBet adds
		// items to that bet instead of placing a new one.
		assertTrue(match.atImg.getStrokeEnabled());

		match.placeBet.performClick();
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:addItemsBet('101');"));
		assertTrue(event("bet_added_item(s)").contains("101"));
	}

	@Test
	public void afterTheBetTheBackpackFollowsTheOfferToMyBets() throws Exception
	{
		signIn();
		MainActivity activity = start();
		MatchFragment match = open(activity, 1);
		ShadowWebView web = shadowOf(match.backpackWeb);
		WebViewClient client = web.getWebViewClient();
		MatchFragment.BackpackJavaInterface snagger = (MatchFragment.BackpackJavaInterface) web.getJavascriptInterface("HtmlSnagger");

		client.onPageFinished(match.backpackWeb, "http://www.dota2lounge.com/match?m=102");
		// The page moving to mybets after a bet makes the client inject a call back to goToBets.
		client.onPageFinished(match.backpackWeb, "http://dota2lounge.com/mybets");
		assertTrue(web.getLastLoadedUrl().contains("window.HtmlSnagger.goToBets()"));
		// goTo loads the offer in the backpack WebView, which must stay visible while the trade is
		// made.
		snagger.goTo("https://steamcommunity.com/tradeoffer/9001/");
		idle();
		assertEquals("https://steamcommunity.com/tradeoffer/9001/", web.getLastLoadedUrl());
		client.onPageFinished(match.backpackWeb, "https://steamcommunity.com/tradeoffer/9001/");
		idle();
		assertEquals(View.VISIBLE, match.backpackWeb.getVisibility());

		// Reaching the receipt page ends the trade: a toast, and the backpack is hidden.
		client.onPageFinished(match.backpackWeb, "http://dota2lounge.com/receipt");
		idle();
		assertEquals("Trade Complete! It may take a minute or two for D2L to register.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, match.backpack.getVisibility());

		snagger.goToBets();
		idle();
		snagger.goToBets(); // the page's timer calls it again after the screen has gone
		idle();
		// Only Matches and one Bets screen; the second goToBets must not add another or fail
		// because Match is gone.
		assertEquals(2, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());
		assertNull(fragment(activity, "Match"));
		final BetsFragment bets = fragment(activity, "Bets");
		assertNotNull(bets);
		waitFor(() -> bets.pb.getVisibility() == View.GONE); // its load opens a dialog, which must not outlive the test
		assertTrue(fragment(activity, "Matches").isHidden());
	}

	@Test
	public void signedInAFinishedMatchHasNoBackpackToBetFrom() throws Exception
	{
		signIn();
		MainActivity activity = start();
		MatchFragment match = open(activity, 2);
		MatchFragment.BackpackJavaInterface snagger = (MatchFragment.BackpackJavaInterface) shadowOf(match.backpackWeb).getJavascriptInterface("HtmlSnagger");
		// Match 103 is finished, so its page has no inventory. The backpack is hidden, its WebView
		// dropped and the place-bet button stays gone.
		snagger.HandleHtml(html(activity, "http://www.dota2lounge.com/match?m=103"));
		idle();
		assertEquals("No Inventory. The game might be underway.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, match.backpack.getVisibility());
		assertNull(match.backpackWeb);
		assertEquals(View.GONE, match.placeBet.getVisibility());
	}
}
