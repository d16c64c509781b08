/*
 * Fragment for the "More" tab: it shows the current apartment name, the app version and a
 * notification badge, and has rows that open the profile screen, terms, MyApartment, an email
 * composer and the notifications list. Two sources drive the badge: the stored notification
 * number, read on creation and on each resume, and the count LiveData in the activity-scoped
 * SharedViewModel.
 */
package com.galdatec.cookaroundyou;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galdatec.cookaroundyou.viewmodel.SharedViewModel;

public class ProfilePanel extends Fragment {

    LinearLayout line_profile = null;
    LinearLayout line_terms = null;
    LinearLayout line_apartment = null;
    LinearLayout line_contact = null;
    TextView action_text = null;
    TextView app_version = null;
    ImageView more_action_bell_img;
    TextView more_bell_textview;
    /**
     * Count read from CAYUtil on creation, used only for the first badge display.
     */
    int notificationNum=0;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_profile_panel, container, false);

        line_profile = root.findViewById(R.id.pro_profile);
        line_terms = root.findViewById(R.id.pro_terms);
        line_apartment = root.findViewById(R.id.pro_apartment);
        line_contact = root.findViewById(R.id.pro_contact);
        action_text = root.findViewById(R.id.pro_action_text);
        app_version = root.findViewById(R.id.txt_version);
        more_action_bell_img=root.findViewById(R.id.more_action_bell_img);
        more_bell_textview=root.findViewById(R.id.more_bell_textview);
        action_text.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());
        mFirebaseAnalytics=FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        // Logs a screen_view event naming this screen "More" with class "ProfilePanel", once per
        // view creation.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "More");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ProfilePanel");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        notificationNum= CAYUtil.GetInstance().getNotificationNumber(getActivity());
        showNotificationNumbers(notificationNum);
        // Scoped to the host activity, so other fragments there share this count; the observer is
        // tied to the view lifecycle and stops when the view is destroyed.
        SharedViewModel modelSharedVMp = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
        modelSharedVMp.getCount().observe(getViewLifecycleOwner(),integer -> {
            Log.e("count observer p", String.valueOf(integer));
            // A count of 0 hides the badge; a count of 3 shows it with the text "3".
            if(integer==0){
                more_bell_textview.setVisibility(View.GONE);
            }else{
                more_bell_textview.setVisibility(View.VISIBLE);
                more_bell_textview.setText(String.valueOf(integer));
            }
        });
        try {
            // If the package lookup fails, the version text keeps its layout default.
            String versionName = getContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            app_version.setText("Ver. " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        line_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ProfileActivity.class);
                startActivity(i);
            }
        });

        line_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), TermsAndConditions.class);
                startActivity(i);
            }
        });


        line_apartment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            Intent myApartment=new Intent(getActivity(),MyApartment.class);
            startActivity(myApartment);
            }
        });

        line_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendEmail();
            }
        });
        more_action_bell_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), NotificationsActivity.class);
                startActivity(i);
            }
        });

        return root;
    }

    /**
     * Applies the same badge rule as the LiveData observer: hidden at zero, number shown
     * otherwise.
     */
    private void showNotificationNumbers(int notificationNum){
        if(notificationNum==0){
            more_bell_textview.setVisibility(View.GONE);
        }else{
            more_bell_textview.setVisibility(View.VISIBLE);
            more_bell_textview.setText(String.valueOf(notificationNum));
        }
    }
    private void sendEmail() {
        // ACTION_SENDTO with a mailto Uri matches only email apps; with none installed,
        // startActivity throws and the toast is shown.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:support@mail.example"));
        try {
            startActivity(emailIntent);
        }catch (ActivityNotFoundException e){
            Toast.makeText(getContext(), "There are no email clients installed.",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes after returning from MyApartment or ProfileActivity, where the apartment may
        // have changed, and re-reads the stored notification count.
        action_text.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());
        showNotificationNumbers(CAYUtil.GetInstance().getNotificationNumber(getActivity()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
