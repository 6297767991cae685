// Stand-in for skydoves ColorPickerPreference 1.x (com.skydoves.colorpickerpreference), which the registry doesn't serve.
package com.skydoves.colorpickerpreference;

public interface ColorListener {
    void onColorSelected(ColorEnvelope envelope);
}
