/*
 * Runs a chat screen that inflates its own layout into a stub and lets the user pick an engine and
 * a character, attach PDF, Word or web documents, and send questions. chatItems is the single list
 * of Conversation and Document items shared with chatAdapter, so every change to it is followed by
 * an adapter notification and usually by flipRv, which switches between the chat list and the
 * prompt grid. groupId stamps each new item: a fresh id is taken when the view is created and in
 * onBack, and updateGroup swaps in a stored group. callService appends a pending conversation and
 * starts AiAsyncTask, and the outcome returns through onProcessedSuccess, onProcessedFailed and
 * onTaskCompleted, which update the last row. onViewCreated relies on the views that initView
 * looks up.
 */
package chat.myassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.myassistant.adapter.ChatAdapter;
import chat.myassistant.adapter.PromptAdapter;
import chat.myassistant.db.DbManager;
import chat.myassistant.model.AiCharacter;
import chat.myassistant.model.AiContent;
import chat.myassistant.model.Conversation;
import chat.myassistant.model.DisplayItem;
import chat.myassistant.model.Document;
import chat.myassistant.model.Prompt;
import chat.myassistant.task.AiAsyncTask;
import chat.myassistant.task.GeneratePdfTask;
import chat.myassistant.utils.AppConstants;
import chat.myassistant.utils.AppUtils;
import chat.myassistant.utils.CfManager;
import chat.myassistant.utils.ContentUtils;
import chat.myassistant.utils.DataUtils;
import chat.myassistant.utils.DialogUtils;
import chat.myassistant.utils.FileUtils;
import chat.myassistant.utils.FormatUtils;
import chat.myassistant.utils.ScreenshotUtils;
import chat.myassistant.utils.ShareUtils;
import chat.myassistant.utils.ToastUtils;

import com.aldalio.module.iap.utils.BillUtils;

