/*
 * Callbacks a billing client implements to learn whether billing is supported, when transactions
 * are restored, purchase state changes, purchase intents and request responses.
 */
package msa.apps.billing;

import android.app.PendingIntent;

import msa.apps.billing.model.Transaction;

public interface IBillingObserver {
	void onBillingChecked(boolean supported);

	void onTransactionsRestored();

	void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	void onPurchaseIntent(String itemId, PendingIntent purchaseIntent);

	void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);
}
