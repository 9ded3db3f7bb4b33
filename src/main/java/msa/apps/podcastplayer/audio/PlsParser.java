/*
 * Reads each line as ISO-8859-1, trims it and, when the whole line matches a FileN= key, keeps the
 * trimmed text after the equals sign; lines such as Title1= or Length1= are skipped, and getUrls
 * returns the kept list.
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
 * The values of the FileN= entries of a PLS playlist, in order.
 */
public class PlsParser implements PlaylistParser {
	/**
	 * N is one or more digits and the key is matched without case, so FILE12= a b yields a b; the
	 * numbers play no part in ordering, only the order of lines in the file counts.
	 */
	private static final Pattern FILE_ENTRY = Pattern.compile("^File\\d+=(.*)$", Pattern.CASE_INSENSITIVE);
	private final List<String> urls = new ArrayList<String>();

	public PlsParser(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			Matcher m = FILE_ENTRY.matcher(line.trim());
			if (m.matches()) {
				urls.add(m.group(1).trim());
			}
		}
	}

	@Override
	public List<String> getUrls() {
		return urls;
	}
}
