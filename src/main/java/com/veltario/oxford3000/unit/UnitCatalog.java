package com.veltario.oxford3000.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitCatalog {

    Map<String, SkuInfo> infos = new HashMap<>();
    /**
     * Both maps are keyed by SKU, so adding an entry whose SKU is already present replaces the
     * earlier entry.
     */
    Map<String, Purchase> details = new HashMap<>();

    UnitCatalog() {

    }

    /**
     * Gets detail.
     *
     * @param offerId the sku
     * @return the detail
     */
    public Purchase getDetail(String offerId) {
        return details.get(offerId);
    }

    /**
     * List sku by group.
     *
     * @param groupId the group id
     */
    List<String> listNamesByGroup(String groupId) {
        List<String> offerIds = new ArrayList<>();
        // Order follows HashMap iteration and is unspecified; an unknown group gives an empty
        // list. getGroupId() must not return null here.
        for (Purchase offer : this.details.values()) {
            if (offer.getGroupId().equals(groupId)) {
                offerIds.add(offer.getSku());
            }
        }
        return offerIds;
    }

    /**
     * Add info.
     */
    void addInfo(SkuInfo info) {
        this.infos.put(info.getSku(), info);
    }

    /**
     * Add detail.
     */
    void addDetail(Purchase detail) {
        this.details.put(detail.getSku(), detail);
    }
}
