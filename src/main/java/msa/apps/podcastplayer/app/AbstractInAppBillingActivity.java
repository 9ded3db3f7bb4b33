/*
 * Keeps a no-ad license flag in sync with in-app billing and hides the ad view when the license is
 * held. onCreate loads the stored flag, registers an observer that passes billing callbacks to
 * this class's overridable methods, and asks whether billing is supported. If it is, previous
 * transactions are restored, and each purchase state change rewrites the stored flag. The observer
 * is unregistered in onDestroy.
 */
package msa.apps.podcastplayer.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import msa.apps.billing.BillingController;
import msa.apps.billing.BillingRequest;
import msa.apps.billing.helper.AbstractBillingObserver;
import msa.apps.billing.model.Transaction;
import msa.apps.podcastplayer.R;

public abstract class AbstractInAppBillingActivity extends FragmentActivity {

    private static final String TAG = AbstractInAppBillingActivity.class
            .getName();
    private boolean supportInAppBill = false;
    private AbstractBillingObserver mBillingObserver;
    protected boolean hasNoAdLicense = false;
    /**
     * This SKU is both the product requested in doInAppPurchase and, separately, the preference
     * key name used for the stored flag.
     */
    private String mSku = "no_ad_license";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the stored flag before the observer is registered means hasNoAdLicense is
        // already correct before any billing callback arrives.
        retrieveBillingstate();

        // Forward billing callbacks to this activity
        mBillingObserver = new AbstractBillingObserver(this) {

            @Override
            public void onBillingChecked(boolean supported) {
                AbstractInAppBillingActivity.this.onBillingChecked(supported);

            }

            @Override
            public void onPurchaseStateChanged(String itemId,
                    Transaction.PurchaseState state) {
                AbstractInAppBillingActivity.this.onPurchaseStateChanged(
                        itemId, state);
            }

            @Override
            public void onRequestPurchaseResponse(String itemId,
                    BillingRequest.ResponseCode response) {
                AbstractInAppBillingActivity.this.onRequestPurchaseResponse(
                        itemId, response);
            }
        };
        BillingController.registerObserver(mBillingObserver);
        // The answer comes back asynchronously through the observer's onBillingChecked.
        BillingController.checkBillingSupported(this);
    }

    public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();

        // Persist the license state
        editor.putBoolean("no_ad_license",
                state == Transaction.PurchaseState.PURCHASED ? true : false);
        editor.commit();

        hasNoAdLicense = state == Transaction.PurchaseState.PURCHASED ? true : false;
    
        // A false flag does not make a hidden ad view visible again.
        if(hasNoAdLicense)
            removeAd();
    }

    public void onBillingChecked(boolean supported) {
        if (supported) {
            // Restoring happens only when billing is supported, and resulting purchase states come
            // back through onPurchaseStateChanged.
            restoreTransactions();
            supportInAppBill = true;
        } else
            supportInAppBill = false;
    }

    public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {

    }

    /**
     * Restore any previous transactions if the observer has not restored them
     * yet.
     */
    private void restoreTransactions() {
        // The observer records whether a restore already happened, so the request is sent at most
        // once per observer state.
        if (!mBillingObserver.isTransactionsRestored()) {

            BillingController.restoreTransactions(this);
        }
    }

    /**
     * @return the supportInAppBill
     */
    public boolean isSupportInAppBill() {
        return supportInAppBill;
    }

    /**
     * @return the hasNoAdLicense
     */
    public boolean hasLicense() {
        return hasNoAdLicense;
    }

    public void initAdView(boolean hasLicense) {
        // The decision uses the field through hasLicense(), not the hasLicense parameter.
        if (!hasLicense()) {
            AdView adView = (AdView) findViewById(R.id.adView);
            
            // Layouts without an adView element make findViewById return null, and then no ad is
            // requested.
            if(adView!=null)
                adView.loadAd(new AdRequest());
        }
    }
    public void removeAd() {
        AdView adView = (AdView) findViewById(R.id.adView);
        
        if(adView!=null)
            adView.setVisibility(View.GONE);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is swallowed, so destruction still completes.
        try {
            BillingController.unregisterObserver(mBillingObserver);
        } catch (Exception e) {}
    }
    protected void retrieveBillingstate(){
        //Check ad license state
        hasNoAdLicense = PreferenceManager
        .getDefaultSharedPreferences(getApplicationContext())
        .getBoolean("no_ad_license", false);
    }

    public void doInAppPurchase() {
        // The result arrives later through onRequestPurchaseResponse and onPurchaseStateChanged,
        // not as a return value.
        BillingController.requestPurchase(this, mSku, true);
    }
}
