/*
 * Shows supplied HTML in a JavaScript-enabled WebView built on the UI thread of
 * BaseActivity.topActivity. It reports through a callback whenever that page starts navigating
 * elsewhere, for example after a script submits a form.
 */
package com.priveDex.content;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priveDex.CallBack;
import com.priveDex.activity.BaseActivity;

public class WebLinksProcessor{
	
	private WebView mView;
	private CallBack mDoneHandler;
	private boolean mFireEvent;
	
	class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is loaded in the same view and fires the callback again, because
			// mFireEvent is never reset.
			view.loadUrl(url);
			if(mFireEvent){				
			mDoneHandler.call(0, null);
            }
			return true;
		}
	}   
	
	
	@SuppressWarnings("deprecation")
    public void cancelCallBack(){
	    
	}
	
	public WebLinksProcessor(final Context context){
	    
	    // The WebView is created later on the UI thread; the runnable in processLink is queued
	    // after this one, so mView exists by the time it runs.
	    BaseActivity.topActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                //inject webview
                mView = new WebView(context);
                mView.getSettings().setJavaScriptEnabled(true);
                mView.setWebViewClient(new MyWebViewClient()); 
	    
            }
        });
        
	}
	
	 public void processLink(final String content, final String baseUrl, CallBack onDone){		
		
	   
		mDoneHandler = onDone;	
		mFireEvent =true;
					
		 
		 BaseActivity.topActivity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mView.loadDataWithBaseURL(baseUrl, content, null, null, null);
                
            }
        });	
		
		
	}
	
	
}
