/*
 * Shows one prompt's category, description and questions. MainActivity.showPromptList stores the
 * Prompt in this fragment's arguments under BUNDLE_PROMPT. Views are looked up in onCreateView and
 * filled from those arguments in onViewCreated. Tapping a question sends it to the current pager
 * page through updateSearchText and then closes this screen with back.
 */
package chat.myassistant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import chat.myassistant.model.Prompt;

public class PromptListFragment extends Fragment {

    private static final String TAG = "PromptListFragment";
    public static final String BUNDLE_PROMPT = "BUNDLE_PROMPT";
    private TextView titleTv, descTv;
    private ListView promptLv;

    private Prompt prompt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_prompt_list, container, false);

        titleTv = view.findViewById(R.id.title_tv);
        descTv = view.findViewById(R.id.desc_tv);
        promptLv = view.findViewById(R.id.prompts_lv);

        promptLv.setOnItemClickListener((parent, v, position, id) -> {
            // The position indexes the same question list that backs the adapter, so the tapped
            // row and the question always match.
            String question = prompt.getQuestions().get(position);
            MainActivity activity = (MainActivity)getActivity();
            activity.updateSearchText(question);
            getActivity().onBackPressed();
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Puts the prompt into the saved state, but onViewCreated reads the prompt from the
        // arguments, not from this bundle.
        outState.putSerializable(BUNDLE_PROMPT, prompt);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get arguments
        Bundle arguments = getArguments();
        // Needs arguments holding a Prompt under BUNDLE_PROMPT; they are read again every time the
        // view is created.
        prompt = (Prompt)arguments.getSerializable(BUNDLE_PROMPT);

        titleTv.setText(prompt.getCategory());
        descTv.setText(prompt.getDescription());

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_prompt, prompt.getQuestions()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = convertView;
                // Reuses a recycled row and inflates a new one only when there is none.
                if (itemView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    itemView = inflater.inflate(R.layout.item_prompt, parent, false);
                }
                // The text is set only when the row's root view is a TextView.
                if (itemView instanceof TextView) {
                    String question = getItem(position);
                    ((TextView) itemView).setText(question);
                }
                return itemView;
            }
        };
        promptLv.setAdapter(adapter);
    }

}
