/*
 * A settings-list preference that reports long presses on its row: a caller registers a listener,
 * and each bind of the row view attaches a long-click handler that forwards to it.
 */
package chat.myassistant.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class LongClickPreference extends Preference {

    private OnPreferenceLongClickListener onPreferenceLongClickListener;

    public interface OnPreferenceLongClickListener {
        void onPreferenceLongClick(LongClickPreference preference);
    }

    public LongClickPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LongClickPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongClickPreference(Context context) {
        super(context);
    }

    public void setOnPreferenceLongClickListener(OnPreferenceLongClickListener listener) {
        this.onPreferenceLongClickListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The handler reads the listener field at press time, so a listener set after binding
        // still takes effect.
        holder.itemView.setOnLongClickListener(v -> {
            if (onPreferenceLongClickListener != null) {
                onPreferenceLongClickListener.onPreferenceLongClick(this);
                return true;
            }
            // With no listener, false leaves the press unconsumed for normal view handling.
            return false;
        });
    }
}
