package msa.apps.podcastplayer.app;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.helper.SharePlaylistItemHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NewsReaderActivity extends Activity {

	protected boolean hasNoAdLicense = false;
	private static final String TAG = NewsReaderActivity.class.getName();
	private String guid = null;
	private String title = null;
	private String description = null;
	private String appName = null;
	private String appVersion = null;
	private String appMarketUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.news_reader);

		// Check for call data
		Bundle extras = getIntent().getExtras();
		// Without extras the bare news_reader layout stays up: no title, no ad and no content
		// load.
		if (extras != null) {
			// The overridden URL is kept, so both the fetch and sharing use it.
			guid = overrideURL(extras.getString("url"));
			title = extras.getString("title");
			description = extras.getString("description");
			// A missing flag reads as false, which shows ads.
			hasNoAdLicense = extras.getBoolean("hasNoAdLicense");
			appName = extras.getString("appName");
			appVersion = extras.getString("appVersion");
			appMarketUrl = extras.getString("appMarketUrl");

			// This replaces the content view set above. The title, ad and progress lookups come
			// after it, so they search the new hierarchy.
			loadLayout();
			initAdView(hasNoAdLicense);

			// Set news story title
			TextView tv = (TextView) findViewById(R.id.textView_playlist_title);
			tv.setText(title);

			new LoadNewsAsyncTask().execute(guid);

		}
	}

	/**
	 * Override to manipulate URL Default: does not override URL
	 * 
	 * @param guid
	 * @return manipulated URL
	 */
	protected String overrideURL(String guid) {
		return guid;
	}

	/**
	 * Override replace CSS for different formatting
	 * 
	 * @return string manipulated HTML file
	 */
	protected String replaceCSS(String htmlText) {
		return htmlText;
	}

	/**
	 * Navigation back button handler.
	 * 
	 * @param view
	 */
	public void onNavBackClickHandler(View view) {
		this.finish();
	}

	public void loadLayout() {

		// use the right layout
		if (hasNoAdLicense) {
			setContentView(R.layout.main_phone_no_ad);
		} else {
			setContentView(R.layout.main_phone);
		}

		LinearLayout view = (LinearLayout) findViewById(R.id.view_area);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// news_reader is inflated as a child of view_area inside the chosen layout.
		inflater.inflate(R.layout.news_reader, view);

	}

	/** Share news handler */
	public void onShareNewsClickHandler(View view) {
		try {
			new SharePlaylistItemHelper(this, title, description, appName, appVersion,
					guid, appMarketUrl, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * load main banner ad if enabled
	 * 
	 * @param hasLicense
	 */
	public void initAdView(boolean hasLicense) {
		if (!hasLicense) {

			// create the ad request and load
			AdView adView = (AdView) findViewById(R.id.adView);
			// The no-ad layout may have no adView, so the lookup can return null.
			if (adView != null) {
				adView.loadAd(new AdRequest());
			}

		}
	}
	
	
	/** Default: return null. Override to specify base URL */
	protected String getBaseURL() {
		return null;
	}

	/**
	 * Load news content activity task
	 */
	private class LoadNewsAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs the second after the
		 * first has finished.
		 */
		String htmlText = null;

		@Override
		protected Boolean doInBackground(String... url) {

			// Only an exception from the fetch or from replaceCSS marks the load as failed.
			boolean isLoaded = true;

			try {
				htmlText = doHttpGet(url[0]);
				htmlText = replaceCSS(htmlText);
			} catch (Exception ex) {
				ex.printStackTrace();
				isLoaded = false;
			}

			return isLoaded;

		}

		@Override
		protected void onPostExecute(Boolean result) {

			// hide the progress bar loading circle
			ProgressBar mProgress = (ProgressBar) findViewById(R.id.progressBar_loadnews);
			mProgress.setVisibility(View.GONE);

			// On failure only the progress bar is hidden and the WebView stays empty.
			if (result.booleanValue()) {

				// set up the webview
				WebView wv = (WebView) findViewById(R.id.webView_text);

				wv.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Delegating to the default keeps the WebView's normal link handling.
						return super.shouldOverrideUrlLoading(view, url);
					}
				});
				// the base URL resolves relative links like images and scripts
				wv.loadDataWithBaseURL(getBaseURL(), htmlText, "text/html",
						"utf-8", null);

			}

		
		}

		private String doHttpGet(String url) {
			HttpGet getRequest = null;
			try {
				 // Prepare a request object
				getRequest = new HttpGet(url); 

				// Execute the request
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// Redirects are followed, including chains that revisit a URL.
				HttpClientParams.setRedirecting(httpClient.getParams(), true);
				httpClient.getParams().setParameter(
						"http.protocol.allow-circular-redirects", true);
				HttpResponse response = httpClient.execute(getRequest);

				// Get the response entity
				HttpEntity entity = response.getEntity();

				// If response entity is not null
				if (entity != null) {

					// get entity's content and convert it to string
					return EntityUtils.toString(entity);
				}

			} catch (Exception e) {
				// Cancel request in case of an error occured
				if (getRequest != null) {
					// Aborting releases the connection; the method then returns null.
					getRequest.abort();
				}

			}
			// Reached when the response has no entity or the request failed.
			return null;
		}

	}

}
