/*
 * Binds InviteContact items to rows of the invite_contact layout and reuses recycled rows. Besides
 * filling the visible text and photo, each row carries the contact's email and phone as keyed view
 * tags. InviteActivity's click listener reads those tags to choose the invite channel.
 */
package com.quavoria.main.invite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavoria.main.R;
import com.quavoria.utils.CineLocations;

import java.util.Collection;
import java.util.List;

public class InviteContactAdapter extends ArrayAdapter<InviteContact> {
   
   private LayoutInflater inflater = null;
   private final Drawable overlay;

   /**
    * Caches the row's child views, so each findViewById runs once per row, on first access.
    */
   private class ViewHolder {
      private TextView name = null;
      private TextView email = null;
      private TextView phone = null;
      private ImageView photo = null;
      private View base;

      public ViewHolder(View base) {
         this.base = base;
      }

      public TextView getName() {
         if (name == null) {
            name = (TextView) base.findViewById(R.id.invite_contact_name);
         }
         
         return name;
      }

      public TextView getEmail() {
         if (email == null) {
            email = (TextView) base.findViewById(R.id.invite_contact_email);
         }
         
         return email;
      }

      public TextView getPhone() {
         if (phone == null) {
            phone = (TextView) base.findViewById(R.id.invite_contact_phone);
         }
         
         return phone;
      }

      public ImageView getPhoto() {
         if (photo == null) {
            photo = (ImageView) base.findViewById(R.id.invite_contact_photo);
         }
         
         return photo;
      }
   }
   
   public InviteContactAdapter(Context ctx, List<InviteContact> items) {
      super(ctx, R.layout.invite_contact, items);

      inflater = LayoutInflater.from(ctx);
      
      Resources res = ctx.getResources();      
      // The overlay drawable is passed to the thumbnail loader with every photo.
      overlay = res.getDrawable(R.drawable.overlay_shadow);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder cell = null;
      View row = convertView;

      // A fresh row keeps its ViewHolder as the plain tag; a recycled row already has one. The
      // keyed tags below are set on every bind, so a recycled row never keeps a previous contact's
      // phone or email.
      if (row == null) {
         row = inflater.inflate(R.layout.invite_contact, parent, false);
         cell = new ViewHolder(row);
         row.setTag(cell);
      } else {
         cell = (ViewHolder) row.getTag();
      }
      
      InviteContact contact = getItem(position);
      cell.getName().setText(contact.getName());
      cell.getEmail().setText(contact.getEmail());
      row.setTag(R.id.invite_contact_email, contact.getEmail());
      cell.getPhone().setText(contact.getPhone());
      row.setTag(R.id.invite_contact_phone, contact.getPhone());
      
      // Without a thumbnail cache, the photo view is left as it was.
      if (CineLocations.getThumbnailCache() != null) {
         CineLocations.getThumbnailCache().loadImage(contact.getPhotoUrl(), cell.getPhoto(), overlay);
      }
      
      return row;      
   }
   
   @Override
   public void addAll(Collection<? extends InviteContact> collection) {
      for (InviteContact contact : collection) {
         add(contact);
      }
      
      notifyDataSetChanged();
   }

   @Override
   public void clear() {
      // Notifies after clearing so the list redraws empty.
      super.clear();
      notifyDataSetChanged();
   }
   
}
