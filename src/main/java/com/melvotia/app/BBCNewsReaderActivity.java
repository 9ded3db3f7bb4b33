/*
 * Cuts the story body out of a fetched article page and wraps it in a fixed HTML page with its own
 * CSS. The CSS hides sharing, comment and related-story blocks and sets text sizes. Two page
 * layouts are recognised, each by its own start and end markers. If neither start marker is found,
 * the page is returned unchanged.
 */
package com.melvotia.app;

import msa.apps.podcastplayer.app.NewsReaderActivity;

public class BBCNewsReaderActivity extends NewsReaderActivity {
	/**
	 * Used as a String.format pattern, so literal percent signs are written as %% and the single
	 * %s receives the extracted story fragment.
	 */
	private static final String HTML_FORMAT="<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\">"+
		"<html>"+
		"<head>"+
			"<title></title>"+
			"<style type=\"text/css\">"+
			  "body {color:#000; margin:6; font-size:12pt; width: 99%%;}"+
			  ".share-help {display:none;}.story-header {display:none;}.story-feature.related.narrow {display:none;}"+
			  ".story-feature {display:none;}.warning p {display:none;}.embedded-hyper {display:none;}"+
			  ".introduction {font-weight:bold;}.story-feature.narrow {display:none;}.caption {font-size: 11pt; color: rgb(102, 102, 102);}"+
			  ".pull-out {display:none;}.comment-introduction {display:none;}#comment-form {display:none;}"+
			  ".share-tools-sidebar {display:none;}.dna-comments_module {display:none;}#also-related-links {display:none;}.share-tools-footer {display:none;}"+
			  "a {color:blue}"+
			  "p {margin: 0; padding: 0 0 1em 0;}"+
			  ".teaser {font-size: 12pt}"+
			  "#storytext .bucketwrap {font-size: 11pt; color: rgb(102, 102, 102);}"+
			  "#storytext .dateblock {font-size: 11pt; color: rgb(102, 102, 102);}"+ 
			  "#story-icon {width: 100px; float:left; margin-left: 6pt; margin-right: 6pt; margin-bottom: 3pt;}"+
			  ".bucketwrap.photo624 img {vertical-align: middle; width: 100%%;}"+
			"</style>"+
		"</head>"+
		"<body>%s</body>"+
		"</html>";
			
	@Override
	protected String replaceCSS(String htmlText) {
		String s;
		int pos1,pos2;
		// The first layout starts at the story-body div and ends at its closing comment; the start
		// marker itself is kept in the fragment.
		pos1=htmlText.indexOf("<div class=\"story-body\">");
		if(pos1!=-1){
			pos2=htmlText.indexOf("<!-- / story-body -->",pos1);
			// Without the end marker the story runs to the end of the page.
			s=htmlText.substring(pos1, pos2!=-1?pos2:htmlText.length());
			// The fragment is passed as an argument, not as the pattern, so any % characters
			// inside the story are copied as they are.
			htmlText=String.format(HTML_FORMAT, s);
		}else{
			// The second layout starts at the storytext div and ends just before the first spacer
			// div after it.
			pos1=htmlText.indexOf("<div id=\"storytext\"");
			if(pos1!=-1){
				pos2=htmlText.indexOf("<div class=\"spacer\">",pos1);
				s=htmlText.substring(pos1, pos2!=-1?pos2:htmlText.length());
				htmlText=String.format(HTML_FORMAT, s);
			}
		}		
		// When no marker matched, this is the original page text with no CSS added.
		return htmlText;			
	}
	
}
