/*
 * Lets the user walk folders and pick an image, starting at external storage, or at "/" when that
 * is null or not a folder. showDir fills files and the shown names in the same order, with a "../"
 * row first unless at the root, so a clicked position indexes both. Clicking a folder redraws the
 * list there; clicking a file returns RESULT_OK and ends the activity.
 */
package com.ixbevia.knight.chess;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses folders for a picture and returns the chosen file's absolute path in the "file" extra.
 * Only folders and image files are listed.
 */
public class AndroidExplorer extends ListActivity {
	/**
	 * Compared with the lowercased name, so ".JPG" also counts.
	 */
	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

	private List<File> files = new ArrayList<File>();
	private TextView pathView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explorer);
		pathView = (TextView) findViewById(R.id.path);
		File root = Environment.getExternalStorageDirectory();
		if (root == null || !root.isDirectory()) {
			root = new File("/");
		}
		showDir(root);
	}

	private void showDir(File dir) {
		pathView.setText(dir.getAbsolutePath());
		files.clear();
		List<String> names = new ArrayList<String>();
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add("../");
		}
		// null when the folder cannot be read
		File[] list = dir.listFiles();
		if (list != null) {
			// Sorted by File's natural path order, with folders and images mixed.
			Arrays.sort(list);
			for (File f : list) {
				if (f.isDirectory()) {
					files.add(f);
					names.add(f.getName() + "/");
				} else if (isImage(f)) {
					files.add(f);
					names.add(f.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.explorer_row, R.id.rowtext, names));
	}

	private static boolean isImage(File f) {
		String name = f.getName().toLowerCase();
		for (String ext : IMAGE_EXTENSIONS) {
			if (name.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Same index as the clicked row, because showDir keeps files aligned with names.
		File f = files.get(position);
		if (f.isDirectory()) {
			showDir(f);
		} else {
			Intent data = new Intent();
			data.putExtra("file", f.getAbsolutePath());
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
