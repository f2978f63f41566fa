package com.brasato.bitframe.chart;

import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.dbm.ResultsFilter;

import java.util.List;

/**
 * Counts records by a discrete axis field, one slice per value: every slice gets its own colour.
 */
public class PieChart extends Chart {

    public PieChart(BitframeDatabase db, ResultsFilter filter, String axisField, Class cls) throws Exception {
        super(db, filter, axisField, cls);
    }

    @Override
    public String getType() {
        return "pie";
    }

    @Override
    public Object getBackgroundColor(List<String> colors, int index) {
        return colors;
    }

    @Override
    public Object getBorderColor(List<String> darkColors, int index) {
        return darkColors;
    }
}
