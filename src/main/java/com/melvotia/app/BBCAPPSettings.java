/*
 * Supplies this app's about-version text and market URL from string resources to the shared
 * settings screen.
 */
package com.melvotia.app;

import msa.apps.podcastplayer.app.APPSettings;

public class BBCAPPSettings extends APPSettings {

	@Override
	public String getAboutVersion() {
		return getString(R.string.app_about_version);
	}

	@Override
	public String getMarketUrl() {
		return getString(R.string.app_market_url);
	}

}
