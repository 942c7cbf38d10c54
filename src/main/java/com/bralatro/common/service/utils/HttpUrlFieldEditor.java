/*
 * Validates a preference field's text as an absolute URL whose protocol is http or https and whose
 * host is not empty.
 */
package com.bralatro.common.service.utils;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A string field editor that accepts only an http or https URL, or an empty one when empty
 * strings are allowed.
 */
public class HttpUrlFieldEditor extends StringFieldEditor {

	public HttpUrlFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
		setErrorMessage("The service URL must be an http or https URL");
	}

	@Override
	protected boolean doCheckState() {
		String text = getStringValue().trim();
		// Blank text passes this hook, because StringFieldEditor applies its own empty-string
		// setting before calling it.
		if (text.isEmpty())
			return true;
		try {
			URL url = new URL(text);
			return (url.getProtocol().equals("http") || url.getProtocol().equals("https"))
					&& !url.getHost().isEmpty();
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
