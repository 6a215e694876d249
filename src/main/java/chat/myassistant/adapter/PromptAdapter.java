/*
 * Shows prompt categories as a list of buttons. Each button gets the shared click listener when
 * its holder is built and the bound Prompt as its tag on every bind. This lets the listener read
 * the prompt from the View it is given. The prompt list is held by reference, not copied.
 */
package chat.myassistant.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import chat.myassistant.R;
import chat.myassistant.model.Prompt;

import java.util.List;

public class PromptAdapter extends RecyclerView.Adapter<PromptAdapter.ViewHolder> {

    private final List<Prompt> prompts;
    private final View.OnClickListener onItemClickListener;

    public PromptAdapter(List<Prompt> prompts, View.OnClickListener onItemClickListener) {
        this.prompts = prompts;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prompt_category, parent, false);
        return new ViewHolder(view, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Prompt prompt = prompts.get(position);
        holder.categoryTv.setTag(prompt); // Set the prompt as the tag
        holder.categoryTv.setText(prompt.getCategory());
    }

    @Override
    public int getItemCount() {
        return prompts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * A Button despite its name. The tag and the click listener live on this button, not on
         * the row view.
         */
        private final Button categoryTv;

        public ViewHolder(@NonNull View itemView, View.OnClickListener onItemClickListener) {
            super(itemView);
            categoryTv = itemView.findViewById(R.id.category_tv);
            // Only the button is clickable this way, so a tap elsewhere on the row does not reach
            // the listener.
            categoryTv.setOnClickListener(onItemClickListener);
        }
    }
}
