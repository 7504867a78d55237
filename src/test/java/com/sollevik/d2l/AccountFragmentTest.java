/*
 * Exercises the Account screen and the Login flow that replaces it when signed out, with requests
 * going to the SiteStandIn server SiteTest starts. A test that needs a signed-in user calls signIn
 * before start, so the cookies are saved when the first load runs. The sign-in test drives the
 * WebViewClient callbacks by hand. The failure tests repoint the proxy port and restore it in
 * finally, so later tests still reach the shared server.
 */
package com.sollevik.d2l;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import site.SiteStandIn;

public class AccountFragmentTest extends SiteTest
{
	/**
	 * The address the Login WebView must load; openLogin polls for it and the tests compare
	 * against it after errors.
	 */
	static final String SIGN_IN = "https://steamcommunity.com/openid/login?openid.ns=http%3A%2F%2Fspecs.openid.net%2Fauth%2F2.0&openid.mode=checkid_setup&openid.return_to=http%3A%2F%2Fdota2lounge.com%2Flogin&openid.realm=http%3A%2F%2Fdota2lounge.com";

	static AccountFragment openAccount(MainActivity activity) throws InterruptedException
	{
		menu(activity, R.id.menu_account);
		final AccountFragment account = fragment(activity, "Account");
		// The progress bar going GONE marks the account load as finished, signed in or not.
		waitFor(() -> account.pb.getVisibility() == View.GONE);
		return account;
	}

	/** Opens Account signed out, which opens Login, and waits for the sign-in page to load. */
	static LoginFragment openLogin(MainActivity activity) throws InterruptedException
	{
		AccountFragment account = openAccount(activity);
		final LoginFragment login = fragment(activity, "Login");
		assertTrue(account.isHidden());
		waitFor(() -> SIGN_IN.equals(shadowOf(login.web).getLastLoadedUrl()));
		return login;
	}

	@Test
	public void signedInAccountShowsTheUsersNameAndAvatar() throws Exception
	{
		signIn();
		AccountFragment account = openAccount(start());
		assertEquals("Sollevik Tester", account.usernameTV.getText().toString());
		assertNotNull(account.usericonIV.getDrawable());
	}

	@Test
	public void signingInSavesTheCookiesAndGoesBackToTheAccount() throws Exception
	{
		MainActivity activity = start();
		LoginFragment login = openLogin(activity);
		assertEquals(SIGN_IN, shadowOf(login.web).getLastLoadedUrl());
		WebViewClient client = shadowOf(login.web).getWebViewClient();

		// An OpenID error return must toast its text with '+' and '_' read as spaces
		// ("Sign+in_cancelled" becomes "Sign in cancelled") and reload SIGN_IN.
		String error = "http://dota2lounge.com/login?openid.error=Sign+in_cancelled";
		client.onPageStarted(login.web, error, null);
		client.onPageFinished(login.web, error);
		assertEquals("Error logging in: Sign in cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(SIGN_IN, shadowOf(login.web).getLastLoadedUrl());

		String back = "http://dota2lounge.com/login?openid.mode=id_res";
		// Set before the return page loads, so the id cookie is there when the fragment reads and
		// saves the cookies.
		CookieManager.getInstance().setCookie("http://dota2lounge.com", "id=" + USER);
		client.onPageStarted(login.web, back, null);
		assertEquals(View.INVISIBLE, login.web.getVisibility());
		client.onPageFinished(login.web, back);
		// Saving and the switch back to Account run on the main looper, so nothing below holds
		// until idle has run them.
		idle();
		// The same preferences file and key that signIn writes and the app reads at start.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("D2LCookies", 0).getString("cookies", "").contains("id=" + USER));

		final AccountFragment account = fragment(activity, "Account");
		assertNull(fragment(activity, "Login"));
		assertTrue(account.isVisible());
		waitFor(() -> account.usernameTV.getText().length() > 0);
		assertEquals("Sollevik Tester", account.usernameTV.getText().toString());
	}

	@Test
	public void anUnreachableFrontPageGoesBackToTheAccount() throws Exception
	{
		MainActivity activity = start();
		LoginFragment login = openLogin(activity);
		// Port 1 leaves the front-page fetch with nowhere to connect, so the request fails.
		proxyPort(1);
		try
		{
			// StartLogin is an inner class, so it runs against this LoginFragment and its failure
			// must remove Login and show Account again.
			login.new StartLogin().execute();
			waitFor(() -> fragment(activity, "Login") == null);
			assertTrue(ShadowToast.showedToast("Bad request. Please try again"));
			assertTrue(fragment(activity, "Account").isVisible());
		}
		finally
		{
			proxyPort(site.getPort());
		}
	}

	@Test
	public void aFrontPageWithoutItsSignInAddressGoesBackToTheAccount() throws Exception
	{
		MainActivity activity = start();
		LoginFragment login = openLogin(activity);
		Path data = Files.createTempFile("site", ".txt");
		// A server whose data is only this maintenance line serves a front page without the
		// sign-in address.
		Files.write(data, "maintenance|\n".getBytes());
		try(SiteStandIn maintenance = new SiteStandIn(0, data))
		{
			proxyPort(maintenance.getPort());
			login.new StartLogin().execute();
			waitFor(() -> fragment(activity, "Login") == null);
			assertTrue(ShadowToast.showedToast("Bad request. Please try again"));
		}
		finally
		{
			proxyPort(site.getPort());
		}
	}
}
