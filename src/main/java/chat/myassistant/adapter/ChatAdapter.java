/*
 * Shows a chat as a mixed list of conversations (question and answer) and documents, choosing a
 * layout from each item's runtime class. A conversation shows a progress bar while its status is
 * 0. After that, the last item of a live chat, or every item in screenshot mode, gets its answer
 * drawn in full as Markdown through Markwon; other answers are plain text cut to five lines. Each
 * bind of a document with status 0 starts an UploadDocumentTask with the AiChatFragment and the
 * row's holder. Row tags carry the bound model object for the shared click listener and the
 * context menus.
 */
package chat.myassistant.adapter;

import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import chat.myassistant.AiChatFragment;
import chat.myassistant.R;
import chat.myassistant.model.Conversation;
import chat.myassistant.model.DisplayItem;
import chat.myassistant.model.Document;
import chat.myassistant.task.UploadDocumentTask;
import chat.myassistant.utils.FormatUtils;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.noties.markwon.Markwon;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_CONVERSATION = 1;
    private static final int VIEW_TYPE_DOCUMENT = 2;

    private final AiChatFragment chatFragment;
    private final List<DisplayItem> chatItems;
    private final Markwon markwon;
    private final View.OnClickListener onItemClickListener;

    /**
     * When true, every answer is drawn in full with Markdown.
     */
    private boolean screenshot;
    /**
     * In history mode no row counts as the live last answer, so answers stay collapsed unless
     * screenshot mode is on.
     */
    private boolean isHistory;

    public ChatAdapter(AiChatFragment fragment, List<DisplayItem> chatItems, Markwon markwon, View.OnClickListener onItemClickListener) {
        this.chatFragment = fragment;
        this.chatItems = chatItems;
        this.markwon = markwon;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_CONVERSATION:
                View conversationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_conversation, parent, false);
                holder = new ConversationViewHolder(conversationView);
                break;
            case VIEW_TYPE_DOCUMENT:
                View documentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_document, parent, false);
                holder = new DocumentViewHolder(documentView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DisplayItem dispItem = chatItems.get(position);
        // Set again on every bind because holders are recycled between items of both kinds.
        holder.itemView.setOnClickListener(this.onItemClickListener);

        if (dispItem instanceof Conversation) {
            Conversation chatItem = (Conversation) dispItem;

            ConversationViewHolder convHolder = (ConversationViewHolder) holder;

            convHolder.questionTv.setText(chatItem.getQuestion());

            // Status 0: answer still loading
            if (chatItem.getStatus() == 0) {
                convHolder.loadingPb.setVisibility(View.VISIBLE);

                convHolder.answerTv.setVisibility(View.GONE);
                // Tags are cleared while the answer loads, so clicks and menus on the row carry no
                // conversation until an answer exists.
                convHolder.itemView.setTag(null);
                convHolder.answerTv.setTag(null);
            } else {
                convHolder.loadingPb.setVisibility(View.GONE);
                convHolder.answerTv.setVisibility(View.VISIBLE);
                convHolder.itemView.setTag(chatItem);
                convHolder.answerTv.setTag(chatItem);

                // Example: with 4 items and isHistory false, only position 3 is expanded. With
                // isHistory true, no row is expanded unless screenshot is set.
                if ((!isHistory && (position == chatItems.size() - 1)) || screenshot) {
                    convHolder.answerTv.setMaxLines(Integer.MAX_VALUE);
                    // Markwon is only called with a non-null answer. A null answer clears the text
                    // a recycled holder may still show.
                    if (chatItem.getAnswer() != null) {
                        markwon.setMarkdown(convHolder.answerTv, chatItem.getAnswer());
                    } else {
                        convHolder.answerTv.setText(null);
                    }
                    convHolder.answerTv.setOnClickListener(onItemClickListener);
                } else {
                    // A collapsed answer is set as raw text without Markdown rendering and is
                    // capped at 5 lines. Resetting the max lines matters when a holder that was
                    // expanded is reused.
                    convHolder.answerTv.setMaxLines(5);
                    convHolder.answerTv.setText(chatItem.getAnswer());
                }
            }

        } else if (dispItem instanceof Document) {
            Document document = (Document) dispItem;

            DocumentViewHolder docHolder = (DocumentViewHolder) holder;
            // The tag is set before the status checks, so the context menu can reach the document
            // in every state.
            docHolder.itemView.setTag(document);

            // Both views are hidden first so a recycled holder does not keep the previous
            // document's progress bar or question prompt.
            docHolder.progressPb.setVisibility(View.GONE);
            docHolder.questionTv.setVisibility(View.GONE);

            // Status 0: pending upload, status 2: uploaded
            if (document.getStatus() == 0) {
                docHolder.nameTv.setText(document.getName());
                docHolder.progressPb.setVisibility(View.VISIBLE);
                // The upload is started from binding. The task receives the fragment and this
                // exact holder, which carries the name, prompt and progress views.
                new UploadDocumentTask(chatFragment, docHolder).execute(document);

            } else if (document.getStatus() == 2) {
                docHolder.questionTv.setVisibility(View.VISIBLE);
                // An uploaded document shows its name followed by the size formatted by
                // FormatUtils in parentheses, and the question prompt is shown. For any status
                // other than 0 or 2, only the tag and hidden views are set.
                docHolder.nameTv.setText(document.getName() + "  (" + FormatUtils.formatFileSize(document.getFileSize()) + ")");
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        DisplayItem item = chatItems.get(position);
        if (item instanceof Conversation) {
            return VIEW_TYPE_CONVERSATION;
        } else if (item instanceof Document) {
            return VIEW_TYPE_DOCUMENT;
        } else {
            // Type 0 covers any DisplayItem that is neither a Conversation nor a Document.
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return chatItems.size();
    }

    public void setScreenshot(boolean screenshot) {
        this.screenshot = screenshot;
    }

    public void setHistory(boolean isHistory) {
        this.isHistory = isHistory;
    }

    public boolean isHistory() {
        return isHistory;
    }

    /**
     * Holder for a question and answer row. It registers itself to build the chat context menu on
     * a long press.
     */
    static class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        private final TextView questionTv;
        private final TextView answerTv;
        private final LinearProgressIndicator loadingPb;

        public ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            questionTv = itemView.findViewById(R.id.question_tv);
            answerTv = itemView.findViewById(R.id.answer_tv);
            loadingPb = itemView.findViewById(R.id.loading_pb);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            MenuInflater inflater = new MenuInflater(v.getContext());
            inflater.inflate(R.menu.context_menu_chat, menu);

            // Each menu item gets the pressed view as its action view, so whatever handles the
            // selection can reach the row and, through its tag, the bound model.
            for (int index = 0; index < menu.size(); index++) {
                MenuItem menuItem = menu.getItem(index);
                menuItem.setActionView(v);
            }
        }
    }

    /**
     * Public with public fields because it is handed to UploadDocumentTask, outside this adapter.
     * Its context menu uses the document menu resource.
     */
    public static class DocumentViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        public final TextView nameTv;
        public final TextView questionTv;
        public final LinearProgressIndicator progressPb;

        public DocumentViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.name_tv);
            questionTv = itemView.findViewById(R.id.question_tv);
            progressPb = itemView.findViewById(R.id.upload_lpi);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            MenuInflater inflater = new MenuInflater(v.getContext());
            inflater.inflate(R.menu.context_menu_document, menu);

            for (int index = 0; index < menu.size(); index++) {
                MenuItem menuItem = menu.getItem(index);
                menuItem.setActionView(v);
            }
        }
    }
}
