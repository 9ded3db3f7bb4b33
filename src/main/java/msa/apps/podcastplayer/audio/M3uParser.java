/*
 * Reads the file line by line as ISO-8859-1 in the constructor, trims each line and keeps it
 * unless it is blank or starts with #, so #EXTM3U and #EXTINF lines drop out; getUrls returns the
 * kept list.
 */
package msa.apps.podcastplayer.audio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The entries of an M3U playlist: its lines that are neither empty nor comments, in order.
 */
public class M3uParser implements PlaylistParser {
	private final List<String> urls = new ArrayList<String>();

	public M3uParser(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				urls.add(line);
			}
		}
	}

	@Override
	public List<String> getUrls() {
		return urls;
	}
}
