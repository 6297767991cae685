// Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting), which the registry doesn't serve.
package com.github.mikephil.charting.formatter;

public class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
