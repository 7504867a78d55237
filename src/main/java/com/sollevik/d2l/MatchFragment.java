/*
 * Shows one match and lets the user bet on it. It builds a Game from the JSON in the arguments, or
 * a placeholder, fills the header, and starts two loads that run side by side. GetMatch scrapes
 * the match page with Jsoup on a background thread, using the saved cookies, and fills in odds,
 * times, panels and a stream link. StartGetBackpack copies the same cookies into the WebView
 * cookie store and loads the match page in a hidden WebView. BackpackWeb injects JavaScript after
 * each page load, and the page calls back through BackpackJavaInterface, exposed as
 * window.HtmlSnagger, while the fields alreadyBet and clickedGame carry the bet state between the
 * scraper, the team taps and the bet button.
 */
package com.sollevik.d2l;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritra.Utils;
import com.dalritra.view.OutlinedImageView;
import com.dalritra.view.OutlinedTextView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MatchFragment extends Fragment{

	/**
	 * -1 means no team is chosen, 0 is team A and 1 is team B; it is set by TeamClicked, or by
	 * GetMatch when the page shows an existing bet, and PlaceBet refuses to act while it is -1.
	 */
	int clickedGame = -1;
	/**
	 * Becomes true when the scraped page marks a team link "active"; it locks team selection in
	 * TeamClicked and switches PlaceBet from placing a new bet to adding items to the existing
	 * one.
	 */
	boolean alreadyBet = false;
	String matchUrl = "";
	/**
	 * Text after "match?m=" in matchUrl; PlaceBet parses it as a long for analytics and passes it
	 * to the page's addItemsBet.
	 */
	String matchId = "";
	/**
	 * Stays null unless the page has a #stream element; it decides whether the stream button is
	 * shown.
	 */
	String streamUrl = null;
	
	Database db;
	
	Game thisGame;
	
	RelativeLayout content;
	RelativeLayout backpack;
	
	WebView backpackWeb;
	WebSettings bpSet;
	
	ProgressBar progressBar;
	ProgressBar bpProgressBar;

	/**
	 * Kept so the Runnable inside goToBets can remove this fragment in its transaction, where
	 * "this" would mean the Runnable.
	 */
	Fragment self = this;
	
	//MATCH STUFF
	
	TextView aKey1;
	TextView aVal1;
	TextView bKey1;
	TextView bVal1;
	TextView matchTill;
	TextView matchType;
	TextView matchTime;
	
	OutlinedImageView atImg;
	OutlinedImageView btImg;
	TextView teamAPerc;
	TextView teamBPerc;
	
	Button streamButton;
	Button placeBet;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_match, container, false);
        
		db = new Database(getActivity());
		
		//JSON PARSERS
		matchUrl = "http://www.dota2lounge.com/" + getArguments().getString("matchUrl");
		// "match?m=" is 8 characters, so the substring starts just past "="; for
		// ".../match?m=1234" matchId is "1234".
		matchId = matchUrl.substring(matchUrl.indexOf("match?m=") + 8);
		Statics.LogI(matchId);
		String thisGameStr = getArguments().getString("matchData");
		// Without matchData, a placeholder Game with empty teams and winner -1 lets the views be
		// filled before the scrape returns; only the link comes from the arguments.
		if(thisGameStr == null){ thisGame = new Game("", "", getArguments().getString("matchUrl"), new Team(""), new Team(""), "", "", null, false, -1); }
		else{ 
			// Only the first object of the parsed JSON is used; "over" is true only for the exact
			// text "true", and the team logos and league logo come from the local Database.
			HashMap<String, String> gameData = Utils.parseSimpleJSON(thisGameStr).get(0);
			Bitmap leagueImg = db.getLeagueLogo(gameData.get("league")); 
			boolean over = gameData.get("over").equals("true");
			int winner = Integer.parseInt(gameData.get("winner"));
			thisGame = new Game(gameData.get("time"), gameData.get("league"), gameData.get("link"), 
					db.getTeam(gameData.get("a")), db.getTeam(gameData.get("b")),
					gameData.get("percA"), gameData.get("percB"), leagueImg, over, winner);
		}
		
		content = (RelativeLayout) rootView.findViewById(R.id.content);
		backpack = (RelativeLayout) rootView.findViewById(R.id.backpack);
		backpackWeb = (WebView) rootView.findViewById(R.id.backpackGrid);
		bpSet = backpackWeb.getSettings();
		// DOM storage, database and JavaScript are switched on because the injected scripts call
		// the page's own jQuery functions and the HtmlSnagger bridge.
		bpSet.setDomStorageEnabled(true);
		bpSet.setDatabaseEnabled(true);
		bpSet.setJavaScriptEnabled(true);
		
		backpackWeb.setWebViewClient(new BackpackWeb());
		backpackWeb.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, final String url, final String message, JsResult result) {
				Statics.tryUiThread(getActivity(), new Runnable(){
					public void run(){
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}
				});
				return super.onJsAlert(view, url, message, result);
			}
		});
		// Every injected script calls window.HtmlSnagger, so this name and the scripts must change
		// together.
		backpackWeb.addJavascriptInterface(new BackpackJavaInterface(getActivity()), "HtmlSnagger");
		streamButton = (Button) rootView.findViewById(R.id.streamButton);
		placeBet = (Button) rootView.findViewById(R.id.placeBet);
		streamButton.setOnClickListener(new StreamClicked());
		
		placeBet.setOnClickListener(new PlaceBet());
		// Stays hidden until BackpackWeb or HandleHtml finds a usable backpack.
		placeBet.setVisibility(View.GONE);
		
		aKey1 = (TextView) rootView.findViewById(R.id.akey1);
		aVal1 = (TextView) rootView.findViewById(R.id.aval1);
		bKey1 = (TextView) rootView.findViewById(R.id.bkey1);
		bVal1 = (TextView) rootView.findViewById(R.id.bval1);
		matchTill = (TextView) rootView.findViewById(R.id.matchTillTV);
		matchType = (TextView) rootView.findViewById(R.id.matchTypeTV);
		matchTime = (TextView) rootView.findViewById(R.id.matchTimeTV);
		
		matchTill.setText(thisGame.time);
		// Type and time show "..." until GetMatch.onPostExecute replaces them.
		matchType.setText("...");
		matchTime.setText("...");
		
		ImageView bgImage = (ImageView) rootView.findViewById(R.id.bgImage);
		atImg = (OutlinedImageView) rootView.findViewById(R.id.teamAImg);
		btImg = (OutlinedImageView) rootView.findViewById(R.id.teamBImg);
		atImg.setOnClickListener(new TeamClicked(0));
		btImg.setOnClickListener(new TeamClicked(1));
		atImg.setStrokeEnabled(false);
		btImg.setStrokeEnabled(false);

		TextView matchInfo = (TextView) rootView.findViewById(R.id.matchInfo);
		matchInfo.setVisibility(View.GONE);
		
		OutlinedTextView teamA = (OutlinedTextView) rootView.findViewById(R.id.teamA);
		teamAPerc = (TextView) rootView.findViewById(R.id.teamAPerc);
		OutlinedTextView teamB = (OutlinedTextView) rootView.findViewById(R.id.teamB);
		teamBPerc = (TextView) rootView.findViewById(R.id.teamBPerc);
		
		// Not every layout has a background image, hence the null check.
		if(bgImage != null){
			ViewGroup.LayoutParams params = bgImage.getLayoutParams();
			params.width = bgImage.getWidth();
			bgImage.setLayoutParams(params);
			bgImage.setImageBitmap(thisGame.bgImage);
		}
		atImg.setImageBitmap(thisGame.a.img);
		btImg.setImageBitmap(thisGame.b.img);

		teamA.setText(thisGame.a.name);
		teamA.setGravity(Gravity.RIGHT);
		teamB.setText(thisGame.b.name);
		teamB.setGravity(Gravity.LEFT);
		
		teamAPerc.setText(thisGame.percA);
		teamBPerc.setText(thisGame.percB);
		
		// winner 0 outlines team A's name in green, 1 outlines team B's, and any other value, such
		// as the placeholder's -1, outlines neither.
		if(thisGame.winner == 0){
			teamA.setStrokeColor(getActivity().getResources().getString(R.color.specialgreen));
			teamA.setStrokeWidth(10);
			teamA.setStrokeEnabled(true);
			teamB.setStrokeEnabled(false);
		}else if(thisGame.winner == 1){
			teamB.setStrokeColor(getActivity().getResources().getString(R.color.specialgreen));
			teamB.setStrokeWidth(10);
			teamB.setStrokeEnabled(true);
			teamA.setStrokeEnabled(false);
		}else{
			teamB.setStrokeEnabled(false);
			teamA.setStrokeEnabled(false);
		}
		
		
		//INDICATORS
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		bpProgressBar = (ProgressBar) rootView.findViewById(R.id.bpProgressBar);
		
		// Both loads start here and run independently, so either may finish first.
		StartGetMatch();
		StartGetBackpack();
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
	}

	
	/**
	 * Bound to one team image with a fixed index, 0 for A and 1 for B. Taps are ignored once
	 * alreadyBet is set; otherwise the tap sets clickedGame, moves the outline and calls the
	 * page's selectTeam so the page's form picks the same team. backpackWeb is null after
	 * HandleHtml finds no backpack.
	 */
	public class TeamClicked implements View.OnClickListener{
		
		private int defaultTeam = 0;
		
		public TeamClicked(int t){
			defaultTeam = t;
		}
		
		@Override
		public void onClick(View team) {
			if(!alreadyBet){
				if(backpackWeb == null){
					Toast.makeText(getActivity(), "Backpack doesn't exist. Try reloading the match to bet.", Toast.LENGTH_SHORT).show();
				}else{
					//Highlight
					Statics.LogI("CLICKED: " + defaultTeam);
					clickedGame = defaultTeam;
					Statics.LogI("Game: " + clickedGame);
					if(clickedGame == 0){
						atImg.setStrokeEnabled(true);
						btImg.setStrokeEnabled(false);
						backpackWeb.loadUrl("javascript:selectTeam($('.team'), 'a')");
					}else if(clickedGame == 1){
						atImg.setStrokeEnabled(false);
						btImg.setStrokeEnabled(true);
						backpackWeb.loadUrl("javascript:selectTeam($('.team'), 'b')");
					}
				}
			}
		}
	}
	
	/**
	 * Needs a chosen team. A first bet clicks the page's #placebut, and an existing bet calls the
	 * page's addItemsBet with the match id. Both hide the WebView behind the spinner until
	 * BackpackWeb handles the next page. The analytics value comes from Long.parseLong(matchId),
	 * so it depends on matchId being all digits.
	 */
	public class PlaceBet implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(clickedGame == -1){
				Toast.makeText(getActivity(), "Select A Team First", Toast.LENGTH_LONG).show();
			}else{
				EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				Statics.LogI("Match Id: " + matchId);
				String js = "";
				bpProgressBar.setVisibility(View.VISIBLE);
				backpackWeb.setVisibility(View.INVISIBLE);
				if(!alreadyBet){
					js = "javascript:$('#placebut').click();window.HtmlSnagger.log('placingBet');";
					easyTracker.send(MapBuilder.createEvent("ui_action", "button_pressed", "bet_placed", Long.parseLong(matchId)).build());
				}else{
					js = "javascript:addItemsBet('" + matchId +"');window.HtmlSnagger.log('addingBet');";
					easyTracker.send(MapBuilder.createEvent("ui_action", "button_pressed", "bet_added_item(s)", Long.parseLong(matchId)).build());
				}
				backpackWeb.loadUrl(js);
			}
		}
		
	}
	
	public void StartGetMatch(){
		// Shows the spinner and hides the content; GetMatch.onPostExecute reverses both.
		progressBar.setEnabled(true);
		progressBar.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);
		
		//Start GetMatches
		GetMatch gm = new GetMatch();
		gm.execute();
		
	}
	
	/**
	 * The stored cookies are split on ";" and each piece is set for Statics.mainURL. Pieces after
	 * the first keep their leading space, so both " id" and "id" count as the login cookie. With
	 * no cookies, or no id cookie, the backpack panel is removed and the user is asked to log in.
	 * HandleTimeout calls this again to reload the backpack.
	 */
	public void StartGetBackpack(){
		Statics.LogI("Backpack Started");
		SharedPreferences prefs = getActivity().getSharedPreferences("D2LCookies", Context.MODE_PRIVATE);
		String cookies = prefs.getString("cookies",null);
		String url = Statics.mainURL;
		
		CookieManager cookManager = CookieManager.getInstance();
		if(cookies != null){
			String[] cookiesArray = cookies.split(";");
			boolean hasId = false;
			for(String s : cookiesArray){
				cookManager.setCookie(url, s);
				//Check for id cook
				if(s.startsWith(" id") || s.startsWith("id")){
					hasId = true;
				}
			}
			if(!hasId){
				backpack.setVisibility(View.GONE); //GONE
				Toast.makeText(getActivity(),"Login to place a bet!", Toast.LENGTH_SHORT).show();
			}else{
				backpackWeb.setVisibility(View.INVISIBLE);
				backpackWeb.loadUrl(matchUrl);
			}
		}else{
			backpack.setVisibility(View.GONE); //GONE
			Toast.makeText(getActivity(),"Login to place a bet!", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * doInBackground stores its results in its own fields and in thisGame, and onPostExecute
	 * copies them to the views on the UI thread. Any exception, whether from the network, a
	 * missing element or a short array, turns the status into "IOE".
	 */
	public class GetMatch extends AsyncTask<Object, Object, String>{

		String time = "";
		String type = "";
		
		String saKey1;
		String saVal1;
		String sbKey1;
		String sbVal1;
		
		@Override
		protected String doInBackground(Object... arg0) {
			String status = "good";
			
			try {
				Connection con = Jsoup.connect(matchUrl);
				
				SharedPreferences prefs = getActivity().getSharedPreferences("D2LCookies", Context.MODE_PRIVATE);
				
				// "BAD" is the default that marks that no cookies were ever saved.
				String cookies = prefs.getString("cookies","BAD");
				
				if(cookies.equals("BAD")){
					Statics.LogI("No Cookies");
				}else{
					Statics.LogI("Saved Cookies: \n" + cookies);
					String[] cookiesArray = cookies.split(";");
					for(String s : cookiesArray){
						// The limit of 2 keeps any "=" inside a value; a piece with no "=" gives a
						// one-element array, and the scrape ends as "IOE".
						String[] keyVal = s.split("=", 2);
						con.cookie(keyVal[0].trim(), keyVal[1].trim());
					}
				}
				
				Document doc = con.get();
				Element main = doc.select("main").first();
				Elements divs = main.select(".half");
				
				// The first three .half blocks are read in order: the text for matchTill, the
				// match type, then the text for matchTime.
				thisGame.time = divs.get(0).text();
				type = divs.get(1).text();
				time = divs.get(2).text();
				
				Elements teams = main.select("a");
				thisGame.percA = teams.get(0).select("i").text();
				thisGame.percB = teams.get(1).select("i").text();
				
				// An "active" class on a team link marks the user's existing bet on that team,
				// which sets alreadyBet and clickedGame.
				if(teams.get(0).hasClass("active")){
					alreadyBet = true;
					clickedGame = 0;
					//Bet place on Team 1
					atImg.setStrokeEnabled(true);
					btImg.setStrokeEnabled(false); 
				}else if(teams.get(1).hasClass("active")){
					alreadyBet = true;
					clickedGame = 1;
					//Bet place on Team 2
					atImg.setStrokeEnabled(false);
					btImg.setStrokeEnabled(true); 
				}else{
					alreadyBet = false;
				}
				
				//'.full' panels
				divs = main.select(".full").first().select(".half");
				
				Element aHalf = divs.get(0);
				Element bHalf = divs.get(1);
				// For an A panel text "Key X Value Y", the split gives ["Key X ", "Y"] and "Key "
				// is then removed. The B panel has the reverse order, "Value P Key Q", which
				// splits on "Key ". "0 for 0" is removed from every part.
				String[] aParts = aHalf.text().split("Value ");
				String[] bParts = bHalf.text().split("Key ");
				
				saKey1 = aParts[0].replace("Key ", "").replace("0 for 0", "");
				saVal1 = aParts[1].replace("0 for 0", "");
				sbKey1 = bParts[0].replace("Value ", "").replace("0 for 0", "");
				sbVal1 = bParts[1].replace("0 for 0", "");
				
				//Twitch
				Element stream = doc.select("#stream").first();
				if(stream != null){
					Statics.LogI("Stream: " + streamUrl);
					streamUrl = stream.select("iframe").attr("src");
					streamUrl = streamUrl.replace("&popout_chat=true", "");
					
					if(streamUrl.contains("twitch.tv") && streamUrl.contains("channel=")){
						streamUrl = "http://www.twitch.tv/" + streamUrl.split("channel=")[1];
					}
					Statics.LogI("Stream: " + streamUrl);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				status = "IOE";
			}
			return status;
		}
		
		@Override
		protected void onPostExecute(String status){
			if(getActivity() == null) return; // the screen was left while it loaded
			progressBar.setEnabled(false);
			progressBar.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			
			// On failure, the content is still shown with the "..." placeholders, and a toast is
			// added.
			if(status.equals("good")){
				aKey1.setText(saKey1);
				aVal1.setText(saVal1);
				bKey1.setText(sbKey1);
				bVal1.setText(sbVal1);
				
				matchTime.setText(time);
				matchTill.setText(thisGame.time);
				matchType.setText(type);
				
				teamAPerc.setText(thisGame.percA);
				teamBPerc.setText(thisGame.percB);
				
				if(streamUrl != null){
					streamButton.setVisibility(View.VISIBLE);
				}else{
					streamButton.setVisibility(View.GONE);
				}
			}else if(status.equals("IOE")){
				Toast.makeText(getActivity(), "IOException!", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * Drives the betting flow by URL as each page finishes. already is false only for the first
	 * handled load. That load injects a script which waits 500 ms, hides the site's header,
	 * submenu, gradient and second box, sends the whole HTML to HandleHtml and shows the WebView.
	 * Later loads that reach the end of onPageFinished just show the bet button.
	 */
	public class BackpackWeb extends WebViewClient{
		
		boolean already = false;
		
		 @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Statics.LogI("Page Started");
                bpProgressBar.setVisibility(View.VISIBLE);
                // Match pages stay hidden until the injected script calls setVisible(true).
                if(url.contains("match?m=")){
                	backpackWeb.setVisibility(View.INVISIBLE);
                }
         }
			
	 	@Override
        public void onPageFinished(WebView view, String url) {
        	 	// Hidden on every finished load; it comes back only at the end of this method or
        	 	// through HandleHtml.
        	 	placeBet.setVisibility(View.GONE);
        	 	Statics.LogI("Page Done: " + url);
	        	// The wait page skips the URL branches and goes straight to the already logic
	        	// below.
	        	if(!url.contains("http://dota2lounge.com/wait")){
        	 		// A receipt page means the bet was accepted, so the spinner and the whole
        	 		// backpack panel are removed.
        	 		if(url.contains("receipt")){
        	 			//On Bet Accepted Page
        	 			Statics.LogI("Trade Complete");
        	 			Statics.tryUiThread(getActivity(), new Runnable() {
							public void run() {
								bpProgressBar.setVisibility(View.GONE);
								backpack.setVisibility(View.GONE);
								Toast.makeText(getActivity(), "Trade Complete! It may take a minute or two for D2L to register.", Toast.LENGTH_SHORT).show();
							}
						});
        	 		}else if(url.contains("mybets")){
        	 			//On my Bets Page
        	 			Statics.LogI("At My Bets");
        	 			Statics.tryUiThread(getActivity(), new Runnable() { public void run() { backpackWeb.setVisibility(View.INVISIBLE); }});
        	 			// Polls every 500 ms. With no #queue it switches to the bets screen; when
        	 			// a queue button appears it follows the button's href. After more than 120
        	 			// ticks, about a minute, it calls HandleTimeout.
        	 			String js = "javascript:var lpd2ltimer = 0;" +
        	 						"setInterval(function(){" +
        	 							"if($('#queue').length <= 0){" +
        	 								"window.HtmlSnagger.goToBets();" +
        	 							"}" +
        	 							"if($('#queue').find('.button').length > 0){" +
        	 								"window.HtmlSnagger.goTo($('#queue').find('.button').attr('href'));" +
        	 							"}" +
        	 							"lpd2ltimer += 1;" +
        	 							"if(lpd2ltimer > 2*60){" +
        	 								"window.HtmlSnagger.HandleTimeout();" +
        	 							"}" +
        	 						"}, 500);";
        	 			backpackWeb.loadUrl(js);
        	 		}else if(url.contains("steamcommunity.com/tradeoffer/")){
        	 			//On Trade -- Success
        	 			Statics.LogI("At trade");
        	 			Statics.tryUiThread(getActivity(), new Runnable() { public void run() { bpProgressBar.setVisibility(View.GONE);backpackWeb.setVisibility(View.VISIBLE); }});
        	 			// On the trade offer page the left-hand trade pane is hidden and the
        	 			// WebView is made visible.
        	 			String js = "javascript: document.getElementsByClassName('trade_left')[0].style.display = 'none';window.HtmlSnagger.setVisible(true);";
        	 			backpackWeb.loadUrl(js);
        	 		}else if(!url.contains("match?m=")){
        	 			return;
        	 		}
        	 	}
        	 	if(!already){
        	 		String js = "javascript: $(document).ready(function(){setTimeout(function(){$('header').hide();$('#submenu').hide();$('.gradient').hide();$('#main').children('.box').eq(1).hide();window.HtmlSnagger.HandleHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');window.HtmlSnagger.setVisible(true);},500)})";
        	 		view.loadUrl(js);
        	 		already = true;
        	 	}else{
        	 		placeBet.setVisibility(View.VISIBLE);
        	 	}
        }
	}
	
	/**
	 * Its methods are called from page JavaScript on a background thread of the WebView, so every
	 * view change is posted through Statics.tryUiThread.
	 */
	public class BackpackJavaInterface{
		@SuppressWarnings("unused")
		private Context context;
		
		BackpackJavaInterface(Context c){
			context = c;
		}
		
		@JavascriptInterface
		public void setVisible(final boolean show){
			Statics.LogI("Set Visible");
			Statics.tryUiThread(getActivity(), new Runnable() {
				
				public void run() {
					bpProgressBar.setVisibility(View.GONE);
					if(backpackWeb != null){
						backpackWeb.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
					}
				}
			});
		}
		
		@JavascriptInterface
		public void log(String txt){
			Statics.LogI(txt);
		}
		
		@JavascriptInterface
		public void HandleHtml(String html){
			Statics.LogI("HandleHtml");
			Document doc = Jsoup.parse(html);
            Element logout = doc.select("#logout").first();
	        if(logout == null){
	        		//No Sign In
	        		Statics.tryUiThread(getActivity(), new Runnable() {
						public void run() {
							bpProgressBar.setVisibility(View.GONE);
							backpack.setVisibility(View.GONE);
			        		Toast.makeText(getActivity(), "Login to place bets", Toast.LENGTH_SHORT).show();
						}
					});
	        }else{
		        if(doc.select("#backpack").size() <= 0){
		        	Statics.LogI("No backpack");
		        		//No backpack
		        		Statics.tryUiThread(getActivity(), new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), "No Inventory. The game might be underway.", Toast.LENGTH_SHORT).show();
								bpProgressBar.setVisibility(View.GONE);
				        			backpackWeb.destroy();
					        	backpackWeb = null;
					        	backpack.setVisibility(View.GONE);
							}
						});
		        }else{
	        			Statics.LogI("Hide non-backpack Stuff");
		        		//Backpack exists
		        		Statics.tryUiThread(getActivity(), new Runnable() {
							public void run() {
								placeBet.setVisibility(View.VISIBLE);
								bpProgressBar.setVisibility(View.GONE);
								backpackWeb.setVisibility(View.VISIBLE);
							}
						});
	        		}
	        }
	        checkTrade(html);
		}
		
		@JavascriptInterface
		public boolean checkTrade(String html){
			Statics.LogI("Check Trade");
			boolean ret = false;
			Document doc = Jsoup.parse(html);
        		Element que = doc.select("#queue").first();
        		if(que == null){
        			Statics.LogI("No Queue");
        			ret = false;
        		}else{
        			Elements buttons = que.select(".button");
	        		if(buttons.size() > 0){
	        			Statics.LogI("Button Exists");
	        			ret = true;
	        			//made offer
	        			goTo(buttons.first().attr("href"));
	        		}
        		}
	        return ret;
		}
		
		@JavascriptInterface
		public void HandleTimeout(){
			//Timed out
    			Statics.tryUiThread(getActivity(), new Runnable() {
				public void run() {
					Toast.makeText(getActivity(), "Bet timedout. Check the bets page to see if D2L received the bet.", Toast.LENGTH_SHORT).show();
					StartGetBackpack();
				}
			}); 
		}
		
		@JavascriptInterface
		public void goTo(final String url){
			Statics.tryUiThread(getActivity(), new Runnable() {
				public void run() {
					Statics.LogI(url);
					backpackWeb.loadUrl(url);
				}
			});
		}
		
		@JavascriptInterface
		public void goToBets(){
			Statics.tryUiThread(getActivity(), new Runnable() {
				public void run() {
					if(!isAdded()) return; // the page's timer calls again until the screen has gone
					//Remove every fragment except the matches list
					BetsFragment b = new BetsFragment();
					FragmentTransaction rt = getActivity().getSupportFragmentManager().beginTransaction();
			
					List<Fragment> frags = getActivity().getSupportFragmentManager().getFragments();
					for(Fragment f : frags){
						if(f != null && !f.getTag().equals("Matches"))
							rt.remove(f);
					}
			
					rt.hide(getActivity().getSupportFragmentManager().findFragmentByTag("Matches"));
					rt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			        rt.add(R.id.container, b, "Bets");
			        rt.remove(self);
			        rt.commit();
				}
			});
		}
	}
	
	/**
	 * Opens streamUrl with ACTION_VIEW, so any installed app that handles the link may open it; if
	 * starting the activity throws, a toast is shown instead.
	 */
	public class StreamClicked implements View.OnClickListener{
		
		@Override
		public void onClick(View arg0) {
			Intent appIntent = new Intent(Intent.ACTION_VIEW);
			appIntent.setData(Uri.parse(streamUrl));
			try{
				startActivity(appIntent);
			}catch(Exception e){
				Statics.tryUiThread(getActivity(), new Runnable(){
					public void run(){
						Toast.makeText(getActivity(), "Error opening up stream. It could possibly be non-existant now.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		
	}
	
}
