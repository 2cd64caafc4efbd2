/*
 * Hook a manager runs after storing a freshly loaded app list.
 */
package com.cydara.model.ad;

public interface RecomAppFilter {
    void prepare();
}
