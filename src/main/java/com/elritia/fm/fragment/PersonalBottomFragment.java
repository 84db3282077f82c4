/*
 * A bottom bar with a delete button and a check-all button that passes each click on to the
 * hosting activity through BottomClick. onAttach casts the activity to BottomClick, onCreateView
 * inflates a cached view and wires both buttons to onClick, and onClick calls the matching
 * interface method.
 */
package com.elritia.fm.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elritia.danke.R;

public class PersonalBottomFragment extends Fragment implements View.OnClickListener {
    static final String TAG = "PersonalBottomFragment";

    private View view;

    private Button delBtn, checkBtn;

    public static PersonalBottomFragment newInstance() {
        return new PersonalBottomFragment();
    }

    public PersonalBottomFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // If the activity does not implement BottomClick, the cast exception is swallowed and
            // click stays null.
            click = (BottomClick) activity;
        } catch (Exception e) {

        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
// Inflate the layout for this fragment
        if (view == null) {
            // Kept across calls and detached from its old parent below, so the same buttons are
            // reused.
            view = inflater.inflate(R.layout.btn_personal_bottom, container, false);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        initViews();
        return view;
    }


    private void initViews() {
        delBtn = (Button) view.findViewById(R.id.personal_fm_delete);
        delBtn.setOnClickListener(this);
        checkBtn = (Button) view.findViewById(R.id.personal_fm_check_all);
        checkBtn.setOnClickListener(this);
    }

    /**
     * 处理按钮点击
     *
     */
    public interface BottomClick {
        void delClick();
        void checkAllClick();
    }
    private BottomClick click;

    @Override
    public void onClick(View v) {
        // Compares identity with the buttons stored by initViews to tell which one was pressed.
        if(v==delBtn){
            //delete
            click.delClick();
        }else if(v==checkBtn){
            //选中全部
            click.checkAllClick();
        }
    }
}
