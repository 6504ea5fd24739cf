package com.welvenex.googlepinball;

import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.downloader.APDService;

public class GooglePinballApplication extends AllPinballApplication {

	public String mMarketKey;
	
    @Override
	public void onCreate() {
		super.onCreate();
		
		// Only when the table resources fail the check is the download flagged and the key set.
		if ( ! mResourceManager.tableResourcesAreOk() ) {
			
			GooglePinballActivity.mDownloadingObb = true;
			
	        // setPublicKey() will allow the library to verify responses
	        // from the server
	        APDService.setPublicKey(mMarketKey);
			
		}
		
	}
    
}
