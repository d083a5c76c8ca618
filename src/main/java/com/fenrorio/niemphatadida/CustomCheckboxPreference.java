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

    public CustomCheckboxPreference(final Context context, final AttributeSet set) {
        super(context, set);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet set, final int n) {
        super(context, set, n);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet set, final int n, final int n2) {
        super(context, set, n, n2);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // 16908310 is android.R.id.title; a single-line title is turned off so long titles wrap
        // instead of being cut off.
        final TextView textView = (TextView)holder.findViewById(16908310);
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
