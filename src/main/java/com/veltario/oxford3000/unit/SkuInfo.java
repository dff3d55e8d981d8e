/*
 * Holds just a sku string, set from within this package.
 */
package com.veltario.oxford3000.unit;

public class SkuInfo {
    String sku;

    public String getSku() { return sku; }
}
