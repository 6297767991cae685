package com.garlenex.fourSecure.camTab

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/** A SurfaceView whose holder has a Surface to decode onto, as on a device (Robolectric's holder has none). */
@Implements(SurfaceView::class)
class ShadowDisplaySurfaceView : ShadowSurfaceView() {
    /**
     * One holder per shadowed view, so every getHolder() call returns the same holder and the same
     * Surface.
     */
    private val holder = object : FakeSurfaceHolder() {
        private val displaySurface = Surface(SurfaceTexture(0))
        override fun getSurface(): Surface = displaySurface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}
