package com.dorroro.baby.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Album for the custom avatar: the pictures under DCIM and Pictures as thumbnails. A tap returns
 * RESULT_OK with "url" = "file://" + the picture's path.
 */
public class CustomImageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private List<String> imagePaths = new ArrayList<String>();
	private int thumbSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_title_bg));
		setContentView(R.layout.custom_image_activity);
		setTitle(R.string.custom_image_title);
		thumbSize = (int) (100 * getResources().getDisplayMetrics().density);

		findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

		GridView gridview = (GridView) findViewById(R.id.grid_images);
		gridview.setEmptyView(findViewById(R.id.empty));
		gridview.setAdapter(new ImageAdapter());
		gridview.setOnItemClickListener(this);
	}

	private void findImages(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				findImages(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				imagePaths.add(file.getAbsolutePath());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("url", "file://" + imagePaths.get(position));
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = new ImageView(CustomImageActivity.this);
				image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbSize));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Decodes at about the tile's size, so a camera photo does not fill the memory.
			String path = imagePaths.get(position);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / thumbSize);
			options.inJustDecodeBounds = false;
			image.setImageBitmap(BitmapFactory.decodeFile(path, options));
			return image;
		}
	}
}
