package net.zalvovan.m.billing.raven.refer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;

/**
 * The remaining purchases that belong to this app (application id = the app's package).
 */
public class RemainData {
	private final List<Purchase> remainData = new ArrayList<Purchase>();

	public RemainData(Context context, List<Purchase> purchases) {
		for (Purchase purchase : purchases) {
			if (purchase != null && context.getPackageName().equals(purchase.getApplicationId())) {
				remainData.add(purchase);
			}
		}
	}

	public List<Purchase> getRemainData() {
		return remainData;
	}
}
