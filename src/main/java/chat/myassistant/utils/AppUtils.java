/*
 * Reads bundled raw text resources into lists: AI characters from a pipe-separated table, chat
 * prompts in dash-separated sections, and image prompts one per line. It also checks login state
 * through the access token stored in CfManager and reports the app's package and version.
 * CfManager.init must have run before isUserLogin is called, since that method reads through the
 * singleton.
 */
package chat.myassistant.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import chat.myassistant.R;
import chat.myassistant.model.AiCharacter;
import chat.myassistant.model.Prompt;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * Only chat and image types earn a reward: 2 and 1. Any other type, including TYPE_DOCUMENT,
     * gives 0. A null type throws NullPointerException.
     */
    public static int getRewardCountByType(String type) {
        int count = 0;
        if (type.equals(AppConstants.TYPE_CHAT)) {
            count = 2;
        } else if (type.equals(AppConstants.TYPE_IMAGE)) {
            count = 1;
        }
        return count;
    }

    /**
     * A user counts as logged in when a non-empty access token is stored; a missing key returns
     * the null default and yields false.
     */
    public static boolean isUserLogin() {
        String token = CfManager.getInstance().getPrefValue(CfManager.PREF_ACCESS_TOKEN, null);
        return token != null && !token.isEmpty();
    }

    public static List<AiCharacter> readAiCharacters(Context context) {
        String content = FileUtils.readTextFileFromRaw(context, R.raw.ai_characters);
        List<AiCharacter> characters = new ArrayList<>();
        String[] lines = content.split("\n");
        // first line is the header
        for (int i = 1; i < lines.length; i++) {
            String[] fields = lines[i].split("\\|");
            // Each data row must split into exactly seven pipe-separated fields, or the whole read
            // throws and no list is returned. Non-numeric first or second fields throw
            // NumberFormatException.
            if (fields.length != 7) {
                throw new RuntimeException("Wrong csv file");
            }
            AiCharacter character = new AiCharacter();
            character.setAid(Integer.parseInt(fields[0]));
            character.setUid(Integer.parseInt(fields[1]));
            character.setName(fields[2]);
            character.setDescription(fields[3]);
            character.setInstruction(fields[4]);
            characters.add(character);
        }
        return characters;
    }

    public static List<Prompt> readChatPrompts(Context context) {
        String content = FileUtils.readTextFileFromRaw(context, R.raw.chat_prompts);
        List<Prompt> prompts = new ArrayList<>();
        try {
            // Sections are separated by ---. Inside each one, the first line is
            // category:description and every later line is one question. A first line of
            // Writing:Help me write gives category Writing and description Help me write; any text
            // after a second colon is dropped.
            String[] chunks = content.split("---");
            Log.d(TAG, "sections:" + chunks.length);
            for (String chunk : chunks) {
                String[] lines = chunk.trim().split("\n");
                Log.d(TAG, "lines.length:" + lines.length);
                Prompt prompt = new Prompt();
                List<String> questions = new ArrayList<>();
                for (int i = 0; i < lines.length; i++) {
                    if (i == 0) {
                        String[] fields = lines[i].split(":");
                        prompt.setCategory(fields[0]);
                        prompt.setDescription(fields[1]);
                    } else {
                        // question
                        questions.add(lines[i]);
                    }
                }
                prompt.setQuestions(questions);
                prompts.add(prompt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "prompts.size:" + prompts.size());
        return prompts;
    }

    public static List<String> readImagePrompts(Context context) {
        String content = FileUtils.readTextFileFromRaw(context, R.raw.image_prompts);
        List<String> prompts = new ArrayList<>();
        // String.split drops trailing empty strings, so a final newline adds no entry, but blank
        // lines in the middle become empty prompts.
        String[] lines = content.split("\n");
        for (String line : lines) {
            prompts.add(line.trim());
        }
        return prompts;
    }

    /**
     * Returns packageName-versionName, so package p at version 1.2 gives p-1.2. A null versionName
     * is appended as the text null, and "not found" is returned when no package info is available.
     */
    public static String getPackageName(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info != null && info.packageName != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(info.packageName);
            sb.append("-");
            sb.append(info.versionName);
            return sb.toString();
        }
        return "not found";
    }

    /**
     * Returns null when the package manager cannot find the app's own package, so callers must
     * check for it.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }
}
