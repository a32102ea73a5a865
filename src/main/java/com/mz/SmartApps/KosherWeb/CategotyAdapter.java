/*
 * Fills a grid of category buttons from a Category array. Each cell shows its category's icon and
 * name, and its background is the start colour darkened according to its row. A tap opens
 * SitesActivity with the cell's position as the "category" extra. getItem and getItemId both
 * return the position itself rather than the Category.
 */
package com.mz.SmartApps.KosherWeb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

public class CategotyAdapter extends BaseAdapter {

    View gridView;
    /**
     * Static, so it is shared by all adapters and replaced by whichever constructor ran last.
     */
    private static LayoutInflater inflater = null;
    private Category[] categories;
    private Context context;

    public CategotyAdapter(Context context, Category[] categories) {
        this.categories = categories;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return categories.length;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        gridView = inflater.inflate(R.layout.category_item, null);
        final ImageButton imageButton = gridView.findViewById(R.id.buttonC);
        TextView textView = gridView.findViewById(R.id.textC);
        imageButton.setImageResource(categories[position].getIcon());

        // Integer division gives the row: with HomeActivity.CATEGORIES_NUM_COLUMN at 3, position 7
        // is in row 2, so every cell in a row gets the same shade.
        imageButton.setBackgroundColor(darkenColor(position / HomeActivity.CATEGORIES_NUM_COLUMN));
        textView.setText(categories[position].getName());
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SitesActivity.class);
                // Only the index is passed, so SitesActivity has to look categories up in the same
                // order as this array.
                intent.putExtra("category", position);
                context.startActivity(intent);
            }
        });


        return gridView;
    }

    // Darkens startColor by 15% of its brightness per step.
    public int darkenColor(int dif){
        float[] hsv = new float[3];
        Color.colorToHSV(context.getResources().getColor(R.color.startColor), hsv);
        // Only the value channel changes, so hue and saturation stay as they are. Example: row 2
        // gives a factor of 0.7, and row 6 gives 0.1, close to black.
        hsv[2] *= (float) (1.0 - dif * 0.15);
        return Color.HSVToColor(hsv);
    }
}
