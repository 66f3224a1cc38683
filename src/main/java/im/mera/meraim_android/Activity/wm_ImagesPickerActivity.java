/*
 * Shows a grid of images from the shared AndroidImagePicker singleton and turns taps and the send
 * button into a pick result. In multi-select mode a tap opens a preview screen, and a confirmed
 * preview ends the pick the same way the send button does. In single-select mode a tap either
 * opens a crop screen or selects that one image and finishes. The activity registers itself as a
 * selection listener in onCreate and removes itself in onDestroy, and the listener callback keeps
 * the send button's label and enabled state in step with the selection count. Pending camera state
 * held by the singleton is carried across recreation through the saved instance state.
 */
package im.mera.meraim_android.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renredex.imagepicker.AndroidImagePicker;
import com.renredex.imagepicker.bean.ImageItem;
import com.renredex.imagepicker.ui.ImagesGridFragment;

import im.mera.meraim_android.R;

 /**
  * 图片选择
  * */
 public class wm_ImagesPickerActivity extends FragmentActivity implements View.OnClickListener, AndroidImagePicker.OnImageSelectedListener {

     /**
      * Grid fragment placed in R.id.container; after recreation it is replaced by the instance the
      * fragment manager restores under the "fragment" key.
      */
     private ImagesGridFragment m_fragment;
     private TextView m_send_btn;
     /**
      * Read from the "isCrop" extra, default false, and only consulted in single-select mode,
      * where it sends a tap to the crop screen instead of finishing.
      */
     private boolean is_crop;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.wm_activity_images_picker);

         is_crop = getIntent().getBooleanExtra("isCrop", false);

         findViewById(R.id.btn_backpress).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 finish_activity(wm_ImagesPickerActivity.this, true);
             }
         });

         m_send_btn = (TextView) findViewById(R.id.btn_ok);
         m_send_btn.setOnClickListener(this);

         m_fragment = new ImagesGridFragment();

         m_fragment.setOnImageItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                 // When the picker reports a camera cell, adapter positions run one ahead of the
                 // image list, so tapping position 3 reads image index 2.
                 if (AndroidImagePicker.getInstance().isShouldShowCamera()) {
                     position--;
                 }

                 // 1: multi select, 0: single select
                 if (AndroidImagePicker.getInstance().getSelectMode() == 1) {

                     // The preview comes back through onActivityResult under request code 2347.
                     go2Preview(position);
                 } else if (AndroidImagePicker.getInstance().getSelectMode() == 0) {

                     if (is_crop) {
                         // Crop is started for result with code 1431 and is given the tapped
                         // image's path.
                         Intent intent = new Intent();
                         intent.setClass(wm_ImagesPickerActivity.this, wm_ImageCropActivity.class);
                         intent.putExtra("key_pic_path",
                                 AndroidImagePicker.getInstance().getImageItemsOfCurrentImageSet().get(position).path);
                         intent_to_activity(wm_ImagesPickerActivity.this, intent, 1431, true);
                     } else {
                         // Clearing first leaves exactly one selected image, the tapped one,
                         // before RESULT_OK is set.
                         AndroidImagePicker.getInstance().clearSelectedImages();
                         AndroidImagePicker.getInstance().addSelectedImageItem(position, AndroidImagePicker.getInstance()
                                 .getImageItemsOfCurrentImageSet().get(position));

                         setResult(RESULT_OK);
                         finish_activity(wm_ImagesPickerActivity.this, true);
                     }
                 }
             }
         });
         getSupportFragmentManager().beginTransaction().replace(R.id.container, m_fragment).commit();

         AndroidImagePicker.getInstance().addOnImageSelectedListener(this);

         // refresh the send button with the current selection
         int selected_count = AndroidImagePicker.getInstance().getSelectImageCount();
         // onImageSelected ignores position and item, so 0 and null are enough here; only the
         // count and limit shape the button.
         onImageSelected(0, null, selected_count, AndroidImagePicker.getInstance().getSelectLimit());
     }

     /**
      * Stores the singleton's pending camera photo path under "p" and caller id under "c", each
      * only when set, plus a reference to the grid fragment, so onRestoreInstanceState can put
      * them back.
      */
     @Override
     public void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         if (AndroidImagePicker.getInstance().getCurrentPhotoPath() != null) {
             outState.putString("p", AndroidImagePicker.getInstance().getCurrentPhotoPath());
         }
         if (AndroidImagePicker.getInstance().cur_take_picture_caller_id != null) {
             outState.putString("c", AndroidImagePicker.getInstance().cur_take_picture_caller_id);
         }
         getSupportFragmentManager().putFragment(outState, "fragment", m_fragment);
     }

     @Override
     public void onRestoreInstanceState(Bundle savedInstanceState) {
         super.onRestoreInstanceState(savedInstanceState);
         if (savedInstanceState != null) {
             m_fragment = (ImagesGridFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment");

             String photo_path = savedInstanceState.getString("p");
             if (photo_path != null) {
                 AndroidImagePicker.getInstance().putCurrentPhotoPath(photo_path);
             }

             String caller_id = savedInstanceState.getString("c");
             if (caller_id != null) {
                 AndroidImagePicker.getInstance().cur_take_picture_caller_id = caller_id;
             }
             // Set on every restore that has a bundle, whether or not either saved value was
             // present.
             AndroidImagePicker.getInstance().next_stick_event = true;
         }
     }

     @Override
     protected void onDestroy() {
         // Unregisters the listener added in onCreate so later selection changes no longer update
         // this activity's button.
         AndroidImagePicker.getInstance().removeOnImageItemSelectedListener(this);
         super.onDestroy();
     }


     private void go2Preview(int position) {
         Intent intent = new Intent();
         intent.putExtra("key_pic_selected", position);
         intent.setClass(this, wm_ImagePreviewActivity.class);
         intent_to_activity(this, intent, 2347, true);
     }


     @Override
     public void onImageSelected(int position, ImageItem item, int selectedItemsCount, int maxSelectLimit) {
         // With 3 selected and a limit of 9 the button shows the send text with "(3/9)" and is
         // enabled; 10 of 9 shows "(10/9)" and is disabled; 0 shows the cancel text but stays
         // enabled, so tapping it still finishes and notifies with an empty selection.
         if (selectedItemsCount > 0 && selectedItemsCount <= maxSelectLimit) {
             m_send_btn.setEnabled(true);
             m_send_btn.setText(getResources().getString(R.string.send) +
                     " (" + String.valueOf(selectedItemsCount) + "/" + String.valueOf(maxSelectLimit) + ")");
         } else if (selectedItemsCount > maxSelectLimit) {
             m_send_btn.setEnabled(false);
             m_send_btn.setText(getResources().getString(R.string.send) +
                     " (" + String.valueOf(selectedItemsCount) + "/" + String.valueOf(maxSelectLimit) + ")");
         } else {
             m_send_btn.setText(getResources().getString(R.string.cancel));
             m_send_btn.setEnabled(true);
         }
     }


     @Override
     public void onClick(View view) {
         // Finishes first, then hands the singleton's current selection to its pick-complete
         // listeners; the confirmed-preview path in onActivityResult does the same.
         if (view.equals(m_send_btn)) {
             finish_activity(this, true);
             AndroidImagePicker.getInstance().notifyOnImagePickComplete(AndroidImagePicker.getInstance().getSelectedImages());
         }
     }

     //设置页面跳转返回时监听
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         // Only a confirmed preview ends the pick here; other request codes and cancelled results
         // leave the grid open.
         if (resultCode == RESULT_OK && requestCode == 2347) {
             //预览页面返回
             finish_activity(this, true);
             AndroidImagePicker.getInstance().notifyOnImagePickComplete(AndroidImagePicker.getInstance().getSelectedImages());
         }
     }

     /**
      * A request code above 0 starts for result, otherwise a plain start; the slide transition is
      * applied after the start call so it animates that transition.
      */
     protected void intent_to_activity(Activity _activity, Intent _intent, int _request_code, boolean is_animation) {
         if (_activity != null) {
             if (_request_code > 0) {
                 _activity.startActivityForResult(_intent, _request_code);
             } else {
                 _activity.startActivity(_intent);
             }
             if (is_animation) {
                 _activity.overridePendingTransition(R.anim.wm_anim_rightin, R.anim.wm_anim_leftout);
             }
         }
     }

     /**
      * The reverse slide is applied right after finish so it animates this activity's exit.
      */
     protected void finish_activity(Activity _activity, boolean is_animation) {
         if (_activity != null) {
             _activity.finish();
             if (is_animation) {
                 _activity.overridePendingTransition(R.anim.wm_anim_leftin, R.anim.wm_anim_rightout);
             }
         }
     }

}
