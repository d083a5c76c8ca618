/*
 * A CheckBoxPreference whose four constructors pass straight through to the superclass. The only
 * change is in binding: after the normal bind, the title view found in the holder, when one is
 * present, is allowed to span more than one line.
 */
package com.fenrorio.niemphatadida;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // A single-line title is turned off so long titles wrap instead of being cut off.
        final TextView textView = (TextView)holder.findViewById(android.R.id.title);
        // findViewById gives null when the bound layout has no view with that id, so the change is
        // simply skipped for such layouts.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
