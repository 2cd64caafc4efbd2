/*
 * Exposes the position key that selects config entries and storage names.
 */
package com.cydara.model.ad;

public interface DistributionApp {
    String getPosition();
}
