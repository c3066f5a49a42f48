/*
 * Stand-in for cling (org.fourthline.cling.android), not served by any registry: what a bound
 * AndroidUpnpServiceImpl hands the activity, the registry of devices found and the control point
 * that searches for them.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * cling's also has get() and getConfiguration().
 */
public interface AndroidUpnpService {
    Registry getRegistry();

    ControlPoint getControlPoint();
}
