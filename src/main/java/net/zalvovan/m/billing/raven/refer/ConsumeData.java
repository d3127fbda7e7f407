package net.zalvovan.m.billing.raven.refer;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purchases to consume. Built from Unity's request ({"purchases": [...]}) or from the billing
 * gateway's verify answer ({"results": [{"transactionId", "result"}]}).
 */
public class ConsumeData {
	public static class Result {
		public int result;
		public long transactionId;
	}

	private List<Purchase> consumeData = new ArrayList<Purchase>();
	private final List<Result> results = new ArrayList<Result>();

	private ConsumeData() {
	}

	/**
	 * For a purchase only the transactions verified with result 0 are consumed; for the remain flow
	 * every verified transaction is.
	 */
	public ConsumeData(boolean isPurchase, String verifyResponse) throws JSONException {
		JSONArray array = new JSONObject(verifyResponse).getJSONArray("results");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			Result result = new Result();
			result.result = item.getInt("result");
			result.transactionId = item.getLong("transactionId");
			results.add(result);
			if (!isPurchase || result.result == 0) {
				PurchaseImpl purchase = new PurchaseImpl();
				purchase.setTransactionId(result.transactionId);
				consumeData.add(purchase);
			}
		}
	}

	public static ConsumeData getObject(String json) throws JSONException {
		ConsumeData data = new ConsumeData();
		JSONArray array = new JSONObject(json).getJSONArray("purchases");
		for (int i = 0; i < array.length(); i++) {
			data.consumeData.add(new PurchaseImpl(array.getJSONObject(i)));
		}
		return data;
	}

	public List<Purchase> getConsumeData() {
		return consumeData;
	}

	public List<Result> getResults() {
		return results;
	}

	public void setConsumeData(List<Purchase> consumeData) {
		this.consumeData = consumeData;
	}
}
