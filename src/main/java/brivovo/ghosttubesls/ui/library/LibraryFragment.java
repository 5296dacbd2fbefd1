/*
 * Lists the device's video files and opens the tapped one in PlaybackActivity. onCreateView builds
 * the adapter over the current items list and starts LoadFilesTask. The task gathers MediaItems on
 * a background thread, stores them in the fragment and, when it completes, gives them to the
 * adapter and hides the progress bar. While the adapter is in delete mode, a tap leaves delete
 * mode instead of starting playback.
 */
package brivovo.ghosttubesls.ui.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import brivovo.ghosttubesls.TorteTor;
import brivovo.ghosttubesls.MediaItem;
import brivovo.ghosttubesls.PlaybackActivity;
import brivovo.ghosttubesls.R;

public class LibraryFragment extends Fragment
{
    ListView listView;
    LibraryAdapter adapter;
    ProgressBar progressBar;
    /**
     * The background task replaces this list, and the adapter only sees the new list in
     * onPostExecute.
     */
    ArrayList<MediaItem> items = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LibraryViewModel libraryViewModel = ViewModelProviders.of(this).get(LibraryViewModel.class);
        View root = inflater.inflate(R.layout.library_fragment, container, false);
        progressBar = (ProgressBar) root.findViewById(R.id.LibraryProgressBar);
        TorteTor.log("LibraryFragment", "Add or create adapter...");
        listView = (ListView) root.findViewById(R.id.VideoListView);
        // On a first view the items list is still empty, so the list stays blank until the task
        // finishes.
        adapter = new LibraryAdapter(getActivity(), items);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        TorteTor.log("LibraryFragment", "Initiate swipe menu creator...");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                TorteTor.log("LibraryFragment", "Selection made...");
                TorteTor.log("tortetor", "CLICK position: " + position);
                // Taps are ignored while the adapter holds no items.
                if (adapter.mediaItems.size() == 0)
                {
                    TorteTor.log("LibraryFragment", "Failed, list is 0...");
                    return;
                }
                else if (adapter.deleteMode)
                {
                    TorteTor.log("LibraryFragment", "Failed, in delete mode");
                    adapter.toggleDeleteMode();
                }
                else
                {
                    Intent intent = new Intent(getActivity(), PlaybackActivity.class);
                    TorteTor.log("LibraryFragment", "Launching activity...");
                    // position indexes the adapter's own list, which is the one it was last given.
                    intent.putExtra("path", adapter.mediaItems.get(position).path);
                    startActivity(intent);
                    // The same hold animation is used for both the enter and the exit transition.
                    getActivity().overridePendingTransition(R.anim.hold, R.anim.hold);
                    TorteTor.log("LibraryFragment", "activity launch complete...");
                }
            }
        });
        loadFiles();

        return root;
    }


    // Loads the video files in the background and hands them to the fragment
    private static class LoadFilesTask extends AsyncTask<Void, Void, String>
    {
        /**
         * A weak reference, so a pending task does not keep a destroyed fragment in memory.
         */
        private WeakReference<LibraryFragment> fragmentRef;
        /**
         * The application context, which outlives the fragment.
         */
        Context context;

        LoadFilesTask(Context pContext, LibraryFragment fragment)
        {
            this.fragmentRef = new WeakReference<>(fragment);
            this.context = pContext;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // This runs off the UI thread; only the fragment's field is written here, and the
            // views are left for onPostExecute.
            ArrayList<MediaItem> results = TorteTor.listVideoFiles(this.context);
            TorteTor.log("LibraryFragment", "Number files loaded..." + results.size());
            if (this.fragmentRef != null)
            {
                LibraryFragment fragment = this.fragmentRef.get();
                if (fragment != null)
                {
                    fragment.items = results;
                    TorteTor.log("LibraryFragment", "Load files task finished...");
                }
            }

            return "task finished";
        }


        @Override
        protected void onPostExecute(String result)
        {
            // get a reference to the fragment if it is still there
            LibraryFragment fragment = this.fragmentRef.get();
            // The adapter and progress bar would belong to a screen that is gone, so nothing is
            // updated.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing())
            {
                return;
            }
            TorteTor.log("LibraryFragment", "Notifying data set changed...");
            final ProgressBar progressBar = fragment.progressBar;


            // onPostExecute already runs on the main thread, so runOnUiThread runs this at once.
            fragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    fragment.adapter.setMediaItems(fragment.items);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * getActivity() must be non-null; this runs on every onCreateView, so each new view reloads
     * the file list.
     */
    public void loadFiles()
    {
        // Execute the async task
        new LoadFilesTask(getActivity().getApplicationContext(),this).execute();
    }

    /**
     * The View argument is not used; this only flips the adapter's delete mode.
     */
    public void onDeleteClick(View v)
    {
        adapter.toggleDeleteMode();
    }
}
