/*
 * A checkbox preference that turns off single-line mode on the title view after the standard
 * binding, so long titles wrap; the four constructors only pass their arguments on to
 * CheckBoxPreference.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Checkbox preference whose title may wrap onto several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(final Context context) {
		super(context);
	}

	public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(final PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		final TextView textView = (TextView) holder.findViewById(android.R.id.title);
		// A layout without an android.R.id.title view gets no change.
		if (textView != null) {
			textView.setSingleLine(false);
		}
	}
}
