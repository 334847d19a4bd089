package com.valrara.manager.service;

/**
 * Abstracts out the ability to request a stop to the service.
 */
public interface ServiceStopper {
    /**
     * The service implements this with stopSelf(), which ends in onDestroy.
     */
    void requestStop();
}
