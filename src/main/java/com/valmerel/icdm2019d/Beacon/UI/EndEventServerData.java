package com.valmerel.icdm2019d.Beacon.UI;

/**
 * Callback interface with a single method that takes a PromotionServer.
 */
public interface EndEventServerData {
    void endEvent(PromotionServer mServer);
}
