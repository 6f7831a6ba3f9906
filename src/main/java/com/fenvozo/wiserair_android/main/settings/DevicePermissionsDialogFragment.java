/*
 * Shows a dialog that lists the users of one device's site in three tiers (full, view-only and no
 * access) and lets the current account move them between tiers with arrow buttons, then sends the
 * result to the server. The caller hands in the device and the three token lists, and the dialog
 * keeps their ids and the lists across recreation. The adapter builds each row straight from the
 * shared permissions array, and every arrow click edits that array in place and redraws the list.
 * Save posts the whole array in a background task, and any failure shows as a toast.
 */
package com.fenvozo.wiserair_android.main.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.AccessToken;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Device;
import com.fenvozo.wiserair_android.models.Site;

import java.util.ArrayList;

public class DevicePermissionsDialogFragment extends DialogFragment {


    /**
     * Always the instance looked up in Account, so saving only needs its site and device ids to
     * find it again.
     */
    private Device device;

    /**
     * The adapter reads all three lists on every call, so each entry must be a non-null list
     * before the dialog is shown.
     */
    ArrayList<AccessToken>[] permissions; //0 = full, 1 = RO, 2 = NO
    public void setPermissions(ArrayList<AccessToken>[] permissions){
        this.permissions = permissions;
    }
    public void setDevice(Device dev){
        // Takes the Device instance held by Account for that site rather than the passed object.
        // This must be called, along with setPermissions, before the dialog is first shown; a
        // recreated dialog takes both back from its saved state.
        this.device = Account.getInstance().getSiteById(dev.getSiteId()).getDeviceById(dev.getId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The device itself is not saved, only its ids, so onCreateDialog can look it up again in
        // Account.
        outState.putString("siteId", device.getSiteId());
        outState.putString("deviceId", device.getId());
        outState.putSerializable("permissions", permissions);
    }

    private PermissionsAdapter adapter;

    /**
     * Kept so the arrow click handlers can redraw every row after changing the lists.
     */
    private ListView list;

    /**
     * Static, so the fonts loaded by the most recently attached instance are shared by all
     * instances.
     */
    private static Typeface arialBold;
    private static Typeface arialReg;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        arialBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
        arialReg  = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        if (savedInstanceState != null && device == null) {
            // Restored with the process, before the account is loaded again, there is no device
            // to show: the dialog closes.
            Site site = Account.getInstance().getSiteById(savedInstanceState.getString("siteId"));
            if (site == null) {
                dismiss();
                return super.onCreateDialog(savedInstanceState);
            }
            device = site.getDeviceById(savedInstanceState.getString("deviceId"));
            permissions = (ArrayList<AccessToken>[]) savedInstanceState.getSerializable("permissions");
        }
        // Loads the regular font again before the rows are built.
        arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
        View v = createViewFromTag();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Save appears when the account's own role on this site is not "FULL", or its access to
        // this device is neither "RW" nor "RO"; otherwise the dialog only offers Cancel and the
        // arrows in the rows are hidden by the same test.
        if(!Account.getInstance().getSiteById(device.getSiteId()).getAccess().getSiteRole().equals("FULL") || (!Account.getInstance().getSiteById(device.getSiteId()).getAccess().getDeviceAccess(device.getId()).equals("RW") && !Account.getInstance().getSiteById(device.getSiteId()).getAccess().getDeviceAccess(device.getId()).equals("RO"))){
            builder.setView(v)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            networkTask_putAccess();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // Empty on purpose: the AlertDialog closes itself after a button click,
                        // and the edited lists are not sent.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
        }else{
            builder.setView(v)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
        }

        return builder.create();
    }

