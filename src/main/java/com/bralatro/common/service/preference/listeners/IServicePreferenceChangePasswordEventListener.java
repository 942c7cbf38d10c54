package com.bralatro.common.service.preference.listeners;

/**
 * Listener interface for handling events to change password
 */
public interface IServicePreferenceChangePasswordEventListener extends IServicePreferenceEventListener {

}
