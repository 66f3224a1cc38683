/*
 * The grid of the picker: the pictures of the current image set, newest first, with a camera cell
 * in front when the picker offers the camera, and a check box on each picture in multi-select mode
 * that adds it to or removes it from the picker's selection. A tap on a picture goes to the
 * listener the host screen sets; a tap on the camera cell opens the camera. A shot taken there ends
 * the picker screen: in single-select mode it goes to the screen that asked for it
 * (AndroidImagePicker.notifyPictureTaken), in multi-select mode it joins the selection and the pick
 * completes. A crop finished from the picker ends the picker screen too.
 */
package com.renredex.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.renredex.imagepicker.AndroidImagePicker;
import com.renredex.imagepicker.ImagePresenter;
import com.renredex.imagepicker.bean.ImageItem;

import java.io.File;

public class ImagesGridFragment extends Fragment implements AndroidImagePicker.OnImageCropCompleteListener {

    private static final int REQ_TAKE_PICTURE = 1433;
    private static final int COLUMNS = 4;

    private AdapterView.OnItemClickListener m_item_click_listener;
    private ImagesAdapter m_adapter;
    private int m_item_size;

    /**
     * Draws a picture file into a cell through the app's image loader, decoded at the cell's size.
     */
    private final ImagePresenter m_presenter = new ImagePresenter() {
        @Override
        public void onPresentImage(ImageView imageView, String uri, int width) {
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(uri),
                    new ImageViewAware(imageView), null, new ImageSize(width, width), null, null);
        }
    };

    public void setOnImageItemClickListener(AdapterView.OnItemClickListener listener) {
        m_item_click_listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidImagePicker.getInstance().addOnImageCropCompleteListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int spacing = (int) (2 * dm.density + 0.5f);
        m_item_size = (dm.widthPixels - spacing * (COLUMNS - 1)) / COLUMNS;

        GridView grid = new GridView(getActivity());
        grid.setNumColumns(COLUMNS);
        grid.setHorizontalSpacing(spacing);
        grid.setVerticalSpacing(spacing);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setBackgroundColor(Color.BLACK);
        m_adapter = new ImagesAdapter();
        grid.setAdapter(m_adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (AndroidImagePicker.getInstance().isShouldShowCamera() && position == 0) {
                    AndroidImagePicker.getInstance().takePicture(ImagesGridFragment.this, REQ_TAKE_PICTURE);
                } else if (m_item_click_listener != null) {
                    m_item_click_listener.onItemClick(parent, view, position, id);
                }
            }
        });
        return grid;
    }

    @Override
    public void onResume() {
        super.onResume();
        // read again on every return, so pictures added meanwhile show up
        AndroidImagePicker.getInstance().loadCurrentImageSet(getActivity());
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_TAKE_PICTURE) {
            return;
        }
        AndroidImagePicker picker = AndroidImagePicker.getInstance();
        String path = picker.getCurrentPhotoPath();
        if (resultCode == Activity.RESULT_OK && path != null && new File(path).length() > 0) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            if (picker.getSelectMode() == 1) {
                // several pictures (a chat): the shot joins the selection and the pick ends with it
                File shot = new File(path);
                picker.addSelectedImageItem(-1, new ImageItem(path, shot.getName(), shot.lastModified() / 1000));
                picker.notifyOnImagePickComplete(picker.getSelectedImages());
            } else {
                // one picture (an avatar): the screen that asked for the shot crops it
                picker.notifyPictureTaken();
            }
        } else if (path != null) {
            // the camera left the file empty
            new File(path).delete();
            AndroidImagePicker.getInstance().putCurrentPhotoPath(null);
        }
    }

    @Override
    public void onImageCropComplete(Bitmap bmp, float ratio) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        AndroidImagePicker.getInstance().removeOnImageCropCompleteListener(this);
        super.onDestroy();
    }

    private static class Holder {
        ImageView image;
        CheckBox check;
    }

    private class ImagesAdapter extends BaseAdapter {

        private int camera_cells() {
            return AndroidImagePicker.getInstance().isShouldShowCamera() ? 1 : 0;
        }

        @Override
        public int getCount() {
            return AndroidImagePicker.getInstance().getImageItemsOfCurrentImageSet().size() + camera_cells();
        }

        @Override
        public ImageItem getItem(int position) {
            int index = position - camera_cells();
            return index < 0 ? null : AndroidImagePicker.getInstance().getImageItemsOfCurrentImageSet().get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                FrameLayout cell = new FrameLayout(getActivity());
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, m_item_size));
                holder = new Holder();
                holder.image = new ImageView(getActivity());
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(holder.image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                holder.check = new CheckBox(getActivity());
                cell.addView(holder.check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                cell.setTag(holder);
                convertView = cell;
            } else {
                holder = (Holder) convertView.getTag();
            }

            final ImageItem item = getItem(position);
            if (item == null) {
                ImageLoader.getInstance().cancelDisplayTask(holder.image);
                holder.image.setScaleType(ImageView.ScaleType.CENTER);
                holder.image.setImageResource(android.R.drawable.ic_menu_camera);
                holder.check.setVisibility(View.GONE);
                return convertView;
            }
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.image.setImageDrawable(null);
            m_presenter.onPresentImage(holder.image, item.path, m_item_size);

            if (AndroidImagePicker.getInstance().getSelectMode() == 1) {
                holder.check.setVisibility(View.VISIBLE);
                holder.check.setChecked(AndroidImagePicker.getInstance().isSelect(item));
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = position - camera_cells();
                        if (((CheckBox) v).isChecked()) {
                            AndroidImagePicker.getInstance().addSelectedImageItem(index, item);
                        } else {
                            AndroidImagePicker.getInstance().deleteSelectedImageItem(index, item);
                        }
                    }
                });
            } else {
                holder.check.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
