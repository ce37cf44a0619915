/*
 * Lists two verification options, person and firm, each built from an icon and two string
 * resources and shown through VerifyItemAdapter. Tapping a row opens Verify02Activity, with
 * verify_type set from the row position.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.VerifyItemAdapter;
import com.unionpay.client.mpos.model.VerifyItem;
import com.unionpay.client.mpos.model.VerifyOption;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;

public class Verify01Activity extends MPOSActivity {

	private ArrayList<VerifyItem> items;
	
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify01);
		
		listView = (ListView)findViewById(R.id.verify01listview);
		items = new ArrayList<VerifyItem>();
		items.add(new VerifyOption(R.drawable.icon_verify_person, R.string.verify_person_main, R.string.verify_person_detail));
		items.add(new VerifyOption(R.drawable.icon_verify_firm, R.string.verify_firm_main, R.string.verify_firm_detail));
		
		// context is not declared here and comes from MPOSActivity.
		VerifyItemAdapter adapter = new VerifyItemAdapter(this.context, items);
		
		listView.setAdapter(adapter);		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent mIntent = new Intent(context, Verify02Activity.class);
				// Position 0 is the person option because it was added first; any other position,
				// here only 1, is sent as firm.
				if(position == 0){
					mIntent.putExtra("verify_type", "person");
				}else{
					mIntent.putExtra("verify_type", "firm");
				}
				// This screen is not finished, so back from Verify02Activity returns to the option
				// list.
				startActivity(mIntent);
			}
			
		});
		
	}
	
	
}