    private void networkTask_putAccess(){
        // Read on the UI thread before the task starts, so the background and result callbacks
        // need neither the fragment nor its activity.
        final String processingError = getString(R.string.processing_error);
        final Context appContext = getActivity().getApplicationContext();
        NetworkTask task = new NetworkTask(getActivity()){

            @Override
            protected String doInBackground(Object... objects) {
                Comms comms = Comms.getObjInstance();
                try{
                    // A response containing "Message" counts as a failure; only the whole array is
                    // sent, keyed by the device's site.
                    if(comms.putAccess(device.getSiteId(), permissions).getResponse().contains("Message")){
                        //TODO something went wrong
                        return processingError;
                    }

                }catch(Exception e){
                    //TODO something went wrong
                    return processingError;
                }

                // Null means success, and onPostExecute then shows nothing.
                return null;
            }

            @Override
            protected void onProgressUpdate(String... progress){

            }

            @Override
            protected void onPostExecute(String result) {
                // Only errors produce a toast, shown through the application context.
                if(result != null){
                    Toast.makeText(appContext, result, Toast.LENGTH_LONG).show();
                }

            }
        };

        task.execute(DevicePermissionsDialogFragment.this);
    }

    private View createViewFromTag(){
        // Each call builds a new adapter and list, and the adapter reads the permissions array
        // live rather than copying it.
        View v = View.inflate(getActivity(), R.layout.settings, null);

        adapter = new PermissionsAdapter(getActivity());

        list = (ListView)v.findViewById(R.id.listView);
        list.setAdapter(adapter);

        return v;
    }

    public class PermissionsAdapter implements ListAdapter{

        private Context context;

        public PermissionsAdapter(Context _context){
            super();
            context = _context;
        }

