/*
 * Lists the processes that ActivityManager.getRunningAppProcesses reports, each as its name above
 * "PID: n". The list is read once in onCreate and never refreshed.
 */
package com.garrotix.filebrowser;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the running processes, each with its name and pid.
 */
public class ProcessManager extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tools_process_manager);

		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<String> rows = new ArrayList<String>();
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		// The call can return null; that gives an empty list.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				rows.add(process.processName + "\nPID: " + process.pid);
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
