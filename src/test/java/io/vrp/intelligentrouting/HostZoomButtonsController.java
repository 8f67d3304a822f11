package io.vrp.intelligentrouting;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's on-screen zoom buttons (which maps use). Robolectric builds them without their
 * buttons, so their state is only kept here.
 */
@Implements(ZoomButtonsController.class)
public class HostZoomButtonsController {
    private boolean zoomInEnabled;
    private boolean zoomOutEnabled;

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
        zoomInEnabled = enabled;
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
        zoomOutEnabled = enabled;
    }
}
