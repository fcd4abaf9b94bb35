/*
 * Routes quick-action menu selections by action id to screens started from the activity held by
 * the given action. Ids 1 to 4 open in-app screens, and id 5 launches another installed app by
 * package name; any other id is ignored.
 */
package com.garrotix.filebrowser;

import android.content.Intent;

import com.android.gestures.GestureBuilderActivity;
import com.garrotix.quickaction3D.QuickAction;

class ExampleActionItemClickListener implements QuickAction.OnActionItemClickListener {

	final FilebrowserULTRAActivity.ExampleAction exampleaction;

	ExampleActionItemClickListener(FilebrowserULTRAActivity.ExampleAction exampleaction) {
		this.exampleaction = exampleaction;
	}

	@Override
	public void onItemClick(QuickAction dialog, int pos, int actionId) {

		// Dispatch uses actionId rather than pos, so each id stays tied to its screen whatever the
		// item order.
		switch (actionId) {
		case 1:
			Intent processIntent = new Intent(exampleaction.activity,
					ProcessManager.class);
			exampleaction.activity.startActivity(processIntent);
			break;

		case 2:
			Intent backupIntent = new Intent(exampleaction.activity,
					BackupManager.class);
			exampleaction.activity.startActivity(backupIntent);
			break;

		case 3:

			Intent gestureIntent = new Intent(exampleaction.activity,
					GestureBuilderActivity.class);
			exampleaction.activity.startActivity(gestureIntent);
			break;

		case 4:
			// The static field is read at click time, so its current value is sent under the "dir"
			// extra.
			String directory = FilebrowserULTRAActivity.currentdir;
			Intent duplicatesIntent = new Intent(exampleaction.activity,
					DuplicatesManager.class);
			duplicatesIntent.putExtra("dir", directory);
			exampleaction.activity.startActivity(duplicatesIntent);
			break;

		case 5:

			// Exceptions from looking up or starting the app go to fatalError instead of escaping
			// the click handler.
			try {
				Intent intent = exampleaction.activity.getPackageManager()
						.getLaunchIntentForPackage("com.dropbox.android");
				exampleaction.activity.startActivity(intent);
			} catch (Exception e) {
				exampleaction.activity.fatalError("No Wifi Connection",
						"This service requires Internet .You might incur charges ");

			}

			break;
		}

	}

}
