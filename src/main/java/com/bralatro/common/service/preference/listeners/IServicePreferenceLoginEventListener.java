package com.bralatro.common.service.preference.listeners;

/**
 * Listener interface for handling events to login
 */
public interface IServicePreferenceLoginEventListener extends IServicePreferenceEventListener{

}
