/*
 * Scrapes a match listing page in the background, caches league logos and team images in a local
 * Database, and shows the resulting Game objects in a pull-to-refresh list. mainGames is the one
 * list shared with GameListAdapter. updateGames empties it and starts GetGames, which parses into
 * its own list and swaps that into mainGames in onPostExecute on the UI thread. The list also
 * survives recreation: onSaveInstanceState stores each Game as JSON, and onCreateView rebuilds the
 * games, reading images back from the database. Tapping a row hides this fragment and adds a
 * MatchFragment built from that Game.
 */
package com.sollevik.d2l;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalritra.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MatchesFragment extends Fragment
{
	/**
	 * Lets inner listeners hand this fragment to a FragmentTransaction; set in onCreateView.
	 */
	MatchesFragment self;
	ListView matchesList;
	GameListAdapter gamesAdapter;
	/**
	 * Backing list of gamesAdapter: changes are whole swaps or clears, each followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<Game> mainGames = new ArrayList<Game>();
	ProgressBar pBar;
	/**
	 * Name-keyed cache of league logos and teams; GetGames downloads and stores misses, and the
	 * restore path reads images back from it.
	 */
	Database db;
	
	PullToRefreshListView refresher;
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A game that fails to serialize is skipped with a stack trace, so the restored list can
		// be shorter than the one on screen.
		ArrayList<String> games = new ArrayList<String>();		
		for(Game g : mainGames)
		{
			try
			{
				games.add(Utils.objectToJson(g));
			}catch(IllegalAccessException e)
			{
				e.printStackTrace();
			}catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
		String[] gamesStr = new String[games.size()];
		games.toArray(gamesStr);
		outState.putStringArray("Games", gamesStr);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		self = this;
		db = new Database(getActivity());
		
		View v = inflater.inflate(R.layout.fragment_main, container, false);
		
		refresher = (PullToRefreshListView) v.findViewById(R.id.matchesList);
		refresher.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL));
		// Each pull stamps the header with the current date and time before reloading.
		refresher.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
			    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// refresh=true keeps the centre spinner hidden, since the pull header shows its
				// own, and makes GetGames call onRefreshComplete when done.
				updateGames(true);
			}
		});
		
		refresher.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){@Override public void onLastItemVisible(){}});
		
		matchesList = refresher.getRefreshableView();
		registerForContextMenu(matchesList);
		pBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		
		
		matchesList.setDivider(null);
		// The adapter holds the same mainGames instance, so filling or clearing that list is what
		// the rows show.
		gamesAdapter = new GameListAdapter(getActivity(), mainGames);
		matchesList.setAdapter(gamesAdapter);
		matchesList.setOnItemClickListener(new OnMatchClicked());
		// A fresh start fetches from the network; a recreation rebuilds from the saved JSON
		// without fetching.
		if(savedInstanceState == null)
		{
			pBar.setVisibility(View.VISIBLE);
			pBar.setEnabled(true);
			updateGames(false);
		}else
		{
			try
			{
				mainGames.clear();
				String[] games = savedInstanceState.getStringArray("Games");
				for(String game : games)
				{
					// Each saved string is parsed as JSON and its first map is used; "a" and "b"
					// go through db.getTeam, the same lookup GetGames does by team name.
					HashMap<String, String> gameData = Utils.parseSimpleJSON(game).get(0);
					Bitmap bgImg = db.getLeagueLogo(gameData.get("league"));
					// over is true only for the exact string "true"; a missing "winner" or "over"
					// key throws and lands in the catch below.
					mainGames.add(new Game(
							gameData.get("time"), gameData.get("league"), gameData.get("link"),
							db.getTeam(gameData.get("a")),db.getTeam(gameData.get("b")),
							gameData.get("percA"), gameData.get("percB"),
							bgImg,
							gameData.get("over").equals("true"),
							Integer.parseInt(gameData.get("winner"))));
				}
				gamesAdapter.notifyDataSetChanged();
				
				// When other fragments are also registered, such as a MatchFragment added on a
				// click, the restored list is hidden again so it does not show over them.
				List<Fragment> frags = getActivity().getSupportFragmentManager().getFragments();
				if(frags.size() > 1)
				{
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.hide(this);
					transaction.commit();
				}
				
			}catch(Exception e)
			{
				// Any restore failure keeps the games added before it and asks the user to reload.
				e.printStackTrace();
				Toast.makeText(getActivity(), "Error Getting Saved Instance. Please Reload List.", Toast.LENGTH_SHORT).show();
			}
		}
		
		
		return v;
	}
	
	/**
	 * Empties the list at once so stale rows vanish while GetGames runs; refresh picks which
	 * progress indicator is shown and later dismissed.
	 */
	public void updateGames(boolean refresh)
	{
		if(!refresh)//not pull2refresh
		{
			pBar.setVisibility(View.VISIBLE);
		}
		mainGames.clear();
		gamesAdapter.notifyDataSetChanged();
		new GetGames(refresh).execute();
	}
	
	public class OnMatchClicked implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			// Subtracts 1 from position, treating the list's first row as not a game: position 1
			// maps to mainGames index 0.
			Game clickedGame = mainGames.get(position-1);
			String url = clickedGame.link;
			
			easyTracker.send(MapBuilder
				      .createEvent("matches",     // Event category (required)
				                   "clicked_match",  // Event action (required)
				                   "match: " + url,   // Event label
				                   null)            // Event value
				      .build()
				  );
			MatchFragment match = new MatchFragment();
			Bundle bundle = new Bundle();
			bundle.putString("matchUrl", url);
			
			try
			{
				// matchData carries the whole Game as JSON, or null if serialization fails;
				// matchUrl is set either way.
				bundle.putString("matchData", Utils.objectToJson(clickedGame));
			}catch(IllegalAccessException e)
			{
				e.printStackTrace();
				bundle.putString("matchData", null);
			}catch(IllegalArgumentException e)
			{
				e.printStackTrace();
				bundle.putString("matchData", null);
			}
			match.setArguments(bundle);
			
			// Hides the list rather than replacing it, so its rows and state remain under the
			// match view.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.hide(self);
			if(match.isAdded())
				transaction.show(match);
			else
				transaction.add(R.id.container, match, "Match");
			transaction.commit();
			
		}
	}
	
	
	public class GetGames extends AsyncTask<Object, Object, String>
	{
		boolean refresh = false;
		ArrayList<Game> loaded = new ArrayList<Game>(); // handed to the list on the UI thread
		public GetGames(boolean refresh)
		{
			this.refresh = refresh;
		}
		@Override
		protected String doInBackground(Object... params)
		{
			try
			{
				// Network work runs here, off the UI thread; a null document is reported as a
				// timeout.
				Document doc = Statics.connectWithCookies(getActivity(), Statics.mainURL);
				
				if (doc == null) return "Timeout Error";
				if(doc.title().equals("Maintenance..."))
				{
					return "Maintenance";
				}
				
				// Games come from the second .box element; a .matchmain with no .team element
				// inside is skipped.
				Element bets = doc.select(".box").get(1);
				Elements games = bets.select(".matchmain");
				for(Element game : games)
				{
					if(game.select(".team").size()>0)
					{
						
						Element header = game.select(".matchheader").get(0);
						String time = header.select(".whenm").get(0).text().toLowerCase();
						String league = header.select(".eventm").get(0).text();
						Statics.LogI("Time: " + time);
						// Cuts the relative time at "ago" or "now ", e.g. "2 hours ago" has "ago"
						// at index 8, giving "2 hours". indexOfHead stays -1 when neither is
						// found, and the winner step below relies on that.
						int indexOfHead = time.indexOf("ago");
						if(indexOfHead==-1)indexOfHead=time.indexOf("now ");
						if(indexOfHead!=-1)
							time = time.subSequence(0, indexOfHead).toString().trim();
						
						Element match = game.select(".match").get(0);
						
						// The match element carrying class notavailable is read as a finished
						// match.
						boolean over = match.hasClass("notavailable");
						int winner = -1;
						
						Bitmap bgImg = db.getLeagueLogo(league);
						// The logo is downloaded only on a cache miss and then stored, so each
						// league is fetched once.
						if(bgImg==null)
						{
							String bgURL = match.attr("style");
							// Skips the 22 characters of "background-image: url(" and ends the URL
							// at "?" if present, otherwise at ")"; e.g. "background-image:
							// url(x/y.png)" gives "x/y.png".
							bgURL = bgURL.substring(bgURL.indexOf("background-image: url(")+22);
							if(bgURL.indexOf("?")==-1)
							{
								bgURL = bgURL.substring(0, bgURL.indexOf(")"));
							}else
							{
								bgURL = bgURL.substring(0, bgURL.indexOf("?"));
							}
							
							bgImg = Utils.downloadBitmap(bgURL);
							db.addLeague(league, bgImg);
						}
						
						
						match = match.select(".matchleft").get(0);
						String link = match.select("a").get(0).attr("href");
						
						// Splits "Alpha 55% vs Beta 45%" into "Alpha 55%" and "Beta 45%"; the text
						// before each last space is the name ("Alpha"), the text after it the
						// percentage ("55%").
						String[] teamsInfo = match.text().split(" vs ");
						String aName = teamsInfo[0].substring(0, teamsInfo[0].lastIndexOf(' '));
						String bName = teamsInfo[1].substring(0, teamsInfo[1].lastIndexOf(' '));
						String percA = teamsInfo[0].substring(teamsInfo[0].lastIndexOf(' ')+1);
						String percB = teamsInfo[1].substring(teamsInfo[1].lastIndexOf(' ')+1);
						
						Team teamA = db.getTeam(aName);
						Team teamB = db.getTeam(bName);
						
						// An unknown team gets its image from the first .team style: the 17
						// characters of "background: url('" are skipped, and the URL ends at "?"
						// or at "')".
						if(teamA==null)
						{
							String aImg = match.select(".team").get(0).attr("style");
							aImg = aImg.substring(aImg.indexOf("background: url('")+17);
							if(aImg.indexOf("?")==-1)
							{
								aImg = aImg.substring(0, aImg.indexOf("')"));
							}else
							{
								aImg = aImg.substring(0, aImg.indexOf("?"));
							}
							// Backslashes are removed from the extracted URL before it is
							// downloaded.
							Bitmap aImgBitmap = Utils.downloadBitmap(aImg.replace("\\", ""));
							teamA = new Team(aName, aImgBitmap);
							db.addTeam(teamA);
						}
						// The second team is handled the same way, using the second .team element.
						if(teamB==null)
						{
							String bImg = match.select(".team").get(1).attr("style");
							bImg = bImg.substring(bImg.indexOf("background: url('")+17);
							if(bImg.indexOf("?")==-1)
							{
								bImg = bImg.substring(0, bImg.indexOf("')"));
							}else
							{
								bImg = bImg.substring(0, bImg.indexOf("?"));
							}
							
							Bitmap bImgBitmap = Utils.downloadBitmap(bImg.replace("\\", ""));
							teamB = new Team(bName, bImgBitmap);
							db.addTeam(teamB);
						}
						
						// A finished match keeps winner -1 unless its time matched "ago" or "now
						// ".
						if(over)
						{
							if(indexOfHead==-1)
							{
								winner=-1;
							}else
							{
								try
								{
									// The team whose div holds an img with src Statics.wonURL
									// wins: its parent equal to the first .team means 0, otherwise
									// 1. No such image throws a NullPointerException, which is
									// swallowed, leaving -1.
									Element won = match.select("div>img[src=" + Statics.wonURL + "]").first();
									Statics.LogI(won.html());
									Element teamWon = won.parent();
									if(teamWon.equals(match.select(".team").get(0)))
									{
										winner=0;
									}else
									{
										winner=1;
									}
								}catch(NullPointerException e)
								{
									
								}
							}
							
						}
						
						Statics.LogI(winner);
						
						Game g = new Game(time, league, link, teamA, teamB, percA, percB, bgImg, over, winner);
						loaded.add(g);
					}
				}
				return "GOOD";
			}catch(Exception e)
			{
				// On an exception, loaded still holds every game parsed before it, and
				// onPostExecute shows those along with the error toast.
				e.printStackTrace();
				return "UE";
			}
			
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			
			try
			{
				mainGames.clear(); // a load that overlapped this one may have filled it
				mainGames.addAll(loaded);
				gamesAdapter.notifyDataSetChanged();
				pBar.setVisibility(View.INVISIBLE);
				pBar.setEnabled(false);
				
				if(refresh)
				{
					refresher.onRefreshComplete();
				}
				
				// Maintenance gets its own toast; any result other than GOOD, IOE or Maintenance,
				// such as "Timeout Error" or "UE", shows "Unknown Error!".
				if(result.equals("IOE"))
				{
					Toast.makeText(getActivity()	, "IO Error!", Toast.LENGTH_SHORT).show();
				}else if(!result.equals("GOOD") )
				{
					if(result.equals("Maintenance"))
						Toast.makeText(getActivity()	, "D2L Is Currently Under Maintenance...", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getActivity()	, "Unknown Error!", Toast.LENGTH_SHORT).show();
				}
			}catch(NullPointerException e)
			{
				
			}
			
		}
	}
	
}
