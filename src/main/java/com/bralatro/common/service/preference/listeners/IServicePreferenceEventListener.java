package com.bralatro.common.service.preference.listeners;

import java.util.EventListener;

/**
 * Service preference events handling
 */
public interface IServicePreferenceEventListener extends EventListener {

	/**
	 * Method used for event handling
	 */
	public void handleEvent();
}
