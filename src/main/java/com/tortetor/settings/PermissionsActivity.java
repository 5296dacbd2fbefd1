/*
 * Asks the user to grant the app's permissions. The button's label and action follow
 * PermissionUtils.lacksCorePermissions: when it is true the button opens the app's settings,
 * otherwise it requests permissions in the app. onResume finishes the activity once
 * hasAllPermissions is true, so returning from settings or from the permission prompt with
 * everything granted closes this screen. Cancel just finishes it.
 */
package com.tortetor.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.tortetor.utils.PermissionUtils;
import com.tortetor.utils.StringUtilsKt;

public final class PermissionsActivity extends Activity {
   public Button permissionsButton;
   public Button cancelButton;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(LayoutIds.permissionsLayout);
      getWindow().setNavigationBarColor(getColor(DimenIds.navigationBar));
      View view = this.findViewById(ViewIds.permissionsButton);
      this.setPermissionsButton((Button)view);
      view = this.findViewById(ViewIds.cancelButton);
      this.setCancelButton((Button)view);
      // Both listeners go through static helpers that ignore the clicked view.
      this.getPermissionsButton().setOnClickListener((v) -> {
         handlePermissionsClick(this, v);
      });
      this.getCancelButton().setOnClickListener((v) -> {
         handleCancelClick(this, v);
      });
      // The label is chosen only here, in onCreate, and is not refreshed on resume.
      if (PermissionUtils.lacksCorePermissions(this)) {
         this.getPermissionsButton().setText(StringUtilsKt.localize("OpenPermissionSettings"));
      } else {
         this.getPermissionsButton().setText(StringUtilsKt.localize("RequestPermissions"));
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
      // onResume also runs right after onCreate, so a user who already holds all permissions sees
      // the screen close at once.
      if (PermissionUtils.hasAllPermissions(this)) {
         this.finish();
      }

   }

   public final Button getPermissionsButton() {
      return this.permissionsButton;
   }

   public final void setPermissionsButton(Button button) {
      this.permissionsButton = button;
   }

   public final Button getCancelButton() {
      return this.cancelButton;
   }

   public final void setCancelButton(Button button) {
      this.cancelButton = button;
   }

   public final void requestOrOpenSettings() {
      // Checked again on each click, so the action follows the current state even if the label set
      // in onCreate no longer matches.
      if (PermissionUtils.lacksCorePermissions(this)) {
         PermissionUtils.openAppSettings(this);
      } else {
         PermissionUtils.requestPermissions(this);
      }

   }

   public final void close() {
      this.finish();
   }

   private static final void handlePermissionsClick(PermissionsActivity activity, View it) {
      activity.requestOrOpenSettings();
   }

   private static final void handleCancelClick(PermissionsActivity activity, View it) {
      activity.close();
   }
}
