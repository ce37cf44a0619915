/*
 * Shows one day's transaction records, filtered by transaction type. Two popups, a calendar and a
 * type list, feed selectedDate, txnCode and txnTypeCode. Every change replaces the
 * Account2Fragment in records_content with a new one built from those three values. The calendar
 * offers only the last thirty days. A title button opens AccountHistory for older records.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.squareup.timessquare.CalendarPickerView;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.fragment.Account2Fragment;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Account2Activity extends MPOSActivity
{
  private View dateView, typeView;

  private TextView searchButton;

  FragmentTransaction transaction;

  TextView dateText, typeText;

  PopupWindow calendarPopup;

  private CalendarPickerView calendarView;

  PopupWindow typePopup;

  private ListView typeListView;

  /**
   * The first entry "全部" matches no name in the code lookups, so choosing it sets both codes to
   * null.
   */
  private String[] typeNames = new String[]
  { "全部", "收款", "退款", "转账", "电子现金", "优惠券消费", "优惠券消费撤销", "电子票消费", "电子票消费撤销"};
  /**
   * Both calendars are taken at construction and shifted in onCreate to bound the picker's range.
   */
  final Calendar startCalendar = Calendar.getInstance();

  final Calendar endCalendar = Calendar.getInstance();

  List<Map<String, String>> typeItems;

  FragmentManager fragmentManager;

  Fragment recordsFragment = null;

  /**
   * Eight-digit yyyyMMdd form of the chosen day, passed to each new Account2Fragment.
   */
  String selectedDate = null;

  String txnCode = null;

  String txnTypeCode = null;

  @Override
  protected int getCustomTitleResId()
  {
    return R.layout.account_layout_title_fnt;
  }

  @Override
  public void onBackPressed() {
    // An open popup is closed before back leaves the screen.
    if (calendarPopup != null && calendarPopup.isShowing()) {
      calendarPopup.dismiss();
    } else if (typePopup != null && typePopup.isShowing()) {
      typePopup.dismiss();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The start moves 29 days back and the end one day forward. Example: if today is the 30th of a
    // 31-day month, the range runs from the 1st to the 31st, covering today and the 29 days before
    // it.
    startCalendar.add(Calendar.DATE, -29);
    endCalendar.add(Calendar.DATE, 1);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_accounting2);

    dateView = findViewById(R.id.date);
    dateView.setOnClickListener(dateClickListener);
    typeView = findViewById(R.id.type);
    typeView.setOnClickListener(typeClickListener);
    dateText = (TextView) findViewById(R.id.tv_date);
    dateText.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    typeText = (TextView) findViewById(R.id.tv_type);
    searchButton = (TextView) findViewById(R.id.btnSearch);
    // The title button is optional, so the listener is set only when it exists.
    if(searchButton != null){
      searchButton.setText("历史交易");
      searchButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Intent intent = new Intent(Account2Activity.this, AccountHistory.class);
          startActivity(intent);
        }
      });
    }

    buildTypeItems();
    View content = LayoutInflater.from(this).inflate(
            R.layout.view_popupwindow, null);
    typeListView = (ListView) content
            .findViewById(R.id.lv_popup_list);
    typePopup = new PopupWindow(content);
    typePopup.setFocusable(true);
    // SimpleAdapter binds each item's "type_name" value to the tv_popup_item text view.
    typeListView.setAdapter(new SimpleAdapter(this, typeItems,
            R.layout.view_popupwindow_item, new String[]
            { "type_name" }, new int[]
            { R.id.tv_popup_item }));

    typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
                              long id)
      {
        if (typeText != null)
        {
          typeText.setText(typeItems.get(position).get("type_name"));
        }
        if (typePopup.isShowing())
        {
          typePopup.dismiss();
        }
        // Both codes come from the chosen display name; the date in selectedDate is kept.
        txnCode = txnCodeOf(typeItems.get(position).get("type_name"));
        txnTypeCode = txnTypeCodeOf(typeItems.get(position).get("type_name"));
        transaction = fragmentManager.beginTransaction();
        // The old fragment is removed and the new one added in one transaction, so the list never
        // shows two fragments.
        transaction.remove(recordsFragment);
        recordsFragment = new Account2Fragment(selectedDate, txnCode,txnTypeCode,Account2Activity.this);
        transaction.replace(R.id.records_content, recordsFragment);
        transaction.commit();
      }
    });
    // The popup's own click_to_hide area is optional; when present, tapping it closes the list.
    View click_to_hide = content.findViewById(R.id.click_to_hide);
    if(click_to_hide != null){
      click_to_hide.setOnClickListener(new View.OnClickListener()
      {
        @Override public void onClick(View view)
        {
          if (typePopup != null && typePopup.isShowing())
          {
            typePopup.dismiss();
          }
        }
      });
    }
    typePopup.setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    typePopup.setHeight(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    typePopup.setBackgroundDrawable(new ColorDrawable(0x771E1E1E));
    typePopup.setOutsideTouchable(false);

    View contentDate = LayoutInflater.from(this).inflate(
            R.layout.view_popupwindow_calendar, null);
    calendarPopup = new PopupWindow(contentDate);
    // Unlike the type popup, the calendar popup is not focusable.
    calendarPopup.setFocusable(false);
    calendarPopup.setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    calendarPopup.setHeight(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    calendarPopup.setBackgroundDrawable(new ColorDrawable(0x771E1E1E));
    calendarPopup.setOutsideTouchable(false);

    calendarView = (CalendarPickerView) contentDate
            .findViewById(R.id.calendar_view);
    // Today is preselected, matching the initial selectedDate set below.
    calendarView.init(startCalendar.getTime(), endCalendar.getTime())
            .withSelectedDate(new Date());
    calendarView
            .setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener()
            {
              @Override
              public void onDateSelected(Date date)
              {
                try
                {
                  // The label shows the dashed form, while selectedDate keeps the eight-digit form
                  // the fragment is given.
                  String string = new SimpleDateFormat("yyyy-MM-dd")
                          .format(date);
                  dateText.setText(string);
                  selectedDate = new SimpleDateFormat("yyyyMMdd").format(date);

                  transaction = fragmentManager.beginTransaction();
                  transaction.remove(recordsFragment);
                  recordsFragment = new Account2Fragment(selectedDate,txnCode,txnTypeCode,Account2Activity.this);
                  transaction.replace(R.id.records_content, recordsFragment);
                  transaction.commit();
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                }
                // The popup closes even if rebuilding the fragment threw.
                if (calendarPopup.isShowing())
                {
                  calendarPopup.dismiss();
                }
              }

              @Override
              public void onDateUnselected(Date date)
              {
              }
            });

    // The first fragment shows today with both codes null, the same as choosing "全部".
    selectedDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
    // fragmentManager is set only here, after the listeners are set; they run only on later user
    // taps, so they never see it unset.
    fragmentManager = getSupportFragmentManager();
    transaction = fragmentManager.beginTransaction();
    recordsFragment = new Account2Fragment(selectedDate,txnCode,txnTypeCode,this);
    transaction.replace(R.id.records_content, recordsFragment);
    transaction.commit();
  }
  private void buildTypeItems()
  {
    typeItems = new ArrayList<Map<String, String>>();
    for (String string : typeNames)
    {
      Map<String, String> item = new HashMap<String, String>();
      item.put("type_name", string);
      typeItems.add(item);
    }
  }

  private View.OnClickListener dateClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      // The tab highlight moves to the date control even when the tap closes its popup.
      dateView.setSelected(true);
      typeView.setSelected(false);
      if (calendarPopup.isShowing())
      {
        calendarPopup.dismiss();
      }
      else
      {
        // Only one popup is shown at a time: the other one closes first.
        if (typePopup != null && typePopup.isShowing())
        {
          typePopup.dismiss();
        }
        calendarPopup.showAsDropDown(dateView);
      }
    }
  };

  private View.OnClickListener typeClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      // Mirrors the date listener with the roles swapped.
      dateView.setSelected(false);
      typeView.setSelected(true);
      if (typePopup.isShowing())
      {
        typePopup.dismiss();
      }
      else
      {
        if (calendarPopup != null && calendarPopup.isShowing())
        {
          calendarPopup.dismiss();
        }
        typePopup.showAsDropDown(typeView);
      }
    }
  };

  protected void onResume()
  {
    AnalyticsHelper.startPage(context, "UPMPage_AccountBook");
    super.onResume();
  }

  protected void onPause()
  {
    AnalyticsHelper.endPage(context, "UPMPage_AccountBook");
    super.onPause();
  }

  // 交易类型名称对应的交易码
  static String txnCodeOf(String name)
  {
    // Returns null for a null or unmatched name such as "全部". Example: "电子票消费" and "优惠券消费" both
    // give "IMT031", and only txnTypeCodeOf tells them apart.
    String type = null;
    if(name != null) {
      if (name.equals("收款")){
        type = "IMT002";
      }
      else if (name.equals("退款")){
        type = "IMT003";
      }
      else if (name.equals("转账")){
        type = "IMT035";
      }
      else if (name.equals("电子现金")){
        type = "IMT028";
      }
      else if (name.equals("优惠券消费")){
        type = "IMT031";
      }
      else if (name.equals("优惠券消费撤销")){
        type = "IMT033";
      }
      else if (name.equals("电子票消费")){
        type = "IMT031";
      }
      else if (name.equals("电子票消费撤销")){
        type = "IMT033";
      }
    }

    return type;
  }

  // 交易类型名称对应的交易类型码
  static String txnTypeCodeOf(String name)
  {
    // Example: "优惠券消费" and "优惠券消费撤销" both give "015"; together with txnCodeOf ("IMT031" versus
    // "IMT033") each filter gets a distinct pair.
    String type = null;
    if(name != null) {
      if (name.equals("收款")){
        type = "001";
      }
      else if (name.equals("退款")){
        type = "004";
      }
      else if (name.equals("转账")){
        type = "021";
      }
      else if (name.equals("电子现金")){
        type = "020";
      }
      else if (name.equals("优惠券消费")){
        type = "015";
      }
      else if (name.equals("优惠券消费撤销")){
        type = "015";
      }
      else if (name.equals("电子票消费")){
        type = "016";
      }
      else if (name.equals("电子票消费撤销")){
        type = "016";
      }
    }
    return type;
  }
}
