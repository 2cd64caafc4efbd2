/*
 * Provides one lazily created process-wide DataCollector whose base class gets its log builders
 * through createLogBuilder, which passes each requested type to LogBuilder.create.
 */
package com.solvetra.data_collector_http;

import com.solvetra.data_collector_common.DataCollectorBase;
import com.solvetra.data_collector_common.LogBuilderBase;

public class DataCollector extends DataCollectorBase {
    private static DataCollector instance;

    public static DataCollector getInstance() {
        if (instance == null) {
            instance = new DataCollector();
        }
        return instance;
    }

    @Override
    protected LogBuilderBase createLogBuilder(int type) {
        return LogBuilder.create(type);
    }

    @Override
    protected void onInit() {

    }


}
