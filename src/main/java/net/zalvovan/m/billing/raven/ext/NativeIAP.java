/*
 * Bridges a Unity game to the IAP billing calls. Each public method takes the Unity object name
 * and method name to reply to, forwards the request to a static IAP call, and reports the outcome
 * through UnityPlayer.UnitySendMessage as a JSON string. Requests with input receive it as a JSON
 * string in recvMsg, which the matching data class's getObject parses. Asynchronous calls build a
 * listener that captures objectName and callback, while createIAP and getVersion reply at once.
 * Each reply holds "code" and "msg", and some add a list or value; the setters send no reply.
 */
package net.zalvovan.m.billing.raven.ext;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeIAP extends Activity {
	private static final String TAG = "NativeIAP";
	/**
	 * Keys of the JSON reply sent to Unity. "code" and "msg" appear in every reply; each of the
	 * others appears only in the reply of the method it belongs to.
	 */
	private static final String RES_CODE = "code";
	private static final String RES_MSG = "msg";
	private static final String RES_PURCHASES = "purchases";
	private static final String RES_SKULIST = "skulist";
	private static final String RES_VER = "version";
	private static final String RES_PURCHASE = "purchase";

	/**
	 * Parses recvMsg into TransactionData and hands it to IAP.antiFraud. The listener later
	 * replies with just code and msg. If parsing or the call throws, the exception is printed and
	 * this method itself sends nothing.
	 */
	public void antiFraud(final Activity activity, String recvMsg, final String objectName, final String callback)
	{
		try
		{
			// objectName and callback are final so the listener can still use them when it fires
			// after this method has returned.
			OnFraudListener listener = new OnFraudListener() {
				@Override
				public void onFraud(IAPResult result) {
					JSONObject jsonRes = new JSONObject();
					int code = result.getResponse();
					String msg = result.getMessage();								
					try {
						jsonRes.put(RES_CODE, code);
						jsonRes.put(RES_MSG, msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}					
					IAP.logIAP(TAG, "Android sendmessage : " + jsonRes.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, jsonRes.toString());
				}
			};
			
			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", recvMsg, objectName, callback));
			TransactionData data = TransactionData.getObject(recvMsg);			
			IAP.antiFraud(activity, data, listener);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as antiFraud, but recvMsg is parsed into ConsumeData and passed to
	 * IAP.consumeItems. The reply holds only code and msg.
	 */
	public void consumeItems(final Activity activity, String recvMsg, final String objectName, final String callback)
	{
		try
		{
			OnConsumeItemsListener listener = new OnConsumeItemsListener() {
				@Override
				public void onConsumeItems(IAPResult result) {
					JSONObject jsonRes = new JSONObject();
					int code = result.getResponse();
					String msg = result.getMessage();
					try {
						jsonRes.put(RES_CODE, code);
						jsonRes.put(RES_MSG, msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + jsonRes.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, jsonRes.toString());
				}
			};
			
			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", recvMsg, objectName, callback));
			ConsumeData data = ConsumeData.getObject(recvMsg);
			IAP.consumeItems(activity, data, listener);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Replies at once instead of through a listener. Code and msg start as RESPONSE_OK and switch
	 * to INITIALIZE_FAIL when IAP.createIAP returns false. If createIAP throws, the outer catch
	 * prints the exception and Unity gets no reply.
	 */
	public void createIAP(String key, boolean sandbox, final String objectName, final String callback) 
	{
		try
		{
			final JSONObject jsonRes = new JSONObject();
			int code = IAPResult.IAPResponse.RESPONSE_OK.getResponse();
			String msg = IAPResult.IAPResponse.RESPONSE_OK.getMessage();								
			boolean result = IAP.createIAP(key, sandbox);
			if (result == false) {
				code = IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse();
				msg = IAPResult.IAPResponse.INITIALIZE_FAIL.getMessage();
			}
			try {
				jsonRes.put(RES_CODE, code);
				jsonRes.put(RES_MSG, msg);
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			IAP.logIAP(TAG, "Android sendmessage : " + jsonRes.toString());
			UnityPlayer.UnitySendMessage(objectName, callback, jsonRes.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}		
	}
	
	/**
	 * Takes no input message. The listener turns the remaining purchases into a JSON array stored
	 * under "purchases".
	 */
	public void getRemainTransactions(final Activity activity, final String objectName, final String callback)
	{
		try
		{
			OnGetRemainTransactionsListener listener = new OnGetRemainTransactionsListener() {
				@Override
				public void onGetRemainTransactions(IAPResult result, List<Purchase> remainPurchases) {
					JSONObject jsonRes = new JSONObject();
					JSONArray jsonArr = new JSONArray();
					int code = result.getResponse();
					String msg = result.getMessage();
					// Purchases are listed only on success. On failure or a null list, the reply
					// still carries "purchases" as an empty array, because jsonArr is never null
					// and putOpt adds any non-null value.
					if(result.isSuccess() == true)
					{
						if (remainPurchases != null) 
						{
							for (int i=0; i<remainPurchases.size(); ++i)
						    {
						        Purchase purchase = remainPurchases.get(i);
						        // Null entries are skipped, and an entry whose conversion throws
						        // is printed and left out. For example, three purchases with one
						        // null give a two-element array.
						        if (purchase != null) {
						        	try {								        		
						        		jsonArr.put(PurchaseImpl.getJSONObject(purchase));
						        	} catch(Exception e) {
						        		e.printStackTrace();		            	
						        	}
						       } 
						   }
					   }
					}
					try {
						jsonRes.put(RES_CODE, code);
						jsonRes.put(RES_MSG, msg);
						
						IAP.logIAP(TAG, "getRemainTransactions : " + jsonArr.toString());						
						jsonRes.putOpt(RES_PURCHASES, jsonArr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + jsonRes.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, jsonRes.toString());
				}
			};
			
			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s", objectName, callback));	
			IAP.getRemainTransactions(activity, listener);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Replies at once with the RESPONSE_OK code and the string from IAP.getVersion under
	 * "version". With org.json, a null version removes the key instead of storing null.
	 */
	public void getVersion(final String objectName, final String callback)
	{
		try
		{
			JSONObject jsonRes = new JSONObject();
			int code = IAPResult.IAPResponse.RESPONSE_OK.getResponse();
			String msg = IAPResult.IAPResponse.RESPONSE_OK.getMessage();								
			String ver = IAP.getVersion();			
			try {
				jsonRes.put(RES_CODE, code);
				jsonRes.put(RES_MSG, msg);
				jsonRes.put(RES_VER, ver);
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			IAP.logIAP(TAG, "Android sendmessage : " + jsonRes.toString());
			UnityPlayer.UnitySendMessage(objectName, callback, jsonRes.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}		
	}
	
	/**
	 * Parses recvMsg into PurchaseData and starts IAP.purchase. The listener reports the result
	 * and, on success, the purchase itself.
	 */
	public void purchase(final Activity activity, String recvMsg, final String objectName, final String callback)
	{
		try
		{			
			OnPurchaseListener listener = new OnPurchaseListener() {
				@Override
				public void onPurchase(IAPResult result, Purchase purchase) {
					JSONObject jsonRes = new JSONObject();
					int code = result.getResponse();
					String msg = result.getMessage();
					
					try {						
						jsonRes.put(RES_CODE, code);
						jsonRes.put(RES_MSG, msg);
						
						// The purchase is added only when the result succeeded and the purchase is
						// non-null. It is stored as a JSON string nested in the reply, not as an
						// object, so Unity has to parse it a second time. "purchases" and
						// "skulist" hold objects instead.
						if ((result.isSuccess() == true) && (purchase != null)) {
							IAP.logIAP(TAG, "purchase : " + purchase.toJSONString());
							jsonRes.put(RES_PURCHASE, PurchaseImpl.getJSONObject(purchase).toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + jsonRes.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, jsonRes.toString());
				}
			};			
			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", recvMsg, objectName, callback));
			PurchaseData data = PurchaseData.getObject(recvMsg);
			IAP.purchase(activity, data, listener);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * This and the setters below forward one value and send nothing to Unity; any exception is
	 * only printed. This one goes to LogManager, while the rest go to IAP.
	 */
	public void setNmsLogUrl(String url)
	{
		try {			
			LogManager.setUrl(url);
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	public void setUseNmsLog(boolean flag) 
	{
		try 
		{
			IAP.setUseNmsLog(flag);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}	
	
	public void setUseSkuAlert(boolean flag)
	{
		try 
		{
			IAP.setUseSkuAlert(flag);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void setZone(String zone) 
	{
		try 
		{
			IAP.setZone(zone);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Parses recvMsg into SkuData and asks IAP.skuList for product details. The reply follows the
	 * same array pattern as getRemainTransactions, under "skulist".
	 */
	public void skuList(final Activity activity, String recvMsg, final String objectName, final String callback)
	{		
		try {
			OnSkuListener listener = new OnSkuListener() {
				@Override
				public void onSkuList(IAPResult result, List<IAPSku> skulist) {
					JSONObject jsonRes = new JSONObject();
					JSONArray jsonArr = new JSONArray();
					int code = result.getResponse();
					String msg = result.getMessage();
					// Each non-null IAPSku becomes one array element only on success with a
					// non-null list. Otherwise "skulist" is sent as an empty array.
					if ((result.isSuccess() == true) && (skulist != null)) {
						for (int i=0; i<skulist.size(); ++i)
					    {
					        IAPSku sku = skulist.get(i);
					        if (sku != null) {
					        	try {								        		
					        		// An sku whose conversion throws is printed and omitted, so
					        		// the array can be shorter than skulist.
					        		jsonArr.put(IAPSku.getJSONObject(sku));
					        	} catch(Exception e) {
					        		e.printStackTrace();		            	
					        	}
					       }
				        }
					}
					try {
						jsonRes.put(RES_CODE, code);
						jsonRes.put(RES_MSG, msg);
						
						IAP.logIAP(TAG, "skuList : " + jsonArr.toString());						
						jsonRes.putOpt(RES_SKULIST, jsonArr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + jsonRes.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, jsonRes.toString());
				}
			};
			
			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", recvMsg, objectName, callback));
			SkuData data = SkuData.getObject(recvMsg);
			IAP.skuList(activity, data, listener);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
