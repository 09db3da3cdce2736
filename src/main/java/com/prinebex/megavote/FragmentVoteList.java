/*
 * Shows one list of vote subjects and opens a detail fragment over it when a subject is picked,
 * while loading and paging come from FragmentVoteListBase. The vote type goes from newInstance
 * through the argument bundle into mType in onCreate, which must happen before the base onCreate
 * chooses a layout from it. The base then inflates the view, and onCreateView here only sets the
 * title. Type 2 selects the live list and detail tag, and other types use the general list and
 * tag.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinebex.megavote.dummy.SubjectContent;

import java.util.List;

/**
 * A fragment representing a list of vote subjects.
 */
public class FragmentVoteList extends FragmentVoteListBase implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Fragment new instance
     * @param type vote type
     * @return fragment
     */
    public static FragmentVoteList newInstance(int type) {
        FragmentVoteList fragment = new FragmentVoteList();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Read before super.onCreate, which picks the list or result layout from mType;
            // without arguments mType keeps the base default of 1.
            mType = getArguments().getInt(KEY_TYPE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = mBaseView;

        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        // Only type 1 gets the general title; every other type, result types included, shows the
        // live title.
        tvTitle.setText(mType == 1 ? R.string.vote_general : R.string.vote_live);

        return v;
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
        onClickItem(item.id);
    }

    private void onClickItem(String itemId) {
        // show vote normal detail
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // The list is hidden, not removed, and the transaction goes on the back stack, so
            // pressing back shows this list again.
            FragmentTransaction ft = fm.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .hide(this);
            FragmentNormalDetail fDetail;
            String fragmentTag;
            switch (mType) {
                case 1:
                    fragmentTag = "vote_normal_detail";
                    break;
                case 2:
                    fragmentTag = "vote_normal_detail_live";
                    break;
                default:
                    fragmentTag = "vote_normal_detail";
                    break;
            }

            // One detail fragment is kept per tag; when one already exists it is only shown again,
            // and itemId is used only when a new one is created.
            fDetail = (FragmentNormalDetail) fm.findFragmentByTag(fragmentTag);
            if (fDetail == null) {
                fDetail = FragmentNormalDetail.newInstance(mType, itemId);
                ft.add(R.id.main_container, fDetail, fragmentTag).commit();
            } else {
                ft.show(fDetail).commit();
            }
        }
    }

    @Override
    List<SubjectContent.SubjectItem> getItems(int type) {
        List<SubjectContent.SubjectItem> items;
        // The returned list is handed by the base to the adapter; any type other than 2 gets the
        // general list.
        switch (type) {
            case 1:
                items = SubjectContent.ITEMS;
                break;
            case 2:
                items = SubjectContent.ITEMS_LIVE;
                break;
            default:
                items = SubjectContent.ITEMS;
                break;
        }
        return items;
    }

    /**
     * Show vote item detail
     * @param itemId vote id
     */
    public void showDetail(int itemId) {
        // Posted to a Handler on the calling thread's looper, so the detail opens after the
        // current message finishes rather than inside it.
        final String itemIdStr = String.valueOf(itemId);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onClickItem(itemIdStr);
            }
        });
    }
}
