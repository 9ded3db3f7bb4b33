/*
 * Fills in the app-specific parts of the shared podcast player activity: name, about-version text,
 * market URL, icon, storage directory name, settings screen and news reader class. On creation it
 * sets the app short name in AppSettingHelper and then runs the Vitamio library check. A license
 * counts as present if the inherited hasNoAdLicense flag is set or a particular license-server app
 * is installed. Feed URLs are taken directly from the PodcastSource.
 */
package com.melvotia.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import io.vov.vitamio.LibsChecker;

import java.util.List;

import msa.apps.podcastplayer.app.AbstractPodcastPlayerActivity;
import msa.apps.podcastplayer.category.PodcastSource;
import msa.apps.podcastplayer.helper.AppSettingHelper;

public class MelvoTiaActivity extends AbstractPodcastPlayerActivity {

	/**
	 * Category storage directory name in Android file system.
	 */	
	private final static String directoryPath = "MelvoTia/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	AppSettingHelper.setAppShortName(AppSettingHelper.AppShortName.BBC);
    	// Check the Vitamio library.
		if (!LibsChecker.checkVitamioLibs(this)){			
		}
	}

	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}

	@Override
	public String getAboutVersion() {
		return getString(R.string.app_about_version);
	}

	@Override
	public String getMarketUrl() {
		return getString(R.string.app_market_url);
	}

	/* (non-Javadoc)
	 * @see msa.apps.podcastplayer.app.AbstractPodcastPlayerActivity#getXMLurl(msa.apps.podcastplayer.category.PodcastSource)
	 */
	@Override
	public String getXMLurl(PodcastSource podSource) {
		return podSource.getXmlUrl();
	}

	/* (non-Javadoc)
	 * @see msa.apps.podcastplayer.app.AbstractPodcastPlayerActivity#hasLicense()
	 */
	@Override
	public boolean hasLicense() {
		// The installed-app scan only runs when the flag is false.
		return hasNoAdLicense || isLicenseAppExist();
	}

	public boolean isLicenseAppExist() {
		// Scans every installed application on each call and returns on the first match.
		List<ApplicationInfo> appList=getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for(ApplicationInfo app:appList){
			// className is null for apps that declare no Application class, so it is checked
			// first. Both class and package names are matched as substrings, not exactly.
			if(app.className!=null && app.className.
					contains("com.bbcpodcastplayerlicenseserver.app.license.BBCLicenserServer") &&
					app.packageName.contains("com.bbcpodcastplayerlicenseserver.app.license"))
				return true;
		}
		// Also reached when the list is empty.
		return false;
	}
	@Override
	public void onSettingButtonClickHandler(View view) {
		startActivity(new Intent(this, BBCAPPSettings.class));
	}

	@Override
	public String getDirectoryPath() {
		return directoryPath;
	}

	@Override
	public int getAppIconResId() {
		return R.drawable.bbc_logo;
	}

	@Override 
	protected Class getNewsReaderAcitivityClass(){
		return BBCNewsReaderActivity.class;
	}	
	
}
