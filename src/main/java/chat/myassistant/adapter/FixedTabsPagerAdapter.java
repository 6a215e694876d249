/*
 * Supplies the two pager pages: position 0 is an AiChatFragment and position 1 an AiImageFragment.
 * Each fragment it creates is also cached by position. getFragment first asks the FragmentManager
 * by tag and uses the cache only when that lookup fails. onPageSelected calls onLeave on every
 * cached page except the one just selected.
 */
package chat.myassistant.adapter;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import chat.myassistant.AiChatFragment;
import chat.myassistant.AiFragment;
import chat.myassistant.AiImageFragment;

import java.util.HashMap;
import java.util.Map;

public class FixedTabsPagerAdapter extends FragmentStateAdapter {

    private static final String TAG = "FixedTabsPagerAdapter";

    private final Map<Integer, AiFragment> mFragments = new HashMap<>();

    public FixedTabsPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        AiFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new AiChatFragment();
                break;
            case 1:
                fragment = new AiImageFragment();
                break;
        }

        Log.d(TAG, "createFragment: " + position);
        // A later call for the same position replaces the cached entry, so the map holds at most
        // one fragment per page.
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    public AiFragment getFragment(FragmentManager fm, int position) {
        Log.d(TAG, "getFragment: " + position);
        // FragmentStateAdapter tags its fragments "f" plus the item id, and the id equals the
        // position because getItemId is not overridden. This lookup finds fragments that the
        // manager restored, which this adapter instance never created and so never cached.
        Fragment fragment = fm.findFragmentByTag("f" + position);
        if (fragment == null) {
            return mFragments.get(position);
        }
        return (AiFragment) fragment;
    }

    public void onPageSelected(int position) {
        for (Map.Entry<Integer, AiFragment> entry : mFragments.entrySet()) {
            // The Integer key is unboxed to compare with the int position.
            if (entry.getKey() == position) continue;
            entry.getValue().onLeave();
        }
    }
}
