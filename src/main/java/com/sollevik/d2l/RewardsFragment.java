/*
 * Drives a hidden WebView through the rewards pages and mirrors them into two grids: won items and
 * items being requested. RewardsClient reacts to each finished URL. On the first arrival at a
 * "mybets" page it injects JavaScript that sends the page HTML to RewardsJSInterface, which parses
 * it with Jsoup and swaps the grid lists on the UI thread. Grid taps and the request button also
 * act by injecting JavaScript. After a request, a polling task asks the page through checkTrade
 * until a queue button appears. Following that button leads to a trade page, which is shown inside
 * a dialog.
 */
package com.sollevik.d2l;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalritra.Utils;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RewardsFragment extends Fragment
{
	/**
	 * adapter shows items, and requestedAdapter shows requested; both lists are only swapped in
	 * reloadItems.
	 */
	ItemsListAdapter adapter,requestedAdapter;
	Button requestButton;
	ProgressBar pb;
	GridView grid, requestedGrid;
	WebView web;
	Database db;
	WebSettings webSettings;
	ArrayList<Item> items = new ArrayList<Item>();
	ArrayList<Item> requested = new ArrayList<Item>();
	
	/**
	 * The bridge name is used both to register the interface and inside every injected script as
	 * window.<name>, so the two must match.
	 */
	private String jsInterface = "D2LJSInterface";
	
	/**
	 * Set by checkTrade on the bridge thread and read by the polling loop in RequestButtonClicked
	 * to stop early.
	 */
	boolean found = false;
	boolean waitingForTrade = false;
	Fragment self = this;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		
		View v = inflater.inflate(R.layout.fragment_rewards, null);
		db = new Database(getActivity());
		requestButton = (Button) v.findViewById(R.id.requestButton);
		requestButton.setOnClickListener(new RequestButtonClicked());
		pb = (ProgressBar) v.findViewById(R.id.progressBar1);
		
		grid = (GridView) v.findViewById(R.id.rewards);
		requestedGrid = (GridView) v.findViewById(R.id.requested);
		adapter = new ItemsListAdapter(getActivity(), items);	
		grid.setAdapter(adapter);
		requestedAdapter = new ItemsListAdapter(getActivity(), requested);
		requestedGrid.setAdapter(requestedAdapter);
		
		grid.setOnItemClickListener(new RewardClicked());
		requestedGrid.setOnItemClickListener(new RequestClicked());
		
		// Created in code rather than inflated from the layout; in the shown code it is only
		// attached to a view as the dialog content in RewardsClient.
		web = new WebView(getActivity());
		web.setWebViewClient(new RewardsClient());
		web.setVisibility(View.INVISIBLE);
		
		webSettings = web.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// JavaScript must be on for the injected javascript: URLs and for the bridge calls to run.
		webSettings.setJavaScriptEnabled(true);
		
		web.addJavascriptInterface(new RewardsJSInterface(getActivity()), jsInterface);
		
		// Loading the bets URL starts the chain of RewardsClient callbacks that ends in getItems.
		GetRewards(false);
		return v;
	}
	
	public class RewardsJSInterface
	{
	    Context context;

	    /** Instantiate the interface and set the context */
	    public RewardsJSInterface(Context c) {
	        context = c;
	    }

	    @JavascriptInterface 
	    public void HandleTimeout()
	    {
	    	// Bridge methods are not called on the UI thread, so the toast and the progress bar
	    	// change are posted through Statics.tryUiThread.
	    	Statics.tryUiThread(getActivity(), new Runnable(){
				public void run()
				{
					Toast.makeText(getActivity(), "Item Request Timedout...", Toast.LENGTH_SHORT).show();
					pb.setVisibility(View.INVISIBLE);
				}
	    	});
	    }
	    
	    
		@JavascriptInterface
		public boolean checkTrade(String html)
		{
			Statics.LogI("Check Trade");
			// Returns true and navigates only when the #queue element contains a .button; its href
			// is loaded and found is set to stop the poll.
			Element queue = Jsoup.parse(html).select("#queue").first();
			if(queue==null)
			{
				Statics.LogI("No Queue");
			}else if(queue.select(".button").size()>0)
			{
				Statics.LogI("Button Exists");
				goTo(queue.select(".button").first().attr("href"));
				found = true;
				return true;
			}
			
			return false;
		}
	    
	    @JavascriptInterface
	    public void reloadItems(String html)
	    {
	    	Statics.LogI("Reload Items");
	    	// Won items are .item elements under .full outside #freeze, and requested ones are
	    	// those inside #freeze; grid positions follow this document order.
	    	Document doc = Jsoup.parse(html);
	    	// filled here, handed to the grids on the UI thread
	    	final ArrayList<Item> wonItems = new ArrayList<Item>(), requestedItems = new ArrayList<Item>();
	    	Elements won = doc.select(".full:not(#freeze) .item");
	    	Elements requesting = doc.select("#freeze .item");
	    	
			for(Element item : won)
			{
				handleItem(item, wonItems);
			}
			
			for(Element item : requesting)
			{
				handleItem(item, requestedItems);
			}
			
			// Lists are built on the bridge thread, then swapped into the adapters' lists on the
			// UI thread, so the adapters never see a half-filled list.
			Statics.tryUiThread(getActivity(), new Runnable(){
				public void run()
				{
					items.clear();
					items.addAll(wonItems);
					requested.clear();
					requested.addAll(requestedItems);
					adapter.notifyDataSetChanged();
					requestedAdapter.notifyDataSetChanged();
					web.setVisibility(View.VISIBLE);
					pb.setVisibility(View.GONE);
				}
			});
	    }
	    
	    @JavascriptInterface
	    public void getItems(String html)
	    {
	    	Statics.LogI("Get Items");
	    	// Refreshes the grids first, then checks for a queue button, so a trade already queued
	    	// when the page loads is followed at once.
	    	reloadItems(html);
	    	checkTrade(html);
	    	
	    }
	    @JavascriptInterface 
	    public void goTo(final String url)
	    {
	    	Statics.LogI("Go To " +url);
	    	// loadUrl must run on the UI thread, so it is posted.
	    	Statics.tryUiThread(getActivity(), new Runnable(){
	    		public void run()
	    		{
	    			web.loadUrl(url);
	    		}
	    	});
	    }
	    
	    @JavascriptInterface public void log(String msg)
	    {
	    	Statics.LogI(msg);
	    }
	}
	
	private class RequestButtonClicked implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Statics.LogI("Request Items");
			pb.setVisibility(View.VISIBLE);
			// Clicks every .button under #main twice through jQuery, then polls the page for the
			// resulting queue button.
			web.loadUrl("javascript:  jQuery('#main').find('.button').click().click();");
			new AsyncTask<Object, Object, String>()
			{
				boolean timeout = false;
				boolean notBets = false;
				int times = 0;
				@Override
				protected String doInBackground(Object... params)
				{
					// Resets found so a match from an earlier request does not end this poll.
					found = false;
					while(!timeout && !found)
					{
						Statics.tryUiThread(getActivity(), new Runnable(){
							public void run()
							{
								// Leaving a URL containing "bets" aborts the poll; otherwise the
								// page HTML is sent to checkTrade.
								if(!web.getUrl().contains("bets"))
								{
									notBets=true;
								}else
								{
									web.loadUrl("javascript: window."+jsInterface+".checkTrade('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');");
								}
								}});
						if(notBets)
						{
							return "not right page";
						}
						try
						{
							// One check every 500 ms; once times passes 120, after about 60
							// seconds, the loop reports a timeout.
							Thread.sleep(500);
						}catch(InterruptedException e)
						{
							e.printStackTrace();
						}
						times++;
						if(times>120)
						{
							timeout = true;
						}
					}
					if(timeout)
					{
						return "timeout";
					}
					return "Good";
				}
				
				@Override
				protected void onPostExecute(String result)
				{
					pb.setVisibility(View.INVISIBLE);
					try
					{
						if(result.equals("timeout"))
						{
							Toast.makeText(getActivity(), "Timedout! Reload the rewards page and try again", Toast.LENGTH_SHORT).show();
						}else if(result.equals("not right page"))
						{
							Toast.makeText(getActivity(), "Error, wrong page for some reason. Reload the rewards page.", Toast.LENGTH_SHORT).show();
						}else
						{
							// Reached when found ends the loop.
							Toast.makeText(getActivity(), "No Error Returning", Toast.LENGTH_SHORT).show();
						}
					}catch(Exception e ){}
				}
			}.execute();
		}
	}
	
	private class RequestClicked implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			Statics.LogI("Request Clicked: " + position);
			// position indexes the same "#freeze .item" selector that reloadItems used to fill the
			// requested grid, so the tap clicks the matching page item and then sends the updated
			// HTML back.
			String js = "javascript:$('#freeze .item').eq("+position+").click(); window."+jsInterface+".reloadItems('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');";
			web.loadUrl(js);
		}
	}
	
	private class RewardClicked implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			Statics.LogI("Reward Clicked: " + position);
			// Same as the request grid, but over the won-item selector, which matches the items
			// grid.
			String js = "javascript:$('.full:not(#freeze) .item').eq("+position+").click(); window."+jsInterface+".reloadItems('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');";
			web.loadUrl(js);
			
		}
	}
	
	public void GetRewards(boolean refresh)
	{
	    web.loadUrl(Statics.betsURL);
	}
	/**
	 * Item images are cached by item name and downloaded only on a miss; a missing img or .rarity
	 * element throws.
	 */
	public void handleItem(Element item, ArrayList<Item> list)
	{
		String imgUrl = item.select("img").first().attr("src");
		
		String name = item.select("img").first().attr("alt");
		String rarity = item.select(".rarity").first().text();
		
		Bitmap itemBitmap = db.getItemImage(name);
		if(itemBitmap==null)
		{
			itemBitmap = Utils.downloadBitmap(imgUrl);
			db.addItem(name, itemBitmap);
		}
		
		list.add(new Item(
				Integer.parseInt( imgUrl.substring(imgUrl.lastIndexOf("/")+1,imgUrl.length()-4)),
				name,
				"",
				Utils.ultraTrim(rarity),
				itemBitmap));
	}
	
	public class RewardsClient extends WebViewClient
	{
		
		/**
		 * Remembers the last finished URL so scripts are injected only on arrival at "mybets" from
		 * another page, not on every reload of it.
		 */
		String previousUrl = "";
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Every navigation hides the request button until a "mybets" page finishes.
			requestButton.setVisibility(View.INVISIBLE);
			pb.setVisibility(View.VISIBLE);
		}
		
		@Override
	    public void onPageFinished(final WebView view, String url)
	    {
	    	Statics.LogI(url);
	    	// A URL containing "steamcommunity" is treated as the trade page, and the WebView
	    	// itself becomes a dialog's content.
	    	if(url.contains("steamcommunity"))
	    	{
	    		Statics.LogI("At Trade");
	    		
	    		Statics.tryUiThread(getActivity(), new Runnable(){
					public void run()
					{
						requestButton.setVisibility(View.INVISIBLE);
						pb.setVisibility(View.INVISIBLE);
						final Dialog dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
						dialog.setContentView(view);
						dialog.setTitle("Trade Offer Available");
						dialog.setCancelable(true);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
							// Detaches the WebView from the dialog so it can be reattached later,
							// then reloads the bets URL, which restarts the RewardsClient chain.
							public void onDismiss(DialogInterface d)
							{
								try
								{
									((ViewGroup)view.getParent()).removeView(view);
								}catch(Exception e){}
								web.loadUrl(Statics.betsURL);
							}
						});
						dialog.show();
					}
				});
				
				
	    	}else if(url.contains("wait"))
	    	{
	    		Statics.tryUiThread(getActivity(), new Runnable(){
					public void run()
					{
						Toast.makeText(getActivity(), "Please login to view your rewards.", Toast.LENGTH_SHORT).show();
					}
				});
	    	}
	    	else if(url.contains("mybets"))
	    	{
	    		requestButton.setVisibility(View.VISIBLE);
				if(!previousUrl.contains("mybets"))
				{
					String js = String.format("javascript: $(document)."+
									"ready(function(){window.%s.getItems"+
									"('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');});",
									jsInterface);
					web.loadUrl(js);
				}
	    	}else
	    	{
	    		// Any other page is shown as is, and the spinner is removed.
	    		view.setVisibility(View.VISIBLE);
	    		pb.setVisibility(View.GONE);
	    	}
	    	previousUrl = url;
	    }
	}
	@Override
	public void onDestroy()
	{
		// Releases the WebView built in onCreateView before the fragment goes.
		web.destroy();
		super.onDestroy();
	}
}
