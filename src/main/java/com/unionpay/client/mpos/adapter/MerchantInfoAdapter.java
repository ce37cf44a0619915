/*
 * Renders read-only merchant information as a list that mixes four row kinds: label/value text
 * rows, a row with two certificate picture slots, and long and short divider lines. Each InfoItem
 * carries its kind in itemType. getView picks a layout from that kind, reuses convertView only
 * when its tag is a holder of the matching kind, and then fills the text or picture holder. The
 * adapter declares no view-type count, so the list may hand back a recycled row of any kind, which
 * is why the tag is checked. Every row is disabled, so no row responds to clicks.
 */
package com.unionpay.client.mpos.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.widget.takepicture.SelectPictureLayout;

import java.util.ArrayList;

public final class MerchantInfoAdapter extends BaseAdapter {

    // item types
    private static final int MCNT_INFO_PIC = 1;

    private static final int MCNT_INFO_TEXT = 2;

    private static final int MCNT_INFO_SEPARATOR = 3;

    private static final int MCNT_INFO_SEPARATOR2 = 4;

    private Context context;

    /**
     * The caller's list is held without copying, so later changes to it show up on the next bind.
     */
    ArrayList<InfoItem> items;

    public MerchantInfoAdapter(Context context, ArrayList<InfoItem> items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public boolean isEnabled(int position) {

        return false;
    }

    @Override
    public int getCount() {

        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {

        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position is the id, so a row's id changes when items are inserted or removed before
        // it.
        return position;
    }

    public static class InfoItem {

        /**
         * Plain InfoItem instances are text rows unless itemType is set to a separator kind, in
         * which case title and content are not read.
         */
        public int itemType = MCNT_INFO_TEXT;

        public String title;

        public String content;
    }

    public final static class PictureInfo {

        public String path;
    }

    public final static class PictureItem extends InfoItem {

        /**
         * The constructor is package-private, so only code in this package creates picture items;
         * it sets the picture kind.
         */
        PictureItem() {

            itemType = MCNT_INFO_PIC;
        }

        /**
         * A null slot info hides that slot in getView.
         */
        public PictureInfo cert1Info;

        public PictureInfo cert2Info;
    }

    private final class TextViewHolder {

        public TextView label;

        public TextView value;
    }

    private final class PictureHolder {

        public SelectPictureLayout cert1Layout;

        public SelectPictureLayout cert2Layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        InfoItem item = (InfoItem) getItem(position);

        TextViewHolder textHolder = null;
        PictureHolder pictureHolder = null;

        View rowView = convertView;
        // With nothing to recycle, the layout is chosen from itemType alone; an itemType outside
        // the four constants leaves rowView null.
        if (rowView == null) {
            if (item.itemType == MCNT_INFO_TEXT) {// text
                rowView = LayoutInflater.from(context).inflate(R.layout.view_mcntinfo_item, null);
                textHolder = new TextViewHolder();
                textHolder.label = (TextView) rowView.findViewById(R.id.label);
                textHolder.value = (TextView) rowView.findViewById(R.id.value);
                rowView.setTag(textHolder);
            } else if (item.itemType == MCNT_INFO_PIC) {// picture
                rowView = LayoutInflater.from(context).inflate(R.layout.view_mcntinfo_pics, null);
                pictureHolder = new PictureHolder();
                pictureHolder.cert1Layout = (SelectPictureLayout) rowView.findViewById(R.id.mcntinfo_cert1);
                pictureHolder.cert2Layout = (SelectPictureLayout) rowView.findViewById(R.id.mcntinfo_cert2);
                rowView.setTag(pictureHolder);
            } else if (item.itemType == MCNT_INFO_SEPARATOR) {
                rowView = LayoutInflater.from(context).inflate(R.layout.list_divider_line_long, null);
            } else if (item.itemType == MCNT_INFO_SEPARATOR2) {
                rowView = LayoutInflater.from(context).inflate(R.layout.list_divider_line_short, null);
            }
        } else {
            // Divider rows carry no tag, so a recycled divider never matches and a divider item
            // always gets a freshly inflated line. A recycled row of the wrong kind is also
            // dropped: a text item offered a picture row fails the first test, skips the second
            // and reaches the text inflation branch.
            Object tag = rowView.getTag();
            if (tag instanceof TextViewHolder && item.itemType == MCNT_INFO_TEXT) {
                textHolder = (TextViewHolder) rowView.getTag();
            } else if (tag instanceof PictureHolder && item.itemType == MCNT_INFO_PIC) {
                pictureHolder = (PictureHolder) rowView.getTag();
            } else if (item.itemType == MCNT_INFO_TEXT) {
                // text
                rowView = LayoutInflater.from(context).inflate(R.layout.view_mcntinfo_item, null);
                textHolder = new TextViewHolder();
                textHolder.label = (TextView) rowView.findViewById(R.id.label);
                textHolder.value = (TextView) rowView.findViewById(R.id.value);
                rowView.setTag(textHolder);
            } else if (item.itemType == MCNT_INFO_PIC) {
                // picture
                rowView = LayoutInflater.from(context).inflate(R.layout.view_mcntinfo_pics, null);
                pictureHolder = new PictureHolder();
                pictureHolder.cert1Layout = (SelectPictureLayout) rowView.findViewById(R.id.mcntinfo_cert1);
                pictureHolder.cert2Layout = (SelectPictureLayout) rowView.findViewById(R.id.mcntinfo_cert2);
                rowView.setTag(pictureHolder);
            } else if (item.itemType == MCNT_INFO_SEPARATOR) {
                rowView = LayoutInflater.from(context).inflate(R.layout.list_divider_line_long, null);
            } else if (item.itemType == MCNT_INFO_SEPARATOR2) {
                rowView = LayoutInflater.from(context).inflate(R.layout.list_divider_line_short, null);
            }
        }

        // At most one holder is non-null after the branches above, so separator rows skip binding
        // entirely.
        if (textHolder != null) {
            // setTextSize with a plain float uses scaled pixels, so both texts are 16sp.
            textHolder.label.setTextSize(16);
            textHolder.value.setTextSize(16);
            textHolder.label.setText(Html.fromHtml(item.title));
            // The title is compared, ignoring case, with one fixed label; that row's value gets 10
            // px of extra spacing and a 1.1 multiplier. Every other row is reset to default
            // spacing because a reused row may still carry the earlier setting. title must be
            // non-null here.
            if (item.title.equalsIgnoreCase("当前额度")) {
                textHolder.value.setLineSpacing(10, 1.1f);
            } else {
                textHolder.value.setLineSpacing(0, 1.0f);
            }
            // Title and content are parsed as HTML, so markup in them renders as styled text.
            textHolder.value.setText(Html.fromHtml(item.content));
        } else if (pictureHolder != null) {
            // Any item of the picture kind must be a PictureItem, or this cast throws
            // ClassCastException.
            PictureItem pictureItem = (PictureItem) item;
            if (pictureItem.cert1Info != null) {
                pictureHolder.cert1Layout.setVisibility(View.VISIBLE);
                pictureHolder.cert1Layout.setLabel(pictureItem.cert1Info.path);
            } else {
                // INVISIBLE rather than GONE keeps the empty slot's space, so the other slot stays
                // in place.
                pictureHolder.cert1Layout.setVisibility(View.INVISIBLE);
            }
            if (pictureItem.cert2Info != null) {
                pictureHolder.cert2Layout.setVisibility(View.VISIBLE);
                pictureHolder.cert2Layout.setLabel(pictureItem.cert2Info.path);
            } else {
                pictureHolder.cert2Layout.setVisibility(View.INVISIBLE);
            }
        }

        return rowView;
    }
}
