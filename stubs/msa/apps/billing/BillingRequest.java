package msa.apps.billing;

/**
 * Stand-in for the billing service's request codes: the billing service is not rebuilt.
 */
public class BillingRequest {

	public enum ResponseCode {
		RESULT_OK, RESULT_SERVICE_UNAVAILABLE
	}
}