        @Override
        public int getCount() {
            // Three header rows plus one row per token; with list sizes 2, 1 and 0 the count is 6:
            // header at 0, full at 1–2, header at 3, view-only at 4, header at 5.
            return permissions[0].size() + 3 + permissions[1].size() + permissions[2].size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are built only from positions in getView, so items and ids are not used.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The rows are rebuilt from scratch each time; convertView is not reused.
            Account.getInstance();

            View v;
            TextView listItemLeft;
            ImageButton up = null;
            ImageButton down = null;
            // Header rows sit at 0, at size0 + 1 and at size0 + size1 + 2; every other position is
            // a user row with arrows.
            if(position == 0 || position == permissions[0].size() + 1 || position == permissions[0].size() + permissions[1].size() + 2){
                v = View.inflate(context, R.layout.settings_label, null);
                //set color
                try{
                    // A primary color of 0 leaves the layout's own separator color, and any
                    // exception while coloring is only logged, so the header still shows.
                    if (Account.getInstance().getCurrentSite().getPrimaryColor() != 0) {
                        v.findViewById(R.id.item_separator).setBackgroundColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                    }
                }catch (Exception e){
                    Log.d("EXCEPTION: Exception thrown in item_separator color load... ", e.toString());
                }
                listItemLeft = (TextView)v.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(arialBold);
            }else{
                v = View.inflate(context, R.layout.permissions_item, null);
                listItemLeft = (TextView)v.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(arialReg);
                up = (ImageButton)v.findViewById(R.id.up_arrow);
                down = (ImageButton)v.findViewById(R.id.down_arrow);
            }

            // Each row is tagged with its position as a string.
            v.setTag(String.valueOf(position));


            if(position == 0){
                listItemLeft.setText(getString(R.string.FULL_ACCESS));
            }else if(position > 0 && position < permissions[0].size() + 1){
                listItemLeft.setText(permissions[0].get(position - 1).getFirstName() + " " + permissions[0].get(position-1).getLastName());
                // Full access is the top tier, so there is no up arrow.
                up.setVisibility(View.INVISIBLE);
                down.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The token is added to the view-only list before it is removed from index
                        // position - 1, so the index still points at the moved token when it is
                        // read.
                        permissions[0].get(position - 1).setDeviceAccess(device.getId(), "RO");
                        permissions[1].add(permissions[0].get(position - 1));
                        permissions[0].remove(position - 1);
                        list.invalidateViews();
                    }
                });
                // Same test that hides Save: for an account with site role "FULL" and device
                // access "RW" or "RO", the arrows are hidden and the list can only be viewed.
                if(Account.getInstance().getSiteById(device.getSiteId()).getAccess().getSiteRole().equals("FULL") && (Account.getInstance().getSiteById(device.getSiteId()).getAccess().getDeviceAccess(device.getId()).equals("RW") || Account.getInstance().getSiteById(device.getSiteId()).getAccess().getDeviceAccess(device.getId()).equals("RO")))
                    down.setVisibility(View.INVISIBLE);
                // Site admins and owners cannot be demoted from full access.
                if(permissions[0].get(position - 1).getSiteRole().equals("ADMIN") || permissions[0].get(position - 1).getSiteRole().equals("OWNER"))
                    down.setVisibility(View.INVISIBLE);
            }else if(position == permissions[0].size() + 1){
                listItemLeft.setText(getString(R.string.VIEW_ONLY_ACCESS));
            }else if(position > permissions[0].size() + 1 && position < permissions[0].size() + 2 + permissions[1].size()){
                listItemLeft.setText(permissions[1].get(position - (permissions[0].size() + 2)).getFirstName() + " " + permissions[1].get(position - (permissions[0].size() + 2)).getLastName());
                // The index is worked out again from the list sizes at click time, because each
                // move changes those sizes.
                up.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        permissions[1].get(position - (permissions[0].size() + 2)).setDeviceAccess(device.getId(), "RW");
                        permissions[0].add(permissions[1].get(position - (permissions[0].size() + 2)));
                        permissions[1].remove(position - (permissions[0].size() + 1));
                        list.invalidateViews();
                    }
                });
                down.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        permissions[1].get(position - (permissions[0].size() + 2)).setDeviceAccess(device.getId(), "NO");
                        permissions[2].add(permissions[1].get(position - (permissions[0].size() + 2)));
                        permissions[1].remove(position - (permissions[0].size() + 2));
                        list.invalidateViews();
                    }
                });
                if(Account.getInstance().getSiteById(device.getSiteId()).getAccess().getSiteRole().equals("FULL") && (Account.getInstance().getSiteById(device.getSiteId()).getAccess().getDeviceAccess(device.getId()).equals("RW") || Account.getInstance().getSiteById(device.getSiteId()).getAccess().getDeviceAccess(device.getId()).equals("RO"))){
                    down.setVisibility(View.INVISIBLE);
                    up.setVisibility(View.INVISIBLE);
                }
            }else if(position == permissions[0].size() + permissions[1].size() + 2){
                listItemLeft.setText(getString(R.string.NO_ACCESS));
            }else if(position > permissions[0].size() + permissions[1].size() + 2 && position < permissions[0].size() + 3 + permissions[1].size() + permissions[2].size()){
                listItemLeft.setText(permissions[2].get(position - (permissions[0].size() + 3 + permissions[1].size())).getFirstName() + " " + permissions[2].get(position - (permissions[0].size() + 3 + permissions[1].size())).getLastName());
                up.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        permissions[2].get(position - (permissions[0].size() + 3 + permissions[1].size())).setDeviceAccess(device.getId(), "RO");
                        permissions[1].add(permissions[2].get(position - (permissions[0].size() + 3 + permissions[1].size())));
                        permissions[2].remove(position - (permissions[0].size() + 2 + permissions[1].size()));
                        list.invalidateViews();
                    }
                });
                // No access is the bottom tier, so there is no down arrow.
                down.setVisibility(View.INVISIBLE);
                if(Account.getInstance().getSiteById(device.getSiteId()).getAccess().getSiteRole().equals("FULL") &&  (Account.getInstance().getSiteById(device.getSiteId()).getAccess().getDeviceAccess(device.getId()).equals("RW") || Account.getInstance().getSiteById(device.getSiteId()).getAccess().getDeviceAccess(device.getId()).equals("RO")))
                    up.setVisibility(View.INVISIBLE);
            }

            return v;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // Always reports non-empty, since the three headers are shown even when all lists are
            // empty.
            return false;
        }

        /**
         * Observers are ignored, so changes reach the screen only through list.invalidateViews in
         * the click handlers.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            // Rows themselves are never enabled, so the list does not react to row taps; only the
            // arrow buttons respond.
            return false;
        }
    }
}
