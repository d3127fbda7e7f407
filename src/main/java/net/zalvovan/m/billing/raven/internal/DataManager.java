/*
 * Persists purchases as one JSON array string under "transactions" in the preference named
 * "Preference". Every operation is a load-modify-save: loadTransactions parses the whole array
 * into PurchaseImpl objects, the caller searches, removes or appends by transactionId, and
 * saveTransactions serializes the list back and commits it. Matching is done only by
 * transactionId. The static preference field is shared and reassigned on each createPreference
 * call. The class lock covers each single read or write, not a whole load-modify-save sequence.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    /**
     * Shared by all calls and reassigned by every createPreference call; it is read under the
     * class lock only in loadTransactions and saveTransactions.
     */
    private static SharedPreferences preference;

    public static final String SETTING_FILENAME = "Preference";

    public static final String TRANSACTIONS = "transactions";

    /**
     * Preference를 생성한다.
     */
    private static void createPreference(Context context) {
        preference = PreferencesManager.create(context, SETTING_FILENAME);
    }

    /**
     * 구매시도시 전달한 transactionId와 일치하는지 확인한다.
     */
    public static Purchase findTransaction(Context context, long transactionId) {
        // Returns the first stored purchase with this transactionId, or null for a null context,
        // an empty or unreadable store, or no match.
        if (context == null)
            return null;

        createPreference(context);

        List<Purchase> purchases = loadTransactions(context);

        if (purchases != null) {
            if (purchases.size() == 0)
                return null;

            Iterator<Purchase> iter = purchases.iterator();

            while (iter.hasNext()) {
                Purchase purchase = iter.next();
                long tId = purchase.getTransactionId();

                if (tId == transactionId)
                    return purchase;
            }
        }

        return null;
    }

    /**
     * 기존에 구매했던 transactionId가 있는지 확인한다.
     */
    public static boolean haveTransaction(Context context, long transactionId) {
        // Runs the same search as findTransaction but reports only whether a match exists.
        if (context == null)
            return false;

        createPreference(context);
        List<Purchase> purchases = loadTransactions(context);

        if (purchases != null) {
            if (purchases.size() == 0)
                return false;

            Iterator<Purchase> iter = purchases.iterator();

            while (iter.hasNext()) {
                Purchase purchase = iter.next();
                long tId = purchase.getTransactionId();

                if (tId == transactionId)
                    return true;
            }
        }

        return false;
    }

    /**
     * Preference에서 transactions을 불러온다.
     */
    public static List<Purchase> loadTransactions(Context context) {
        String content = null;

        synchronized (DataManager.class) {
            createPreference(context);

            content = preference.getString(TRANSACTIONS, "");
        }

        // When no value was ever saved the result is null, while a saved empty list is "[]" and
        // loads as an empty list, for example after the last purchase is removed; callers check
        // for both.
        if (content.length() == 0)
            return null;

        // A single malformed element makes the whole load return null instead of a partial list.
        try {
            List<Purchase> transactions = new ArrayList<Purchase>();
            
            JSONArray jTransactions = new JSONArray(content);

            for (int i = 0; i < jTransactions.length(); i++) {
                JSONObject jTransaction = jTransactions.getJSONObject(i);
                
                PurchaseImpl p = null;
                p = new PurchaseImpl(jTransaction);
                if (p != null)
                    transactions.add(p);
            }
            return transactions;
        } catch (JSONException e1) {
            return null;
        }        
    }

    /**
     * Preference에서 transactions를 삭제한다.
     */
    public static Purchase removeTransaction(Context context, Purchase purchase) {
        PurchaseImpl findPurchase = null;

        if (context == null)
            return null;

        createPreference(context);
        List<Purchase> purchases = loadTransactions(context);

        if (purchases != null) {
            if (purchases.size() == 0)
                return null;

            // purchase must be non-null whenever the stored list is non-empty; only its
            // transactionId is compared.
            long purchaseId = purchase.getTransactionId();
            Iterator<Purchase> iter = purchases.iterator();

            while (iter.hasNext()) {
                Purchase tmp = iter.next();
                long tmpId = tmp.getTransactionId();

                if (tmpId == purchaseId) {
                    try {
                        // The returned object is rebuilt through JSON rather than being the list
                        // element itself; if that rebuild fails, the entry is still removed and
                        // null is returned.
                        findPurchase = new PurchaseImpl(PurchaseImpl.getJSONObject(tmp));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The break right after remove keeps the iterator from being advanced after
                    // the list has changed.
                    purchases.remove(tmp);

                    break;
                }
            }

            // The list is saved even when nothing matched, which rewrites the same contents.
            saveTransactions(context, purchases);
        }

        return findPurchase;
    }
    
    /**
     * 다중 아이템을 리무트한다.
     */
    public static Purchase removeTransactions(Context context, List<Purchase> purchases) {
        PurchaseImpl findPurchase = null;
        
        if (context == null)
            return null;

        createPreference(context);
        // For each requested purchase, the first stored entry with the same transactionId is
        // removed, and the result is a copy of the last match. For example, stored ids [3,5,7]
        // with request [7,5] leave [3] and return the copy of 5; a requested id with no stored
        // match is skipped.
        List<Purchase> remainPurchases = loadTransactions(context);

        if (remainPurchases != null) {
            if (remainPurchases.size() == 0)   
                return null;
            
            // purchases must be non-null once something is stored.
            Iterator<Purchase> purchasesIter = purchases.iterator();
            Iterator<Purchase> remainPurchasesIter;
            
            while (purchasesIter.hasNext()) {
                Purchase purchase = purchasesIter.next();
                long purchaseId = purchase.getTransactionId();
                // A fresh iterator is needed for each request because the previous pass may have
                // removed an element.
                remainPurchasesIter = remainPurchases.iterator();
                while (remainPurchasesIter.hasNext()) {
                    Purchase tmp = remainPurchasesIter.next();
                    long tmpId = tmp.getTransactionId();
                    if (tmpId == purchaseId) {
                        try {
                            findPurchase = new PurchaseImpl(PurchaseImpl.getJSONObject(tmp));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        remainPurchases.remove(tmp);
                        break;
                    }
                }
            }

            saveTransactions(context, remainPurchases);
        }
        
        return findPurchase;
    }

    /**
     * Preference에 transaction을 저장한다.
     */
    public static void saveTransaction(Context context, Purchase purchase) {
        if (context == null)
            return;

        createPreference(context);
        List<Purchase> purchases = loadTransactions(context);

        // Null covers both no saved list and unreadable saved text, so unreadable data is replaced
        // by a list holding only this purchase.
        if (purchases == null)
            purchases = new ArrayList<Purchase>();
        
        // Appends without checking for an existing transactionId, so duplicates are possible;
        // haveTransaction detects them.
        purchases.add(purchase);
        saveTransactions(context, purchases);
    }

    /**
     * Preference에 transactions을 저장한다.
     */
    public static void saveTransactions(Context context, List<Purchase> purchases) {
        if (context == null)
            return;
        if (purchases == null)
            return;

        JSONArray jtransactions = new JSONArray();

        Iterator<Purchase> iter = purchases.iterator();
        while (iter.hasNext()) {
            Purchase purchase = iter.next();
            // A purchase whose JSON conversion throws is silently left out of the saved array.
            try {
                JSONObject  jtransaction = PurchaseImpl.getJSONObject(purchase);
                jtransactions.put(jtransaction);
            } catch (JSONException e) {
            }
        }

        String content = jtransactions.toString();

        // Serialization runs outside the lock; only the preference write and commit are guarded.
        synchronized (DataManager.class) {
            createPreference(context);

            SharedPreferences.Editor edit = preference.edit();
            edit.putString(DataManager.TRANSACTIONS, content);
            edit.commit();
        }
    }

}
