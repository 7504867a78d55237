/*
 * Runs a sign-in flow inside an embedded WebView. On creation, a background task fetches the main
 * page with Jsoup, takes the href of the #login element and loads it into the WebView. LoginClient
 * hides the WebView while pages on the site's own domain load. When such a page finishes, it
 * either reloads the login URL after an error parameter, or saves the cookie string to the
 * "D2LCookies" preferences and returns to the matches list or the account page. The "From Account"
 * argument chooses between those two destinations, both here and on failure.
 */
package com.sollevik.d2l;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LoginFragment extends Fragment
{
	LoginFragment self;
	
	WebView web;
	WebSettings webSet;
	ProgressBar pb;
	
	SharedPreferences accountCookies;
	
	EditText usernameET;
	EditText passwordET;
	
	boolean fromAccountPage=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		self=this;
		View v=inflater.inflate(R.layout.fragment_login, container, false);
		
		// getArguments() must return a Bundle; a fragment created without arguments throws here.
		fromAccountPage=getArguments().getBoolean("From Account",false);

		pb=(ProgressBar)v.findViewById(R.id.progressBar1);
		
		// The WebView is built in code rather than taken from the layout, then added to the
		// FrameLayout fl below.
		web=new WebView(getActivity());
		web.setVisibility(View.VISIBLE);
		webSet=web.getSettings();
		webSet.setJavaScriptEnabled(true);
		web.setWebViewClient(new LoginClient());
		pb.setVisibility(View.VISIBLE);
		// The task starts before the WebView is added to the layout. This is safe because
		// onPostExecute runs on the UI thread only after onCreateView has returned.
		new StartLogin().execute();
		
		FrameLayout fl=(FrameLayout)v.findViewById(R.id.fl);
		fl.addView(web);
		web.requestFocus(View.FOCUS_DOWN);
		// Requesting focus on touch lets fields in the loaded page take keyboard focus. Returning
		// false leaves the touch for the WebView to handle as usual.
		web.setOnTouchListener(new OnTouchListener() 
		{
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
	            switch (event.getAction()) 
	            {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_UP:
	                if (!v.hasFocus()) 
	                {
	                    v.requestFocus();
	                }
	                break;
	            }
	            return false;
	        }
	    });
		
		return v;
	}
	
	public class StartLogin extends AsyncTask<Object, Object, String>
	{
		@Override
		protected String doInBackground(Object... params)
		{
			String signIn="";
			try
			{
				Document doc=Jsoup.connect(Statics.mainURL).get();
				signIn=doc.select("#login").first().attr("href");

			} 
			catch (Exception e)
			{
				e.printStackTrace();
				// "BAD" is the failure sentinel for any exception, including a page with no #login
				// element, where first() yields null and attr throws.
				signIn="BAD";
			}
			return signIn;
		}
		
		protected void onPostExecute(String url)
		{
			pb.setVisibility(View.GONE);
			if(url.equals("BAD"))
			{
				Toast.makeText(getActivity(), "Bad request. Please try again", Toast.LENGTH_SHORT).show();
				if(!fromAccountPage)
					goBackToMatches();
				else
					goBackToAccountPage();
			}
			else
			{
				web.loadUrl(url);
			}
		}
	}
	
	public void goBackToMatches()
	{
		// Relies on a fragment already tagged "Matches". This one is only hidden, whereas
		// goBackToAccountPage removes it.
		MatchesFragment matches=(MatchesFragment)getFragmentManager().findFragmentByTag("Matches");
		FragmentTransaction transaction=getFragmentManager().beginTransaction();
		transaction.hide(this);
		if(matches.isAdded())
			transaction.show(matches);
		else
			transaction.add(R.id.container, matches,"Matches");
		transaction.commit();
	}
	
	public void goBackToAccountPage()
	{
		Statics.LogI("Back to acc");
		AccountFragment acc=(AccountFragment)getFragmentManager().findFragmentByTag("Account");
		FragmentTransaction transaction=getFragmentManager().beginTransaction();
		// Removes this fragment, hides Matches and shows or adds Account. commit only schedules
		// the transaction, so reload runs before it is applied.
		transaction.remove(this);
		transaction.hide(getFragmentManager().findFragmentByTag("Matches"));
		if(acc.isAdded())
			transaction.show(acc);
		else
			transaction.add(R.id.container, acc,"Account");
		transaction.commit();
		acc.reload();
	}
	
	public class LoginClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pb.setVisibility(View.VISIBLE);
			// Pages on the site's own domain are kept invisible, so the user sees only the
			// external sign-in pages.
			if(url.contains("http://dota2lounge.com"))
			{
				view.setVisibility(View.INVISIBLE);
			}
			else
				view.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			pb.setVisibility(View.GONE);

			CookieManager cookManager=CookieManager.getInstance();
			// The cookies are read for every finished page, but they are stored only on the
			// success path below.
			String cookies=cookManager.getCookie(url);
			
			if(url.contains("http://dota2lounge.com/"))
			{
				web.setVisibility(View.GONE);
				if(url.contains("openid.error="))
				{
					// The message is the text after "openid.error=" (13 characters), with + and _
					// turned into spaces. For example, "openid.error=bad_login" shows "bad login".
					// The login page is then loaded again.
					Toast.makeText(getActivity(), "Error logging in: "+url.substring(url.indexOf("openid.error=")+13).replace("+", " ").replace("_", " "), Toast.LENGTH_SHORT).show();
					web.loadUrl(Statics.loginURL);
				}
				else
				{
					Statics.LogI(getActivity());
					// If the fragment is detached, getActivity() is null; the cookies are then not
					// saved and no navigation happens.
					if(getActivity()!=null)
					{
						SharedPreferences prefs=getActivity().getSharedPreferences("D2LCookies", Context.MODE_PRIVATE);
						Editor edit=prefs.edit();
						edit.putString("cookies", cookies);
						edit.commit();
						// The WebView is destroyed before leaving, so it must not be used after
						// this point.
						view.destroy();
						if(!fromAccountPage)
							goBackToMatches();
						else
							goBackToAccountPage();
					}
				}
			}
		}
	}
}
