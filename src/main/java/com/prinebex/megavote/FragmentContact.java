/*
 * Shows a contact screen with two tabs, "write message" and "message history", as child fragments
 * that share one container. The two buttons call toFragment, which hides the child named by
 * mOldTag and adds or shows the requested one in a single transaction. setBtnState then marks the
 * chosen tab as activated and retitles the screen. mOldTag is the only state shared across calls,
 * and it is saved and restored with the instance state so the right child can still be hidden
 * after recreation. The back button pops the parent fragment manager's back stack.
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
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentContact#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentContact extends Fragment {
    private static final String KEY_OLD_TAG = "old_tag";
    private TextView mTitleText = null;
    private Button mWriteBtn = null;
    private Button mHistoryBtn = null;
    /**
     * Tag of the child shown last; an empty value means none is shown yet, so toFragment skips the
     * hide step.
     */
    private String mOldTag = "";
    /**
     * Text colors for the active and inactive tab, read in onCreate because resolving them needs a
     * Context.
     */
    private int COLOR_ENABLE;
    private int COLOR_DISABLE;
    private static final int MSG_CONTAINER = R.id.msg_container;


    private OnFragmentInteractionListener mListener;

    public FragmentContact() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FragmentContact.
     */
    public static FragmentContact newInstance() {
        FragmentContact fragment = new FragmentContact();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        COLOR_ENABLE = ContextCompat.getColor(getContext(), R.color.result_button_text);
        COLOR_DISABLE = ContextCompat.getColor(getContext(), R.color.result_button_text_off);
        if (savedInstanceState != null) {
            mOldTag = savedInstanceState.getString(KEY_OLD_TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact, container, false);
        Button btnBack = (Button) v.findViewById(R.id.btn_back);
        mTitleText = (TextView) v.findViewById(R.id.tv_title);
        mWriteBtn = (Button) v.findViewById(R.id.btn_write_msg);
        mHistoryBtn = (Button) v.findViewById(R.id.btn_msg_record);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        mWriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activated state marks the tab already shown, so tapping it again does
                // nothing.
                if (!v.isActivated()) {
                    toFragment("msg_write");
                }
            }
        });

        mHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the history tab while it is already shown asks the existing history
                // child to refresh instead of switching.
                if (!v.isActivated()) {
                    toFragment("msg_history");
                } else {
                    FragmentMsgHistory fHistory = (FragmentMsgHistory) getChildFragmentManager().findFragmentByTag("msg_history");
                    if (fHistory != null) {
                        fHistory.refresh();
                    }
                }
            }
        });

        // Opens the write tab each time the view is built; after recreation the hide step still
        // uses the restored mOldTag.
        toFragment("msg_write");
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Listener for interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_OLD_TAG, mOldTag);
    }

    /**
     * Flips both tabs together so exactly one is activated. For example, true activates the write
     * button with COLOR_ENABLE and a glow, gives the history button COLOR_DISABLE and no glow, and
     * shows the setting_connect title; false does the opposite and shows contact_msg_record.
     */
    private void setBtnState(boolean isWriteEnable) {
        mWriteBtn.setActivated(isWriteEnable);
        mWriteBtn.setTextColor(isWriteEnable ? COLOR_ENABLE : COLOR_DISABLE);
        mHistoryBtn.setActivated(!isWriteEnable);
        mHistoryBtn.setTextColor(isWriteEnable ? COLOR_DISABLE : COLOR_ENABLE);

        // A shadow with radius 14 and no offset in MainActivity.COLOR_LIGHT makes the text glow;
        // color 0 gives a fully transparent shadow, so no glow.
        mWriteBtn.setShadowLayer(14, 0, 0, isWriteEnable ? MainActivity.COLOR_LIGHT : 0);
        mHistoryBtn.setShadowLayer(14, 0, 0, !isWriteEnable ? MainActivity.COLOR_LIGHT : 0);

        mTitleText.setText(isWriteEnable ? R.string.setting_connect: R.string.contact_msg_record);
    }

    private void toFragment(String fragmentTag) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Hiding the previous child in the same transaction as the show keeps both children from
        // being visible at the same time.
        if (!mOldTag.isEmpty()) {
            Fragment fOld = fm.findFragmentByTag(mOldTag);
            if (fOld != null) {
                ft.hide(fOld);
            }
        }

        // Each child is created once and later only shown. For example, with mOldTag "msg_write",
        // toFragment("msg_history") hides the write child, adds the history child on first use,
        // and sets the buttons for history.
        switch (fragmentTag) {
            case "msg_write":
                FragmentMsgWrite fWrite = (FragmentMsgWrite) fm.findFragmentByTag("msg_write");
                if (fWrite == null) {
                    fWrite = FragmentMsgWrite.newInstance();
                    ft.add(MSG_CONTAINER, fWrite, "msg_write").commit();
                } else {
                    ft.show(fWrite).commit();
                }
                setBtnState(true);
                break;


            case "msg_history":
                FragmentMsgHistory fHistory = (FragmentMsgHistory) fm.findFragmentByTag("msg_history");
                if (fHistory == null) {
                    fHistory = FragmentMsgHistory.newInstance();
                    ft.add(MSG_CONTAINER, fHistory, "msg_history").commit();
                } else {
                    ft.show(fHistory).commit();
                }
                setBtnState(false);
                break;
            // An unknown tag commits nothing, so the pending hide is discarded.
            default:
                break;
        }



        // Recorded after the switch so that the next call knows which child to hide.
        mOldTag = fragmentTag;
    }
}
