package com.quavoria.main.invite;

/**
 * One address-book contact that can be invited: its contacts-provider id, display name, first
 * email and phone, and the content:// URI of its photo thumbnail.
 */
public class InviteContact {
   private String mId;
   private String mName;
   private String mEmail;
   private String mPhone;
   private String mPhotoUrl;

   public InviteContact() {
   }

   public String getId() {
      return mId;
   }

   public void setId(String id) {
      mId = id;
   }

   public String getName() {
      return mName;
   }

   public void setName(String name) {
      mName = name;
   }

   public String getEmail() {
      return mEmail;
   }

   public void setEmail(String email) {
      mEmail = email;
   }

   public String getPhone() {
      return mPhone;
   }

   public void setPhone(String phone) {
      mPhone = phone;
   }

   public String getPhotoUrl() {
      return mPhotoUrl;
   }

   public void setPhotoUrl(String photoUrl) {
      mPhotoUrl = photoUrl;
   }
}