import io.noties.markwon.Markwon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AiChatFragment extends AiFragment {

    private final static String TAG = "AiChatFragment";
    private Spinner engineSpinner;
    /**
     * Group that new conversations and documents are stamped with; replaced by updateGroup and by
     * the reset in onBack.
     */
    private int groupId;
    /**
     * Backing list handed to chatAdapter, so the adapter shows this same instance; new questions
     * and uploads are appended at the end and async results are applied to the last index.
     */
    private List<DisplayItem> chatItems;
    private RecyclerView chatRv;
    private RecyclerView promptRv;
    private TextView characterTv;
    private AiCharacter aiCharacter;
    private ChatAdapter chatAdapter;
    /**
     * Last recorded chat list height, compared in the layout listener to spot large size changes.
     */
    private int preRecyclerViewHeight = 0;
    /**
     * True while the engine selection is being made by code, so the next selection callback skips
     * the premium check once.
     */
    private boolean isSystemSet;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not receive the share item in onOptionsItemSelected.
        setHasOptionsMenu(true);
        Log.d(TAG, "onCreate()");
    }

    protected void initView(View view, ViewStub content) {
        Log.d(TAG, "initView()");
        // The layout must be set before inflate, and a ViewStub can be inflated only once; a
        // second inflate throws IllegalStateException.
        content.setLayoutResource(R.layout.include_chat);
        View contentView = content.inflate();

        characterGrp.setVisibility(View.VISIBLE);
        // The character label and the spinner are looked up in the fragment root, while the two
        // lists are looked up in the inflated stub content.
        characterTv = view.findViewById(R.id.character_tv);

        engineSpinner = view.findViewById(R.id.engine_tv);
        engineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // if selected the GPT4 engine, always show a dialog to remind the user to be ready to wait for response.
                if (position == 1 && !isSystemSet) { /*GPT4*/
                    // user has not purchase membership, show the dialog to ask user upgrade
                    if (!BillUtils.INSTANCE.isPremiumUser(getContext())) {
                        // Resetting to position 0 fires this listener again with position 0, which
                        // skips the check and clears isSystemSet.
                        engineSpinner.setSelection(0);
                        DialogUtils.showGpt4PremiumDialog((MainActivity) getActivity());
                        return;
                    } else {
                        Log.d(TAG, "GPT4 is selected.");
                        DialogUtils.remindForGpt4(getContext(), getLayoutInflater());
                    }
                }
                // Cleared after every callback that gets this far, so the exemption set in
                // onViewCreated covers a single selection.
                isSystemSet = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        promptRv = contentView.findViewById(R.id.prompts_rv);
        chatRv = contentView.findViewById(R.id.content_rv);

        // morebtn
        moreBtn.setVisibility(View.VISIBLE);
        // Toggles the bottom panel, hiding the soft keyboard when the panel opens.
        moreBtn.setOnClickListener(v -> {
            if (bottomGrp.getVisibility() == View.VISIBLE) {
                bottomGrp.setVisibility(View.GONE);
            } else {
                bottomGrp.setVisibility(View.VISIBLE);
                hideKeyboard();
            }
        });

        // init file upload registry.

        TextView uploadPdfTv = view.findViewById(R.id.upload_pdf_tv);
        TextView uploadDocTv = view.findViewById(R.id.upload_word_tv);
        TextView uploadWebTv = view.findViewById(R.id.upload_web_tv);

        // OpenDocument hands back a content Uri, or null when the picker is cancelled, which
        // uploadService ignores.
        ActivityResultLauncher<String[]> pdfLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                uri -> {
                    uploadService(uri, "application/pdf");
                });

        // All three upload entries share one gate: a login dialog for logged-out users, otherwise
        // a confirmation dialog whose callback opens the picker or URL prompt.
        uploadPdfTv.setOnClickListener(v -> {
            if (!AppUtils.isUserLogin()) {
                DialogUtils.showUploadLogin((MainActivity) getActivity());
            } else {
                DialogUtils.confirmForDocument(getContext(), getLayoutInflater(), () -> {
                    pdfLauncher.launch(new String[]{"application/pdf"});
                    return true;
                });
            }
        });


        // Same flow as the PDF launcher but restricted to the Word document MIME type, which is
        // also stored on the resulting Document.
        ActivityResultLauncher<String[]> wordLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                uri -> {
                    uploadService(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                });

        uploadDocTv.setOnClickListener(v -> {
            if (!AppUtils.isUserLogin()) {
                DialogUtils.showUploadLogin((MainActivity) getActivity());
            } else {
                DialogUtils.confirmForDocument(getContext(), getLayoutInflater(), () -> {
                    wordLauncher.launch(new String[]{"application/vnd.openxmlformats-officedocument.wordprocessingml.document"});
                    return true;
                });
            }
        });

        uploadWebTv.setOnClickListener(v -> {
            if (!AppUtils.isUserLogin()) {
                DialogUtils.showUploadLogin((MainActivity) getActivity());
            } else {
                DialogUtils.confirmForDocument(getContext(), getLayoutInflater(), () -> {
                    // The URL dialog returns an Object; only a String is used, and an invalid URL
                    // produces a toast instead of an upload.
                    DialogUtils.showEnterUrlDialog(getContext(), getLayoutInflater(), o -> {
                        if (o instanceof String) {
                            String url = o.toString();
                            if (URLUtil.isValidUrl(url)) {
                                // Web pages go through uploadService with the text/html type,
                                // which skips the size check and names the document web.txt.
                                uploadService(Uri.parse(url), "text/html");
                            } else {
                                ToastUtils.show(getContext(), getString(R.string.toast_invalid_url));
                            }
                        }
                        return null;
                    });
                    return true;
                });

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The share item is consumed even when the list is empty; the dialog only opens when there
        // is something to share.
        if (id == R.id.menu_share) {
            if (chatItems != null && chatItems.size() > 0) {
                DialogUtils.confirmShare(getContext(), getLayoutInflater(), true, o -> {
                    // A null choice returns false and shares nothing; type 3 builds a PDF, type 2
                    // shares a screenshot, and any other type goes to
                    // ShareUtils.shareConversations.
                    if (o == null) return false;
                    int shareType = (int) o;
                    if (shareType == 3) {
                        // The busy state is shown before the PDF task starts; the task receives
                        // this fragment and the current item list.
                        showBusy();
                        GeneratePdfTask generatePdfTask = new GeneratePdfTask(this);
                        generatePdfTask.execute(getContext(), chatItems);
                    } else if (shareType == 2) {
                        try {
                            // Captures the chat list as a bitmap, stores it through
                            // FileUtils.insert and shares the returned Uri; any exception in these
                            // steps becomes a toast.
                            Bitmap bitmap = ScreenshotUtils.getScreenshotFromRecyclerView(chatRv);
                            Uri uri = FileUtils.insert(getContext(), bitmap);
                            ShareUtils.shareImage(getActivity(), uri);

                        } catch (Exception exp) {
                            exp.printStackTrace();
                            ToastUtils.show(getContext(), "Error to share, please try again later.");
                        }
                    } else {
                        ShareUtils.shareConversations(this, shareType, chatItems);
                    }
                    return true;
                });
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing is written to the bundle, so the item list and group id are rebuilt in
        // onViewCreated rather than restored.
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState()");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated()");

        // Every new view starts with an empty list and a new group id, so a conversation shown
        // before the view was destroyed is not kept.
        chatItems = new ArrayList<>();
        groupId = getNewGroupId();
        List<Prompt> prompts = AppUtils.readChatPrompts(getContext());

        Log.d(TAG, "groupId:" + groupId);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        chatRv.setLayoutManager(layoutManager);

        Markwon markwon = ((MainActivity) getActivity()).getMarkwon();
        chatAdapter = new ChatAdapter(this, chatItems, markwon, v -> {
            if (v.getTag() instanceof Conversation) {
                Conversation conversation = (Conversation) v.getTag();
                ((MainActivity) getActivity()).showDetailsChat(conversation);
            } else if (v.getTag() instanceof Document) {
                Document document = (Document) v.getTag();
                FileUtils.openDocument(getActivity(), document);
            }
        });

        chatRv.setAdapter(chatAdapter);
        chatRv.scrollToPosition(chatItems.size() - 1);

        // Runs on every layout pass; the 100 pixel threshold ignores small changes. For example, a
        // height drop from 1800 to 1100 (difference 700) records 1100 and scrolls to the last
        // item. The null check covers passes after onDestroyView has cleared chatRv.
        chatRv.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (chatRv != null && Math.abs(chatRv.getHeight() - preRecyclerViewHeight) > 100) {
                Log.d(TAG, "preRecyclerViewHeight: " + preRecyclerViewHeight + " chatRv height: " + chatRv.getHeight());
                preRecyclerViewHeight = chatRv.getHeight();
                chatRv.scrollToPosition(chatItems.size() - 1);
            }
        });

        String[] gptVersions = getResources().getStringArray(R.array.gpt_versions);
        ArrayAdapter<String> engineAdapter = new ArrayAdapter<>(getContext(), R.layout.item_spinner_engine, gptVersions);
        engineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        engineSpinner.setAdapter(engineAdapter);
        // The default engine label is read from preferences with GPT-3 as fallback;
        // ArrayAdapter.getPosition returns -1 when the label is not in the array.
        String gpt = CfManager.getInstance().getPrefValue("pref_default_gpt", "GPT-3");
        int pos = engineAdapter.getPosition(gpt);
        // Set just before the programmatic selection, so the callback it triggers skips the
        // premium check even when the stored default sits at position 1.
        isSystemSet = true;
        engineSpinner.setSelection(pos);


        // Prompts are shown in a two-column grid; tapping one opens it through
        // MainActivity.showPromptList.
        GridLayoutManager promptLayout = new GridLayoutManager(getContext(), 2);
        promptRv.setLayoutManager(promptLayout);
        PromptAdapter promptAdapter = new PromptAdapter(prompts, v -> {
            if (v.getTag() instanceof Prompt) {
                Prompt prompt = (Prompt) v.getTag();
                ((MainActivity) getActivity()).showPromptList(prompt);
            }
        });
        promptRv.setAdapter(promptAdapter);
        // The list is still empty here, so flipRv shows the prompt grid.
        flipRv();

        // A character passed to updateCharacter before the view existed is kept and shown.
        // Otherwise the saved id is restored. If no character matches, the field stays null and
        // questions are sent with aid 0.
        if (aiCharacter != null) {
            updateCharacter(aiCharacter);
        } else {
            List<AiCharacter> allCharacters = ((MainActivity) getActivity()).getCharacterList();
            // The saved character id defaults to 0 when nothing has been stored.
            int preSelectedAid = CfManager.getInstance().getPrefValue("PREF_AI_CHARACTER_ID", 0);
            for (AiCharacter character : allCharacters) {
                if (character.getAid() == preSelectedAid) {
                    updateCharacter(character);
                    break;
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        // View references are cleared so callbacks arriving after the view is gone can test chatRv
        // before touching the list UI.
        chatRv = null;
        engineSpinner = null;
        promptRv = null;
        super.onDestroyView();
    }

    /**
     * The menu item's action view carries the Conversation or Document as its tag; copy actions
     * act at once, while deletes wait for a confirmation dialog. The super result is returned in
     * every case.
     */
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        Log.d(TAG, "onContextItemSelected()");
        Context context = getContext();
        if (item.getActionView() == null || context == null) return super.onContextItemSelected(item);
        if (item.getActionView().getTag() instanceof Conversation) {
            Conversation conversation = (Conversation) item.getActionView().getTag();
            if (item.getItemId() == R.id.copy_question) {
                ShareUtils.copyText(context, conversation.getQuestion());
            } else if (item.getItemId() == R.id.copy_answer) {
                ShareUtils.copyText(context, conversation.getAnswer());
            } else if (item.getItemId() == R.id.copy_both) {
                ShareUtils.copyText(context, conversation.getQuestion() + "\n\n" + conversation.getAnswer());
            } else if (item.getItemId() == R.id.delete_conversation) {
                DialogUtils.confirmDeleteConversationDialog(getContext(), () -> {
                    // delete the conversation
                    DataUtils.deleteConversation(conversation);

                    // The index is read before removal so notifyItemRemoved receives the position
                    // the item had.
                    int index = chatItems.indexOf(conversation);
                    chatItems.remove(conversation);
                    chatAdapter.notifyItemRemoved(index);
                    flipRv();
                    return true;
                });

            }
        } else if (item.getActionView().getTag() instanceof Document) {
            Document document = (Document) item.getActionView().getTag();
            if (item.getItemId() == R.id.open_document) {
                FileUtils.openDocument(getActivity(), document);
            } else if (item.getItemId() == R.id.delete_document) {
                DialogUtils.confirmDeleteDocument(getContext(), () -> {

                    // delete the document
                    DbManager.getInstance().deleteDocument(document.getId());

                    int index = chatItems.indexOf(document);
                    chatItems.remove(document);
                    chatAdapter.notifyItemRemoved(index);

                    flipRv();
                    return true;
                });
            }
        }
        return super.onContextItemSelected(item);
    }

    public void updateGroup(int groupId) {
        // Refused while a request is running because results are applied to the last list index,
        // which reloading would change.
        if (isProcessing) {
            ToastUtils.show(getContext(), "Please wait for the previous request to complete");
            return;
        }
        Log.d(TAG, "groupId:" + groupId);
        chatItems.clear();
        List<Conversation> conversations = DbManager.getInstance().getConversations(-1L, groupId, true);
        Log.d(TAG, "conversations:" + conversations.size());
        chatItems.addAll(conversations);

        // append the documents in group
        List<Document> documents = DbManager.getInstance().getDocuments(-1L, groupId, false);
        chatItems.addAll(documents);

        // sort the items by time.
        chatItems.sort((a, b) -> a.getCreatedOn().compareTo(b.getCreatedOn()));

        flipRv();

        this.groupId = groupId;
        // Marks the adapter as showing a stored group; onBack reads this to decide whether to
        // return to the history screen.
        chatAdapter.setHistory(true);
        chatAdapter.notifyDataSetChanged();

    }

    /**
     * Shows exactly one of the chat list and the prompt grid, depending on whether any items
     * exist, and then asks the activity to rebuild its options menu.
     */
    private void flipRv() {
        if (chatItems.size() > 0) {
            chatRv.setVisibility(View.VISIBLE);
            promptRv.setVisibility(View.GONE);
        } else {
            chatRv.setVisibility(View.GONE);
            promptRv.setVisibility(View.VISIBLE);
        }
        getActivity().invalidateOptionsMenu();
    }


    @Override
    public void updateUI(boolean isProcessing) {
        super.updateUI(isProcessing);
        // Character and engine pickers are disabled while a request is running and enabled again
        // afterwards.
        if (isProcessing) {
            characterTv.setEnabled(false);
            engineSpinner.setEnabled(false);
        } else {
            characterTv.setEnabled(true);
            engineSpinner.setEnabled(true);
        }
    }

    public void updateCharacter(AiCharacter aiCharacter) {
        // The character is stored even before the view exists; the preference and the label are
        // only updated once characterTv is set, and onViewCreated replays the stored character.
        this.aiCharacter = aiCharacter;
        if (characterTv == null || aiCharacter == null) return;
        CfManager.getInstance().setPrefValue("PREF_AI_CHARACTER_ID", aiCharacter.getAid());
        // The name is rendered as HTML, so markup in it is interpreted rather than shown
        // literally.
        characterTv.setText(Html.fromHtml(aiCharacter.getName()));
    }

    @Override
    protected void callService(String question) {
        super.callService(question);
        // Without a character the question is sent with aid 0; the engine is the spinner label
        // lowercased, e.g. GPT-3 becomes gpt-3.
        int aid = aiCharacter != null ? aiCharacter.getAid() : 0;
        String engine = engineSpinner.getSelectedItem().toString().toLowerCase();
        Conversation conversation = new Conversation();
        conversation.setQuestion(question);
        conversation.setAid(aid);
        conversation.setCreatedOn(new Date());
        conversation.setGroupId(groupId);
        // Status 0 is given to every new conversation; hasSharedContent and the document handler
        // treat status 2 as completed.
        conversation.setStatus(0);
        conversation.setSource(((MainActivity) getActivity()).getInstallationId());
        conversation.setEngine(engine);
        chatItems.add(conversation);
        chatAdapter.notifyItemInserted(chatItems.size() - 1);
        chatRv.scrollToPosition(chatItems.size() - 1);
        flipRv();

        // the latest uploaded document is sent along with the question
        Document document = null;
        // Searches backwards from the end, so the most recent document in the list is sent even if
        // conversations came after it; document stays null when the list holds none.
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            if (chatItems.get(i) instanceof Document) {
                document = (Document) chatItems.get(i);
                break;
            }
        }
        AiAsyncTask chatTask = new AiAsyncTask(this);
        chatTask.execute(getContext(), conversation, document);
    }

    private void uploadService(Uri uri, String mime) {
        // A cancelled picker yields null and nothing is added.
        if (uri == null) return;

        Context context = getContext();
        if (context == null || context.getContentResolver() == null) return;

        String displayName;

        // check if it is a html
        if (mime.equals("text/html")) {
            displayName = "web.txt";
        } else {
            // it is a file, do sanity check and get its name.
            long size = ContentUtils.getContentSize(context, uri);
            // Only files are size-checked; web pages have no content size to read.
            if (size > AppConstants.MAX_FILE_SIZE) { // support maximum 1M
                ToastUtils.show(context, getString(R.string.toast_exceed_max_file_size));
                return;
            }
            displayName = ContentUtils.getFileName(context, uri);
            Log.d(TAG, "content uri: " + uri + " , name: " + displayName);
            // Take persistable URI permission
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // A file whose name cannot be read is dropped without a message.
        if (displayName == null) return;

        // The document is only added to the list and adapter here; nothing in this method writes
        // it to DbManager.
        Document document = new Document();
        document.setName(displayName);
        document.setMime(mime);
        document.setGroupId(groupId);
        document.setStatus(0);
        document.setUri(uri.toString());
        document.setCreatedOn(new Date());
        chatItems.add(document);

        chatAdapter.notifyItemInserted(chatItems.size() - 1);
        chatRv.scrollToPosition(chatItems.size() - 1);
        flipRv();
    }

    @Override
    protected void onProcessedSuccess(AiContent result) {
        super.onProcessedSuccess(result);
        // Only conversation results touch the list; the last row is refreshed because callService
        // appended the conversation there.
        if (!(result instanceof Conversation)) return;
        if (chatRv != null) {
            chatAdapter.notifyItemChanged(chatItems.size() - 1);
        }
    }

    @Override
    protected void onProcessedFailed(AiContent result) {
        if (!(result instanceof Conversation)) return;
        Conversation conversation = (Conversation) result;

        // A partial answer keeps the row and refreshes it; with no answer the row is removed.
        // After removal the size equals the old index, e.g. 5 items lose index 4 and size 4 is
        // passed to notifyItemRemoved.
        if (chatRv != null) {
            if (conversation.getAnswer() != null) {
                chatAdapter.notifyItemChanged(chatItems.size() - 1);
            } else {
                chatItems.remove(chatItems.size() - 1);
                chatAdapter.notifyItemRemoved(chatItems.size());

                // flipRv only runs when the list became empty, bringing back the prompt grid.
                if (chatItems.size() == 0) {
                    flipRv();
                }
            }
        }
    }

    public void onTaskCompleted(int taskType, Object result) {
        // TASK_UPLOAD_DOCUMENT carries a document upload result as an Object[] holding {view holder,
        // int code}.
        if (taskType == TASK_UPLOAD_DOCUMENT) {
            if (result instanceof Object[]) {
                Object[] objects = (Object[]) result;
                onDocumentUploadProcessed((ChatAdapter.DocumentViewHolder) objects[0], (int) objects[1]);
            }
            return;
        }

        super.onTaskCompleted(taskType, result);
    }

    /**
     * @param result -1: 访问失败 （用量超了）
     *               5: 找不到可识别的文字
     */
    private void onDocumentUploadProcessed(ChatAdapter.DocumentViewHolder viewHolder, int result) {
        // The spinner is hidden first whatever the outcome; the rest needs the row's tag to still
        // be a Document and the fragment to be attached.
        viewHolder.progressPb.setVisibility(View.GONE);
        Context context = getContext();
        if (!(viewHolder.itemView.getTag() instanceof Document) || context == null) return;
        Document document = (Document) viewHolder.itemView.getTag();
        // Status 2 shows the name with its formatted size and reveals the question label; any
        // other status marks the name as failed and picks a message by result code: a usage dialog
        // for ERROR_CALL_LIMIT, a no-text toast for ERROR_NO_TEXT, and a generic failure toast
        // otherwise.
        if (document.getStatus() == 2) {
            viewHolder.nameTv.setText(document.getName() + "  (" + FormatUtils.formatFileSize(document.getFileSize()) + ")");
            viewHolder.questionTv.setVisibility(View.VISIBLE);
        } else {
            viewHolder.nameTv.setText(document.getName() + "  (Failed)");
            if (result == AppConstants.ERROR_CALL_LIMIT) {
                DialogUtils.showUsageAction(((MainActivity) getActivity()), "TYPE_DOCUEMNT");
            } else if (result == AppConstants.ERROR_NO_TEXT) {
                ToastUtils.show(context, getString(R.string.toast_no_text));
            } else {
                ToastUtils.show(context, getString(R.string.toast_failed_upload));
            }
        }
    }


    /**
     * Returns true when the back press is consumed. Order: a running request blocks back entirely,
     * an open bottom panel is closed, then the base class gets its turn, and only if it declines
     * is a non-empty chat reset.
     */
    public boolean onBack() {
        if (isProcessing) return false;

        if (bottomGrp.getVisibility() == View.VISIBLE) {
            bottomGrp.setVisibility(View.GONE);
            return true;
        }

        boolean result = super.onBack();
        if (!result && chatItems.size() > 0) {
            // A chat loaded from history returns to the history screen before the list is cleared.
            if (chatAdapter.isHistory()) {
                ((MainActivity) getActivity()).showChatHistory();
            }
            chatItems.clear();
            // A fresh group id keeps later questions out of the group that was just left.
            groupId = getNewGroupId();
            chatAdapter.setHistory(false);
            chatAdapter.notifyDataSetChanged();
            flipRv();
            return true;
        }

        return result;
    }

    private int getNewGroupId() {
        // A new group id is one more than the larger of the highest conversation group id and the
        // highest document group id. For example, maxima of 41 and 57 give 58.
        int newGroupId = Math.max(DbManager.getInstance().getMaxConversationGroupId(), DbManager.getInstance().getMaxDocumentGroupId()) + 1;
        Log.d(TAG, "new groupId:" + newGroupId);
        return newGroupId;
    }

    private void hideKeyboard() {
        // Hides the keyboard using the decor view's window token, which needs the fragment to be
        // attached to an activity.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

    }

    /**
     * True only when some conversation has status 2; documents never count, and a null or empty
     * list gives false.
     */
    public boolean hasSharedContent() {
        if (chatItems != null && chatItems.size() > 0) {
            for (Object item : chatItems) {
                if (item instanceof Conversation) {
                    Conversation conversation = (Conversation) item;
                    if (conversation.getStatus() == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected String getServiceType() {
        // Fixed service type string returned to the base class for the chat screen.
        return "TYPE_CHAT";
    }

}
