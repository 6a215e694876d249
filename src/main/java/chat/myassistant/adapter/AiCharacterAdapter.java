/*
 * Binds a list of AiCharacter items to rows that show each name and description. All rows share
 * one click listener. The bound character is stored as the row's tag, so the listener can tell
 * which character was tapped from the View it receives. The list is kept by reference, so changes
 * to it appear only after the caller notifies the adapter.
 */
package chat.myassistant.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import chat.myassistant.R;
import chat.myassistant.model.AiCharacter;

import java.util.List;

public class AiCharacterAdapter extends RecyclerView.Adapter<AiCharacterAdapter.ViewHolder> {

    private List<AiCharacter> aiCharacterList;
    private final View.OnClickListener onItemClickListener;

    public AiCharacterAdapter(List<AiCharacter> aiCharacterList, View.OnClickListener onItemClickListener) {
        this.aiCharacterList = aiCharacterList;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_character, parent, false);
        return new ViewHolder(itemView, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AiCharacter character = aiCharacterList.get(position);
        holder.characterTv.setText(character.getName());
        holder.descTv.setText(character.getDescription());
        holder.itemView.setTag(character); // Set the character as the tag
    }

    @Override
    public int getItemCount() {
        return aiCharacterList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView characterTv;
        private final TextView descTv;

        public ViewHolder(@NonNull View itemView, View.OnClickListener onItemClickListener) {
            super(itemView);
            characterTv = itemView.findViewById(R.id.character_tv);
            descTv = itemView.findViewById(R.id.character_desc_tv);
            // Attached once per holder rather than on every bind. This works because the identity
            // of the tapped item comes from the tag that onBindViewHolder refreshes.
            itemView.setOnClickListener(onItemClickListener);
        }
    }
}
