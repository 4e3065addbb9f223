/*
 * Replaces ListPreference's dialog with an AlertDialog single-choice list, with the current
 * value's item checked. A pick closes the dialog and stores the entry value only if the change
 * listener accepts it. The item listener is told either way, and Cancel changes nothing.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.quameto.android.russiancell.R;

// A list preference that also tells its listener which item was chosen, and which was chosen before
// (a choice of the current item is told too).
public class SpinnerPreference extends ListPreference {

	public interface OnItemClickListener {
		void onItemClick(int oldItemId, int newItemId);
	}

	private OnItemClickListener mOnItemClickListener;

	public SpinnerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Restores the saved string and falls back to the default. When restorePersistedValue is
		// false, setValue writes the default.
		setValue(restorePersistedValue ? getPersistedString((String) defaultValue) : (String) defaultValue);
	}

	@Override
	protected void onClick() {
		// This is -1 when the value is not among the entry values. Then no item starts checked,
		// and the listener gets -1 as the old index.
		final int oldItemId = findIndexOfValue(getValue());
		new AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setSingleChoiceItems(getEntries(), oldItemId, (dialog, which) -> {
					dialog.dismiss();
					String value = getEntryValues()[which].toString();
					if (callChangeListener(value))
						setValue(value);
					if (mOnItemClickListener != null)
						mOnItemClickListener.onItemClick(oldItemId, which);
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
