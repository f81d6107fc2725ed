/*
 * Shows a one-field dialog in "create" or "rename" mode, chosen by the "type" extra. Create makes
 * a new subfolder inside the "dir" extra. Rename renames the "dir" folder itself and rewrites the
 * stored paths of songs the database returns for it. On success both modes set RESULT_OK, hide the
 * keyboard and close; on failure they show a toast and stay open.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.helpers.DialogWindowSize;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateFolderActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.createfolder);
		DialogWindowSize.setDialogWindowSize(CreateFolderActivity.this);

		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		
		// Only "create" and "rename" attach a click listener to the OK button; any other value
		// leaves OK doing nothing.
		String type = getIntent().getExtras().getString("type");
		
		if (type.equals("create")) {
			createFolder();
		} else if (type.equals("rename")) {
			renameFolder();
		}

		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Opens the keyboard at once so the user can type the name straight away.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		final Button btn_ok = (Button) findViewById(R.id.btn_ok);
		
		EditText et = (EditText) findViewById(R.id.et_folder);
		
		et.setOnEditorActionListener(new OnEditorActionListener () {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, such as Enter or Done, acts as a press of OK; returning true
				// consumes it.
				btn_ok.performClick();
				return true;
			}
		});
	}
	
	private void createFolder() {
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setText(getResources().getString(R.string.create_folder));
		
		TextView tv_header = (TextView) findViewById(R.id.tv_header);
		tv_header.setText(getResources().getString(R.string.create_folder));
		
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String dir = getIntent().getExtras().getString("dir");
				EditText et = (EditText) findViewById(R.id.et_folder);
				
				dir = dir + "/" + et.getText().toString();
				File f = new File(dir);
				
				// An empty name is ignored without any message.
				if (!et.getText().toString().equals("")) {
					// A name already used by a file or folder in dir shows the "unable to create"
					// toast instead.
					if (!f.exists()) {
						f.mkdir();
						setResult(RESULT_OK);
						
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

						finish();
					} else {
						Toast.makeText(v.getContext(), getResources().getString(R.string.unable_to_create_folder), Toast.LENGTH_LONG).show();
					}
				}
			}

		});
	}
	
	/**
	 * Fills the field with the folder's current name; the new name keeps the same parent folder.
	 */
	private void renameFolder() {
		final Button btn_ok = (Button) findViewById(R.id.btn_ok);
		final EditText et = (EditText) findViewById(R.id.et_folder);
		final String dir = getIntent().getExtras().getString("dir");
		final File f = new File(dir);

		et.setText(f.getName());
		btn_ok.setText(getResources().getString(R.string.rename));
		
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = f.getParent() + "/" + et.getText().toString();
				final File newFile = new File(name);
				
				// Only when the folder rename succeeds does the database get updated; otherwise a
				// toast is shown and nothing changes.
				if (f.renameTo(newFile)) {
					DBAdapter db = DBAdapter.getInstance(CreateFolderActivity.this);
					
					try {
						Cursor cursor = db.getSongLikePath(dir + "/");
						cursor.moveToFirst();
						
						while (!cursor.isAfterLast()) {
							// Column 0 holds the song id and column 1 its path. The first literal
							// occurrence of the old folder path is replaced, so with dir
							// "/sd/Rock" and new name "/sd/Pop", "/sd/Rock/a.mp3" becomes
							// "/sd/Pop/a.mp3".
							int id = Integer.parseInt(cursor.getString(0));
							String path = cursor.getString(1);
							File fileOld  = new File(path);
							// Paths are matched literally, not as regular expressions
							path = path.replaceFirst(Pattern.quote(dir), Matcher.quoteReplacement(name));
							File fileNew = new File(path);
							fileOld.renameTo(fileNew);
							
							db.updateSongPath(id, path);
							cursor.moveToNext();
						}
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					setResult(RESULT_OK);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
					
					finish();
				} else {
					Toast.makeText(v.getContext(), getResources().getString(R.string.unable_to_rename_folder), Toast.LENGTH_LONG).show();
				}
			}

		});
	}

}
