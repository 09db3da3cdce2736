/*
 * Shows a title and a body text given as string resource ids, with a back button that pops one
 * back-stack entry.
 */
package com.prinebex.megavote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one of the registration's policy texts under its title.
 */
public class FragmentRegInfo extends Fragment {
    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_TEXT_ID = "text_id";

    public FragmentRegInfo() {
        // Required empty public constructor
    }

    /**
     * The ids go into the fragment arguments, which the framework keeps when it recreates the
     * fragment, so the empty constructor is enough.
     */
    public static FragmentRegInfo newInstance(int titleId, int textId) {
        FragmentRegInfo fragment = new FragmentRegInfo();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleId);
        args.putInt(KEY_TEXT_ID, textId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both argument ints are passed to setText(int), so they must be string resource ids or
        // resolving them throws.
        View v = inflater.inflate(R.layout.fragment_reg_info, container, false);
        ((TextView) v.findViewById(R.id.tv_title)).setText(getArguments().getInt(KEY_TITLE_ID));
        ((TextView) v.findViewById(R.id.tv_content)).setText(getArguments().getInt(KEY_TEXT_ID));

        v.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        return v;
    }
}
