/*
 * Quick-action dismiss callback that stores the owning action but takes no action when the menu
 * closes.
 */
package com.garrotix.filebrowser;

import com.garrotix.quickaction3D.QuickAction;

class ExampleActionDismissListener implements QuickAction.OnDismissListener {

	final FilebrowserULTRAActivity.ExampleAction exampleaction;

	ExampleActionDismissListener(FilebrowserULTRAActivity.ExampleAction exampleaction) {
		this.exampleaction = exampleaction;
	}

	@Override
	public void onDismiss() {
	}
}
