package chat.myassistant.model;

import java.io.Serializable;
import java.util.List;

/**
 * A prompt category from raw/chat_prompts with its sample questions. It travels in a Bundle, so
 * the questions list must be a serializable list such as ArrayList.
 */
public class Prompt implements Serializable {

    private String category;
    private String description;
    private List<String> questions;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getQuestions() {
        return questions;
    }

    public void setQuestions(List<String> questions) {
        this.questions = questions;
    }
}
