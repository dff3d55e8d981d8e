/*
 * Read-only holder for one purchase's sku, state, payload, token, order id and group id; the
 * fields are package-private, so only code in this package fills them.
 */
package com.veltario.oxford3000.unit;

public class Purchase {
    String sku;
    int purchaseState;
    String developerPayload;
    String token;
    String orderId;
    String groupId;

    public String getSku() { return sku; }

    public int getPurchaseState() { return purchaseState; }

    public String getDeveloperPayload() { return developerPayload; }

    public String getToken() { return token; }

    public String getOrderId() { return orderId; }

    public String getGroupId() { return groupId; }
}
