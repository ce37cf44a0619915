/*
 * Shows transaction statistics for today or for history in a fragment, and lets the user narrow
 * them to one clerk chosen from a list that the server returns page by page. transStatData
 * accumulates the fetched clerks and keeps a marker row at the end while more pages exist;
 * filterItems is the copy the adapter displays. currentClerkId starts as the logged-in user and is
 * handed to each new fragment by switchRecordsFragment. When a clerk is picked, it is pushed into
 * the live fragment. The filter panel fetches its first page only when it is opened while still
 * empty.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.ClerkNameAdapter;
import com.unionpay.client.mpos.fragment.DayTransStatFragment;
import com.unionpay.client.mpos.fragment.FragmentFactory;
import com.unionpay.client.mpos.fragment.HistoryFragment;
import com.unionpay.client.mpos.fragment.MonthTransStatFragment;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.model.UserItem;
import com.unionpay.client.mpos.model.UserList;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.Map;

public class TransStatActivity extends MPOSActivity implements View.OnClickListener {
    protected View loadingView;
    protected View emptyView;
    private View todayButton;
    private View historyButton;
    private boolean todayMode;
    private FragmentManager fragmentManager;
    private Fragment currentFragment = null;
    SessionManager session;
    UserList transStatData = null;
    private View filterView;
    ClerkNameAdapter filterAdapter;
    ListView filterList;
    ArrayList<UserItem> filterItems;
    private String currentClerkId;
    private TextView filterNameText;

    
    /**
     * Builds a fresh fragment for the current mode and clerk and replaces whatever was shown, so
     * switching between today and history keeps the chosen clerk. The cast requires every fragment
     * from the factory to be a HistoryFragment.
     */
    private void switchRecordsFragment() {
        todayButton.setSelected(todayMode);
        historyButton.setSelected(!todayMode);
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentFragment = FragmentFactory.createTransStatFragment(todayMode,currentClerkId);
        ((HistoryFragment)currentFragment).setSender(this);
        transaction.replace(R.id.records_content, currentFragment);
        transaction.commit();

    }
    
    protected final void loadRecords(){
        // The update time is the paging cursor sent to the server; without one, nothing is
        // requested.
        if(transStatData.getUpdateTime()==null){
            return;
        }
        Logger.debug("lastT=" + transStatData.getUpdateTime());
        this.loadingView.setVisibility(View.VISIBLE);
        SessionManager.getInstance().getUserId();
        String timeStamp = transStatData.getUpdateTime();
        NetworkRequest employeeInfoRequest = MposApi.getInstance()
                .queryRecentTrades(timeStamp)  
                .setRequestId(16);
        SessionManager.getInstance().sendRequest(employeeInfoRequest,
                new ApiRequest(employeeInfoRequest.getRequestId(), this,
                        new CodeCallback() {

                            @Override
                            public void codeSuccessRsp(int inputType,
                                    Map<String, Object> paramsData) {
                                UserList recordList = UserList.parseNext(paramsData);
                                ArrayList<UserItem> moreLogs = recordList.getItems();
                                // A non-empty page replaces the trailing marker with the new
                                // clerks and moves the cursor to the page's update time. It
                                // re-adds the marker when hasMore says more remain. An empty page
                                // only drops the marker, so no load-more row is left.
                                if (moreLogs != null
                                        && moreLogs.size() != 0) {
                                    transStatData.removeMarked();
                                    for (int i = 0; i < moreLogs.size() ; i++){
                                        transStatData.addItem(moreLogs.get(i));
                                    }
                                    transStatData.setUpdateTime(recordList
                                            .getUpdateTime());
                                    // The stored total only grows: when the server reports a
                                    // larger total, one less than that figure is kept. For
                                    // example, a reported 21 over a stored 15 becomes 20.
                                    if (recordList.getTotalCount()>transStatData.getTotalCount()){
                                        transStatData.setTotalCount(recordList
                                                .getTotalCount() - 1);
                                    }
                                    if (transStatData.hasMore()) transStatData.appendMarker();
                                } else {
                                    transStatData.removeMarked();
                                }
                                ArrayList<UserItem> items = transStatData.getItems();
                                // Puts a 全部 ("All") entry at the top unless the first entry
                                // already carries the logged-in user's id, which is the same id
                                // the filter starts with.
                                if (items.size()==0 || !items.get(0).getAddUsrid().equals(session.getUserId())){
                                    UserItem clerk = new UserItem();
                                    clerk.setAddUsrNm("全部");
                                    clerk.setAddUsrid(session.getUserId());
                                    clerk.setAddUsrRmk("");
                                    items.add(0,clerk);
                                }
                                if (items.size()==0){
                                    emptyView.setVisibility(View.VISIBLE);
                                    filterList.setVisibility(View.GONE);
                                    loadingView.setVisibility(View.GONE);
                                } else {
                                    // filterItems is the list handed to the adapter in onCreate,
                                    // so it is refilled in place rather than replaced.
                                    filterItems.clear();
                                    filterItems.addAll(items);
                                    emptyView.setVisibility(View.INVISIBLE);
                                    loadingView.setVisibility(View.GONE);
                                    filterList.setVisibility(View.VISIBLE);
                                    filterList.setAdapter(filterAdapter);
                                }
                            }

                            @Override
                            public void codeErrorRsp(int inputType,
                                    Map<String, Object> paramsData) {
                                // Hides the spinner before handing the error to the activity's own
                                // handler.
                                loadingView.setVisibility(View.GONE);
                                TransStatActivity.this.codeErrorRsp(inputType, paramsData);
                            }
                        }, this));
    }
    
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnUserRegister:
                // Opening the panel fetches the first page only while no clerks are held, so
                // reopening reuses the list; a second press closes the panel.
                if (this.filterView.getVisibility() == View.GONE){
                    this.filterView.setVisibility(View.VISIBLE);
                    if (filterItems.size()==0) this.loadRecords();
                } else {
                    this.filterView.setVisibility(View.GONE);
                }
                break;
            // A tap on the panel container closes it without changing the filter.
            case R.id.clerkFilterView:
                this.filterView.setVisibility(View.GONE);
                break;
            default:
                // Any other click comes from the today or history button; todayMode is true only
                // for today, and the fragment is rebuilt for the new mode.
                todayMode = (id == R.id.today) ;
                switchRecordsFragment();
    }

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_stat);
        
        // These must be set before switchRecordsFragment runs and before any click, since both
        // read currentClerkId, transStatData and filterItems.
        session = SessionManager.getInstance();
        currentClerkId = session.getUserId();
        transStatData = UserList.create();
        filterItems = new ArrayList<UserItem>();
        
        todayButton = findViewById(R.id.today);
        todayButton.setOnClickListener(this);
        historyButton = findViewById(R.id.history);
        historyButton.setOnClickListener(this);
        
        emptyView = findViewById(R.id.layout_Clerk_InnerList_Empty);
        loadingView = findViewById(R.id.layout_Clerk_InnerList_Loading);
        filterNameText = (TextView)findViewById(R.id.filter_name);

        filterView = findViewById(R.id.clerkFilterView);
        filterView.setOnClickListener(this);
        filterList = (ListView)findViewById(R.id.clerkFilterList);
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The marker row loads the next page instead of selecting a clerk.
                if (transStatData.isMarkedAt(position)) {
                    loadRecords();
                } else {
                    UserItem clerk = transStatData.getItems().get(position);
                    currentClerkId = clerk.getAddUsrid();
                    filterNameText.setText(clerk.getAddUsrNm());
                    filterView.setVisibility(View.GONE);
                    // The casts rely on the factory returning DayTransStatFragment in today mode
                    // and MonthTransStatFragment otherwise. The fragment is retargeted and
                    // reloaded rather than replaced.
                    if (todayMode){
                        ((DayTransStatFragment)currentFragment).setTargetMerchantId(currentClerkId);
                        ((DayTransStatFragment)currentFragment).loadData();
                    } else {
                        ((MonthTransStatFragment)currentFragment).setTargetMerchantId(currentClerkId);
                        ((MonthTransStatFragment)currentFragment).loadData();
                    }
                    // Records the chosen clerk's id so the adapter highlights that row when it
                    // redraws.
                    filterAdapter.setSelectedName(clerk.getAddUsrid());
                    filterAdapter.notifyDataSetChanged();
                }
            }
        });
        
        filterAdapter = new ClerkNameAdapter(context,filterItems);
        filterAdapter.setSelectedName(session.getUserId());
		// The title bar's register button is reused as the button that opens the clerk filter.
		TextView registerButton = (TextView) findViewById(R.id.btnUserRegister);
		
		if (registerButton != null) {
			registerButton.setOnClickListener(this);
			registerButton.setVisibility(View.VISIBLE);
			registerButton.setText(R.string.filter);
		}
		
        // The screen always opens in today mode.
        todayMode = true;
        switchRecordsFragment();    
    }
    
    @Override
    public void httpErrorHappened(int requestId, VolleyError error) {
        // Hides the spinner on a network failure before the base handling runs.
        loadingView.setVisibility(View.GONE);
        super.httpErrorHappened(requestId, error);
    }

    @Override
    protected void onPause() {
        // Page tracking for the overview ends on pause and starts on resume, so the pair brackets
        // each period the screen is visible.
        AnalyticsHelper.endPage(context, "UPMPage_TransOverview");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AnalyticsHelper.startPage(context, "UPMPage_TransOverview");
        super.onResume();
    }
    
}
