/*
 * Feeds a single-choice list of strings into a ListView, one text row per string, with the row at
 * index `selected` marked as chosen. Row views are reused when the list passes a TextView back in;
 * otherwise the dialog helper builds a new one. Each row shows a check mark in its visible text
 * and a matching suffix in its content description, so screen readers hear which row is chosen.
 */
package app.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public final class ChoiceAdapter extends BaseAdapter {
   public final String[] items;
   public final DialogHelper dialogs;
   public final ListView listView;
   /**
    * Index of the chosen row. A value outside 0..items.length-1, such as -1, marks no row.
    */
   public final int selected;

   public ChoiceAdapter(String[] items, DialogHelper dialogs, ListView listView, int selected) {
      this.items = items;
      this.dialogs = dialogs;
      this.listView = listView;
      this.selected = selected;
   }

   @Override
   public final int getCount() {
      return this.items.length;
   }

   @Override
   public final Object getItem(int position) {
      return this.items[position];
   }

   @Override
   public final long getItemId(int position) {
      return (long)position;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      TextView view;
      // Any other recycled view type is ignored and a new row is built instead.
      if(convertView instanceof TextView) {
         view = (TextView)convertView;
      } else {
         view = this.dialogs.createButton("", false);
      }

      // Rows are made non-focusable and non-clickable so the ListView itself keeps focus and
      // handles item clicks.
      view.setFocusable(false);
      view.setClickable(false);
      view.setDuplicateParentStateEnabled(false);
      // Highlights a row only while the list has focus and that row is the list's selected
      // position. This highlight follows focus and is separate from the `selected` check mark.
      view.setActivated(this.listView.hasFocus() && this.listView.getSelectedItemPosition() == position);
      StringBuilder text = (new StringBuilder()).append(this.items[position]);
      boolean isSelected;
      if(position == this.selected) {
         isSelected = true;
      } else {
         isSelected = false;
      }

      String mark;
      if(isSelected) {
         mark = "   ✓";
      } else {
         mark = "";
      }

      view.setText(text.append(mark).toString());
      StringBuilder description = (new StringBuilder()).append(this.items[position]);
      boolean isSelectedItem;
      if(position == this.selected) {
         isSelectedItem = true;
      } else {
         isSelectedItem = false;
      }

      String suffix;
      if(isSelectedItem) {
         suffix = ", выбрано";
      } else {
         suffix = "";
      }

      // Screen readers get the same item text plus a spoken "selected" suffix in place of the
      // visual check mark.
      view.setContentDescription(description.append(suffix).toString());
      return view;
   }
}
