// Stand-in for the preference-v7 support library's CheckBoxPreference, which no registry here
// serves: the framework's CheckBoxPreference does the work, and its binding of the preference's
// view is handed on to onBindViewHolder with a holder over that view.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The library's class extends its own Preference, not the framework's one.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * The framework has bound the view by now; subclasses adjust it here.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
