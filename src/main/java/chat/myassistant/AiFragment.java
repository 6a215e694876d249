/*
 * Collects a question by typing or by speech and passes it to callService, which subclasses extend
 * to start their own request. onCreateView inflates the shared layout, wires the input controls
 * and lets a subclass fill a ViewStub through initView. onViewCreated then builds a
 * SpeechRecognizer that onDestroyView releases. Partial transcriptions build up in speechResults
 * and currentText and show in speakTv until stopSpeechRecognition copies them into the question
 * box. Background tasks report through onTaskCompleted, which sends API results to onProcessed and
 * on to the onProcessedSuccess and onProcessedFailed hooks, while updateUI keeps isProcessing and
 * the enabled state of the inputs in step.
 */
package chat.myassistant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import chat.myassistant.model.AiContent;
import chat.myassistant.task.TaskCallback;
import chat.myassistant.utils.AppConstants;
import chat.myassistant.utils.CfManager;
import chat.myassistant.utils.DialogUtils;
import chat.myassistant.utils.FeedbackUtils;
import chat.myassistant.utils.PermissionUtils;
import chat.myassistant.utils.ShareUtils;
import chat.myassistant.utils.ToastUtils;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.visualizer.amplitude.AudioRecordView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public abstract class AiFragment extends Fragment implements TaskCallback {
    private final static String TAG = "AiFragment";
    /**
     * Built in onViewCreated and destroyed and nulled in onDestroyView, so it is null between
     * views; onLeave checks for that before using it.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * One request reused for every session: free-form model, the device default language tag,
     * partial results on, and both silence thresholds set to 10 seconds.
     */
    private Intent speechRecognizerIntent;
    private EditText questionEt;
    private ImageButton sendBtn;
    private ImageButton speakBtn;
    private Group speakGrp; //speak layout
    private TextView speakTv; //result
    private AudioRecordView audioRecordView; //audio signal
    /**
     * Finished utterances of the current session; each new utterance moves the previous partial
     * text in here, so several phrases join with ", ".
     */
    private List<String> speechResults; //speech results list
    /**
     * Latest partial transcription of the utterance in progress; reset to null when a session
     * starts and at each new utterance.
     */
    private String currentText = null; //current text
    protected Group bottomGrp;
    protected Group characterGrp;
    protected ImageButton moreBtn;
    /**
     * Written by updateUI even when the views are gone, so subclasses can read whether a request
     * is in flight.
     */
    protected boolean isProcessing;
    private LinearProgressIndicator busyLpi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_ai, container, false);
        busyLpi = view.findViewById(R.id.busy_lpi);
        characterGrp = view.findViewById(R.id.character_grp);
        bottomGrp = view.findViewById(R.id.bottom_grp);
        moreBtn = view.findViewById(R.id.more_btn);

        speakGrp = view.findViewById(R.id.speak_grp);
        questionEt = view.findViewById(R.id.question_et);
        audioRecordView = view.findViewById(R.id.audio_record_view);
        speakTv = view.findViewById(R.id.speak_tv);
        ImageButton speakOffIb = view.findViewById(R.id.speak_off_ib);

        speakOffIb.setOnClickListener(v -> stopSpeechRecognition());
        speakBtn = view.findViewById(R.id.speak_btn);
        speakBtn.setOnClickListener(v -> startSpeechRecognition());

        // Only one of the two buttons shows at a time: any text shows send, and an empty box shows
        // speak. The watcher fires only on later edits, and by then sendBtn has been looked up
        // below.
        questionEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    speakBtn.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.VISIBLE);
                } else {
                    speakBtn.setVisibility(View.VISIBLE);
                    sendBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping into the question box collapses bottomGrp if it is open.
        questionEt.setOnClickListener(v -> {
            if (bottomGrp.getVisibility() == View.VISIBLE) {
                bottomGrp.setVisibility(View.GONE);
            }
        });

        sendBtn = view.findViewById(R.id.send_btn);
        // A blank or whitespace-only question only gets a toast; otherwise the untrimmed text goes
        // to callService.
        sendBtn.setOnClickListener(v -> {
            String question = questionEt.getText().toString();
            if (question.trim().isEmpty()) {
                ToastUtils.show(getContext(), "Please enter your question");
            } else {
                callService(question);
            }
        });

        // Subclasses inflate their own content into this stub; the base initView does nothing.
        ViewStub vs = view.findViewById(R.id.vs);
        initView(view, vs);

        // The rating bar shows when more than 3 API calls and no rating are stored, both
        // defaulting to 0. For example, 4 calls and 0 ratings shows it, while 3 calls does not.
        int apiCallCount = CfManager.getInstance().getPrefValue("PREF_API_CALL_COUNT", 0);
        int ratingCount = CfManager.getInstance().getPrefValue("PREF_RATING_COUNT", 0);
        if (apiCallCount > 3 && ratingCount < 1) {
            showRate(view);
        }

        TextView characterTv = view.findViewById(R.id.character_tv);
        // The cast requires the host activity to be MainActivity.
        characterTv.setOnClickListener(v -> {
            ((MainActivity) getActivity()).showAiCharactersFrag();
        });

        return view;
    }

    protected void initView(View parentView, ViewStub vs) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before the recognizer, because its listener appends to this list.
        speechResults = new ArrayList<>();
        initializeSpeechRecognizer();
    }

    @Override
    public void onDestroyView() {
        // Nulling these views makes updateUI and updateSearchText do nothing if results arrive
        // after the view is gone.
        Log.d(TAG, "onDestroyView Starts");
        speakBtn = null;
        sendBtn = null;
        questionEt = null;
        speakGrp = null;
        // The recognizer is made again in onViewCreated, so each view releases its own.
        speechRecognizer.destroy();
        speechRecognizer = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        onLeave();
    }

    /**
     * A visible speakGrp marks an active session. Stopping it on pause copies the transcript into
     * the question box and cancels the recognizer.
     */
    public void onLeave() {
        if (speechRecognizer != null && speakGrp.getVisibility() == View.VISIBLE) {
            stopSpeechRecognition();
        }
    }

    public void updateGroup(int groupId) {
    }

    /**
     * Only rating changes made by the user are forwarded, with the chosen star value, to
     * FeedbackUtils.goRate.
     */
    private void showRate(View view) {
        View ratingGrp = view.findViewById(R.id.rating_grp);
        ratingGrp.setVisibility(View.VISIBLE);
        RatingBar ratingRb = view.findViewById(R.id.rating_rb);
        ratingRb.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if (fromUser) {
                FeedbackUtils.goRate(getActivity(), rating);
            }
        });
    }

    // Start speech recognition
    private void startSpeechRecognition() {
        Log.d(TAG, "startSpeechRecognition()");
        // The soft keyboard is hidden first so it does not cover the speaking overlay.
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // With permission, all session state is reset before listening: the wave view, earlier
        // utterances, current text and shown transcript. Without it, this call only requests the
        // permission and does not start listening.
        if (PermissionUtils.INSTANCE.isAudioRecordPermissionGranted(getContext())) {
            speakGrp.setVisibility(View.VISIBLE);
            audioRecordView.recreate(); //wave
            speechResults.clear();
            currentText = null;
            speakTv.setText("");
            // A failure to start is printed and swallowed, and the overlay stays visible.
            try {
                speechRecognizer.startListening(speechRecognizerIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PermissionUtils.INSTANCE.requestAudioPermission(getActivity(), false);
        }
    }

    // Stop speech recognition
    private void stopSpeechRecognition() {
        Log.d(TAG, "stopSpeechRecognition()");
        // processResult runs before the overlay hides, so the transcript shown becomes the
        // question text. Listening is then stopped and cancelled.
        processResult();
        speakGrp.setVisibility(View.GONE);
        try {
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only a non-empty transcript replaces the question box, so stopping without speech leaves any
     * typed text in place.
     */
    private void processResult() {
        if (speakTv != null && speakTv.getText() != null) {
            String s = speakTv.getText().toString();
            if (s.length() > 0) {
                Log.d(TAG, "processResult:" + s);
                questionEt.setText(s);
            }
        }
    }

    // Initialize the SpeechRecognizer and Intent
    private void initializeSpeechRecognizer() {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Both silence extras get 10000 ms, asking the recognizer to wait for that much silence
        // before treating input as complete.
        int silenceLength = 10000; // 10 seconds
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, silenceLength);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silenceLength);

        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            // Level last drawn, kept so small fluctuations can be skipped.
            private float preRmsdB;

            @Override
            public void onReadyForSpeech(Bundle params) {
                Log.d(TAG, "onReadyForSpeech()");
            }

            @Override
            public void onBeginningOfSpeech() {
                Log.d(TAG, "onBeginningOfSpeech");
                // When speech recognition begins, backup the previous text if not empty
                if (currentText != null && !currentText.isEmpty()) {
                    speechResults.add(currentText.trim());
                }
                currentText = null; // Reset current text
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                // Update the audio level visualization, skipping tiny changes
                if (Math.abs(rmsdB - preRmsdB) < 0.1) {
                    return;
                }
                preRmsdB = rmsdB;
                // The dB level is scaled by 600 for the wave view; for example, 2.5 becomes 1500.
                // A move from 2.0 to 2.05 stays under the 0.1 threshold and is not drawn.
                audioRecordView.update((int) (rmsdB * 600));
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                Log.d(TAG, "onEndOfSpeech");
            }

            @Override
            public void onError(int error) {
                Log.d(TAG, "onError:" + error);
            }

            @Override
            public void onResults(Bundle results) {
                // Final results are only logged; the text shown comes from onPartialResults.
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && matches.size() > 0) {
                    Log.d(TAG, "result size:" + matches.size());
                }
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                ArrayList<String> partialMatches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the first partial match is used. It is appended to the joined finished
                // phrases: ["hello", "how are you"] plus "today" gives "hello, how are you,
                // today", and with no earlier phrases just "today".
                if (partialMatches.size() > 0) {
                    currentText = partialMatches.get(0); // Update the currentText with the new chunk
                    if (currentText != null && !currentText.isEmpty()) {
                        String suffix = "", previousText = String.join(", ", speechResults);
                        if (!previousText.isEmpty()) {
                            suffix = ", ";
                        }
                        speakTv.setText(previousText + suffix + currentText);
                    }
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                Log.d(TAG, "onEvent:" + eventType);
            }
        });
    }

    /**
     * The flag is stored first, and the controls are toggled only while the view exists.
     */
    public void updateUI(boolean isProcessing) {
        this.isProcessing = isProcessing;
        if (speakBtn == null || sendBtn == null || questionEt == null) {
            return;
        }
        if (isProcessing) {
            speakBtn.setEnabled(false);
            sendBtn.setEnabled(false);
            questionEt.setEnabled(false);
        } else {
            speakBtn.setEnabled(true);
            sendBtn.setEnabled(true);
            questionEt.setEnabled(true);
        }
    }

    /**
     * Ignored once the view is destroyed.
     */
    public void updateSearchText(String prompt) {
        if (questionEt != null) {
            questionEt.setText(prompt);
        }
    }

    @Override
    public void onTaskCompleted(int task, Object result) {
        hideBusy();
        if (task == TYPE_HTTP_CALL) {
            if (result instanceof JSONObject) {
                try {
                    JSONObject jsonObject = (JSONObject) result;
                    String link = jsonObject.getString("link");
                    if (!link.isEmpty()) {
                        String shareUrl = String.format("https://myassistant.chat/share/view/%s.html", link);
                        Log.d(TAG, "shareUrl:" + shareUrl);
                        DialogUtils.showShareUrl(getContext(), getLayoutInflater(), shareUrl);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (task == TASK_GENERATE_PDF) {
            if (result instanceof Uri) {
                Uri pdfUri = (Uri) result;
                ShareUtils.sharePdf(getActivity(), pdfUri);
            }
        } else if (task == TASK_API_CALL) {
            if (result instanceof Object[]) {
                Object[] objects = (Object[]) result;
                AiContent aiContent = null;
                // A first element that is not AiContent is passed on as null; the second element
                // must be an Integer.
                if (objects[0] instanceof AiContent) {
                    aiContent = (AiContent) objects[0];
                }
                int status = (Integer) objects[1];
                onProcessed(aiContent, status);
            }
        }
    }

    private void onProcessed(AiContent aiContent, int status) {
        // With no context the fragment is detached, so the result is dropped.
        if (getContext() == null) {
            return;
        }
        Log.d(TAG, "onProcessed() status:" + status);
        // Input is enabled again before any branch.
        updateUI(false);
        if (status == AppConstants.STATUS_OK) {
            onProcessedSuccess(aiContent);
        } else {
            // On a call limit, the usage dialog gets this screen's getServiceType value. Timeout
            // and other failures show a default message, replaced by the content's error message
            // when it has one. onProcessedFailed follows every non-OK status.
            if (status == AppConstants.ERROR_CALL_LIMIT) {
                DialogUtils.showUsageAction((MainActivity) getActivity(), getServiceType());
            } else if (status == AppConstants.ERROR_TIMEOUT) {
                String msg = "Timeout, please try again later.";
                if (aiContent != null && aiContent.getErrorMsg() != null) {
                    msg = aiContent.getErrorMsg();
                }
                ToastUtils.show(getContext(), msg);
            } else if (status == AppConstants.ERROR_LOW_VERSION) {
                DialogUtils.showAppUpdate(getActivity());
            } else {
                String msg = "Error to call server, please try again later.";
                if (aiContent != null && aiContent.getErrorMsg() != null) {
                    msg = aiContent.getErrorMsg();
                }
                ToastUtils.show(getContext(), msg);
            }
            onProcessedFailed(aiContent);
        }
    }

    /**
     * After success the question box is cleared and the activity's options menu is rebuilt.
     */
    protected void onProcessedSuccess(AiContent aiContent) {
        //reset ui
        if (questionEt != null) {
            questionEt.getText().clear();
            getActivity().invalidateOptionsMenu();
        }
    }

    protected void onProcessedFailed(AiContent aiContent) {
    }

    //Back action, return true if it goes 1 level back without exiting the app
    public boolean onBack() {
        if (speakGrp.getVisibility() == View.VISIBLE) {
            stopSpeechRecognition();
            return true;
        }
        return false;
    }

    /**
     * Base step for every request: subclasses call this first so the inputs are disabled, then
     * start their own task.
     */
    protected void callService(String question) {
        Log.d(TAG, "query to service:" + question);
        updateUI(true);
    }

    public void showBusy() {
        if (busyLpi != null) {
            busyLpi.setVisibility(View.VISIBLE);
        }
    }

    public void hideBusy() {
        if (busyLpi != null) {
            busyLpi.setVisibility(View.GONE);
        }
    }

    /**
     * A null default; subclasses name the service shown in the usage-limit dialog.
     */
    protected String getServiceType() {
        return null;
    }

    /**
     * Subclasses return true when there is content the share menu can act on.
     */
    public boolean hasSharedContent() {
        return false;
    }
}
