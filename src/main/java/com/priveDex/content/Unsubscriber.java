/*
 * Runs on a background thread to unsubscribe the user from the senders in
 * ScanResultActivity.unsubscribeEmails. initUnsubscriber must run before start(). run() downloads
 * the detection rules, then for each email sends an unsubscribe message through MailSender and/or
 * fetches the unsubscribe link. A fetched page that does not already show a success text has a
 * chosen form auto-submitted in a WebView. Emails marked hasUnsubscribed are then deleted from
 * their mailbox through MailRemover, and progress and outcome reach the CallBack as integer codes.
 */
package com.priveDex.content;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;
import com.priveDex.CallBack;
import com.priveDex.MailAnalyzer;
import com.priveDex.MailRemover;
import com.priveDex.MailSender;
import com.priveDex.R;
import com.priveDex.activity.ScanResultActivity;
import com.priveDex.content.objects.DetectionRules;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.FormControl;
import net.htmlparser.jericho.FormControlType;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import org.apache.commons.lang3.StringEscapeUtils;

public class Unsubscriber extends Thread {

	/**
	 * The same list object that ScanResultActivity holds; each email's result fields are changed
	 * in place, so the activity sees the outcome.
	 */
	private List<EmailObject> mEmails;
	private Context mContext;
	/**
	 * The dedup lists: a full address or link already handled marks later emails as unsubscribed
	 * without acting again.
	 */
	private List<String> mProcessedEmails;
	private List<String> mProcessedNames;
	private List<String> mProcessedLinks;

	private CallBack mProgress;
	
	private DetectionRules mRules; 
	private UnsubscriptionStats mStats = new UnsubscriptionStats();
	
	/**
	 * Volatile because cancelTask is called from another thread while this thread polls the flag.
	 */
	private volatile boolean mThreadIsInterrupting = false;
	
	private String mContent;
	private String mBaseUrl;
	/**
	 * Volatile because the WebView callback sets it on the UI thread while injectSubmitter polls
	 * it here.
	 */
	private volatile boolean mLinkProcessed;
	private Activity mActivity;

	/**
	 * Takes the list that the static field refers to at call time, so it must be filled before
	 * this call.
	 */
	public void initUnsubscriber(
	        final Context context,
	        CallBack pProgress
          ){
		
		mContext = context;
		mEmails = ScanResultActivity.unsubscribeEmails;
		mProgress = pProgress;
		
		mProcessedEmails = new ArrayList<String>();		
		mProcessedNames = new ArrayList<String>();
		mProcessedLinks = new ArrayList<String>();
		
    }
	
    public void cancelTask() {
    	mThreadIsInterrupting = true;
    }
    
	public void run(){
		
		fetchDetectionRules();
		
	}
	
	/**
	 * startUnsubscription runs inside the same try block, so any exception during the whole run,
	 * not only the rule download, ends in code -3.
	 */
	void fetchDetectionRules(){
				
	
		mRules = new DetectionRules();
		mRules.setUrl("http://app.example/download/RegexSettings.xml");
		
		try {
		
			mRules.fetchRules();
			startUnsubscription();
		
		} catch (Exception e) {		
			mProgress.call(-3, null);
		}
		
	}
	
