/*
 * Binds a list of goods to list rows, building a new row view on every getView call instead of
 * reusing convertView. Selected items get the view_goods_item_add layout with nothing bound to it.
 * Other items show name, price with unit, an image and, optionally, a quantity badge. Each item
 * keeps its own cached bitmap, which is loaded from its image path when missing and reloaded when
 * the item reports a change, so the adapter and the item share that bitmap.
 */
package com.unionpay.client.mpos.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.GoodsItem;
import com.unionpay.client.mpos.util.BitmapUtils;

import java.util.ArrayList;

public final class GoodsAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<GoodsItem> goods;

    /**
     * When true the count badge is left as the layout inflated it; when false it is shown or
     * hidden from the item's quantity.
     */
    private boolean showItemCount;

    public GoodsAdapter(Context context, ArrayList<GoodsItem> goods) {
        this(context, goods, false);
    }

    public GoodsAdapter(Context context, ArrayList<GoodsItem> goods,
                        boolean showItemCount) {
        super();
        this.context = context;
        this.goods = goods;
        this.showItemCount = showItemCount;
    }

    @Override
    public int getCount() {

        return goods == null ? 0 : goods.size();
    }

    @Override
    public Object getItem(int position) {

        return goods == null ? null : goods.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so item ids never tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        GoodsViewHolder holder = null;

        // goods must be non-null here, although getCount and getItem tolerate null.
        GoodsItem goodsItem = goods.get(position);

        if (goodsItem.isSelected()) {
            view = LayoutInflater.from(context).inflate(R.layout.view_goods_item_add, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.view_goods_item, null);
            holder = new GoodsViewHolder();
            holder.goodsImage = (ImageView) view.findViewById(R.id.goods_img);
            holder.goodsName = (TextView) view.findViewById(R.id.goods_name);
            holder.goodsPrice = (TextView) view.findViewById(R.id.goods_price);
            holder.countText = (TextView) view.findViewById(R.id.final_item_count);
            holder.countLayout = view.findViewById(R.id.final_item_count_layout);
        }

        // Selected rows get a null tag because no holder is built for them.
        view.setTag(holder);

        if (!goodsItem.isSelected()) {
            holder.goodsName.setText(goodsItem.getName());
            holder.goodsPrice.setText(goodsItem.getPrice() + goodsItem.getUnit());

            Bitmap bitmap = goodsItem.getImage();
            // A missing or already recycled cached bitmap is replaced by a fresh load from the
            // item's image path.
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = BitmapUtils.loadBitmap(context, goodsItem.getImagePath());
            } else if (goodsItem.isChanged()) {
                // The new image is loaded first, and the old one is recycled only if the loader
                // returned a different, still-live instance, so the bitmap about to be shown is
                // never the one recycled. Clearing the change flag lets later binds reuse the
                // cache.
                Bitmap newBitmap = BitmapUtils.loadBitmap(context,
                                                          goodsItem.getImagePath());
                if (newBitmap != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = newBitmap;
                goodsItem.clearChanged();
            }
            // Storing the result back on the item is what lets the next bind skip loading.
            goodsItem.setImage(bitmap);
            holder.goodsImage.setImageBitmap(bitmap);

            if (!showItemCount) {
                // Visibility depends on getQuantity while the text shows getSavedQuantity; a
                // quantity of 0 hides the badge.
                if (goodsItem.getQuantity() != 0) {
                    holder.countLayout.setVisibility(View.VISIBLE);
                    holder.countText.setText("" + goodsItem.getSavedQuantity());
                } else {
                    holder.countLayout.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    public final class GoodsViewHolder {

        public ImageView goodsImage;

        public TextView goodsName;

        public TextView goodsPrice;

        public View countLayout;

        public TextView countText;
    }
}
