package io.vrp.intelligentrouting;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's on-screen zoom buttons (which maps use). Robolectric builds them without their
 * buttons, so enabling or disabling them does nothing here.
 */
@Implements(ZoomButtonsController.class)
public class HostZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
