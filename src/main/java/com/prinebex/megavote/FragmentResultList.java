/*
 * Lists result summaries on top of FragmentVoteListBase, which builds the view in mBaseView and
 * calls back getItems and onClickItem. The type argument, 3 for normal results and 4 for live,
 * chooses both the SubjectContent list shown and the tag of the detail screen opened. A click
 * hides the parent FragmentResult and adds or re-shows a FragmentResultDetail in the main
 * container inside a back-stack transaction, so back returns to the lists.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinebex.megavote.dummy.SubjectContent;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentResultList#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentResultList extends FragmentVoteListBase {

    private static final String KEY_TYPE = "type";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentResultList.
     */
    public static FragmentResultList newInstance(int type) {
        FragmentResultList fragment = new FragmentResultList();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }
    public FragmentResultList() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (getArguments() != null) {
            // mType is assigned before super.onCreate, so it is already set for whatever the base
            // class does during its own onCreate.
            mType = getArguments().getInt(KEY_TYPE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class inflates the layout into mBaseView; its return value is not used.
        super.onCreateView(inflater, container, savedInstanceState);
        return mBaseView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    void onClickItem(SubjectContent.SubjectItem item) {
        // The parent is the FragmentResult holding this list as a child. Without a parent, a click
        // does nothing.
        Fragment fParent = getParentFragment();
        if (fParent != null) {
            // Using the parent's manager lets the detail cover the whole result screen in
            // main_container instead of only the list container.
            FragmentManager fm = fParent.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).hide(fParent);

            String fragmentTag;
            switch (mType) {
                case 3:
                    fragmentTag = "result_detail";
                    break;
                case 4:
                    fragmentTag = "result_live_detail";
                    break;
                default:
                    fragmentTag = "result_detail";
            }

            // A detail already present under this tag is only shown again, so it keeps the id it
            // was created with. item.id is used only when a new detail is created.
            FragmentResultDetail fResultDetail = (FragmentResultDetail) fm.findFragmentByTag(fragmentTag);
            if (fResultDetail == null) {
                fResultDetail = FragmentResultDetail.newInstance(mType, item.id);
                ft.add(R.id.main_container, fResultDetail, fragmentTag).commit();
            } else {
                ft.show(fResultDetail).commit();
            }
        }
    }

    @Override
    List<SubjectContent.SubjectItem> getItems(int type) {
        List<SubjectContent.SubjectItem> items;
        // Any type other than 4 shows the normal RESULTS list.
        switch (type) {
            case 3:
                items = SubjectContent.RESULTS;
                break;
            case 4:
                items = SubjectContent.RESULTS_LIVE;
                break;
            default:
                items = SubjectContent.RESULTS;
                break;
        }
        return items;
    }

    public interface OnResultListListener {
        void onResultListInteraction(SubjectContent.SubjectItem item);
    }
}
