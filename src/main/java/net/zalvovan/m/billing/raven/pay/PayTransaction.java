/*
 * Runs an in-app payment as a chain of callbacks: register the transaction with the server, buy
 * through the store via IAP, verify the receipt with the server, then consume the verified items.
 * A second flow fetches purchases the store still holds, filters them by transaction id prefix,
 * verifies them and consumes them according to mIsErrConsumed. The steps share the activity,
 * transaction data and verify type fields, and outcomes are reported through payCallback.onPay. A
 * static flag lets only one remain flow start until finalize clears it.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.RemainData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTransaction
{
    private static final String TAG	= "PayTransaction";
    /**
     * Shared by all instances; set when a remain flow starts and cleared only from finalize, so
     * while it is held another remain flow reports INITIALIZE_FAIL.
     */
    private static final Object locked = new Object();
    private static boolean isWorked = false;

    private Activity mActivity;
    private PayEnvironment mEnvironment;
    private Network mNetwork;
    private OnPayCallback payCallback;
    private TransactionData mTransactionData;
    private VerifyType mVerifyType;
    /**
     * '0' selects every remaining transaction; any other character keeps only ids whose decimal
     * form starts with it.
     */
    private char mRemainPrefix = '0';
    private boolean mIsErrConsumed = true;
    
    // 구매 리스너
    private OnPurchaseListener purchaseListener = new OnPurchaseListener() {

        // A successful purchase is wrapped in a one-item list and sent to the server for
        // verification before anything is consumed; a failed result or null purchase goes straight
        // to payCallback.
        public void onPurchase(IAPResult iapResult, Purchase purchaseData)
        {
            try {
                if ((iapResult.isSuccess()) && (purchaseData != null)) {
                    IAP.logIAP(TAG, "Server verify purchases data : " + purchaseData.toJSONString());
                    
                    // Set before sending so verifyCallback treats the reply as belonging to a
                    // fresh purchase.
                    mVerifyType = VerifyType.Purchase;

                    List<Purchase> arrayList = new ArrayList<Purchase>();
                    arrayList.add(purchaseData);
                    
                    // 소비전, 운영서버에 검증진행
                    String strPurchases = getPurchasesData(arrayList);
                    mNetwork.sendVerify(mEnvironment.getProxyVerifyUrl(), purchaseData.getApplicationId(), mTransactionData, strPurchases, verifyCallback);
                    
                } else {
                    if (payCallback != null){
                        payCallback.onPay(iapResult, null);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (payCallback != null) {
                    payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
                }
            }
        }
    };

    
    // 소비 리스너
    private OnConsumeItemsListener consumeListener = new OnConsumeItemsListener()
    {
        // The consume result is not examined; payCallback receives RESPONSE_OK with no payload.
        public void onConsumeItems(IAPResult iapResult)
        {
            if (payCallback != null) {
                payCallback.onPay(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), null);
            }
        }
    };
       
    // 자체 서버 등록 응답
    private OnRegistCallback registCallback = new OnRegistCallback() {

        public void onRegist(int nResult, String paramString)
        {
            // 0 means the server answered; the body is then parsed into PurchaseData, whose own
            // result must also be 0 before the store purchase starts.
            if ( nResult == 0 ) {
            	try {
                	
            		PurchaseData purchaseData = new PurchaseData(mTransactionData.getPlatformId(), mTransactionData.getPlatformCode(), paramString);                    
                	if ( purchaseData.getResult() == 0 ) {
                		
            			// 마켓 구매 실행
            			IAP.purchase(mActivity, purchaseData, purchaseListener);
            			
                	}else{
                        if (payCallback != null) {
                            payCallback.onPay(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR), null);
                        }
                    }      
                	
            	} catch (Exception ex) {
                    ex.printStackTrace();
                    if (payCallback != null) {
                        payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
                    }
                }            	
            	
            } else {
                if (payCallback != null) {
                    // Keeps the server's code but pairs it with the registration error message.
                    payCallback.onPay(new IAPResult(nResult, IAPResult.IAPResponse.BILL_REGIST_ERROR.getMessage()), null);
                }
            }
        }        
    };

    // 서버 검증 응답
    private OnVerifyCallback verifyCallback = new OnVerifyCallback() {

        public void onVerify(int nResponse, String paramString)
        {
        	// Purchase replies proceed only on 0. Remain replies proceed on any code except -999
        	// when mIsErrConsumed is true, and only on 0 when it is false; for example a remain
        	// reply of 3 proceeds with mIsErrConsumed true but is reported as a verify error when
        	// false.
        	if ( (mVerifyType == VerifyType.Purchase && nResponse == 0) 	// 구매 성공시
        		|| (mVerifyType == VerifyType.Remain 
        					&& ( (mIsErrConsumed && nResponse != -999 ) 	// 에러인 경우도 소비 동작일시
        						|| (!mIsErrConsumed && nResponse == 0) ) ) ) {									// 위와 반대로 처리할 시, 에러가 아닐시
        		
                try {
                    // The boolean tells ConsumeData whether the reply is for a fresh purchase or
                    // for remaining transactions.
                    final ConsumeData consumeData = new ConsumeData( (mVerifyType == VerifyType.Purchase), paramString );
                    
                    // 정상 결과인 결제건만 소비 처리하는 경우.
                    if ( mVerifyType == VerifyType.Remain && !mIsErrConsumed && nResponse == 0 ) {

                        // 결과 코드에 따라 소비할 결제건만 골라 transactionId만 설정합니다.
                        List<Purchase> purchases = new ArrayList<Purchase>();
                        
                        // The consume list is rebuilt only in this branch: entries with result 0,
                        // 2, 4 or 5 become bare purchases carrying just the transaction id, and
                        // all other results are left unconsumed.
                        for (ConsumeData.Result result : consumeData.getResults()) {
                            switch (result.result){
                                case 0:
                                case 2:
                                case 4:
                                case 5:
                                    PurchaseImpl purchase = new PurchaseImpl();
                                    purchase.setTransactionId(result.transactionId);    // 트랜젝션셋팅
                                    purchases.add(purchase);
                                    break;
                                default:
                                    break;
                            }
                        }
                        consumeData.setConsumeData(purchases);
                    }
                    
                    // 조회한 구메 data갖고, consumeItems()함수 호출
                    if (consumeData.getConsumeData().size() > 0) {
                    	
                    	// Consumption is posted to the activity's UI thread rather than run on the
                    	// thread that delivered the verify reply.
                    	mActivity.runOnUiThread(new Runnable() {
                            public void run()
                            {
                                IAP.consumeItems(mActivity, consumeData, consumeListener);
                            }
                        });
                    } else {
                    	// With nothing to consume, a purchase reports its first per-item result
                    	// code if there is one, else the generic verify error code; remain flows
                    	// always use the generic code.
                    	int resultResponse = IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse();
                        if (mVerifyType == VerifyType.Purchase) {
                            List<ConsumeData.Result> linkedList = consumeData.getResults();
                            if (linkedList != null && linkedList.size() > 0) {
                                resultResponse = ((ConsumeData.Result) linkedList.get(0)).result;
                            }
                        }

                        if (payCallback != null) {
                            payCallback.onPay(new IAPResult(resultResponse, IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage()), null);
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (payCallback != null) {
                        payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
                    }
                }
                
            } else{
                if (payCallback != null) {
                    payCallback.onPay(new IAPResult(nResponse, IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage()), null);
                }
            }
        }        
    };

    public PayTransaction(PayEnvironment environment)
    {
        this.mEnvironment = environment;
        this.mNetwork = new Network();
    }

    /**
     * Returns whether the flag already equals bIsClear, then moves it. For example, with isWorked
     * false, a call with false returns true and sets it to true, and a second call returns false.
     * A call with true returns true only if the flag was held, and clears it.
     */
    private boolean checkGetRemainTransactions(boolean bIsClear)
    {
        boolean bIsEqual;
        synchronized (locked)
        {
            bIsEqual = (isWorked == bIsClear);
            if ((!isWorked) && (!bIsClear)) {
                isWorked = true;
            } else if ((isWorked) && (bIsClear)) {
                isWorked = false;
            }
        }
        return bIsEqual;
    }

    private boolean createIAP()
    {
        // Passes true for the second argument when IAP's zone equals dev, ignoring case.
        return IAP.createIAP(mTransactionData.getStoreType(), IAP.getZone().equalsIgnoreCase("dev"));
    }

    /**
     * Each purchase is serialised and re-parsed as JSON; one that fails to parse is skipped, so
     * the array can be shorter than the list.
     */
    private String getPurchasesData(List<Purchase> arrayList)
    {
        JSONArray localJSONArray = new JSONArray();
        for (int i = 0; i < arrayList.size(); i++) {
            try {
            	JSONObject localJSONObject = new JSONObject(((Purchase) arrayList.get(i)).toJSONString());
                localJSONArray.put(localJSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return localJSONArray.toString();
    }

    private void getRemainTransactions()
    {
        // Proceeds only when this call claims the guard and createIAP succeeds; otherwise it
        // reports INITIALIZE_FAIL.
        if (checkGetRemainTransactions(false) && createIAP()) {
        	IAP.getRemainTransactions(mActivity, new OnGetRemainTransactionsListener() {

                public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> purchases)
                {
                    try {
                        IAP.logIAP(TAG, "onGetRemainTransactions: " + iapResult.getResponse());
                        IAP.logIAP(TAG, "message: " + iapResult.getMessage());

                        if ( iapResult.isSuccess() && purchases != null && purchases.size() > 0 ) {
                            RemainData remainData;
                            remainData = new RemainData(mActivity, purchases);
                            List<Purchase> list = remainData.getRemainData();
                            
                            if ( list != null && list.size() > 0) {
                                // 남은 트랜젝션 프리픽스에서 해당 트랜젝션만 가져옴. ("0"일경우 ALL)
                            	List purchase_list = new ArrayList<Purchase>();
                            	for (Purchase purchase : list) {
									// Example: id 3123 with prefix '3' is kept, and with prefix
									// '5' it is dropped.
									if ( mRemainPrefix == '0' || Long.toString(purchase.getTransactionId()).charAt(0) == mRemainPrefix ) {
										purchase_list.add(purchase);
									}
								}
                            	if ( purchase_list.size() > 0 ) {
                                    String strPurchases = getPurchasesData(purchase_list);
                                    mVerifyType = VerifyType.Remain;
                                    // The application id of the first selected purchase stands for
                                    // the whole batch.
                                    mNetwork.sendVerify(mEnvironment.getProxyVerifyUrl(), ((Purchase) purchase_list.get(0)).getApplicationId(),
                                    		mTransactionData, strPurchases, verifyCallback);
                                    // Returning skips the fallback below, since verifyCallback
                                    // reports the outcome.
                                    return;
                            	}
                            }

                        }
                    }  catch (Exception localException) {
                        localException.printStackTrace();
                    }
                    // Reached when the query failed, nothing remained, nothing matched the prefix,
                    // or an exception was thrown; the store result is passed on with payload "0".
                    if (payCallback != null) {
                        payCallback.onPay(iapResult, "0");
                    }
                }
            });
            
        } else if (payCallback != null) {
            payCallback.onPay(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
        }
    }

    public static PayTransaction newInstance(PayEnvironment payEnv)
    {
        return new PayTransaction(payEnv);
    }

    /**
     * Registration comes before the store purchase; registCallback continues the chain once the
     * server replies.
     */
    private void purchase()
    {
        try {
            if (createIAP()) {
                IAP.logIAP(TAG, "REGIST URL : " + this.mEnvironment.getProxyRegistUrl());
                this.mNetwork.sendRegist(this.mEnvironment.getProxyRegistUrl(), this.mTransactionData, this.registCallback);
                return;
            }
            if (payCallback != null) {
                payCallback.onPay(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (payCallback != null) {
                payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
            }
        }
    }

    @Override
    public void finalize()
    {
        IAP.logIAP(TAG, "calling finalize()" );
        // The only call that clears the remain-flow guard, so the guard is released only when an
        // instance is garbage collected.
        checkGetRemainTransactions(true);
    }

    public void startPayFlow(Activity mActivity, TransactionData mTransactionData, OnPayCallback payCallback)
    {
        // Null activity or transaction data ends at once with PARAMETER_INVALIDATE; otherwise the
        // fields are stored for the callbacks, replacing those of any earlier flow on this
        // instance.
        if ((mActivity != null) && (mTransactionData != null)) {
            this.mActivity = mActivity;
            this.mTransactionData = mTransactionData;
            this.payCallback = payCallback;
            purchase();
        } else if (payCallback != null) {
            payCallback.onPay(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
        }
    }
    
    /**
     * 남은 트랜젝션을 처리하는 경우. remainPrefix 남은 트랜젝션 중 처리할 트랜젝션 프리픽스를 지정할 수 있습니다.
     * mTransactionData 의 storeType 필수.
     * @param remainPrefix    : 남은트랜젝션 중 prefix 지정가능
     */
    public void startRemainFlow(Activity activity, TransactionData transactionData,char remainPrefix, OnPayCallback payCallback)
    {
    	// Defaults to consuming remaining purchases even when verification reports per-item
    	// errors.
    	startRemainFlow(activity, transactionData, remainPrefix, true, payCallback);
    }
    
    public void startRemainFlow(Activity mActivity, TransactionData mTransactionData,char remainPrefix, boolean isErrConsumed, OnPayCallback payCallback)
    {
        if ( (mActivity != null) && (mTransactionData != null) ) {
            this.mActivity = mActivity;
            this.mTransactionData = mTransactionData;
            this.mRemainPrefix = remainPrefix;
            this.mIsErrConsumed = isErrConsumed; // true : 에러가 발생하던, 결제건은 소진처리함. false : 정상일때만 소진처리함. 
            this.payCallback = payCallback;
            getRemainTransactions();
        } else if (payCallback != null) {
            payCallback.onPay(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
        }
    }
    
    /**
     * Tells verifyCallback which flow sent the verify request currently awaiting a reply.
     */
    private enum VerifyType {
    	Purchase(),
    	Remain();
    }
}
