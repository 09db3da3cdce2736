/*
 * Hosts the normal (type 3) and live (type 4) result lists as child fragments in one container and
 * switches between them with two buttons. showList is the single path: it hides the child now
 * shown, then shows the requested child or creates it by tag. It records that tag in
 * mCurrentFragmentTag and restyles both buttons so only the chosen one is activated and glowing.
 * The recorded tag is kept in the instance state, because the child fragment manager restores the
 * added children and the next switch must know which one to hide. Asking for the list already
 * shown refreshes it instead of switching.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentResult#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentResult extends Fragment {

    /**
     * Both child lists are added to this container inside the fragment_result layout.
     */
    private int LIST_CONTAINER = R.id.result_container;
    private String KEY_CURRENT_FRAGMENT_TAG = "current_fragment_tag";

    private Button mNormalBtn = null;
    private Button mLiveBtn = null;

    private int COLOR_ENABLE;
    private int COLOR_DISABLE;

    /**
     * Tag of the visible child list. It is empty until the first showList call, and while it is
     * empty that call has nothing to hide.
     */
    private String mCurrentFragmentTag = "";

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FragmentResult.
     */
    public static FragmentResult newInstance() {
        FragmentResult fragment = new FragmentResult();
        return fragment;
    }
    public FragmentResult() {
        // Required empty public constructor
    }

    private OnResultListener mResultListener;
    public interface OnResultListener {
        void onResultInteraction();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        COLOR_ENABLE = ContextCompat.getColor(getContext(),R.color.result_button_text);
        COLOR_DISABLE = ContextCompat.getColor(getContext(),R.color.result_button_text_off);

        // Without the restored tag, the child fragment manager would bring back both lists while
        // this field stayed empty. The next showList would then show one list without hiding the
        // other.
        if (savedInstanceState != null) {
            mCurrentFragmentTag = savedInstanceState.getString(KEY_CURRENT_FRAGMENT_TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_result, container, false);

        mNormalBtn = (Button) v.findViewById(R.id.btn_result_normal);
        mLiveBtn = (Button) v.findViewById(R.id.btn_result_live);

        // A null transformation shows the button text as written instead of the default all-caps
        // form.
        mNormalBtn.setTransformationMethod(null);
        mLiveBtn.setTransformationMethod(null);

        mNormalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList("result_list");
            }
        });
        mLiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList("result_live_list");
            }
        });
        // The first selection is the normal list. If the restored tag is already "result_list",
        // showList takes its refresh path and returns early.
        showList("result_list");
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mResultListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CURRENT_FRAGMENT_TAG, mCurrentFragmentTag);
    }

    /**
     * Always selects the normal list. If that list is already shown, this refreshes it.
     */
    public void onRefresh() {
        showList("result_list");
    }

    private void showList(String fragmentTag) {
        FragmentManager fmChild = getChildFragmentManager();
        // The transaction is committed only inside the switch below. On the refresh path it is
        // dropped without being committed.
        FragmentTransaction ft = fmChild.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        Fragment fNew = fmChild.findFragmentByTag(fragmentTag);
        if (!mCurrentFragmentTag.isEmpty()) {
            // Choosing the list already shown only asks it to reload, and only when it is a
            // FragmentVoteListBase.
            if (fragmentTag.equals(mCurrentFragmentTag)) {
                // Do Refresh
                if (fNew instanceof FragmentVoteListBase) {
                    ((FragmentVoteListBase)fNew).onRefresh();
                }
                return;
            }
            Fragment fOld = fmChild.findFragmentByTag(mCurrentFragmentTag);
            // The old child can be missing, for example when the restored tag names a list the
            // manager did not restore. In that case nothing is hidden.
            if (fOld != null)
                ft.hide(fOld);
        }

        // A tag other than the two cases commits nothing and keeps the current tag. The buttons
        // below are still restyled with the live button active, because isNormal is false.
        switch (fragmentTag) {
            case "result_list":
            {
                if (fNew == null) {
                    // Type 3 selects the normal results, the same number FragmentResultList and
                    // FragmentResultDetail map to RESULTS.
                    FragmentResultList fResultList = FragmentResultList.newInstance(3);
                    ft.add(LIST_CONTAINER, fResultList, "result_list").commit();
                } else {
                    ft.show(fNew).commit();
                }
                mCurrentFragmentTag = "result_list";
            }
            break;
            case "result_live_list":
                if (fNew == null) {
                    FragmentResultList fResultList = FragmentResultList.newInstance(4);
                    ft.add(LIST_CONTAINER, fResultList, "result_live_list").commit();
                } else {
                    ft.show(fNew).commit();
                }
                mCurrentFragmentTag = "result_live_list";
        }

        boolean isNormal = fragmentTag.equals("result_list");
        mNormalBtn.setActivated(isNormal);
        mNormalBtn.setTextColor(isNormal ? COLOR_ENABLE : COLOR_DISABLE);
        mLiveBtn.setActivated(!isNormal);
        mLiveBtn.setTextColor(isNormal ? COLOR_DISABLE : COLOR_ENABLE);
        // Radius 14 with zero offsets draws a glow centred on the text. A color of 0 is fully
        // transparent, so the inactive button shows no glow.
        mNormalBtn.setShadowLayer(14, 0, 0, isNormal ? MainActivity.COLOR_LIGHT : 0);
        mLiveBtn.setShadowLayer(14, 0, 0, isNormal ? 0 : MainActivity.COLOR_LIGHT);
    }
}
