/*
 * Opens the store page named by a string resource in the store this build targets: Amazon by app
 * id, another store through a link converted by AppUtils, or Google Play by default, each with a
 * web fallback address.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;
import android.widget.Toast;

public class Market51371
{
	public void runIntent(Context context)
	{
        Context applicationContext = context.getApplicationContext();
        String queryLink = applicationContext.getResources().getString(R.string.Market51371_sublink);
        
        if ( AppUtils.isAmazonStore() )
        {
        	// Convert the normal market link to an Amazon one and fire it
    		String appId = AppUtils.getAppId(queryLink);
    		// An empty app id shows a toast instead of opening anything.
    		if ( appId.length() > 0 )
    			AppUtils.openMarketLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
    		else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if ( AppUtils.isAlternateStore() ) 
    	{
    		// Convert the link for the other store and fire it
    		queryLink = AppUtils.getStoreLink(context, queryLink);
    		// A null or empty converted link opens nothing.
    		if (queryLink != null && !queryLink.equals("") )
    			AppUtils.openMarketLink(context, queryLink, queryLink);
    	}
    	else
       	{
    		AppUtils.openMarketLink(context, "market://" + queryLink, queryLink.startsWith("details?") || queryLink.startsWith("developer?") ? "http://play.google.com/store/apps/" + queryLink : "http://play.google.com/store/" + queryLink);
       	}
	}
}
