/*
 * Lists past conversations, loaded once from DbManager when the fragment is created, one row per
 * Conversation showing its question, answer and formatted creation time. Tapping a row asks
 * MainActivity to open that conversation's group. Long-pressing asks for confirmation, then
 * deletes every conversation of the group from the database and drops the row. conversationList is
 * indexed by the same positions as the rows, so the list and the adapter must change together.
 */
package chat.myassistant;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import chat.myassistant.db.DbManager;
import chat.myassistant.model.Conversation;
import chat.myassistant.utils.DialogUtils;
import chat.myassistant.utils.FormatUtils;

import java.util.List;

public class HistoryChatFragment extends Fragment {
    private static final String TAG = "ChatHistoryFragment";
    /**
     * Row positions index straight into this list, both in the tap handler and in the delete
     * callback.
     */
    private List<Conversation> conversationList;
    private ListView chatHistoryLv;
    private ArrayAdapter<Conversation> adapter;

    public HistoryChatFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate, before any view exists, so the list is ready when onViewCreated
        // fills the adapter; size() below needs a non-null list.
        this.conversationList = DbManager.getInstance().getHistoryConversations();
        Log.d(TAG, "conversationList:" + conversationList.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history_chat, container, false);

        chatHistoryLv = view.findViewById(R.id.chat_history_lv);
        chatHistoryLv.setOnItemClickListener((adapterView, v, position, id) -> {
                // Works because the adapter is filled from this list in the same order and the
                // delete path rebuilds it the same way.
                Conversation conversation = HistoryChatFragment.this.conversationList.get(position);
                MainActivity mainActivity = (MainActivity)HistoryChatFragment.this.getActivity();
                // Requires the host activity to be MainActivity; the group ID selects which chat
                // it opens.
                mainActivity.showChatGroup(conversation.getGroupId());
        });

        // SET A LONG CLICK LISTENER
        chatHistoryLv.setOnItemLongClickListener(new ListView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // The deletion runs only when the dialog's confirm callback fires, using the
                // position captured at long-press time.
                DialogUtils.confirmDeleteGroupDialog(getActivity(), ()-> {
                    // The list may have shrunk before confirmation; with two rows left, a captured
                    // position 2 is skipped rather than throwing.
                    if (position < conversationList.size()) {
                        // Delete conversations of this group
                        Conversation conversation = HistoryChatFragment.this.conversationList.get(position);
                        DbManager.getInstance().deleteConversationsByGroup(conversation.getGroupId());

                        // Remove this group from list
                        conversationList.remove(position);
                        adapter.clear();
                        adapter.addAll(conversationList);
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                });

                // Returning true marks the long press as handled, so the tap listener does not
                // also fire.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds each row by hand so that all three text fields can be filled from one
        // Conversation.
        this.adapter = new ArrayAdapter<Conversation>(getActivity(), R.layout.item_history_conversion)        {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                LinearLayout linear;
                if (convertView == null) {
                    linear = new LinearLayout(getContext());
                    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // With attachToRoot true, inflate returns the new LinearLayout wrapping the
                    // item layout, so that wrapper is the row that gets recycled as convertView.
                    linear = (LinearLayout) li.inflate(R.layout.item_history_conversion, linear, true);
                } else {
                    linear = (LinearLayout) convertView;
                }

                TextView questionTv = linear.findViewById(R.id.question_tv);
                TextView answerTv = linear.findViewById(R.id.answer_tv);
                TextView datetimeTv = linear.findViewById(R.id.datetime_tv);
                // Reads the item from the adapter, which holds the same order as conversationList.
                Conversation conversation = HistoryChatFragment.this.adapter.getItem(position);
                questionTv.setText(conversation.getQuestion());
                answerTv.setText(conversation.getAnswer());
                datetimeTv.setText(FormatUtils.formatDateTime(conversation.getCreatedOn()));

                return linear;
            }
        };

        // Runs after the adapter exists; the list itself was loaded earlier in onCreate.
        this.adapter.addAll(conversationList);
        chatHistoryLv.setAdapter(this.adapter);
    }
}
