/*
 * Image-generation screen built on the base chat fragment, which fills the ViewStub with a
 * suggested-prompt list, a prompt label, a progress ring and a result image. Tapping a suggestion
 * sends it to the question box through MainActivity. Sending builds an Image request and runs
 * AiAsyncTask, whose result comes back through the base onTaskCompleted into onProcessedSuccess or
 * onProcessedFailed. curImage holds the last generated image and drives the share menu, the
 * context menu and hasSharedContent. Back first returns from the result view to the prompt list
 * before deferring to the base speech handling.
 */
package chat.myassistant;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import chat.myassistant.model.AiContent;
import chat.myassistant.model.Image;
import chat.myassistant.task.AiAsyncTask;
import chat.myassistant.utils.AppUtils;
import chat.myassistant.utils.DialogUtils;
import chat.myassistant.utils.ShareUtils;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.Date;
import java.util.List;

public class AiImageFragment extends AiFragment {
    private static final String TAG = "AiImageFragment";
    private CircularProgressIndicator processCpi;
    private TextView promptTv;
    private ImageView resultIv;
    private ListView promptLv;
    private List<String> prompts;
    private Image curImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Loaded in onCreate, before onCreateView, so the click listener and adapter built later
        // use the same list.
        prompts = AppUtils.readImagePrompts(getContext());
    }

    @Override
    protected void initView(View parentView, ViewStub vs) {
        // The layout must be set before inflate, which replaces the stub with that layout.
        vs.setLayoutResource(R.layout.inlcude_image);
        View view = vs.inflate();
        promptTv = view.findViewById(R.id.prompt_tv);
        resultIv = view.findViewById(R.id.result_iv);
        processCpi = view.findViewById(R.id.process_cpi);
        promptLv = view.findViewById(R.id.prompts_lv);
        promptLv.setOnItemClickListener((parent, v, position, id) -> {
            String prompt = prompts.get(position);
            ((MainActivity) getActivity()).updateSearchText(prompt);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rows reuse convertView when given one, and text is set only when the row root is a
        // TextView.
        ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.item_prompt, prompts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_prompt, parent, false);
                }
                if (convertView instanceof TextView) {
                    TextView tv = (TextView) convertView;
                    String prompt = getItem(position);
                    tv.setText(prompt);
                }
                return convertView;
            }
        };
        promptLv.setAdapter(adapter);
        // Long-pressing the result image opens the image context menu.
        registerForContextMenu(resultIv);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Share does something only when an image exists, but the item is consumed either way. In
        // the dialog callback, a null result means no choice and returns false; otherwise the
        // Integer choice goes to shareImage.
        if (item.getItemId() == R.id.menu_share) {
            if (curImage != null) {
                DialogUtils.confirmShare(getContext(), getLayoutInflater(), false, result -> {
                    if (result == null) {
                        return false;
                    }
                    ShareUtils.shareImage(this, (Integer) result, curImage);
                    return true;
                });
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void callService(String question) {
        super.callService(question);
        // The request carries the prompt, the current time, status 0 and the installation id from
        // MainActivity as its source.
        Image image = new Image();
        image.setPrompt(question);
        image.setCreatedOn(new Date());
        image.setStatus(0);
        image.setSource(((MainActivity) getActivity()).getInstallationId());

        // Switches to the waiting view: the list and any earlier result are hidden, and the prompt
        // and spinner are shown.
        promptLv.setVisibility(View.GONE);
        resultIv.setVisibility(View.GONE);
        promptTv.setText(image.getPrompt());
        promptTv.setVisibility(View.VISIBLE);
        processCpi.setVisibility(View.VISIBLE);
        AiAsyncTask aiAsyncTask = new AiAsyncTask(this);
        aiAsyncTask.execute(getContext(), image);
    }

    @Override
    protected void onProcessedSuccess(AiContent aiContent) {
        // Only Image content is displayed; super then clears the question box and rebuilds the
        // menu.
        processCpi.setVisibility(View.GONE);
        if (aiContent instanceof Image) {
            curImage = (Image) aiContent;
            resultIv.setVisibility(View.VISIBLE);
            resultIv.setImageBitmap(curImage.getBitmap());
        }
        super.onProcessedSuccess(aiContent);
    }

    @Override
    protected void onProcessedFailed(AiContent aiContent) {
        // Clearing curImage turns off share and context actions. The prompt label stays visible,
        // so back still returns to the list.
        processCpi.setVisibility(View.GONE);
        curImage = null;
        resultIv.setVisibility(View.GONE);
    }

    @Override
    public boolean onBack() {
        // A visible prompt label means a request or result is on screen; back restores the prompt
        // list instead of leaving.
        if (promptTv != null && promptTv.getVisibility() == View.VISIBLE) {
            promptTv.setVisibility(View.GONE);
            resultIv.setVisibility(View.GONE);
            processCpi.setVisibility(View.GONE);
            promptLv.setVisibility(View.VISIBLE);
            getActivity().invalidateOptionsMenu();
            return true;
        }
        return super.onBack();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater menuInflater = new MenuInflater(v.getContext());
        menuInflater.inflate(R.menu.context_menu_image, menu);
    }

    @Override
    public boolean hasSharedContent() {
        // True only while a result is shown and still stored.
        return resultIv.getVisibility() == View.VISIBLE && curImage != null;
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        Log.d(TAG, "onContextItemSelected:" + item.getItemId());
        // Without an image or an activity, neither copy nor share runs.
        if (curImage == null || getActivity() == null) {
            return super.onContextItemSelected(item);
        }
        if (item.getItemId() == R.id.copy_prompt) {
            ShareUtils.copyText(getActivity(), curImage.getPrompt());
        } else if (item.getItemId() == R.id.share_image) {
            ShareUtils.shareImage(getActivity(), curImage);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getServiceType() {
        // Passed to the usage-limit dialog when the call limit is hit.
        return "TYPE_IMAGE";
    }
}
