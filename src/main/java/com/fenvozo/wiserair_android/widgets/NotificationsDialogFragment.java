/*
 * Shows a dialog listing notification topics, each with a checkbox tied to the account singleton's
 * collection of chosen notification types. On creation it starts a background task that fetches
 * the notification options from the server. The task builds the topic list from every entry except
 * "Default" and collects tags from "Default" plus each entry the account has chosen. When it
 * finishes it hands those tags to the host MainActivity for hub registration and swaps in a fresh
 * adapter. Save calls setNotificationPreferences and reruns the task so registration reflects the
 * edited choices, while Cancel calls getNotificationPreferences.
 */
package com.fenvozo.wiserair_android.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsDialogFragment extends DialogFragment {
    private ListView list;
    private NotificationsAdapter adapter;
    /**
     * Rows after the header; the adapter reads this field directly, so replacing it is how new
     * data reaches the list.
     */
    private ArrayList<Notification> typeList;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must be non-null before the adapter exists, because getCount reads its size; until the
        // task finishes the list shows only the header row.
        typeList = new ArrayList<Notification>();
        // onPostExecute later calls setAdapter on list, which is assigned further down in this
        // method.
        networkTask_loadNotificationTags();

        @SuppressLint("InflateParams") View v = View.inflate(getActivity(), R.layout.settings, null);
        adapter = new NotificationsAdapter(getActivity());
        list = (ListView)v.findViewById(R.id.listView);
        list.setAdapter(adapter);

        Account.getInstance().getNotificationPreferences(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Account.getInstance().setNotificationPreferences(getActivity());
                        // Running the task again recollects tags from the just-edited types and
                        // registers them anew.
                        networkTask_loadNotificationTags();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Account.getInstance().getNotificationPreferences(getActivity());
                    }
                });
        return builder.create();
    }

    private void networkTask_loadNotificationTags(){
        NetworkTask task = new NetworkTask(getActivity()) {
            private ArrayList<String> tags;
            // Filled off the main thread and only assigned to typeList in onPostExecute, so the
            // adapter never reads a half-built list.
            ArrayList<Notification> tempTypeList = new ArrayList<>();
            private final Context hostActivity = NotificationsDialogFragment.this.getActivity();

            @Override
            protected String doInBackground(Object... params) {
                tags = new ArrayList<>();
                String message = null;
                Comms comms = Comms.getObjInstance();

                try {
                    // Any failure here is swallowed, leaving whatever types the account already
                    // holds to drive the tag selection below.
                    Account.getInstance().getNotificationPreferences(NotificationsDialogFragment.this.getActivity().getApplicationContext());
                } catch (Exception ignored) {
                }

                try {
                    String response = comms.loadNotificationOptions().getResponse();
                    JSONArray notifs = new JSONArray(response);
                    for (int i = 0; i < notifs.length(); i++) {
                        JSONObject n = notifs.getJSONObject(i);
                        // Example: entries Default{Tags:[a]}, Alerts{Tags:[b,c]}, Info{Tags:[d]}
                        // with account types {Alerts} give topics [Alerts, Info] and tags [a, b,
                        // c].
                        if (!n.getString("Name").equals("Default"))
                            tempTypeList.add(new Notification(n.getString("Name")));
                        if (n.getString("Name").equals("Default") || Account.getInstance().getNotificationTypes().contains(n.getString("Name"))) {
                            JSONArray nTags = n.getJSONArray("Tags");
                            for (int j = 0; j < nTags.length(); j++) {
                                tags.add(nTags.getString(j));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Entries parsed before the exception stay in tempTypeList and tags, so a
                    // partial result is still shown and registered.
                    message = "Notification tags were unable to load... " + e.toString();
                }
                return message;
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                // Registration and the list refresh run even when loading failed; the error is
                // only logged.
                if (result != null)
                    Log.d("", result);
                ((MainActivity) hostActivity).registerWithNotificationHubs(tags);
                typeList = tempTypeList;
                // A new adapter is set instead of notifying observers, because this adapter
                // discards registered observers and could not signal a change.
                adapter = new NotificationsAdapter(NotificationsDialogFragment.this.getActivity());
                list.setAdapter(adapter);
            }
        };

        task.execute(this);
    }

    public class Notification {
        public String name;
        public Notification(String name){
            this.name = name;
        }
    }


    public class NotificationsAdapter implements ListAdapter {
        private Context context;
        public NotificationsAdapter(Context context){
            this.context = context;
        }
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        /**
         * Observers are not kept, so notifyDataSetChanged on this adapter would not redraw the
         * list.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
        @Override
        public int getCount() {
            //add one for the title label
            return typeList.size()+1;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public boolean hasStableIds() {
            return false;
        }
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            @SuppressLint("InflateParams") View v;
            Typeface arialBold = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Lato-Black.ttf");
            Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Lato-Regular.ttf");

            if(position == 0){
                v = View.inflate(context, R.layout.settings_label, null);
                try{
                    // The separator is tinted only for a nonzero site colour; any exception, such
                    // as a missing current site, is logged and the layout's own colour stays.
                    if(Account.getInstance().getCurrentSite().getPrimaryColor() != 0)
                        v.findViewById(R.id.item_separator).setBackgroundColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                }catch(Exception e){
                    Log.d("EXCEPTION: Exception thrown in item_separator color load... ",e.toString());
                }
                TextView listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(arialBold);
                listItemLeft.setText(getString(R.string.TOPICS));
            }else {
                v = View.inflate(context, R.layout.temp_change_button, null);
                TextView listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(arialReg);
                CheckBox cBox = (CheckBox) v.findViewById(R.id.temp_check);
                // The listener captures position, so toggling row p adds or removes the name of
                // typeList entry p-1 in the account's type collection.
                cBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked)
                            Account.getInstance().getNotificationTypes().add(typeList.get(position-1).name);
                        else
                            Account.getInstance().getNotificationTypes().remove(typeList.get(position-1).name);
                    }
                });
                listItemLeft.setText(typeList.get(position - 1).name);
                CheckBox theCheckBox = (CheckBox) v.findViewById(R.id.temp_check);
                // The box starts checked exactly when the account's types already contain this
                // topic's name.
                theCheckBox.setChecked(Account.getInstance().getNotificationTypes().contains(typeList.get(position - 1).name));
            }
            return v;
        }
        @Override
        public int getItemViewType(int position) {
            return 0;
        }
        @Override
        public int getViewTypeCount() {
            return 1;
        }
        @Override
        public boolean isEmpty() {
            return false;
        }
    }
}
