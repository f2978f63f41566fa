package com.brasato.bitframe.chart;

import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.dbm.ResultsFilter;

/**
 * Counts records by a discrete axis field, one bar per value.
 */
public class BarChart extends Chart {

    public BarChart(BitframeDatabase db, ResultsFilter filter, String axisField, Class cls) throws Exception {
        super(db, filter, axisField, cls);
    }

    @Override
    public String getType() {
        return "bar";
    }
}
