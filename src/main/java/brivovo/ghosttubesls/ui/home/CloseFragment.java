/*
 * A fragment that ends its hosting activity as soon as it is created, by calling finish() in
 * onCreate; its layout still inflates, but the activity is already closing.
 */
package brivovo.ghosttubesls.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import brivovo.ghosttubesls.R;

public class CloseFragment extends Fragment {

    private CloseHost host;

    public interface CloseHost {

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host is kept only when the activity implements CloseHost.
        if (context instanceof CloseHost) {
            host = (CloseHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are read and discarded.
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // getActivity() is non-null here because onCreate follows onAttach.
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_close, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
