/*
 * Shows a preference string field with every typed character drawn as an asterisk.
 */
package com.bralatro.eclipse.ui.preference;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A string field editor whose text is masked.
 */
public class PasswordFieldEditor extends StringFieldEditor {

	public PasswordFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		super.doFillIntoGrid(parent, numColumns);
		// This must follow super.doFillIntoGrid, because the text control exists only once the
		// superclass has created it.
		getTextControl().setEchoChar('*');
	}
}
