/*
 * Registers a transaction with the server by POSTing its fields as a form, then reports an integer
 * result code and the raw reply to an OnRegistCallback. setParameters builds the content map from
 * TransactionData, and send starts a NetworkThread with it. The network callback turns the reply
 * into a code through parseResult. It then posts the OnRegistCallback to the Handler of the thread
 * that called send.
 */
package net.zalvovan.m.billing.raven.network.request;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;
import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistRequest
{
	private static final String TAG = "REGIST";
	
    private OnRegistCallback	callback;
    private String 				url;
    protected Map<String,String> 	content;
    /**
     * Written by the network callback and read by the posted Runnable; it stays -1 until a reply
     * arrives.
     */
    private int 				resCode = -1;

    public RegistRequest(String url, OnRegistCallback cb)
    {
        this.url = url;
        this.callback = cb;
    }

    /**
     * Returns the reply's resCode field, or -999 when the reply is null, empty, not valid JSON or
     * has no resCode; for example {"resCode":3} yields 3.
     */
    protected int parseResult(String paramString)
    {
    	if ( ( paramString == null ) || ( paramString.length() <= 0 ) ) {
    		return -999;
    	}

    	IAP.logIAP( TAG, "server response : " + paramString );
        try
        {
        	JSONObject localJSONObject = new JSONObject( paramString );
            if (!localJSONObject.has( "resCode" )) {
        		return -999;            	
            }
            // optInt yields 0 when resCode is present but not numeric, which the caller cannot
            // tell apart from a real 0.
            int nCode = localJSONObject.optInt("resCode");
            return nCode;        	
        }
        catch (JSONException localJSONException)
        {
            localJSONException.printStackTrace();
        }
        
        return -999;
    }

    public boolean send(ThreadPoolExecutor paramThreadPoolExecutor)
    {
        // With no callback the reply would have nowhere to go, so nothing is sent and false is
        // returned.
        if (this.callback == null) {
        	return false;
        }
        // Created on the calling thread, so onRegist later runs there; Android needs that thread
        // to have a Looper for new Handler() to succeed.
        final Handler localHandler = new Handler();
                
        NetworkCallback localNetworkCallback = new NetworkCallback() {
        	
        	public void onReceive( int nResponseCode, final String strResponse )
            {
                // Transport code 0 means a reply came back, so the server's own code is used; any
                // other transport code is passed through unchanged.
                if ( nResponseCode == 0 ) {
                    resCode = parseResult( strResponse );
                } else {
                    resCode = nResponseCode;
                }
                
                // strResponse is final so the Runnable can hand the raw reply to the callback
                // along with the code.
                localHandler.post( new Runnable() { 
                	
                    public void run()
                    {
                        callback.onRegist( resCode, strResponse );
                    }
                });
            }        	
        };

        NetworkEnvironment localNetworkEnvironment = new NetworkEnvironment( url, "POST" );
        NetworkThread localNetworkThread = new NetworkThread( localNetworkEnvironment, paramThreadPoolExecutor, localNetworkCallback );
        IAP.logIAP( TAG, "content: " + this.content );
        localNetworkThread.start( content );
        return true;
    }

    public void setParameters(TransactionData paramTransactionData)
    {
        // A fresh map replaces any earlier one, so a null TransactionData leaves send posting an
        // empty form.
        this.content = new HashMap<String,String>();
        if (paramTransactionData != null){
        	try{
        		content.put("storeType", paramTransactionData.getStoreType());
        		content.put( "gameCode", paramTransactionData.getGameCode());
        		content.put( "userType", paramTransactionData.getPlatformCode());
        		content.put( "userKey", paramTransactionData.getPlatformId());
        		content.put( "itemId", paramTransactionData.getItemId());
        		content.put( "worldId", paramTransactionData.getWorldId());
        		content.put( "modeFlag", paramTransactionData.getModeFlag());
            
        		// Extra params are copied last, so a key equal to a fixed field such as itemId
        		// overwrites it.
        		Map<String,String> localHashMap = paramTransactionData.getParams();
        		if (localHashMap != null)
        			for (Map.Entry<?, ?> localEntry : localHashMap.entrySet())
        				content.put((String)localEntry.getKey(), (String)localEntry.getValue());
        	
        	}catch (Exception e){
        		// The map keeps the entries added before the exception, and send still posts them.
        		e.printStackTrace();
        	}
        }
    }
    
}
