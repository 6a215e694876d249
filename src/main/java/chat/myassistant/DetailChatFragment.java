/*
 * Shows one stored question and its answer, rendering the answer as Markdown through the hosting
 * MainActivity's Markwon. A long-press context menu lets the user copy the question, the answer or
 * both. The Conversation arrives serialized in the fragment arguments and is read in
 * onViewCreated, after onCreateView has found the two text views. The menu handler later uses that
 * same object.
 */
package chat.myassistant;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import chat.myassistant.model.Conversation;
import chat.myassistant.utils.ShareUtils;

import io.noties.markwon.Markwon;

public class DetailChatFragment extends Fragment {
    public static final String BUNDLE_CONVERSATION = "BUNDLE_CONVERSATION";
    private TextView questionTv;
    private TextView answerTv;
    private Conversation conversation;

    public DetailChatFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_detail_chat, container, false);

        questionTv = view.findViewById(R.id.question_tv);
        answerTv = view.findViewById(R.id.answer_tv);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Precondition: the arguments must hold a Conversation under BUNDLE_CONVERSATION; without
        // arguments this call throws.
        this.conversation = (Conversation) getArguments().getSerializable(BUNDLE_CONVERSATION);

        // The cast requires the host to be MainActivity, which supplies the shared Markwon
        // instance.
        MainActivity mainActivity = (MainActivity)getActivity();
        Markwon mark = mainActivity.getMarkwon();

        questionTv.setText(this.conversation.getQuestion());
        // A null answer leaves the answer view as inflated instead of passing null to Markwon.
        if (this.conversation.getAnswer() != null)
            mark.setMarkdown(answerTv, this.conversation.getAnswer());

        // Both views open the same menu, so the chosen item, not the pressed view, decides what is
        // copied.
        registerForContextMenu(answerTv);
        registerForContextMenu(questionTv);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(v.getContext());
        inflater.inflate(R.menu.context_menu_detail, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Context context = getContext();
        // The guard skips copying if the menu fires before onViewCreated set the conversation or
        // after the fragment has detached.
        if (this.conversation != null && context != null) {
            if (menuItem.getItemId() == R.id.copy_question) {
                ShareUtils.copyText(context, this.conversation.getQuestion());
            } else if (menuItem.getItemId() == R.id.copy_answer) {
                ShareUtils.copyText(context, this.conversation.getAnswer());
            } else if (menuItem.getItemId() == R.id.copy_both) {
                // For question "Q" and answer "A" the clipboard gets "Q", a blank line, then "A";
                // a null answer is appended as "null".
                String text = this.conversation.getQuestion() + "\n\n" + this.conversation.getAnswer();
                ShareUtils.copyText(context, text);
            }
        }
        return super.onContextItemSelected(menuItem);
    }
}
