/*
 * Loads unsubscribe-detection rules from an XML document and keeps them in static fields shared by
 * every instance. fetchRules sets the order: it needs a connected network, takes the XML from the
 * set URL or falls back to a bundled asset, parses the root element's children into strings and
 * lists, and then postProcess turns the search patterns into full regexes. Callers set the URL and
 * callback first, then read the rules through the getters.
 */
package com.priveDex.content.objects;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priveDex.CallBack;
import com.priveDex.MailAnalyzer;
import com.priveDex.UnlistrApp;
import com.priveDex.content.XMLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DetectionRules  {
	// xml node keys
    static final String KEY_ROOT = "RegexDictionarySettings"; // parent node
    static final String KEY_VERSION = "Version";
    static final String KEY_STRING = "String";
    static final String KEY_SUBJECT_FILTERS = "SubjectFilters";
    static final String KEY_UNSUB_TEXT_RESULTS_PATTERNS = "UnsubTextResultsPatterns";
    static final String KEY_SUBMIT_BUTTON_VALUE_PATTERNS = "SubmitButtonValuePatterns";
    static final String KEY_MAILTO = "Mailto";
    static final String KEY_MAILTO_PARAMETERS = "MailtoParameters";
    static final String KEY_LINK_TAGGED = "LinkTagged";
    static final String KEY_AHREF = "AHref";
    static final String KEY_LINK = "Link";
    static final String KEY_LINK_CONTENT = "LinkContent";
    static final String KEY_SEARCH_LINK_PATTERNS = "SearchLinkPatterns";
    static final String KEY_MAILTO_BODY_PATTERNS = "MailtoBodyPatterns";
    static final String KEY_MAILTO_LINK_CONTENT = "MailtoBodyPatternsLinkContent";
    static final String KEY_REPLY_SUBJECT_PATTERNS = "ReplySubject";
	private static final String TEXT_PATTERN = "#text";
	static final String linkTemplateRegExp = "<hyperlink>";
	static final String ahrefTemplateRegExp = "\\{Template\\}";
	static final String ahrefTemplateValueRegExp = "\\{([^}]*)\\}";
	static final String KEY_SEARCH_PATTERNS = "SearchPatterns";
	static final String KEY_SUBJECT = "subject";
	static final String KEY_MESSAGE = "message";
    
    
    /**
     * Reply rule read from a ReplySubject child: text holds the subject or message attribute
     * value, isSubject tells which one was found, and the child's text becomes the pattern.
     */
    public class ReplySubjectPattern {
    	private Pattern pattern;
    	public boolean isSubject;
    	public String text;
    	
    	/**
    	 * Compiled case-insensitive, so a rule matches whatever the letter case in the mail.
    	 */
    	public void setPattern(String pattern) {
    		this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    	}
    	
    	public Pattern getPattern() {
    		return pattern;
    	}
    }

    /**
     * Per instance, unlike the rule fields, so a new instance fetches and parses again even when
     * another instance already has.
     */
    private boolean mHasData;
    
    //Holds all necessary rulesList
	private static String mVersion;
    private static List<String> mSubjectFilters;
    private static List<String> mUnsubTextResultsPatterns;
    private static List<String> mSubmitButtonValuePatterns;
    private static String mMailto;
    private static String mMailtoParameters;
    private static String mLinkTagged;
    private static String mAHref;
    private static String mLink;
    private static List<String> mSearchPatterns;
    private static List<String> mLinkContent;
    private static List<String> mSearchLinkPatterns;
    private static List<String> mMailtoBodyPatterns;
    private static List<String> mMailtoLinkContentPatterns;
    /**
     * Raw XML text that parseRules reads, filled by getXMLFromUrl from the URL or the asset.
     */
    private static String mXML;
    private static String mUrl;
    private static List<ReplySubjectPattern> mSubjectReplyPatterns;
    //callback for xml load 
    private CallBack mCallBack;
	
	/**
	 * Replaces the shared static lists with empty ones, so creating an instance discards rules
	 * parsed by any earlier instance.
	 */
	public DetectionRules() {
		initLists();
	}
	
	private void initLists() {
		mSubjectFilters = new ArrayList<String>();
		mUnsubTextResultsPatterns = new ArrayList<String>();
		mSubmitButtonValuePatterns = new ArrayList<String>();
		mSearchPatterns = new ArrayList<String>();
		mLinkContent = new ArrayList<String>();
		mSearchLinkPatterns = new ArrayList<String>();
		mMailtoBodyPatterns = new ArrayList<String>();
		mMailtoLinkContentPatterns = new ArrayList<String>();
	}
	//check for internet connection avaliable
	private  boolean isNetworkAvailable() {
		// True only when an active network exists and reports itself connected; fetchRules uses it
		// to refuse work offline.
		ConnectivityManager cm = 
			        (ConnectivityManager) UnlistrApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			  
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if(activeNetwork == null || !activeNetwork.isConnected()){
				return false;
			}
			return true;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	//setting callback after xml loaded and finished parsing
	public void setCallBack(CallBack cback) {
		mCallBack = cback;
	}
	//Fetches the regular expression rulesList.
	//getting remote location data on XML Raw String format
	private void getXMLFromUrl() {
		ConnectivityManager cm = 
		        (ConnectivityManager) UnlistrApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		  
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if(activeNetwork == null || !activeNetwork.isConnected()){
			return ;
		}
		//if connection engaged tries to reach XML at remote location
		XMLParser parser = new XMLParser();
		// A failure here is swallowed and leaves mXML unchanged, so the asset fallback below
		// decides the outcome.
		try {
			mXML = parser.getXmlFromUrl(mUrl); // getting XML from URL
		}
		catch (Exception e){}
		
		//if connection failed(network problem, connection refused or timeout) parser recieves local XML File for patterns extraction
		if(mXML == null) {
			// Runs only when mXML is still null after the remote attempt; the asset's bytes are
			// decoded with the platform default charset.
			try (InputStream is = UnlistrApp.getContext().getAssets().open("RegexSettings.xml")) {
				int length = is.available();
	            byte[] data = new byte[length];
	            is.read(data);
	            mXML = new String(data);
	        }catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	//extracting children of xml nodes We using this method for children extraction
	private void extractChildrenToList(Node node, List<String> list) {
		// Skips text nodes, which hold the whitespace between child elements, and appends the text
		// content of every other child in document order without clearing the list first.
		NodeList nodeList = node.getChildNodes();
		for ( int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			if (n.getNodeType() != Node.TEXT_NODE) {
				list.add(n.getTextContent());
			}
		}
	}

	private void processReplySubjectRules(Node node) {
		// Makes a fresh list each time, unlike extractChildrenToList, so a second ReplySubject
		// node replaces the first one's rules.
		mSubjectReplyPatterns = new ArrayList<ReplySubjectPattern>();
		NodeList nodeList = node.getChildNodes();
		for(int i = 0 ; i < nodeList.getLength(); i++) {
			ReplySubjectPattern pattern = new ReplySubjectPattern();
			Node n = nodeList.item(i);
			if(!n.getNodeName().equals(TEXT_PATTERN)){
				NamedNodeMap attributes = n.getAttributes();
				if(attributes.getNamedItem(KEY_SUBJECT) != null ) {
					pattern.isSubject = true;
					pattern.text = attributes.getNamedItem(KEY_SUBJECT).getNodeValue();
					pattern.setPattern(n.getTextContent());
					
				}
				// Checked after subject, so a child that carries both attributes becomes a message
				// rule; a child with neither attribute is still added, with no pattern and
				// isSubject false.
				if(attributes.getNamedItem(KEY_MESSAGE) != null ) {
					pattern.isSubject = false;
					pattern.text = attributes.getNamedItem(KEY_MESSAGE).getNodeValue();
					pattern.setPattern(n.getTextContent());
				}
				mSubjectReplyPatterns.add(pattern);
			}
		}
	}
	//basic pattern parsing algorithm, used for extraction of main nodes
	public void parseRules(String xml){
		// Only the first RegexDictionarySettings element is read, and only its direct children,
		// each matched by node name.
		XMLParser parser = new XMLParser();
		NodeList rulesList = parser.getDomElement(xml) // getting DOM element
				.getElementsByTagName(KEY_ROOT).item(0).getChildNodes();
		// Single-value keys overwrite their field, but list keys append, so parsing twice on one
		// instance duplicates list entries.
		for (int i=0; i<rulesList.getLength();i++){
			Node n = rulesList.item(i);
			String name = rulesList.item(i).getNodeName();
			if (name.equals(KEY_VERSION)){
				mVersion=n.getTextContent();
			}
			if (name.equals(KEY_SUBJECT_FILTERS)){
				extractChildrenToList(n,mSubjectFilters);
			}
			if(name.equals(KEY_UNSUB_TEXT_RESULTS_PATTERNS)){
				extractChildrenToList(n,mUnsubTextResultsPatterns);
			}
			if(name.equals(KEY_SUBMIT_BUTTON_VALUE_PATTERNS)){
				extractChildrenToList(n,mSubmitButtonValuePatterns);
			}
			if(name.equals(KEY_MAILTO)){
				mMailto = n.getTextContent();
			}
			if(name.equals(KEY_MAILTO_PARAMETERS)){
				mMailtoParameters = n.getTextContent();
			}
			if(name.equals(KEY_LINK_TAGGED)){
				mLinkTagged = n.getTextContent();
			}
			if(name.equals(KEY_AHREF)){
				mAHref = n.getTextContent();
			}
			if(name.equals(KEY_LINK)){
				mLink = n.getTextContent();
			}
			if(name.equals(KEY_SEARCH_PATTERNS)){
				extractChildrenToList(n,mSearchPatterns);
			}
			if(name.equals(KEY_LINK_CONTENT)){
				extractChildrenToList(n,mLinkContent);
			}
			if(name.equals(KEY_SEARCH_LINK_PATTERNS)){
				extractChildrenToList(n,mSearchLinkPatterns);
			}
			if(name.equals(KEY_MAILTO_BODY_PATTERNS)){
				extractChildrenToList(n,mMailtoBodyPatterns);
			}
			if(name.equals(KEY_MAILTO_LINK_CONTENT)){
				extractChildrenToList(n,mMailtoLinkContentPatterns);
			}
			if(name.equals(KEY_REPLY_SUBJECT_PATTERNS)) {
				processReplySubjectRules(n);
			}
		}
	}
	
	
	//pre processing of parsed document
	void postProcess() {
		//strips the named group markers from the regexes
		mMailto = mMailto.replace("?<email>", "");
    	// Removing only the ?<name> text turns a named group such as (?<email>x) into the plain
    	// capturing group (x), so the group numbers stay the same.
    	mMailto = mMailto.replace("?<params>", "");
    	mMailtoParameters = mMailtoParameters.replace("?<name>", "");
    	mMailtoParameters = mMailtoParameters.replace("?<value>", "");
    	mLinkTagged = mLinkTagged.replace("?<address>", "");
    	mLinkTagged = mLinkTagged.replace("?<protocol>", "");
    	mAHref = mAHref.replace("?<address>", "");
    	mAHref = mAHref.replace("?<protocol>", "");
    	mAHref = mAHref.replace("?<params>", "");
    	mAHref = mAHref.replace("?<email>", "");
    	mLink = mLink.replace("?<address>", "");
    	mLink = mLink.replace("?<protocol>", "");
    	//replaces the AHref pattern extracted from XML with a fixed one
    	mAHref = "<a[^>]*href\\s*=\\s*['\"](((http|https)://[^'^\"]+)|mailto:([^\\?^>^,]+)\\??([^>]+)?)['\"][^>]*>{Template}</a>";
    	// Must come after mLink, mMailto and mAHref are final, because expansion copies their
    	// current text into each pattern: search patterns take the link regex and mailto body
    	// patterns take the mailto regex.
    	searchersProcessor(mSearchPatterns, mLink);
    	searchersProcessor(mMailtoBodyPatterns, mMailto);
	}
	
	/**
	 * Rewrites each pattern in place. When the <hyperlink> marker is present, the linkType regex
	 * replaces every occurrence of it. Otherwise the first {...} value fills the {Template} slot
	 * of the anchor regex, every {...} in the pattern is replaced by that anchor, and then all
	 * braces are dropped.
	 */
	void searchersProcessor(List<String> patterns, String linkType) {
		for(int i = 0 ; i < patterns.size(); i++) {
			String expression = patterns.get(i);
			String expandedPattern = null;
			if(MailAnalyzer.isMatchPattern(linkTemplateRegExp,expression)) {
				//link
				expandedPattern = expression.replaceAll(linkTemplateRegExp, Matcher.quoteReplacement(linkType));
			} else {
				//ahref
				List<MatchResult> matches = MailAnalyzer.matchPattern(ahrefTemplateValueRegExp, expression);
				// With no {...} value, continue skips the set below and the entry stays as it was.
				if(matches.size() <= 0)
					continue;
				MatchResult match = matches.get(0);
				String ahref = String.valueOf(mAHref);
				// match.group() keeps the braces: for "click {unsubscribe} here" the anchor ends
				// in >{unsubscribe}</a>, and the brace strip below later leaves >unsubscribe</a>.
				ahref = ahref.replaceAll(ahrefTemplateRegExp, Matcher.quoteReplacement(match.group()));
				// Quotes backslashes and dollar signs, because the next replaceAll reads ahref as a
				// replacement string, where they would escape a character or name a group.
				ahref = Matcher.quoteReplacement(ahref);
				expandedPattern = expression.replaceAll(ahrefTemplateValueRegExp, ahref);
				// Removes every brace left in the pattern; the fixed anchor regex has none of its
				// own, so only the inserted value's braces go.
				expandedPattern = expandedPattern.replaceAll("\\{|\\}", "");
			}
			patterns.set(i, expandedPattern);
		}
	}
	
	//main rule extraction
	public void fetchRules() throws Exception {
		//checking network connection, if unavaliable exception will be thrown
		if(!isNetworkAvailable()) {
			// Thrown even when rules are already loaded, so every call must be ready to handle
			// being offline.
			throw new Exception("no internet connection");
		}
		Date d = new Date();
    	// Once this instance has rules, only the callback runs, with 0 and null, and nothing is
    	// fetched.
    	if (mHasData) {
    		if (mCallBack != null)
				mCallBack.call(0, null);
    	}
    	else {
    		// parseRules needs mXML, and postProcess needs the single-value fields that parseRules
    		// sets.
    		getXMLFromUrl();
    		parseRules(mXML);
    		postProcess();
    		mHasData=true;
    		if (mCallBack != null)
				mCallBack.call(0, null);
			
			// Stores the load time in milliseconds; the callback has already run by this point.
			UnlistrApp.fetchRules = new Date().getTime() - d.getTime();
		}
	}
	
	//getters 
	public String getLink() {
		return mLink;
	}
	
	public String getLinkTagged() {
		return mLinkTagged;
	}
	
	/**
	 * The list getters return the shared static lists themselves, so a caller's changes are seen
	 * through every instance.
	 */
	public List<String> getLinkContent(){
		return mLinkContent;
	}
	
	
	public List<String> getSearchLinkPatterns() {
	     return mSearchLinkPatterns;
	}

	public  List<String> getSubjectFilters() {
	     return mSubjectFilters;
	}
	
	public  List<String> getUnsubscribeResultPatterns() {
	     return mUnsubTextResultsPatterns;
	}

	public String getMailTo() {
		return mMailto;
	}
	
	public String getMailToParameters() {
		return mMailtoParameters;
	}
	
	public List<String> getSearchPatterns()
	{
		return mSearchPatterns;
	}

	public List<String> getMailtoBodyPatterns() {
		return mMailtoBodyPatterns;
	}
	

	public List<String> getMailtoLinkContentPatterns() {
		return mMailtoLinkContentPatterns;
	}
	
	/**
	 * Null until a ReplySubject node has been parsed, because only processReplySubjectRules
	 * creates this list.
	 */
	public List<ReplySubjectPattern> getReplyPatterns () {
		return mSubjectReplyPatterns;
	}

}
