/*
 * Binds a CustomCheckboxPreference to a view inflated from its own layout and checks that binding
 * lifts any line limit on the title. The title is first forced to one line, and after
 * onBindViewHolder its maximum line count must be Integer.MAX_VALUE.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the activity the preference theme attributes that the preference and its layout
        // read.
        activity.setTheme(android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title");
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        title.setSingleLine(true);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
