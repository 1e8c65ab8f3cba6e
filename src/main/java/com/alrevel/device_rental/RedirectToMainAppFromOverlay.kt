/*
 * Passes an overlay request on to the service's main-app redirect.
 */
package com.alrevel.device_rental

fun redirectToMainAppFromOverlay(service: OverlayService) {
    service.redirectToMainApp()
}