	void startUnsubscription(){
	    MailSender sender = new MailSender();
		for(int i=0;i<mEmails.size();i++){
			
			EmailObject email = mEmails.get(i);
		
			// An email can take both paths: an address is tried first and the link is tried as
			// well.
			if(email.result.autoUnsubscribeEmail!=null &&
		!TextUtils.isEmpty(email.result.autoUnsubscribeEmail.trim())){
		    
		    
		    // getFullEmailString is the dedup key, so each distinct unsubscribe message is sent
		    // once per run.
		    if (mProcessedEmails.contains(email.result.getFullEmailString())) {
		        email.result.hasUnsubscribed = true;
		     } else if(unsubscribeByEmail(email, sender)){
		     email.result.hasUnsubscribed = true;
		    
		     mProcessedEmails.add(email.result.getFullEmailString());
					
		     Log.i("Unsubscriber", email.result.autoUnsubscribeEmail + " AutoUnsubscribe");
		     Mint.logEvent(mContext.getString(R.string.event_unsubscription), MintLogLevel.Info, email.account.getEmailDomain(), email.fromAddress);
		     }
		     // Incremented for every email that has an address, whatever the send returned.
		     mStats.unsubscribedByEmailCount++;
			}
			
			if(email.result.autoUnsubscribeUrl!=null &&
			   !TextUtils.isEmpty(email.result.autoUnsubscribeUrl.trim())){
			if (mProcessedLinks.contains(email.result.autoUnsubscribeUrl)) {
				email.result.hasUnsubscribed = true;
			} else if(unsubscribeByLink(email)){
					email.result.hasUnsubscribed = true;
				
					mProcessedLinks.add(email.result.autoUnsubscribeUrl);
					
					Mint.logEvent(mContext.getString(R.string.event_unsubscription), MintLogLevel.Info, email.account.getEmailDomain(), email.fromAddress);
			}
			mStats.unsubscribedByLinkCount++;
			}
			
			mEmails.set(i,email);
			// Progress is a percentage of emails done; with 3 emails it reports 33, 66 and then
			// 100.
			mProgress.call((i+1)*100/mEmails.size(), null);
			
			// Checked only after an email is finished. On cancel the sender is closed, -2 is
			// reported and no messages are deleted.
			if(mThreadIsInterrupting){
			 sender.finalizeTool();
			 mProgress.call(-2, null);
			return;
			}
			
		}//for
		sender.finalizeTool();
		// Deletion runs only after all sends are done and the sender is closed.
		moveMessages();
		        
        // Counts distinct sender names among the unsubscribed emails, for the final code.
        for (int i=0;i<mEmails.size();i++) {
            
            EmailObject email = mEmails.get(i);
            if(email.result.hasUnsubscribed && !mProcessedNames.contains(email.fromName)){
                mProcessedNames.add(email.fromName);
            }
        }
		        
        // Codes below -10000 mean every email was covered by a handled address or link; codes from
        // -1000 down mean some were not. For example 5 emails, 2 addresses, 1 link and 3 names
        // give -1003.
        if(mEmails.size()>mProcessedEmails.size()+mProcessedLinks.size()){
            mProgress.call(-1000-mProcessedNames.size(), null);
        } else {
            mProgress.call(-10000-mProcessedNames.size(), null);
        }
        
	}
	
	/**
	 * IMAP messages are deleted by folder and id; every other protocol goes the POP route by uidl.
	 */
	void moveMessages(){
		
		MailRemover remover = new MailRemover();
				
		for(int i=0;i<mEmails.size();i++){
			
			EmailObject email = mEmails.get(i);

			if(email.result.hasUnsubscribed){
				
				if(email.account.getProtocol() ==EmailAccountObject.MailProtocol.IMAP){
				 
					remover.deleteImapEmail(email.account, email.folderName, email.id);
				 
			} else {				
					remover.deletePopEmail(email.account, email.uidl);				 
				}			
	        } 		
			
		}
				
		remover.finalizeTool();
	}
	
	boolean unsubscribeByEmail(EmailObject email, MailSender sender){
	    
	    return  sender.sendEmail(email.account, email.result);				
	}
	
	
	/**
	 * True as soon as any rule pattern matches the page text.
	 */
	boolean containsUnsubscribeResult(DetectionRules rules, String phrase){
		
		List<String> patterns = rules.getUnsubscribeResultPatterns();
		
		for(int i=0;i<patterns.size();i++){
			
			if(MailAnalyzer.isMatchPattern(patterns.get(i), phrase)){
				
				return true;
			}			
		}
		
		
		return false;
		
	}
	
