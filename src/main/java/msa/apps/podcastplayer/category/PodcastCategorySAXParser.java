/*
 * A SAX handler that builds a PodcastCategory from the category XML. Each podcastSection start tag
 * begins a new section titled by its sectionTitle attribute. Each podcastItem appends a
 * PodcastSource made from its attributes to that section. The section joins the category when its
 * end tag arrives. Text content is ignored, and getPodcastCategory is read after parsing ends.
 */
package msa.apps.podcastplayer.category;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PodcastCategorySAXParser extends DefaultHandler {
	private final PodcastCategory podcastCategory;
	private PodcastSection podcastSection;
	private String genres;
	private String network;
	private String title;
	private String short_id;
	private String xmlUrl;
	
	public PodcastCategorySAXParser() {
		podcastCategory = new PodcastCategory();
	}
	
	public PodcastCategory getPodcastCategory() {		
		return podcastCategory;
	}
	
	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		if (localName.equals("podcastSection")) {
			podcastSection = new PodcastSection();
			podcastSection.setSectionTitle(atts.getValue("sectionTitle"));
		}
		else if( localName.equals("podcastItem")) {
			genres = atts.getValue("genres");
			network = atts.getValue("network");
			title = atts.getValue("title");
			short_id = atts.getValue("short_id");
			// When short_id is absent, the value is taken from a url_id attribute instead.
			if( short_id == null) {
				short_id = atts.getValue("url_id");
			}
			xmlUrl = atts.getValue("xmlUrl");

			// An item must sit inside a podcastSection; otherwise podcastSection is still null
			// here.
			podcastSection.AddItem(new PodcastSource(genres, network, title, short_id, xmlUrl));
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("podcastSection")) {
			// Sections are added only at their end tag, so a section left unclosed never joins the
			// category.
			podcastCategory.AddSection(podcastSection);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
	}	
}
