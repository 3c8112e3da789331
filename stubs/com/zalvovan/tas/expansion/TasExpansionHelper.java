// Stand-in for the TAS expansion's helper (see TasExpansion): the physical size of the default
// display's current mode.
package com.zalvovan.tas.expansion;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class TasExpansionHelper {
    public static Point getPhysicalScreenSize(Context context) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        Display.Mode mode = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getMode();
        return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }
}
