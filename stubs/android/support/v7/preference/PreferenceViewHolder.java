// Stand-in for the preference-v7 support library's PreferenceViewHolder, which no registry here
// serves: it finds the views of a preference's bound view.
package android.support.v7.preference;

import android.view.View;

/**
 * The library's holder is a RecyclerView.ViewHolder; this is not.
 */
public class PreferenceViewHolder {

    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