	public boolean unsubscribeByLink(EmailObject email){
		
		boolean result = false;
        
		// Undoes HTML entities taken from the mail body, for example "&amp;" becomes "&", before
		// the string is parsed as a URL.
		String decodedLink = StringEscapeUtils.unescapeHtml4(email.result.autoUnsubscribeUrl);

        Source source;
        
		try {
		
			// Fetches and parses the page over the network. Any Exception or Error, including a
			// malformed URL, ends with false.
			source = new Source(new URL(decodedLink));
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return result;
		}catch (Error e) {
            e.printStackTrace();
            return result;
        }catch (Exception e) {
            e.printStackTrace();
            return result;
        }
	    
		// Pages that load one of the listed script libraries are not handled and count as
		// failures.
		if(isFrameworkDetected(source)) return result;
				
		String pagetext=source.getTextExtractor().toString();
		
		// When the page already shows a success text, nothing is submitted.
		if(containsUnsubscribeResult(mRules, pagetext)){
			
			mStats.unsubscribeResultCount++;
			return true;
		}
		
	
		// Kept as the base URL for the WebView, so relative form actions resolve against the
		// unsubscribe link.
		mBaseUrl = decodedLink;
		return scanPage(source, email.account.getEmail());
		
	}
	
	
	/**
	 * A case-insensitive substring match against both inline script text and the src attribute, so
	 * any script that mentions "ajax" also counts.
	 */
	boolean isFrameworkDetected(Source page){
		
		String detectorId="framework detector";
		final String[] frameworks={"jQuery", "MooTools", "Prototype", "YUI Library", "Dojo","Ext JS", "Prevel", "ajax"};
	
		List<Element> tags = page.getAllElements("script");
				
		for(int i=0;i<tags.size();i++){
			
			Element current=tags.get(i);
			
			String tagContent = current.getContent().getTextExtractor().toString();
			String tagSrc = current.getAttributeValue("src");
			
			for(int j=0; j<frameworks.length;j++){
	
			if(tagContent != null && tagContent.trim().toLowerCase().contains(frameworks[j].trim().toLowerCase())){
				Log.i(detectorId, "Framework found by content: "+frameworks[j]);							
				return true;
			} else 
			
			if(tagSrc != null && tagSrc.trim().toLowerCase().contains(frameworks[j].trim().toLowerCase())){
				Log.i(detectorId, "Framework found by source: "+frameworks[j]);			
				return true;
			}
			}							
		}
		return false;
	}
	
	
	
	
	
	/**
	 * Only the first form's controls are examined. No form returns true, as if done. A lone button
	 * submits form 0, and so does a button plus another control when either predefined value is
	 * "unsubscribe" in any case. Two buttons, or any other layout, fall through to
	 * processMultiFormPage.
	 */
	boolean scanPage(Source src, String email){
	String unsubscribepattern="unsubscribe";
	
		List<Element> forms= src.getAllElements("form");		
		
		//no forms
		if(forms.size()<1) { 
			return true; 
		}
		
		List<FormControl> formControls=forms.get(0).getFormControls();
		

		//single button Unsubscribe
		if(formControls.size()==1 && formControls.get(0).getFormControlType() == FormControlType.BUTTON){
			injectSubmitter(src,null,0,null);    				     			
			mStats.unsubscribeSingleFormCount++;
			return true;
		}
		
			
		if(formControls.size()==2){
			
			FormControl f1 = formControls.get(0);
			FormControl f2=formControls.get(1);
			
			if(f1.getFormControlType()==FormControlType.BUTTON && f2.getFormControlType()==FormControlType.BUTTON){
				return processMultiFormPage(src, email);		
			} 
			
			//button + field situation
			if(f1.getFormControlType()==FormControlType.BUTTON && f2.getFormControlType()!=FormControlType.BUTTON){
				
				if(unsubscribepattern.equalsIgnoreCase(f1.getPredefinedValue())){
				injectSubmitter(src,null,0,null);    				     						
				mStats.unsubscribeSingleFormCount++;
				return true;
				}else if(unsubscribepattern.equalsIgnoreCase(f2.getPredefinedValue())){
					injectSubmitter(src,null,0,null);    				     							
					mStats.unsubscribeSingleFormCount++;
					return true;
				}
				
			}						
		}
		
		return processMultiFormPage(src, email);		
	}
	
	
	/**
	 * The whole name must match, ignoring case: "Email" matches but "user_email" does not; a null
	 * name gives false.
	 */
	boolean isEmailField(String fieldName){
		
		List<String> textPatterns=new ArrayList<String>();
		textPatterns.add("email");
		textPatterns.add("e-mail");
		textPatterns.add("mailing");
		
		for(int i=0;i<textPatterns.size();i++){
			
			if(textPatterns.get(i).equalsIgnoreCase(fieldName)) return true;
		}
		
		return false;
	}
	
