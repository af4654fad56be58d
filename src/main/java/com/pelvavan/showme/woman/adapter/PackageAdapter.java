/*
 * Binds each row of a package cursor to a list item. After the standard column-to-view mapping, it
 * writes a caption and the row id, tags the green background view with the id and a lock flag, and
 * shows either a lock icon or a percentage, depending on the "locked" column.
 */
package com.pelvavan.showme.woman.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelvavan.showme.woman.R;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class PackageAdapter extends SimpleCursorAdapter {
	
	private String mPkgText;
	
	public PackageAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		
		// The caption is read once here, so bindView does not fetch the string resource for every
		// row.
		mPkgText = context.getResources().getString(R.string.pkg_name_caption);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		int id = cursor.getInt(cursor.getColumnIndex("_id")); 
		
		// Set package number 
		TextView txtId = (TextView) view.findViewById(R.id.txtPkgNumber);
		// For example, id 3 shows the caption followed by " 3".
		txtId.setText(String.format(Locale.US, "%s %s", mPkgText, id));
		// Storing the id as a tag keeps it on the view after the cursor has moved on to other
		// rows.
		view.findViewById(R.id.txtPkgBGGreen).setTag(R.id.pkg_id, id);
		
		// Only the value 1 counts as locked; any other value takes the else branch. Both branches
		// set both views' visibility because list item views are reused between rows.
		if (cursor.getInt(cursor.getColumnIndex("locked")) == 1) {
			// package is locked
			view.findViewById(R.id.txtPkgPercent).setVisibility(View.GONE);
			view.findViewById(R.id.imgLock).setVisibility(View.VISIBLE);
			view.findViewById(R.id.txtPkgBGGreen).setTag(R.id.lock_status, 1);
		}
		else {
			view.findViewById(R.id.imgLock).setVisibility(View.GONE);
			view.findViewById(R.id.txtPkgPercent).setVisibility(View.VISIBLE);
			view.findViewById(R.id.txtPkgBGGreen).setTag(R.id.lock_status, 0);
			
			int percent = cursor.getInt(cursor.getColumnIndex("c"));
			
			TextView txtPercent = (TextView) view.findViewById(R.id.txtPkgPercent);
			// For example, c = 75 shows "75%"; the %% writes a literal percent sign.
			txtPercent.setText(String.format(Locale.US, "%d%%", percent));
		}
	}
}
