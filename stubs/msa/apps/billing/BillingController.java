package msa.apps.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the in-app billing service, which is not rebuilt. It keeps the registered
 * observers, reports billing as supported, restores no purchases and answers every purchase
 * request unpaid: there is no store behind it.
 */
public class BillingController {
	private static final List<IBillingObserver> observers = new ArrayList<IBillingObserver>();

	public static synchronized void registerObserver(IBillingObserver observer) {
		observers.add(observer);
	}

	public static synchronized void unregisterObserver(IBillingObserver observer) {
		observers.remove(observer);
	}

	private static synchronized List<IBillingObserver> getObservers() {
		return new ArrayList<IBillingObserver>(observers);
	}

	public static void checkBillingSupported(Context context) {
		for (IBillingObserver observer : getObservers()) {
			observer.onBillingChecked(true);
		}
	}

	public static void restoreTransactions(Context context) {
		for (IBillingObserver observer : getObservers()) {
			observer.onTransactionsRestored();
		}
	}

	public static void requestPurchase(Context context, String itemId, boolean confirm) {
		for (IBillingObserver observer : getObservers()) {
			observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	/** No store is behind the stand-in, so there is no purchase screen to open. */
	public static void startPurchaseIntent(Activity activity, PendingIntent purchaseIntent, Intent intent) {
	}
}
