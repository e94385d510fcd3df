/*
 * Lets the user pick a picture for the current baby from a grid of eleven built-in images plus a
 * twelfth tile for a custom picture, and returns the choice to the caller as the extras
 * "selected", "url" and "bSelected". Tapping the custom tile opens a popup with three choices: use
 * the stored picture, take a photo (then crop it), or pick one with CustomImageActivity.
 * onActivityResult stores the new picture's url through a content provider row keyed by the
 * current baby address, and the adapter redraws the custom tile from it. Tiles own rounded bitmaps
 * tracked in bitmapList, which are recycled when replaced or when the screen is destroyed.
 */
package com.dorroro.baby.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseActivity;
import com.dorroro.baby.image.utils.ImageLoader;
import com.dorroro.baby.provider.LocationDB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SelectIconActivity extends BaseActivity{
    private GridView gridview;
    /**
     * Position of the checked tile. It starts from the "index" extra (default 0) and changes on
     * every tap; position 11 is the custom tile.
     */
    private int selectIndex;
    private Context mContext;
    private ImageAdapter mAdapter;
    private PopupWindow popupWindow=null;
    /**
     * Tile view from the last tap, unchecked on the next tap. It is null until the first tap.
     */
    private GridItem lastGridItem;
    /**
     * Only a scratch holder for the rounded bitmap most recently made by any tile.
     */
    private Bitmap bitmap;
    /**
     * Every rounded bitmap this screen currently owns. freeOld removes one when its tile gets a
     * new picture, and recycleBitmap recycles the rest on destroy.
     */
    private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
    /**
     * File Uri of the DCIM file made for the camera. It is reused as both crop input and crop
     * output, and becomes the custom url after cropping.
     */
    private Uri imageUri;
    /**
     * Twelve entries: built-in images at positions 0 to 10, and the add placeholder at 11. getView
     * draws position 11 from customImageUrl instead of from this array.
     */
    private Integer[] mImageIds = {
        R.drawable.baby_large,
        R.drawable.tx1_large, R.drawable.tx2_large,
        R.drawable.tx3_large, R.drawable.tx4_large,
        R.drawable.tx5_large, R.drawable.tx6_large,
        R.drawable.tx7_large, R.drawable.tx8_large,
        R.drawable.tx9_large, R.drawable.tx10_large,
        R.drawable.add2
    };

    private static final int TAKE_PHOTO = 0;
    private static final int PHOTO_ALBUM =1;
    private static final int CROP_PHOTO = 2;

    /**
     * Both are loaded in onCreate. The url stays null until a picture is chosen, and while the
     * flag is true getView checks only the custom tile.
     */
    private String customImageUrl = null;
    private boolean bCustomSelected = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_title_bg));
        setContentView(R.layout.icon_grid_view);
        mContext = this;
        // These are read before the adapter is set because its first getView calls already depend
        // on them.
        customImageUrl = ImageLoader.getCustomUrl(this,null);
        bCustomSelected = ImageLoader.getIfCustomSelected(this,null);
        Intent intent = getIntent();
        if(intent != null) {
            selectIndex = intent.getIntExtra("index",0);
        }
        gridview = (GridView) findViewById(R.id.images);
        mAdapter = new ImageAdapter(this);
        gridview.setAdapter(mAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            //popup showAtBottom
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {

                // The previous tile is unchecked by hand here, and notifyDataSetChanged at the end
                // then redraws every tile from selectIndex and bCustomSelected.
                if(lastGridItem != null) lastGridItem.setChecked(false);
                selectIndex = position;
                lastGridItem = (GridItem)v;

                // The last position is the custom tile, so instead of selecting at once it offers
                // a popup of ways to get a picture.
                if(position == mImageIds.length -1){
                    View view = ((LayoutInflater)SelectIconActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                                inflate(R.layout.custom_image_popup_list_item,null);
                    TextView tvUse = (TextView) view.findViewById(R.id.tv_use);
                    TextView tvCapture = (TextView) view.findViewById(R.id.tv_capture);
                    TextView tvAlbum =  (TextView) view.findViewById(R.id.tv_album);
                    // "Use" only makes sense when a custom picture is already stored, so it is
                    // hidden while the url is null or empty.
                    if(TextUtils.isEmpty(customImageUrl)) {
                        tvUse.setVisibility(View.GONE);
                    } else {
                        tvUse.setVisibility(View.VISIBLE);
                    }
                    popupWindow = new PopupWindow(mContext);
                    popupWindow.setContentView(view);
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    popupWindow.setFocusable(true);
                    popupWindow.setTouchable(true);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setAnimationStyle(R.style.up_style);
                    popupWindow.showAtLocation(gridview, Gravity.BOTTOM, 0, popupWindow.getHeight());
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        public void onClick(View view) {
                            // Every choice closes the popup first, so it does not stay over the
                            // camera, the album or a finishing activity.
                            if (popupWindow != null && popupWindow.isShowing()) {
                                popupWindow.dismiss();
                            }
                            switch(view.getId()){
                                case R.id.tv_use:
                                    // Choosing "use" returns at once with position 11, the stored
                                    // url and bSelected true, and stores the selected flag for the
                                    // current baby.
                                    lastGridItem.setChecked(true);
                                    Intent resultIntent = new Intent(mContext,TerminalEditActivity.class);
                                    resultIntent.putExtra("selected",selectIndex);
                                    resultIntent.putExtra("url",customImageUrl);
                                    resultIntent.putExtra("bSelected",true);
                                    writeCustomSelected(true);
                                    setResult(RESULT_OK,resultIntent);
                                    finish();
                                    break;
                                case R.id.tv_capture:
                                    @SuppressLint("SimpleDateFormat")
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                    Date date = new Date(System.currentTimeMillis());
                                    String filename = sdf.format(date);

                                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                                    File outputImage = new File(path,filename + ".jpg");
                                    try
                                    {
                                        if(outputImage.exists())
                                        {
                                            outputImage.delete();
                                        }
                                        outputImage.createNewFile();
                                    }catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    // The Uri is kept in a field because the camera result comes
                                    // back in onActivityResult, where the crop step needs the same
                                    // file.
                                    imageUri = Uri.fromFile(outputImage);
                                    //启动intent 捕获图片
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                    startActivityForResult(intent, TAKE_PHOTO);
                                    break;
                                case R.id.tv_album:
                                    // CustomImageActivity returns its pick as the "url" extra,
                                    // which is read under PHOTO_ALBUM.
                                    startActivityForResult(new Intent(SelectIconActivity.this,CustomImageActivity.class), PHOTO_ALBUM);
                                    break;
                                default:break;
                            }
                        }
                    };
                    tvUse.setOnClickListener(onClickListener);
                    tvCapture.setOnClickListener(onClickListener);
                    tvAlbum.setOnClickListener(onClickListener);
                }else{
                    ((GridItem)v).setChecked(true);
                    // A built-in tile clears the custom flag both in storage and locally, so
                    // getView checks tiles by selectIndex again.
                    writeCustomSelected(false);
                    bCustomSelected = false;
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bitmaps still held in bitmapList are recycled once the activity is torn down.
        recycleBitmap();
    }
    /**
     * Shows one GridItem per entry of mImageIds; the tile's position is also its item id.
     */
    class ImageAdapter extends BaseAdapter {
        private Context context;
        public ImageAdapter(Context localContext) {
	    context = localContext;
        }

        public int getCount() {
            return mImageIds.length;
        }

        public Integer getItem(int position) {
            return mImageIds[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
	    // Recycled views can be cast safely because this adapter only ever creates GridItem views.
	    GridItem griditem = (view == null) ? new GridItem(context) : (GridItem) view;

            // The custom tile reloads from the url on every bind. A null or malformed url ends
            // with the add placeholder, and a read failure shows a toast and leaves the old
            // picture.
            if(position == mImageIds.length -1) {
                griditem.setBg(customImageUrl);
            } else {
                griditem.setBg(getItem(position).intValue());
            }
            // While the custom flag is set, only the last tile is checked here, and other
            // positions keep whatever check state their view already had.
            if(bCustomSelected) {
                if(position == mImageIds.length -1) {
                    griditem.setChecked(true);
                }
            } else {
                if(position == selectIndex) {
                    griditem.setChecked(true);
                }else{
                    griditem.setChecked(false);
                }
            }
            return griditem;
        }
    }

    /**
     * A grid tile that inflates grid_item into itself. Its checked state is shown only through the
     * visibility of selected_icon.
     */
    class GridItem extends RelativeLayout implements Checkable {
        private ImageView image;
        private ImageView selected_icon;
        private boolean isChecked = false;
        private Context mContext;
        
        public GridItem(Context context) {
            super(context);
            mContext = context;
            LayoutInflater.from(context).inflate(R.layout.grid_item, this);
            image = (ImageView) findViewById(R.id.image);
            selected_icon = (ImageView) findViewById(R.id.selected_icon);
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
            if(true == checked) {
                selected_icon.setVisibility(View.VISIBLE);
            } else {
                selected_icon.setVisibility(View.GONE);
            }
        }

        /**
         * Does the same as setChecked(!isChecked).
         */
        public void toggle() {
            isChecked = !isChecked;
            if(true == isChecked) {
                selected_icon.setVisibility(View.VISIBLE);
            } else {
                selected_icon.setVisibility(View.GONE);
            }
        }

        public void setBg(int resId) {
            if(image != null) {
                // Each call makes a new rounded bitmap with corner radius 15 and keeps it in
                // bitmapList. The one the tile showed before is freed, so rebinding a tile
                // replaces its bitmap rather than adding one.
                Drawable old = image.getBackground();
                bitmap = Utils.toRoundCorner(mContext,resId,15);
                bitmapList.add(bitmap);
                BitmapDrawable bmp = new BitmapDrawable(bitmap);
                image.setBackgroundDrawable(bmp);
                freeOld(old);
            }
        }
        /**
         * Loads a picture from a url string, such as a file Uri from the crop step, rounds its
         * corners and shows it as the tile background.
         */
        public void setBg(String urlString) {
            if(image != null) {
                Drawable drawable = null;
                Drawable old = image.getBackground();
                try { 
                    URL url = new URL(urlString);
                    InputStream in = url.openStream();
                    // createFromStream returns null when the data cannot be decoded, which falls
                    // through to the add placeholder below.
                    drawable = Drawable.createFromStream(in, "image.jpg");
                    in.close();
                } catch (MalformedURLException e) { 
                    e.printStackTrace(); 
                } catch (IOException e) {
                    e.printStackTrace();
                    // This path returns before freeOld, so the tile keeps showing, and keeping,
                    // its previous bitmap.
                    Toast.makeText(mContext, "图片设置失败~",Toast.LENGTH_LONG).show();
                    return;
                } 
                
                if(drawable != null) {
                    bitmap = Utils.toRoundCorner(mContext,drawable,15);
                    bitmapList.add(bitmap);
                    BitmapDrawable bmp = new BitmapDrawable(bitmap);
                    image.setBackgroundDrawable(bmp);            
                }
                else {
                    image.setBackgroundResource(R.drawable.add2);
                }
                freeOld(old);
            }
        }

        /** Frees a bitmap this screen made once its tile no longer shows it. */
        private void freeOld(Drawable old) {
            // remove succeeds only for bitmaps in bitmapList, so backgrounds from resources such
            // as add2 are never recycled here. Removing a bitmap before recycling it also keeps
            // recycleBitmap from recycling it a second time.
            if(old instanceof BitmapDrawable && bitmapList.remove(((BitmapDrawable)old).getBitmap())) {
                ((BitmapDrawable)old).getBitmap().recycle();
            }
        }
    }
    /**
     * Adds the save item from use_btn_menu to the action bar.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.use_btn_menu, menu);
	return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
	// The home arrow and save share one path, so leaving by the arrow also returns a result.
	switch(item.getItemId()) {
	case android.R.id.home:
	case R.id.menu_save:
            // Position 11 with no custom url posts message 100 to mBaseHandler and keeps the
            // screen open, returning false.
            if((11 == selectIndex) && (customImageUrl == null)) {
                mBaseHandler.obtainMessage(100,"自定义图片为空哦~").sendToTarget();
                ret = false; 
            } else {
                // The custom tile with a picture is kept as "use" keeps it.
                if(11 == selectIndex) {
                    writeCustomSelected(true);
                    bCustomSelected = true;
                }
                Intent resultIntent = new Intent(this,TerminalEditActivity.class);
                resultIntent.putExtra("selected",selectIndex);
                resultIntent.putExtra("url",customImageUrl);
                // For a built-in tile this is false after a tap on it, otherwise it is the flag
                // loaded in onCreate.
                resultIntent.putExtra("bSelected",bCustomSelected);

                setResult(RESULT_OK,resultIntent);
                finish();
                ret = true;
            }
	    break;
	default:
	    ret = super.onOptionsItemSelected(item);
	}
	return ret;
    }

    /**
     * Handles two paths: camera, then crop, then store; or album, then store. Both stores set the
     * custom flag and redraw so the custom tile shows the new picture checked.
     */
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        switch(requestCode)
        {
            case TAKE_PHOTO:
                if(resultCode == RESULT_OK)
                {
                    // Asks for a square 1:1 crop scaled to 340 by 340, written back over the same
                    // file as the photo.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("scale",true);
                    intent.putExtra("aspectX",1);
                    intent.putExtra("aspectY",1);
                    intent.putExtra("outputX",340);
                    intent.putExtra("outputY",340);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    Toast.makeText(SelectIconActivity.this, " 剪裁图片", Toast.LENGTH_SHORT).show();
                    
                    // The media scanner broadcast makes the new DCIM file visible to other apps.
                    Intent intentBc = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    intentBc.setData(imageUri);
                    sendBroadcast(intentBc);
                    startActivityForResult(intent, CROP_PHOTO);
                }
                break;
            case PHOTO_ALBUM:
                if(resultCode == RESULT_OK)
                {
                    // The album returns its chosen picture as the "url" extra.
                    customImageUrl = data.getStringExtra("url");
                    writeCustomImageUrl(customImageUrl);
                    bCustomSelected = true;
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case CROP_PHOTO:
                if(resultCode == RESULT_OK)
                {
                    Toast.makeText(SelectIconActivity.this,imageUri.toString(), Toast.LENGTH_SHORT).show();
                    // The cropped file's Uri string becomes the custom url, stored for the current
                    // baby.
                    customImageUrl = imageUri.toString();
                    writeCustomImageUrl(customImageUrl);
                    bCustomSelected = true;
                    mAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Upserts the row whose current_num matches the current baby address. If any row matches, its
     * image_uri is updated and image_selected is set to 1; otherwise a new row is inserted. A
     * failed query leaves cnt at 0, so it inserts.
     */
    private void writeCustomImageUrl(String imageUrl) {
        Cursor cursor = null;
        int cnt = 0;
        final Uri uri = LocationDB.ImageUriColumns.BABY_IMAGE_URI;
        String currentAddress = Utils.getCurrentBabyAddr(this, "");
        final String select = "current_num" + "=?";
        final String[] selectArgs = new String[] { currentAddress };

        Log.v("Baby","writeCustomImageUrl start");
        try {
            cursor = getContentResolver().query(uri, null, select, selectArgs,
                                                null);

            // A null cursor counts as zero rows.
            cnt = (cursor != null ? cursor.getCount() : 0);
        }catch(Exception e) {
            Log.v("Baby","Exception");
        } finally {
            if((cursor != null)) cursor.close();
        }

        if(cnt != 0) {
            final ContentValues values = new ContentValues();
            values.put("image_uri",imageUrl);
            values.put("image_selected",1);
            getContentResolver().update(uri, values, select, selectArgs);
            Log.v("Baby","writeCustomImageUrl update");
        }
        else {
            final ContentValues values = new ContentValues();
            values.put("image_uri",imageUrl);
            values.put("current_num",currentAddress);
            values.put("image_selected",1);
            getContentResolver().insert(uri,values);
            Log.v("Baby","writeCustomImageUrl insert");
        }
    }

    /**
     * Sets image_selected to 1 or 0 for the current baby, but only updates an existing row. With
     * no row for that address, nothing is written.
     */
    private void writeCustomSelected(boolean selected) {
        Cursor cursor = null;
        int cnt = 0;
        int value = (selected ? 1 : 0);
        final Uri uri = LocationDB.ImageUriColumns.BABY_IMAGE_URI;
        String currentAddress = Utils.getCurrentBabyAddr(this, "");
        final String select = "current_num" + "=?";
        final String[] selectArgs = new String[] { currentAddress };
        try {
            cursor = getContentResolver().query(uri, null, select, selectArgs,
                                                null);

            cnt = (cursor != null ? cursor.getCount() : 0);
        }catch(Exception e) {
            Log.v("Baby","Exception");
        } finally {
            if((cursor != null)) cursor.close();
        }

        if(cnt != 0) {
            final ContentValues values = new ContentValues();
            values.put("image_selected",value);
            getContentResolver().update(uri, values, select, selectArgs);
        }
    }
    /**
     * Skips bitmaps that are null or already recycled. The list itself is not cleared.
     */
    public void recycleBitmap() {
        for(Bitmap bmp: bitmapList) {
            if(bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }
}
