/*
 * Runs a two-tab pager (chat and image) and, on top of it, full-screen screens pushed into the
 * full_fl container through the fragment back stack. The overlay fragments are built once in
 * onCreate and shown by addFragment, which tags each transaction and back-stack entry with the
 * same string. A back-stack listener turns the top entry's tag back into curFrag and hides the
 * tabs while any overlay is open. onPrepareOptionsMenu reads curFrag and the current page to pick
 * the title, Up arrow and menu items, so stack changes and page changes both call
 * invalidateOptionsMenu. Results from overlays reach the pager pages through the adapter's
 * getFragment lookup.
 */
package chat.myassistant;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import chat.myassistant.adapter.FixedTabsPagerAdapter;
import chat.myassistant.model.AiCharacter;
import chat.myassistant.model.Conversation;
import chat.myassistant.model.Prompt;
import chat.myassistant.utils.AppUtils;
import chat.myassistant.utils.CfManager;
import chat.myassistant.utils.ThemeUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.noties.markwon.Markwon;

import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    private TabLayout mTabLayout;
    private ViewPager2 mViewPager;
    private FixedTabsPagerAdapter mAdapter;

    // markwon
    private Markwon markwon;
    private List<AiCharacter> characterList;

    // Fragments
    private Fragment historyChatFrag, historyImageFrag;
    private Fragment detailChatFrag, aiCharactersFrag;
    private UsageFragment usageFragment;
    private Fragment promptListFrag;
    private SettingsFragment settingsFrag;
    /**
     * The overlay on top of the back stack, or null when only the pager shows; it is assigned only
     * by the back-stack listener.
     */
    private Fragment curFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        String theme = CfManager.getInstance().getPrefValue("pref_app_theme", "system");
        ThemeUtils.setTheme(theme);

        setSupportActionBar(findViewById(R.id.my_toolbar));

        markwon = Markwon.create(this);
        characterList = AppUtils.readAiCharacters(this);

        historyChatFrag = new HistoryChatFragment();
        historyImageFrag = new HistoryImageFragment();
        detailChatFrag = new DetailChatFragment();
        promptListFrag = new PromptListFragment();
        aiCharactersFrag = new AiCharactersFragment();
        usageFragment = new UsageFragment();
        settingsFrag = new SettingsFragment();

        // Keeps the soft keyboard hidden when the activity window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        FragmentManager fm = getSupportFragmentManager();
        // The top entry's name is the tag that addFragment passed to both add and addToBackStack,
        // so findFragmentByTag returns that same overlay instance.
        fm.addOnBackStackChangedListener(() -> {
            if (fm.getBackStackEntryCount() > 0) {
                mTabLayout.setVisibility(View.GONE);
                String name = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
                curFrag = fm.findFragmentByTag(name);
            } else {
                curFrag = null;
                mTabLayout.setVisibility(View.VISIBLE);
            }
            invalidateOptionsMenu();
        });

        // Assigns mTabLayout, which the back-stack listener uses when the stack later changes.
        initViewPager();
    }

    private void initViewPager() {
        // Pager
        mAdapter = new FixedTabsPagerAdapter(this);
        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(mAdapter);
        // Keeps pages within four positions of the current one attached, so getFragment can still
        // find a page after the user switches tabs.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.d(TAG, "onPageSelected: " + position);
                // The menu is rebuilt on each page change because the share or history choice
                // depends on the selected page's content.
                mAdapter.onPageSelected(position);
                invalidateOptionsMenu();
            }
        });

        mTabLayout = findViewById(R.id.tab_layout);
        new TabLayoutMediator(mTabLayout, mViewPager,
                (tab, position) -> {
                    // Only positions 0 and 1 get a label; any other position is left without text.
                    if (position == 0)
                        tab.setText(R.string.tab_chat);
                    else if (position == 1)
                        tab.setText(R.string.tab_image);
                }
        ).attach();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem historyItem = menu.findItem(R.id.menu_history);
        MenuItem settingsItem = menu.findItem(R.id.menu_settings);
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        // All three items start hidden. Each branch then shows only what applies, and the pager
        // branch shows either share or history, never both, plus settings.
        historyItem.setVisible(false);
        settingsItem.setVisible(false);
        shareItem.setVisible(false);

        setTitle(R.string.app_name);
        // These are identity comparisons against the fields, which works because addFragment
        // pushes these exact instances.
        if (curFrag == historyChatFrag) {
            setTitle("Chat History");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (curFrag == historyImageFrag) {
            setTitle("Image History");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (curFrag == promptListFrag) {
            setTitle("Select a prompt");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (curFrag == billFrag) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (curFrag == aiCharactersFrag) {
            setTitle("Chat GPT can be a ...");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (curFrag == detailChatFrag) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (curFrag == settingsFrag) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (curFrag == usageFragment) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            // Example: on page 0, if the chat fragment reports shared content, share is shown and
            // history is hidden; otherwise history is shown.
            int position = mViewPager.getCurrentItem();
            AiFragment fragment = mAdapter.getFragment(getSupportFragmentManager(), position);
            if (fragment != null && fragment.hasSharedContent())
                shareItem.setVisible(true);
            else
                historyItem.setVisible(true);
            settingsItem.setVisible(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        // The Up arrow goes through onBackPressed, so it pops the overlay the same way the back
        // key does.
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.menu_history) {
            // The history screen depends on the tab: page 0 opens chat history, page 1 opens image
            // history, and any other page does nothing.
            int position = mViewPager.getCurrentItem();
            if (position == 0)
                showChatHistory();
            else if (position == 1)
                addFragment(historyImageFrag, "historyImageFrag");
        } else if (itemId == R.id.menu_settings) {
            showSettingsFrag(false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only when no overlay is open does the current page get the first chance at back. If its
        // onBack returns true the event is consumed; otherwise the default handling pops the stack
        // or closes the activity.
        if (curFrag == null) {
            int position = mViewPager.getCurrentItem();
            AiFragment fragment = mAdapter.getFragment(getSupportFragmentManager(), position);
            if (fragment != null && fragment.onBack())
                return;
        }
        super.onBackPressed();
    }

    @Override
    public void onLoginTaskCompleted(JSONObject jsonObject) {
        super.onLoginTaskCompleted(jsonObject);
        // After the base class handles the login result, both screens refresh their login display.
        settingsFrag.updateLoginStatus();
        usageFragment.updateLoginStatus();
    }

    @Override
    protected void addFragment(Fragment fragment, String tag) {
        // Refuses a fragment that is already on top or already attached, because adding an
        // already-added fragment makes the transaction fail.
        if (curFrag == fragment || fragment.isAdded()) {
            Log.e(TAG, "curFrag == fragment || fragment.isAdded()");
            return;
        }
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // A leftover fragment under the same tag is removed in its own committed transaction,
            // queued ahead of the add, so the tag resolves only to the new instance.
            Fragment frag = fragmentManager.findFragmentByTag(tag);
            if (frag != null) {
                transaction.remove(frag);
                transaction.commit();
                transaction = fragmentManager.beginTransaction();
            }

            transaction.add(R.id.full_fl, fragment, tag);
            // The back-stack entry name must equal the tag, because the listener looks curFrag up
            // by that name.
            transaction.addToBackStack(tag);
            transaction.commit();
        } catch (Exception e) {
            // Failures are recorded to Crashlytics and swallowed, so the screen just does not
            // open.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void showPromptList(Prompt prompt) {
        // set arguments
        Bundle arguments = promptListFrag.getArguments();
        // The fragment keeps one arguments bundle, so each call overwrites the prompt left by the
        // previous call before the fragment is pushed.
        if (arguments == null) {
            arguments = new Bundle();
            promptListFrag.setArguments(arguments);
        }

        // save data to bundle
        arguments.putSerializable(PromptListFragment.BUNDLE_PROMPT, prompt);

        addFragment(promptListFrag, "promptListFrag");
    }

    public void updateSearchText(String text) {
        // Forwards a chosen question to whichever pager page is showing; PromptListFragment calls
        // this when a row is tapped.
        int position = mViewPager.getCurrentItem();
        AiFragment fragment = mAdapter.getFragment(getSupportFragmentManager(), position);
        if (fragment != null)
            fragment.updateSearchText(text);
    }

    public void showChatHistory() {
        addFragment(historyChatFrag, "historyChatFrag");
    }

    public void showDetailsChat(Conversation conv) {
        // set arguments
        Bundle arguments = detailChatFrag.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            detailChatFrag.setArguments(arguments);
        }

        // save data to bundle
        arguments.putSerializable("BUNDLE_CONVERSATION", conv);
        addFragment(detailChatFrag, "detailChatFrag");
    }

    public void showChatGroup(int groupId) {
        // update current group
        AiChatFragment aiChatFragment = (AiChatFragment) mAdapter.getFragment(getSupportFragmentManager(), 0);
        if (aiChatFragment != null)
            aiChatFragment.updateGroup(groupId);

        onBackPressed();
    }

    public void showSettingsFrag(boolean openLogin) {
        // set arguments
        Bundle arguments = settingsFrag.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            settingsFrag.setArguments(arguments);
        }

        // save data to bundle
        arguments.putBoolean("BUNDLE_SHOW_LOGIN", openLogin);

        addFragment(settingsFrag, "settingsFrag");
    }

    public void showAiCharactersFrag() {
        addFragment(aiCharactersFrag, "aiCharactersFrag");
    }

    public void onCharacterSelected(AiCharacter newCharacter) {
        int position = mViewPager.getCurrentItem();
        AiFragment fragment = mAdapter.getFragment(getSupportFragmentManager(), position);
        // Only a chat page accepts the new character; on other pages it is ignored, but the
        // overlay is still closed.
        if (fragment instanceof AiChatFragment) {
            AiChatFragment chatFragment = (AiChatFragment) fragment;
            chatFragment.updateCharacter(newCharacter);
        }
        onBackPressed();
    }

    public void showUsageFrag() {
        addFragment(usageFragment, "usageFrag");
    }

    /**
     * Returns the list read once in onCreate.
     */
    public List<AiCharacter> getCharacterList() {
        return characterList;
    }

    public Markwon getMarkwon() {
        return markwon;
    }

}
