/*
 * Shows the user's chat allowance. It lists the daily limit against conversations in the past 24
 * hours, then the chats earned from basic, login, referral and premium sources, with buttons to
 * log in, invite, subscribe or resync. onCreateView looks up the views, onViewCreated fills them
 * through updateStat, and onDestroyView clears dailyChatLimitTv so updateStat can tell the view is
 * gone. The refresh button runs SyncUtils.sync and calls updateStat again when the sync finishes.
 * The host calls updateLoginStatus after a login change.
 */
package chat.myassistant;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import chat.myassistant.db.DbManager;
import chat.myassistant.utils.AppUtils;
import chat.myassistant.utils.CountUtils;
import chat.myassistant.utils.DialogUtils;
import chat.myassistant.utils.SyncUtils;

import com.aldalio.module.iap.utils.BillUtils;

import java.util.Date;

public class UsageFragment extends Fragment {

    private static final String TAG = "UsageFragment";

    private TextView dailyChatLimitTv;
    private TextView basicTv;
    private TextView loginTv;
    private Button loginBtn;
    private TextView inviteTv;
    private Button inviteBtn;
    private TextView premiumTv;
    private Button premiumBtn;
    private Button refreshBtn;

    public UsageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usage, container, false);

        dailyChatLimitTv = view.findViewById(R.id.daily_chat_limit_tv);

        basicTv = view.findViewById(R.id.basic_tv);

        loginTv = view.findViewById(R.id.login_tv);
        loginBtn = view.findViewById(R.id.login_btn);

        inviteTv = view.findViewById(R.id.invite_tv);
        inviteBtn = view.findViewById(R.id.invite_btn);

        premiumTv = view.findViewById(R.id.premium_tv);
        premiumBtn = view.findViewById(R.id.premium_btn);

        refreshBtn = view.findViewById(R.id.usage_refresh_btn);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateStat();
    }

    @Override
    public void onDestroyView() {
        // This is the only field cleared. updateStat checks it to detect a destroyed view, for
        // example when a sync callback arrives after the user has left.
        dailyChatLimitTv = null;

        super.onDestroyView();
    }

    private void updateStat() {
        // Does nothing when the fragment is detached or its view is destroyed. This guard matters
        // because updateStat also runs from the asynchronous sync callback.
        if (getContext() != null && dailyChatLimitTv != null) {

            Context context = getContext();
            Date yesterday = new Date();
            // The cut-off is now minus 86,400,000 ms (24 × 3600 × 1000). The long factor makes the
            // product a long, so it is subtracted from the epoch time without int arithmetic.
            yesterday.setTime(yesterday.getTime() - (24 * 3600 * 1000L));
            int totalConvCount = DbManager.getInstance().getConversationCount(yesterday);
            // The HTML string resource receives two values: the total allowance from CountUtils
            // and the number of conversations stored since the cut-off.
            dailyChatLimitTv.setText(Html.fromHtml(getString(R.string.usage_daily_chat_limit, CountUtils.getTotalChatCount(context), totalConvCount)));

            // The basic count is passed as both the used and the limit value, so this row always
            // shows them as equal.
            basicTv.setText(getUsageText(context, CountUtils.getBasicChatCount(), CountUtils.getBasicChatCount(), ""));

            loginTv.setText(getUsageText(context, CountUtils.getLoginChatCount(context), CountUtils.getLoginChatAward(), ""));
            if (AppUtils.isUserLogin()) {
                // INVISIBLE, unlike GONE, keeps the button's space, so the layout does not shift
                // between states.
                loginBtn.setVisibility(View.INVISIBLE);
            } else {
                loginBtn.setOnClickListener(v -> {
                    ((MainActivity) getActivity()).onLoggedIn();
                });
            }

            inviteTv.setText(getUsageText(context, CountUtils.getReferChatCount(context), CountUtils.getReferChatAward(), "Per Refer"));
            String url = ((MainActivity) getActivity()).getInvitationUrl();
            // The invite button gets a listener only when MainActivity has an invitation URL;
            // without one, tapping it does nothing.
            if (url != null) {
                inviteBtn.setOnClickListener(v -> {
                    DialogUtils.showInviteDialog(getActivity(), getLayoutInflater(), url);
                });
            }

            premiumBtn.setOnClickListener(v -> ((MainActivity) getActivity()).showBillFrag());
            premiumTv.setText(getUsageText(context, CountUtils.getPremiumChatCount(context), CountUtils.getPremiumChatAward(), ""));
            if (BillUtils.INSTANCE.isPremiumUser(context)) {
                premiumBtn.setVisibility(View.INVISIBLE);
            }

            refreshBtn.setOnClickListener(view -> {
                // Disabled so a second sync cannot start while one is running. The callback
                // enables it again and redraws the stats. It returns null because its type needs a
                // return value.
                refreshBtn.setEnabled(false);
                String installID = ((BaseActivity) getActivity()).getInstallationId();
                SyncUtils.sync(context, installID, () -> {
                    refreshBtn.setEnabled(true);
                    updateStat();
                    return null;
                });
            });
        }
    }

    /**
     * Fills usage_format with the used count, the limit and the rule text, then parses the result
     * as HTML, so the resource may contain markup. The rule is empty on every row except the
     * referral row.
     */
    private static Spanned getUsageText(Context context, int used, int limit, String rule) {
        return Html.fromHtml(context.getString(R.string.usage_format, used, limit, rule));
    }

    public void updateLoginStatus() {
        updateStat();
    }
}
