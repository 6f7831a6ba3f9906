/*
 * Hosts the peak paybacks section as a non-swipeable pager that starts with one page, the guide,
 * and can grow to two, the scorecard. Creating the view starts a background load of the current
 * site's demand response events. If the per-account guide flag is already stored, the view also
 * jumps straight to the scorecard. The adapter's size field is the page count, and addPage and
 * removePage change it directly. On a configuration change the adapter is rebuilt and the two-page
 * state is restored.
 */
package com.fenvozo.wiserair_android.main.peakPaybacks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.DemandResponseEvents;
import com.fenvozo.wiserair_android.widgets.NonSwipePager;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PeakPaybacksFragment extends MainActivity.WiserFragment
{
    private NonSwipePager pager;
    private PeakAdapter adapter;
    private static String TAG = "PeakPaybacksFragment";

    /**
     * Every instance carries section_number 4 in its arguments.
     */
    public PeakPaybacksFragment()
    {
        Bundle bun = new Bundle();
        bun.putInt("section_number", 4);
        this.setArguments(bun);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The load starts before the adapter and pager exist; onPostExecute checks for a null
        // adapter before refreshing.
        networkTask_loadDemandResponseEvents();

        View rootView = inflater.inflate(R.layout.peak_time, container, false);

        pager = (NonSwipePager) rootView.findViewById(R.id.peak_pager);
        pager.setAdapter(buildAdapter());

        SharedPreferences prefs = getActivity().getSharedPreferences("WiserAndroidPrefs", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            boolean guided = prefs.getBoolean(Account.getInstance().getId() + "-peak-guide", false);

            if(guided)
            {
                // When the flag is set, the adapter grows from one page to two and the pager moves
                // from index 0 to index 1, the scorecard.
                addPage();
            }
        }

        return rootView;
    }

    private PagerAdapter buildAdapter()
    {
        adapter = new PeakAdapter(getActivity(), getChildFragmentManager());

        return adapter;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public int numPages()
    {
        return adapter.getCount();
    }

    /**
     * Grows the page count, refreshes the pager and advances one page, then returns the new last
     * index. For example, a count of 1 becomes 2, the pager moves to index 1, and 1 is returned.
     */
    public int addPage()
    {
        adapter.size++;
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        return adapter.getCount() - 1;
    }

    /**
     * With one page this does nothing. When the pager is on the last page, it first moves to the
     * previous page and then shrinks the count. For example, with a count of 2 on index 1, it
     * moves to index 0 and the size becomes 1.
     */
    public void removePage()
    {
        if(adapter.getCount() > 1)
        {
            if (adapter.getCount() - 1 == pager.getCurrentItem())
            {
                if (adapter.getCount() - 1 == adapter.getCount() - 1)
                {
                    pager.setCurrentItem(adapter.getCount() - 2);
                }
                else if (adapter.getCount() - 1 == 0)
                {
                    pager.setCurrentItem(1);
                }
            }

            adapter.size--;
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Turns a JSON string into a Date by trying the millisecond pattern first and then the
     * whole-second pattern. Both patterns use Locale.US and the device's default time zone. A
     * blank or all-whitespace string gives null. If both patterns fail, the second ParseException
     * is rethrown wrapped in a JsonParseException.
     */
    public class GsonDateDeserializer implements JsonDeserializer<Date>
    {
        private SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        private SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

        @Override public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
        {
            try
            {
                String j = json.getAsJsonPrimitive().getAsString();
                return parseDate(j);
            }
            catch(final ParseException e)
            {
                throw new JsonParseException(e.getMessage(), e);
            }
        }

        private Date parseDate(final String dateString) throws ParseException
        {
            if (dateString != null && dateString.trim().length() > 0)
            {
                try
                {
                    return format1.parse(dateString);
                }
                catch (ParseException pe)
                {
                    return format2.parse(dateString);
                }
            }
            else
            {
                return null;
            }
        }
    }

    private void networkTask_loadDemandResponseEvents()
    {
        NetworkTask networkTask = new NetworkTask(getActivity())
        {
            @Override
            protected String doInBackground(Object... params)
            {
                // The task returns null on success or the exception text on failure, and
                // onPostExecute branches on that result. The response is a JSON object keyed by
                // site id. The object under the current site's id is converted by Gson, using the
                // date deserializer, into DemandResponseEvents and stored on that site.
                String failure = null;

                Comms comms = Comms.getObjInstance();
                try
                {
                    String siteId = Account.getInstance().getCurrentSite().getId();
                    String demandResponseEventsStr = comms.getDemandResponseEvents(siteId).getResponse();
                    JSONObject demandResponseEventsObj = new JSONObject(demandResponseEventsStr).getJSONObject(siteId);

                    Gson gson =  new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateDeserializer()).create();
                    Account.getInstance().getCurrentSite().setDemandResponseEvents(gson.fromJson(demandResponseEventsObj.toString(), DemandResponseEvents.class));
                }
                catch(Exception e)
                {
                    failure = e.toString();
                }

                return failure;
            }

            @Override
            protected void onProgressUpdate(String... values) { }

            @Override
            protected void onPostExecute(String result)
            {
                if(result != null)
                {
                    Log.d(TAG, "EXCEPTION: DR Events couldn't load... " + result);
                }
                else
                {
                    // The pages are refreshed only when the scorecard page exists. Because
                    // getItemPosition returns POSITION_NONE, the refresh recreates that page.
                    if(adapter != null && adapter.size >= 2)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        networkTask.execute(null, null, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The old count is saved before the rebuild because the new adapter starts with a size of
        // 1. A saved count of 2 is restored through addPage, which also moves the pager back to
        // the scorecard.
        int count = adapter.getCount();
        buildAdapter();
        pager.setAdapter(adapter);

        if(count == 2)
        {
            addPage();
        }
    }

    /**
     * Page 0 is the guide and page 1 is the scorecard. The size field starts at 1 and is changed
     * directly by the outer fragment.
     */
    public class PeakAdapter extends FragmentPagerAdapter
    {
        int size = 1;
        Context context;

        public PeakAdapter(Context _context, FragmentManager mgr)
        {
            super(mgr);
            context = _context;
        }

        public void setCount(int count)
        {
            size = count;
        }

        @Override
        public int getCount()
        {
            return size;
        }

        // Always recreate pages when the data set changes
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i)
        {
            if(i == 0)
            {
                return new PeakGuideFragment();
            }
            else if    (i == 1)
            {
                return new PeakScorecardFragment();
            }

            return null;
        }
    }
}
