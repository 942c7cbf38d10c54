package com.bralatro.common.service.preference.listeners;

/**
 * Listener interface for handling events during the log in method 
 */
public interface IServicePreferencePerformLoginEventListener extends IServicePreferenceEventListener {

}
