/*
 * Parses an RSS feed with SAX into playlist items, plus the feed's own description and image URL.
 * startDocument resets the flags and the shared StringBuilder. startElement raises a flag for the
 * open element and clears the buffer. characters appends text to the buffer or sets pubDate and
 * duration directly. endElement copies the trimmed buffer into the current item or the feed
 * fields. Parsing stops by throwing SAXTerminatorException once the item limit is passed, and
 * getParsedData is read afterwards.
 */
package msa.apps.podcastplayer.playlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import msa.apps.podcastplayer.category.PlaySourceType;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PodcastPlaylistItemSAXParser extends DefaultHandler {

	/**
	 * Each flag is set when its element opens and cleared when it closes; characters and
	 * endElement decide where text goes from these, and _inItem can be true together with one
	 * field flag.
	 */
	protected boolean _inItem = false;
	protected boolean _inTitle = false;
	protected boolean _inDescription= false;
	protected boolean _inPubDate = false;
	protected boolean _inGUID = false;
	protected boolean _inDuration = false;
	protected boolean _inImage = false;
	protected boolean _inImageUrl = false;
	protected boolean _inLink = false;
	
	protected String rssDescription;
	protected String rssImgUrl = null;
	
	/**
	 * Shared text buffer, cleared when title, description, guid, url or link opens; it is null
	 * after endDocument.
	 */
	protected StringBuilder sb;
	/**
	 * Item being built between an item's start and end tags.
	 */
	protected PodcastPlaylistItem playItem;
	
	protected final ArrayList<PodcastPlaylistItem> playList = new ArrayList<PodcastPlaylistItem> ();  
	
	/**
	 * Thrown to stop parsing once more items than the limit have been seen; count holds parseCount
	 * at that moment, so with numbers = 10 it is thrown on the 11th item with count 11.
	 */
	public class SAXTerminatorException extends SAXException {
		
		private static final long serialVersionUID = 1L;

		private int count;
		public SAXTerminatorException (int count) {
			this.count = count;
		}
		public int getCount() {
			return this.count;
		}
	}
	
	
	/**
	 * Works on the live list and returns it, not a copy: items with a null or empty GUID are
	 * removed and the rest reversed, so A, B (no GUID), C gives [C, A]; a second call reverses it
	 * back.
	 */
	public ArrayList<PodcastPlaylistItem> getParsedData() {
		ArrayList<PodcastPlaylistItem> list = null;
		if (this.playList != null) {
		
			Iterator<PodcastPlaylistItem> iter = playList.iterator();
			if (iter != null) {
				// remove any items that have no GUID
				try {
					while (iter.hasNext()) {
						PodcastPlaylistItem item = iter.next();
						String guid = item.getGUID();
						if (guid == null || guid.length() == 0) {
							try {
								iter.remove();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Collections.reverse(playList);
		        list = playList;
			}
		}

		return list;
	}
	
	
	public  String getRSSDescription() {
		return rssDescription;
	}
	public  String getRssImageUrl() {
		return rssImgUrl;
	}
	
    /**
     * numbers is the item limit, where zero or less means no limit; parseCount counts item
     * elements seen so far.
     */
    protected int start;
    protected int numbers;
    protected PlaySourceType sourceType;
    protected int parseCount;

    
    public PodcastPlaylistItemSAXParser (int start, int numbers, PlaySourceType sourceType) {
    	this.start = start;
    	this.numbers = numbers;
    	this.sourceType = sourceType;
    }    
	
    /**
     * Resetting all state here lets one handler instance parse several documents.
     */
    @Override 
    public void startDocument () throws SAXException {
    	this._inItem = false;
    	this._inTitle = false;
    	this._inDescription = false;
    	this._inPubDate = false;
    	this._inGUID = false;
    	this._inDuration = false;
    	this._inImage = false;
    	this._inImageUrl = false;
    	this._inLink = false;
    	
    	this.playList.clear();
    	
    	rssImgUrl = null;
    	
    	sb = new StringBuilder(); 
    	parseCount = 0;
    }

	@Override
    public void endDocument () throws SAXException {
    	sb = null;
    }
    
    @Override
    public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    	
    	// The count is raised before the limit check, so the item past the limit is never created.
    	if (localName.equals("item")) {
    		++ parseCount;
    		if (numbers > 0 && parseCount > numbers) {
    			throw new SAXTerminatorException(parseCount);
    		}
    		
    		this._inItem = true;
    		
    		playItem = new PodcastPlaylistItem();
    		playItem.setRead(false);  // new item - not yet read
    		
    	} else if (localName.equals("title")) {
    		this._inTitle = true;
			sb.setLength(0);

    	} else if (localName.equals("description")) {
    		this._inDescription = true;
			sb.setLength(0);

    	} else if (localName.equals("pubDate")) {
    		// No buffer reset, since pubDate text is set directly in characters.
    		this._inPubDate = true;

    	} else if (localName.equals("guid")) {
    		this._inGUID = true;
			sb.setLength(0);

    	} else if (localName.equals("duration")) {
    		this._inDuration = true;
    		
    	} else if (localName.equals("enclosure")) {
    		// the enclosure url serves as the GUID
    		playItem.setGUID(atts.getValue("url"));   		
    		// A missing type attribute gives null, which maps to UNKNOW.
    		String typeString = atts.getValue("type");
    		playItem.setRSSItemType(RSSItemType.getRSSItemTypeFromString(typeString));
    		
    	} else if (localName.equals("image")) {
    		this._inImage = true;
    	} else if (localName.equals("url")) {
    		// The url flag is also set inside items, but characters only buffers url text outside
    		// an item.
    		this._inImageUrl = true;
			sb.setLength(0);
    		
    	} else if (localName.equals("link")) {
    		this._inLink = true;
			sb.setLength(0);
    	}
    }
    
    @Override
    public void endElement (String namespaceURI, String localName, String qName) throws SAXException {
    	if (_inItem) {
        	if (localName.equals("item")) {
        		this._inItem = false;
        		
        		// for news feeds fall back to the link when the GUID is not a URL
        		try {
        			// For news feeds a GUID without "http", such as "12345", is replaced by the
        			// item's link; a null GUID throws here, is printed, and the item is still
        			// added.
        			if (sourceType == PlaySourceType.NEWS) {
        				if (!playItem.getGUID().contains("http")) {
        					playItem.setGUID(playItem.getLink());
        				}
        			}
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		}
        		
        		// add to our local list
        		playList.add(playItem);
        		
        	} else if (localName.equals("title")) {
        		this._inTitle = false;
            	playItem.setTitle(sb.toString().trim());
            	
        	} else if (localName.equals("description")) {
        		this._inDescription = false;
            	playItem.setDescription(sb.toString().trim());
            	
        	} else if (localName.equals("pubDate")) {
        		this._inPubDate = false;
        		
        	} else if (localName.equals("guid")) {
        		this._inGUID = false;
        		
        		// For other sources the guid element is ignored and the enclosure URL stays the
        		// GUID; for news it overwrites it.
        		if (sourceType == PlaySourceType.NEWS) {
        			playItem.setGUID(sb.toString().trim());
        		}
        		
        	} else if (localName.equals("duration")) {
        		this._inDuration = false;
        		
            } else if (localName.equals("link")) {
        		this._inLink = false;
        		playItem.setLink(sb.toString().trim());
        	}
    		
    	} else {
    		// feed description, not in an <item> tag
    		if (localName.equals("description")) {
    			this._inDescription = false;
            	rssDescription = sb.toString().trim();
            	
            } else if (_inImage) {
            	if (localName.equals("url")) {
            		this._inImage = false;
            		this._inImageUrl = false;
               	 	rssImgUrl = sb.toString().trim(); 
               	 	
            	}
    		}
    	}
    }
    
    @Override
    public void characters(char ch[], int start, int length) {
        if (this._inItem) {
        	// Text that builds up in sb keeps each chunk whole and is trimmed when it ends.
        	String raw =  (new String(ch)).substring(start, start + length);
        	String chars = raw.trim();
        	
            if (_inTitle) {
            	sb.append(raw);
            		
            } else if (_inDescription) {
            	sb.append(raw);

            } else if (_inPubDate) {
            	this.playItem.setPubDate(chars);
            
            } else if (_inGUID) {
            	sb.append(raw);
            	
            } else if (_inDuration) {
            	this.playItem.setDuration(chars);
            	
            } else if (_inLink) {
            	sb.append(raw);
            }
            
        } else {
        	// outside an item, collect the feed description and image url
        	if (_inDescription) {
        		// Not trimmed here; the whole description is trimmed when its element closes.
        		String chars =  (new String(ch)).substring(start, start + length);
        		sb.append(chars);
        		
        	} else if (_inImageUrl) {
        		String chars =  new String(ch).substring(start, start + length);
        		sb.append(chars);
        	} 
        }
    }
  }
