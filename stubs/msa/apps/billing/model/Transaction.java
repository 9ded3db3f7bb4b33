package msa.apps.billing.model;

/**
 * Stand-in for the billing service's transaction: the billing service is not rebuilt.
 */
public class Transaction {

	public enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED
	}
}
