package standin;

/** Test-only switch of the billing gateway stand-in: marks a transaction paid. */
public final class GatewayPayments {
    private GatewayPayments() {
    }

    public static void pay(long transactionId) {
        BillingServices.paid.add(transactionId);
    }
}
