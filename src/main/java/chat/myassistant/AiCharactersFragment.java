package chat.myassistant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.myassistant.adapter.AiCharacterAdapter;
import chat.myassistant.model.AiCharacter;

/**
 * Lists the AI characters of MainActivity. A tap hands the character to
 * MainActivity.onCharacterSelected, which also closes this list.
 */
public class AiCharactersFragment extends Fragment {
    private RecyclerView charactersRv;

    public AiCharactersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ai_characters, container, false);
        charactersRv = view.findViewById(R.id.characters_rv);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be MainActivity, which holds the character list.
        MainActivity mainActivity = (MainActivity) getActivity();
        charactersRv.setLayoutManager(new LinearLayoutManager(getContext()));
        charactersRv.setAdapter(new AiCharacterAdapter(mainActivity.getCharacterList(), v -> {
            AiCharacter character = (AiCharacter) v.getTag();
            mainActivity.onCharacterSelected(character);
        }));
    }
}
