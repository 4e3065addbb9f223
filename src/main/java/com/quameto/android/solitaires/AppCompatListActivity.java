/*
 * Gives an AppCompat activity a toolbar with an up button and a small list-activity API.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quameto.android.russiancell.R;

@SuppressLint("Registered")
public class AppCompatListActivity extends AppCompatActivity {
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// set up a toolbar
		Toolbar toolbar = findViewById(R.id.solitaireToolbar);
		// Needs a layout that contains the solitaireToolbar view.
		setSupportActionBar(toolbar);

		// set up a hierarchical navigation
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// navigate up to the previous screen
		onBackPressed();
		return true;
	}

	/**
	 * Needs a ListView with id android.R.id.list in the layout. Item clicks are forwarded by
	 * position to onListItemClick, which does nothing unless a subclass overrides it.
	 */
	void setListAdapter(ListAdapter adapter) {
		ListView listView = this.getListView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(position));
	}

	private ListView getListView() {
		return findViewById(android.R.id.list);
	}

	void onListItemClick(int position) { }
}
