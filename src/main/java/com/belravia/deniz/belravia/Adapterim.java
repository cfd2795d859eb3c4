/*
 * Shows a list of yemekler as ListView rows, each with the same fixed image, the item's getIsim
 * text and a button that opens a popup menu. Row views are recycled through a ViewHolder kept in
 * each row's tag. The list passed to the constructor is stored, not copied, so callers that add
 * items afterwards must call notifyDataSetChanged. The popup's share and reminder choices pass the
 * row's name to share or hatirlatma on the hosting activity, which is found by searching the
 * context's toString for "Kahvalti" or "MainActivity".
 */
package com.belravia.deniz.belravia;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class Adapterim extends BaseAdapter {
    private List<yemekler> mYemekListesi;
    Activity activity;

    /**
     * Caches a row's child views so findViewById runs only once per inflated row; the holder is
     * stored as the row's tag and read back on every bind.
     */
    static class ViewHolder
    {
        public ImageView image;
        Button btnmenu;
        public TextView textView;
    }
    public Adapterim(Activity activity , List<yemekler> list){
        this.activity=activity;
        mYemekListesi=list;
    }
    @Override
    public int getCount() {
        return mYemekListesi.size();
    }

    @Override
    public Object getItem(int position) {
        return mYemekListesi.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when items are inserted or
        // removed before it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View satirView = convertView;
        // A recycled convertView already carries its holder, so inflating and looking up views
        // happens only for new rows.
        if (satirView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            satirView = layoutInflater.inflate(R.layout.satir_layout, null);
            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) satirView.findViewById(R.id.resim);
            holder.btnmenu=(Button) satirView.findViewById(R.id.satirFab);
            holder.textView = (TextView) satirView.findViewById(R.id.textView);
            satirView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) satirView.getTag();
        final yemekler yemek = mYemekListesi.get(position);
        holder.image.setImageResource(R.drawable.resa);
        holder.textView.setText(yemek.getIsim());
        // The listener is set again on every bind because a recycled row keeps its old one;
        // capturing this position's yemek makes the menu act on the row now shown.
        holder.btnmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu=new PopupMenu(parent.getContext(), holder.btnmenu);
                menu.getMenuInflater().inflate(R.menu.menu_main,menu.getMenu());
                menu.show();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String str=yemek.getIsim();
                        // Items are told apart by their displayed title text, so these strings
                        // must match the menu resource titles exactly; any other item does
                        // nothing.
                        if(item.getTitle().equals("Listeyi Paylaş")){

                            // The host is chosen by searching the context's toString for the class
                            // name; a context matching neither name does nothing, and the cast
                            // relies on the name match implying that type.
                            if(parent.getContext().toString().indexOf("Kahvalti")!=-1) {
                                Kahvalti kahvalti = (Kahvalti) parent.getContext();
                                kahvalti.share(str);
                            }
                            else if(parent.getContext().toString().indexOf("MainActivity")!=-1){
                                MainActivity mainActivity = (MainActivity) parent.getContext();
                                mainActivity.share(str);
                            }
                        }
                        else if(item.getTitle().equals("Hatırlatma Listesine ekle")){

                            if(parent.getContext().toString().indexOf("Kahvalti")!=-1){
                                Kahvalti kahvalti = (Kahvalti) parent.getContext();
                                kahvalti.hatirlatma(str);
                            }
                            else if(parent.getContext().toString().indexOf("MainActivity")!=-1){
                                MainActivity mainActivity = (MainActivity) parent.getContext();
                                mainActivity.hatirlatma(str);
                            }

                        }


                        // Returning false reports the click to PopupMenu as not consumed.
                        return false;

                    }
                });
            }
        });

        return satirView;
    }
}
