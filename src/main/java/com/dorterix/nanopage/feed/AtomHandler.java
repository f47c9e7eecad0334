package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AtomHandler implements IFeedHandler{

	private StringBuilder builder;
	private FeedPage feedPage; // feedPage being populated
	private FeedItem currentMessage; // current message being populated

	static final String ENTRY = "entry";
	static final String TITLE = "title";
	static final String LINK = "link";
	static final String ATTR_ORIGINAL_ID="original-id";
	static final String SUMMARY="summary";
	static final String CONTENT="content";
	static final String UPDATED_DATE="updated";
	static final String ID="id";

	private static final String LOG_TAG = "AtomHandler";

	public AtomHandler(FeedPage p) {
		this.feedPage = p;
		builder = new StringBuilder();
	}
	/**
	 * This method will be called every time a start of an element is
	 * recognized (i.e. <entry>) and it initializes the corresponding
	 * object depending on its type (entry, link).
	 */
	public void startElement(String uri, String localName,
			String name, Attributes attributes) throws SAXException {

		if (localName.equalsIgnoreCase(ENTRY)) {

			currentMessage = new FeedItem();

		}
		if(localName.equals("link")&&currentMessage!=null){
			String rel=attributes.getValue("rel");
			if(rel!=null){
				if(rel.equals("alternate")){
					if(currentMessage.getUrl()==null){
						currentMessage.setUrl(attributes.getValue("href"));
					}
				}
			}
		}

	} 
	/**
	 * This callback method is used by the parser to collect the text within an
	 * element. The text in the element could be collected in several callbacks,
	 * so it is accumulated until the element ends.
	 */
	public void characters(char ch[], int start, int length) throws SAXException {

		builder.append(ch, start, length);

	} 
	/**
	 * This method is called when an end element is recognized. Depending on the
	 * element name given by 'localName' param, it assigns the text collected
	 * in the element to the corresponding field of the current message or
	 * feedPage.
	 * 
	 */
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		// inside an entry: fill the current message
		if (currentMessage!=null) {

			// tag title
			if(localName.equalsIgnoreCase(TITLE)){
				if(currentMessage.getTitle()==null){
					currentMessage.setTitle(builder.toString().trim());
				}
			}

			else if(localName.equalsIgnoreCase(SUMMARY)){
				String summary=builder.toString().trim();
				summary=summary.substring(0, summary.length()>150?150:summary.length());
				currentMessage.setSummary(summary);
			}

			// tag content
			else if(localName.equalsIgnoreCase(CONTENT)){
				String s=builder.toString();
				currentMessage.setDescription(s);
			}

			// tag updated
			else if(localName.equalsIgnoreCase(UPDATED_DATE)){
				try {
					currentMessage.setUpdateTime(Utils.parseAtomDate(builder.toString().trim()));
				} catch (Utils.DateParseError e) {
					e.printStackTrace();
				}
			}
			// tag "entry" means the end of the current message
			else if (localName.equalsIgnoreCase(ENTRY)) {
				String des=currentMessage.getDescriotion();
				if(des==null||des.length()==0){
					String sum=currentMessage.getSummary();
					if(sum==null) sum="";
					currentMessage.setDescription(sum);
				}
				this.feedPage.addSnippet(currentMessage);
				currentMessage=null;
			}

			else if(localName.equalsIgnoreCase(ID)){
				String entry=builder.toString().trim();
				if(currentMessage.getGoogleEntryID()==null) currentMessage.setGoogleEntryID(entry);
			}
		}

		// feedPage info when an element ends
		else{
			//tag title
			if(localName.equalsIgnoreCase(TITLE)){
				this.feedPage.setTitle(builder.toString().trim());
			}
		}

		this.builder.setLength(0);

	} 

	@Override
	public void startDocument() throws SAXException {

	}
	
}
