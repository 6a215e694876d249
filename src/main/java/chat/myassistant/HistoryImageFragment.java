/*
 * Lists stored generated images with their prompts, loading each picture from its stored path, and
 * offers copy, share and delete through a long-press context menu. The images come from DbManager
 * in onCreate, and the adapter is built and filled in onViewCreated. onCreateContextMenu records
 * the pressed row's Image in curImage, and onContextItemSelected then acts on that record. Delete
 * asks for confirmation first, then removes the image from the database and the adapter.
 */
package chat.myassistant;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import chat.myassistant.db.DbManager;
import chat.myassistant.model.Image;
import chat.myassistant.task.ImageLoader;
import chat.myassistant.utils.DialogUtils;
import chat.myassistant.utils.ShareUtils;

import java.util.List;

public class HistoryImageFragment extends Fragment {
    private static final String TAG = "HistoryImageFragment";
    private List<Image> imageList;
    private ListView imageHistoryLv;
    private ArrayAdapter<Image> adapter;
    /**
     * Set each time a context menu opens; read when an item is chosen and again when a delete is
     * confirmed.
     */
    private Image curImage;

    public HistoryImageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any view exists so onViewCreated can fill the adapter; size() below needs
        // a non-null list.
        this.imageList = DbManager.getInstance().getImages(-1L);
        Log.d(TAG, "imageList:" + imageList.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history_image, container, false);
        imageHistoryLv = view.findViewById(R.id.image_history_lv);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds each row by hand to pair the prompt text with the loaded picture.
        this.adapter = new ArrayAdapter<Image>(getActivity(), R.layout.item_history_image)        {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                LinearLayout linear;
                if (convertView == null) {
                    linear = new LinearLayout(getContext());
                    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // With attachToRoot true, inflate returns the new LinearLayout wrapping the
                    // item layout, and that wrapper is what gets recycled.
                    linear = (LinearLayout) li.inflate(R.layout.item_history_image, linear, true);
                } else {
                    linear = (LinearLayout) convertView;
                }

                TextView imageTv = linear.findViewById(R.id.image_tv);
                ImageView aiIv = linear.findViewById(R.id.ai_tv);
                // Reads from the adapter's own list, which delete updates through adapter.remove.
                Image image = getItem(position);
                imageTv.setText(image.getPrompt());
                // The image loader runs only when a path is stored. Otherwise the row shows just
                // the prompt, with a recycled row's picture cleared.
                if (image.getPath() != null)
                    ImageLoader.loadImage(getContext(), Uri.parse(image.getPath()), aiIv);
                else
                    aiIv.setImageDrawable(null);

                return linear;
            }
        };

        this.adapter.addAll(imageList);
        imageHistoryLv.setAdapter(this.adapter);

        // Registering the ListView makes the menu info an AdapterContextMenuInfo carrying the
        // pressed row's position.
        registerForContextMenu(imageHistoryLv);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(v.getContext());
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position is turned into the Image here, because onContextItemSelected receives only
        // the menu item.
        curImage = (Image) imageHistoryLv.getItemAtPosition(info.position);
        inflater.inflate(R.menu.context_menu_image_history, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Log.d(TAG,"onContextItemSelected:" + menuItem.getItemId());
        FragmentActivity activity = getActivity();
        // The guard skips everything if no row was recorded or the fragment has detached.
        if (this.curImage != null && activity != null) {
            if (menuItem.getItemId() == R.id.copy_prompt) {
                ShareUtils.copyText(activity, this.curImage.getPrompt());
            } else if (menuItem.getItemId() == R.id.share_image) {
                ShareUtils.shareImage(activity, this.curImage);
            } else if (menuItem.getItemId() == R.id.delete_image) {
                // The database row is deleted by ID only after the user confirms in the dialog.
                DialogUtils.confirmDeleteImageDialog(activity, ()-> {
                    DbManager.getInstance().deleteImage(this.curImage.getId());
                    // The adapter keeps its own list, so removing curImage from it is what drops
                    // the row from the screen.
                    this.adapter.remove(this.curImage);

                    return true;
                });
            }
        }
        return super.onContextItemSelected(menuItem);
    }
}
