/*
 * Host session part: Robolectric's ServiceWorkerController.getInstance() throws; the page here has
 * no service workers, so an inert controller lets Capacitor's bridge start.
 */
package com.garvora.chat.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class InertServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
