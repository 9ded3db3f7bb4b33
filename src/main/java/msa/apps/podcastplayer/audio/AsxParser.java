/*
 * Reads the whole ASX file as ISO-8859-1 text in the constructor and collects, with one
 * case-insensitive regex, the quoted href value of every ref tag, trimmed; getUrls returns that
 * same list.
 */
package msa.apps.podcastplayer.audio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The href of each ref element of an ASX playlist, in order. ASX names are case-insensitive and
 * the files are often not well-formed XML, so the text is scanned rather than parsed.
 */
public class AsxParser implements PlaylistParser {
	/**
	 * The lazy [^>]*? keeps each match inside one tag; the value may be in single or double quotes
	 * but can contain neither, so <REF HREF = ' a '> yields a after the trim.
	 */
	private static final Pattern REF = Pattern.compile("<ref\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"']",
			Pattern.CASE_INSENSITIVE);
	private final List<String> urls = new ArrayList<String>();

	public AsxParser(File file) throws IOException {
		// ISO-8859-1 maps every byte to one char, so decoding never fails on any byte sequence.
		Matcher m = REF.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
		while (m.find()) {
			urls.add(m.group(1).trim());
		}
	}

	@Override
	public List<String> getUrls() {
		return urls;
	}
}