	/**
	 * True only for exactly one text field with an email-like name and no controls other than
	 * SUBMIT. For example email text plus submit gives true, while email text plus a hidden field
	 * gives false.
	 */
	boolean oneFieldForm(Element e){
		
		List<FormControl> formControls=e.getFormControls();
		int textFieldsCount=0;
		int otherControlCount=0;
		
		
		for(int i=0;i<formControls.size();i++){
			
			if(formControls.get(i).getFormControlType()==FormControlType.TEXT && isEmailField(formControls.get(i).getName())) textFieldsCount++;
			else if(formControls.get(i).getFormControlType()!=FormControlType.SUBMIT) otherControlCount++;
		} 
		
		if(textFieldsCount==1 && otherControlCount==0) return true;
		
		return false;		
	}
	
	/**
	 * Submits the first qualifying form in the order Jericho returns them, filling its email field
	 * with the account address.
	 */
	boolean processMultiFormPage(Source src, String email){
		
		List<Element> forms= src.getAllElements("form");
						
		for(int i=0;i<forms.size();i++){
			
			if(oneFieldForm(forms.get(i))){
			    
			    FormControl field = null;
			    for(FormControl c : forms.get(i).getFormControls()) if(c.getFormControlType()==FormControlType.TEXT) field = c;
			    injectSubmitter(src,field,i, email);    			
			    mStats.unsubscribeSingleFieldCount++;
			    return true;
			    
			    
			}
		}
		
		return false;

	}
	
	
	
		
	/**
	 * Injects submitter script at the end of the page body
	 */
	boolean injectSubmitter(Source src, FormControl control, int formIndex, String value){
		
	    // Template for a script that submits the form at %index% when the page loads.
	    String submitter = " \n"+
				"<script type=\"text/javascript\"> " +
				"document.forms[%index%].submit(); "+
				"</script>";
		
	    // For example formIndex 2 gives document.forms[2].submit().
	    submitter=submitter.replace("%index%", ""+formIndex);
	    
		List<Element> bodies = src.getAllElements("body");
		
		//click button or submit form on page
				
		int insertpoint;
		
		
		// Pages without exactly one body element are not submitted and return false.
		if(bodies.size()==1){
						
			Element body=bodies.get(0);
			
			insertpoint=body.getContent().getEnd();
			
			OutputDocument document = new OutputDocument(src);	
			
			//if we need to place a value
			if(value!=null) {
				control.setValue(value);				
				document.replace(control);
			}
						
			// The insert point is an offset into the original source; OutputDocument applies it
			// together with the field replacement.
			document.insert(insertpoint,submitter);
			mContent = document.toString();
			
			// A new WebView is created for every submission.
			WebLinksProcessor processor = new WebLinksProcessor(mContext);
			mLinkProcessed = false;
			
			processor.processLink(mContent,mBaseUrl, new CallBack() {
                
                @Override
                public void call(int code, Object obj) {
                    mLinkProcessed = true;
                    
                }
            });						
			
	
			// Waits up to 100 × 100 ms, about 10 seconds, for the WebView to start a navigation;
			// if none starts, the result is false.
			for(int i=0;i<100;i++){
			   try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
				if(mLinkProcessed) return true;				
			}
		
			
		return false;
		}
		
		return false;
	}
	

	public class UnsubscriptionStats {
		
		public int unsubscribedByEmailCount=0;
		public int unsubscribedByLinkCount=0;
		
		public int unsubscribeResultCount=0;
		public int unsubscribeNoFormsCount=0;		
		public int unsubscribeSingleFormCount=0;
		public int unsubscribeSingleFieldCount=0;
				
	}
	
}
