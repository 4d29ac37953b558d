/*
 * A checkbox preference that behaves like the support CheckBoxPreference except that its title can
 * wrap over several lines instead of being cut to one.
 */
package com.brivinex.albakaraalkochi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looks the title up by the platform id and skips the change when the bound layout has no
        // such view.
        TextView text = (TextView) holder.findViewById(android.R.id.title);
        if (text != null) {
            // Applied on every bind, because recycled holders are bound again for other
            // preferences.
            text.setSingleLine(false);
        }
    }

}
