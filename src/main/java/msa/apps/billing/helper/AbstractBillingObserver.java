package msa.apps.billing.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import msa.apps.billing.BillingController;
import msa.apps.billing.IBillingObserver;

/**
 * This is the abstract implementation of the callback needed in order to use
 * the in-app billing feature.
 * <p>
 * The class is also aware of the recovery of managed transactions.
 */
public abstract class AbstractBillingObserver implements IBillingObserver {

	/**
	 * Stored in default shared preferences, so the flag survives restarts and nothing here clears
	 * it.
	 */
	protected static final String KEY_TRANSACTIONS_RESTORED = "msa.apps.billing.transactionsRestored";
	protected Activity activity;

	public AbstractBillingObserver(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Checks if the transactions have been restored or not.
	 * <p>
	 * This method is needed in most cases since the class does not recover the
	 * history of purchases and some items are "managed" (can be bought only
	 * once).
	 * 
	 * @return Boolean
	 */
	public boolean isTransactionsRestored() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		// Stays false until onTransactionsRestored has run once.
		return prefs.getBoolean(KEY_TRANSACTIONS_RESTORED, false);
	}

	@Override
	public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent) {
		BillingController.startPurchaseIntent(activity, purchaseIntent, null);
	}

	@Override
	public void onTransactionsRestored() {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity)
				.edit();
		edit.putBoolean(KEY_TRANSACTIONS_RESTORED, true);
		// commit writes synchronously, so isTransactionsRestored returns true right after this
		// call.
		edit.commit();
	}
}
