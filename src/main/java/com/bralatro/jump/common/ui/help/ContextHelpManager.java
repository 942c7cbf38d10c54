/*
 * Attaches a workbench help context to a control, with the id taken from the owner object's bundle
 * and class.
 */
package com.bralatro.jump.common.ui.help;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

/**
 * Sets the workbench help context of a control. The context id is the owner's bundle symbolic name
 * followed by the owner's simple class name.
 */
public class ContextHelpManager {

	private ContextHelpManager() {
	}

	public static void setContextHelp(Control control, Object owner) {
		// For an owner of class Foo in bundle com.x, the id is "com.x.Foo". The owner's class must
		// be loaded from a bundle, because FrameworkUtil.getBundle returns null otherwise.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(control,
				FrameworkUtil.getBundle(owner.getClass()).getSymbolicName() + "."
						+ owner.getClass().getSimpleName());
	}
}
