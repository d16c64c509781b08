/*
 * Binds a list of AppUserlistModel entries to RecyclerView rows inflated from user_list_item. Each
 * holder looks up its three text views once, when it is created. onBindViewHolder then fills them
 * for the given position with the member's first letter as a thumbnail, the full member name and
 * the app number.
 */
package com.galdatec.cookaroundyou;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CAYUserListAdapter extends RecyclerView.Adapter<CAYUserListAdapter.CAYUserlist> {

        /**
         * Held by reference, so the item count follows this list's current size.
         */
        private List<AppUserlistModel> appUserlistModels;
        private Context context;
        public CAYUserListAdapter(Context context , List<AppUserlistModel> appUserlistModels){
            this.appUserlistModels = appUserlistModels;
            this.context = context;
        }

    @NonNull
    @Override
    public CAYUserlist onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_item,parent,false);

        return new CAYUserlist(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CAYUserlist holder, final int position) {
        TextView userNamethumb = holder.userNamethumb;
        TextView memName = holder.memName;
        TextView appNo = holder.appNo;

        // charAt(0) needs a non-empty member name; Maple gives M.
        String letter = String.valueOf(appUserlistModels.get(position).getMemName().charAt(0));

        userNamethumb.setText(letter);
        memName.setText(appUserlistModels.get(position).getMemName());
        appNo.setText(appUserlistModels.get(position).getAppNo());

    }

    @Override
    public int getItemCount() {
        return appUserlistModels.size();
    }

    public static class CAYUserlist extends RecyclerView.ViewHolder{
        /**
         * Looked up once per inflated row and reused on every later bind of that holder.
         */
        TextView userNamethumb , memName,appNo;

        public CAYUserlist(@NonNull View itemView) {
            super(itemView);
            userNamethumb = itemView.findViewById(R.id.userNamethumb);
            memName = itemView.findViewById(R.id.memName);
            appNo = itemView.findViewById(R.id.appNo);
        }
    }
}
