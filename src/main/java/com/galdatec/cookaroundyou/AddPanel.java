/*
 * Fragment behind the add panel: it shows the user's apartment name and has two buttons that open
 * PostFeedScreen, one with the "sale" extra true and one with it false. Each button also takes a
 * snapshot of the feed size from CAYUtil into feedCount. When the fragment later resumes, it
 * compares the current feed size with that snapshot and asks the hosting MainScreen to show the
 * home panel if the feed grew. The first onResume after onCreateView is skipped through
 * shouldExecuteOnResume, because the view has just set the text itself.
 */
package com.galdatec.cookaroundyou;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class AddPanel extends Fragment{
    /**
     * Feed size taken when a post screen was launched; Integer.MAX_VALUE means no snapshot, since
     * no size can exceed it.
     */
    private int feedCount = Integer.MAX_VALUE;
    private TextView action_text = null;
    public boolean shouldExecuteOnResume = false;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps feedCount and the flag when the activity is recreated.
        setRetainInstance(true);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_panel,container,false);
        shouldExecuteOnResume = false;
        action_text = (TextView)v.findViewById(R.id.add_action_text);
        action_text.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());

        Button sell_btn = (Button)v.findViewById(R.id.sell_btn);
        sell_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent j = new Intent(getActivity(), PostFeedScreen.class);
                j.putExtra("sale",true);
                getActivity().startActivity(j);

                // The snapshot is taken before the new screen can post anything, because
                // startActivity only schedules it; e.g. 5 here and 6 on resume switches to the
                // home panel.
                feedCount = CAYUtil.GetInstance().GetFeedData().size();
            }
        });

        Button post_btn = (Button)v.findViewById(R.id.post_btn);
        post_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent j = new Intent(getActivity(), PostFeedScreen.class);
                j.putExtra("sale",false);
                getActivity().startActivity(j);

                feedCount = CAYUtil.GetInstance().GetFeedData().size();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("resume","working");
        if(shouldExecuteOnResume)
        {
            action_text.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());

            int currentFeedCount = CAYUtil.GetInstance().GetFeedData().size();
            if(currentFeedCount > feedCount)
            {
                MainScreen mainScreen = (MainScreen)getActivity();
                mainScreen.ShowHomePanel(true);
            }
            // Back to "no snapshot", so only a return from PostFeedScreen can switch panels.
            feedCount = Integer.MAX_VALUE;
        }
        else
            shouldExecuteOnResume = true;
    }
}
