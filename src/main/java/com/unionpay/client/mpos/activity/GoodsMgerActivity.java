/*
 * Shows the shared GoodsManager list in a grid and opens GoodsEditorActivity for the tapped item.
 * goodsList is a local copy that backs the adapter. onResume asks the store to add its empty item
 * and refills the copy, and onStop removes selected items from the store and refills it again, so
 * the grid shows the editor's changes each time the screen comes back.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.GoodsAdapter;
import com.unionpay.client.mpos.model.GoodsItem;
import com.unionpay.client.mpos.model.GoodsManager;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;

public class GoodsMgerActivity extends MPOSActivity {

	private GoodsManager store = GoodsManager.getInstance();

	private GridView gridView;
	private GoodsAdapter adapter;
	ArrayList<GoodsItem> goodsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_mger);
		goodsList = new ArrayList<GoodsItem>();
		gridView = (GridView) findViewById(R.id.gridview_goods);
		adapter = new GoodsAdapter(context, goodsList, true);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				GoodsItem gd = goodsList.get(pos);

				Intent intent = new Intent(context, GoodsEditorActivity.class);

				// Items whose isSelected() is true open the editor with no extras, which the
				// editor treats as adding a new item; other items pass their position, name and
				// price so the editor opens in edit mode.
				if (!gd.isSelected()) {
					String name = gd.getName();
					String price = gd.getPrice();
					intent.putExtra("gd_index", pos);
					intent.putExtra("gd_name", name);
					intent.putExtra("gd_price", price);
				}

				startActivity(intent);

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		store.addEmptyItem();
		goodsList.clear();
		goodsList.addAll(store.getGoodsList());
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		store.removeSelected();
		goodsList.clear();
		goodsList.addAll(store.getGoodsList());
	}
}
