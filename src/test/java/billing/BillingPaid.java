package billing;

/** Test-only switch: makes the billing stand-in answer purchases as paid. */
public final class BillingPaid {
    public static void set(boolean paid) {
        Billing.paid = paid;
    }
}
