// Stand-in for skydoves ColorPickerPreference 1.x (com.skydoves.colorpickerpreference), which the registry doesn't serve.
package com.skydoves.colorpickerpreference;

public class ColorEnvelope {
    private final int color;

    public ColorEnvelope(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
