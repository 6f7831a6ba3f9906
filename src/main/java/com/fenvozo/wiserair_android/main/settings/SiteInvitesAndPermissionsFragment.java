/*
 * Shows who can reach one location and who has been invited to it, as read-only rows plus an
 * optional button row. The host hands over the role lists and the site id before the view is
 * built, because both the adapter and the invite load read them. onCreateView shows rows at once
 * from what Account already holds, then starts loading invitations. The background step stores
 * them on the Site in Account, and onPostExecute rebuilds the adapter through getPermissionsList.
 */
package com.fenvozo.wiserair_android.main.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.AccessToken;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Site;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Page 4 of SettingsFragment: the location's users under their site roles, its pending
 * invitations and, for owners and admins, a row that opens the Invite dialog.
 */
public class SiteInvitesAndPermissionsFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "SiteInvitesAndPermissionsFragment";
    Typeface latoBold, latoReg;
    /**
     * One list per site role: 0 owner, 1 admin, 2 full, 3 limited, as SiteSettingsFragment fills it.
     */
    private ArrayList<AccessToken>[] permissions;
    /**
     * Used both to request the invitations and to find the Site in Account, where the loaded
     * invitations are kept rather than in this fragment.
     */
    private String siteId;
    private ListView list;
    private OptionsAdapter adapter;

    public SiteInvitesAndPermissionsFragment() {
    }

    /**
     * The array itself is stored, not copied, so later changes to it by the caller appear on the
     * next rebuild of the rows.
     */
    public void setPermissions(ArrayList<AccessToken>[] permissions) {
        this.permissions = permissions;
    }

    public void setSite(String siteId) {
        this.siteId = siteId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A screen view is sent to analytics each time the view is created, not only once per
        // fragment.
        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Location Permissions");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        View rootView = inflater.inflate(R.layout.settings, container, false);
        latoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
        latoReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        adapter = new OptionsAdapter();
        list = (ListView) rootView.findViewById(R.id.listView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // The adapter built above already shows any invitations the Site held from before; this
        // load replaces them and redraws when it returns.
        networkTask_loadInvites();

        return rootView;
    }

    /**
     * Rebuilds the rows from the current permissions and invitations, then returns the list. The
     * rows are read when the adapter is built, so a new adapter is how new data reaches them.
     */
    public ListView getPermissionsList() {
        adapter = new OptionsAdapter();
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the rows of the current adapter, which is the one set on the list, so
        // the two stay in step after each rebuild.
        if (adapter.rows.get(position).kind == Row.INVITE_BUTTON) {
            DialogFragment dialog = new SettingsDialogFragment();
            ((SettingsDialogFragment) dialog).setTag("Invite");
            dialog.show(getFragmentManager(), "Invite");
        }
    }

    /**
     * Loads the site's invitations into Site.setInvites and redraws the rows.
     */
    public void networkTask_loadInvites() {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                try {
                    // Runs off the main thread: each element of the JSON array is turned into a
                    // Site.Invite with Gson, and the whole list replaces the Site's invitations.
                    String result = comms.loadInvites(siteId).getResponse();
                    JSONArray jsonArray = new JSONArray(result);
                    ArrayList<Site.Invite> invites = new ArrayList<>();
                    Gson gson = new Gson();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        invites.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), Site.Invite.class));
                    }
                    Account.getInstance().getSiteById(siteId).setInvites(invites);
                    // Null is the success signal that onPostExecute checks.
                    return null;
                } catch (Exception e) {
                    // Any failure, such as a response that is not a JSON array or no Site for
                    // siteId, comes back as the exception's text, and the Site's invitations stay
                    // as they were.
                    return e.toString();
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String error) {
                if (error == null) {
                    // The task can finish after the fragment has left its activity or before a
                    // list exists; rebuilding then would call getString on a detached fragment.
                    if (isAdded() && list != null) {
                        getPermissionsList();
                    }
                } else {
                    // A failure is only logged, so the list keeps the rows it had.
                    Log.d(TAG, "EXCEPTION: Exception thrown in loadInvites: " + error);
                }
            }
        };
        task.execute(this);
    }

    static class Row {
        /**
         * The kinds double as view types in getItemViewType, so they must stay within 0 to 3 to
         * match getViewTypeCount.
         */
        static final int LABEL = 0, USER = 1, INVITE = 2, INVITE_BUTTON = 3;
        final int kind;
        final String left;
        final String detail;

        Row(int kind, String left, String detail) {
            this.kind = kind;
            this.left = left;
            this.detail = detail;
        }
    }

    /**
     * A fixed snapshot of the rows, taken when the adapter is built.
     */
    public class OptionsAdapter extends BaseAdapter {
        final ArrayList<Row> rows = new ArrayList<>();

        OptionsAdapter() {
            // Heading i names permissions[i]; the loop stops at the shorter of the two arrays, so
            // roles past the fourth are not shown.
            int[] labels = {R.string.settings_owners, R.string.settings_admins, R.string.settings_full_users, R.string.settings_limited_users};
            for (int i = 0; permissions != null && i < permissions.length && i < labels.length; i++) {
                if (permissions[i] == null || permissions[i].isEmpty()) continue;
                rows.add(new Row(Row.LABEL, getString(labels[i]), null));
                for (AccessToken token : permissions[i]) {
                    rows.add(new Row(Row.USER, token.getFirstName() + " " + token.getLastName(), token.getCurrentEmail()));
                }
            }

            Site site = Account.getInstance().getSiteById(siteId);
            // The pending invitations heading appears only when there is at least one invitation.
            if (site != null && site.getInvites() != null && !site.getInvites().isEmpty()) {
                rows.add(new Row(Row.LABEL, getString(R.string.settings_pending_invitations), null));
                for (Site.Invite invite : site.getInvites()) {
                    rows.add(new Row(Row.INVITE, invite.getEmail(), getString(R.string.settings_invite_pending)));
                }
            }

            // Only owners and admins may invite, as only they see the invites label on the
            // location page.
            String role = (site != null && site.getAccess() != null) ? site.getAccess().getSiteRole() : null;
            // Comparing from the literal keeps a null role false, so no site, no access or no role
            // means no button.
            if ("OWNER".equals(role) || "ADMIN".equals(role)) {
                rows.add(new Row(Row.INVITE_BUTTON, getString(R.string.settings_invite_user), null));
            }
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only the button row can be tapped; areAllItemsEnabled returning false makes the list ask
         * this method for each row.
         */
        @Override
        public boolean isEnabled(int position) {
            return rows.get(position).kind == Row.INVITE_BUTTON;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).kind;
        }

        /**
         * A fresh view is inflated for every row and convertView is not reused, so each row's
         * layout follows its kind without checks.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            View v;
            TextView listItemLeft;
            if (row.kind == Row.LABEL) {
                v = View.inflate(getActivity(), R.layout.settings_label, null);
                try {
                    // The separator takes the current site's primary colour, not that of the site
                    // for siteId; 0 keeps the layout's own colour, and a missing current site ends
                    // in the logged exception.
                    if (Account.getInstance().getCurrentSite().getPrimaryColor() != 0)
                        v.findViewById(R.id.item_separator).setBackgroundColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                } catch (Exception e) {
                    Log.d(TAG, "EXCEPTION: Exception thrown in item_separator color load... " + e.toString());
                }
                listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(latoBold);
            } else if (row.kind == Row.INVITE_BUTTON) {
                v = View.inflate(getActivity(), R.layout.settings_single_text, null);
                listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(latoReg);
                listItemLeft.setTextColor(getResources().getColor(R.color.SENowGreen));
            } else {
                v = View.inflate(getActivity(), R.layout.settings_text, null);
                listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(latoReg);
                TextView listItemDetail = (TextView) v.findViewById(R.id.listItemDetail);
                listItemDetail.setTypeface(latoReg);
                // The detail is the email for a user row and the pending text for an invitation
                // row.
                listItemDetail.setText(row.detail);
            }
            listItemLeft.setText(row.left);
            return v;
        }
    }
}
