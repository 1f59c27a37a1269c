/*
 * Lets the user lay one ghost sticker and one description strip over a photo taken from the "path"
 * intent extra. It then renders the edit frame to a bitmap, saves it to the gallery and uploads it
 * with location fields as an "imageInfo" object. onCreate runs initLocation, initData and
 * initViews in that order, because the adapter and the grid click handler read the data list,
 * descImgResIds and the screen sizes that initData fills. The first grid pick builds the sticker
 * and strip views through getGhostView and getDescriptionView, and later picks only swap their
 * images through the shared imgCurrentGhost and imgCurrentDesc fields. Each of those builders
 * registers a TakePicListener that the complete button runs before capture.
 */
package com.midevo.wtghost.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.Utils;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.midevo.wtghost.common.widget.MyToast;
import com.midevo.wtghost.widget.BlurringView;
import com.easyandroidanimations.library.SlideInAnimation;
import com.easyandroidanimations.library.SlideOutAnimation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EditActivity extends Activity {

    private BlurringView blurringViewSaveSuccess;
    private FrameLayout flGv;
    /**
     * Image URI handed to ImageLoader; onCreate replaces the empty default with the intent extra,
     * which is null if the extra is absent.
     */
    private String path = "";
    private ImageView imgMenu;
    private BlurringView blurView;
    private GridView gvGhosts;
    /**
     * Grid items, each a map with an int "resId" key for the sticker drawable and a String
     * "description" key; entry i lines up with descImgResIds[i].
     */
    private List<Map<String, Object>> data;
    private boolean isShowTopBar = true;
    private RelativeLayout rlTopBar;
    private ImageView imgReturn;
    private TextView tvComplete;
    private FrameLayout flEdit;
    private int screenW = 0;
    private int screenH = 0;
    private ImageView imgContent;
    private int descriptionViewH = 0;
    /**
     * Image view of the sticker now on the canvas, or null when there is none; the grid handler
     * uses null to choose between adding a sticker view and swapping its drawable.
     */
    private ImageView imgCurrentGhost;
    /**
     * Hides the sticker's handles before capture; getGhostView replaces it each time it builds a
     * sticker.
     */
    private TakePicListener takePicListener;
    private ImageView imgCurrentDesc = null;
    /**
     * Root of the description strip on the canvas, or null; its delete button clears this so the
     * next grid pick builds a new strip.
     */
    private View flDescription;
    private int[] descImgResIds;
    /**
     * Starts true because the grid slides in as soon as the photo finishes loading.
     */
    private boolean isShowGv = true;
    private FrameLayout flSaveSuccess;
    private ImageView imgSaveIcon;
    private TakePicListener descTakePicListener;

    /**
     * Location values copied into the uploaded imageInfo object on save.
     */
    private String address = "";
    private String country = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String streetNumber = "";
    /**
     * Written to imageInfo both as strings and as an AVGeoPoint.
     */
    private double longitude;
    private double latitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        path = getIntent().getStringExtra("path");
        initLocation();
        initData();
        initViews();
    }

    /**
     * Builds one grid item per entry of rsIds, paired with descriptions[i]. descriptions needs at
     * least as many entries as rsIds, or descriptions[i] throws. It then caches the display size
     * used to place the sticker and the strip.
     */
    private void initData() {
        data = new ArrayList<Map<String, Object>>();
        int[] rsIds = new int[0];
        // The description strip image of each ghost, parallel to rsIds.
        descImgResIds = new int[0];
        String[] descriptions = new String[]{"厕鬼", "点赞鬼", "痘妖",
                "肘击老太太", "宵夜鬼", "拖延鬼",
        };
        for (int i = 0; i < rsIds.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("resId", rsIds[i]);
            item.put("description", descriptions[i]);
            data.add(item);
        }
        Display display = getWindowManager().getDefaultDisplay();
        screenW = display.getWidth();
        screenH = display.getHeight();
        // scale the 710x286 description area to the screen width
        descriptionViewH = screenW * 286 / 710;
    }

    private void initLocation() {
    }

    /**
     * Binds the views, starts the photo load and wires every click and touch handler; the handlers
     * read the fields that initData set.
     */
    private void initViews() {
        blurringViewSaveSuccess = (BlurringView) findViewById(R.id.blurringView_save_success);
        flGv = (FrameLayout) findViewById(R.id.fl_gv);
        blurView = (BlurringView) findViewById(R.id.blurringView);
        rlTopBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        imgMenu = (ImageView) findViewById(R.id.img_edit_menu);
        gvGhosts = (GridView) findViewById(R.id.gv_ghosts);
        imgReturn = (ImageView) findViewById(R.id.img_return);
        tvComplete = (TextView) findViewById(R.id.tv_complete);
        flEdit = (FrameLayout) findViewById(R.id.fl_edit);
        imgContent = (ImageView) findViewById(R.id.img_content);
        flSaveSuccess = (FrameLayout) findViewById(R.id.fl_save_success);
        imgSaveIcon = (ImageView) findViewById(R.id.img_save_icon);
        Handler h = new Handler();
        // The load is posted to the main thread's queue, so it starts only after onCreate and the
        // rest of initViews have returned.
        h.post(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance().displayImage(path, imgContent, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // Once the photo is on screen, the blur overlay is pointed at it and the
                        // grid slides in, which matches the initial true of isShowGv.
                        blurView.setBlurRadius(1);
                        blurView.setOverlayColor(20);
                        blurView.setBlurredView(imgContent);
                        blurView.setVisibility(View.VISIBLE);
                        new SlideInAnimation(flGv).setDirection(3).animate();
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
        });

        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the grid also hides the blur; showing it points the blur at the photo
                // again before sliding the grid in.
                if (isShowGv) {
                    blurView.setVisibility(View.INVISIBLE);
                    new SlideOutAnimation(flGv).setDirection(3).animate();
                } else {
                    blurView.setBlurredView(imgContent);
                    blurView.setVisibility(View.VISIBLE);
                    new SlideInAnimation(flGv).setDirection(3).animate();
                }
                isShowGv = !isShowGv;


            }
        });

        imgContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap on the photo slides the top bar out or back in.
                if (isShowTopBar) {
                    new SlideOutAnimation(rlTopBar).setDirection(3).animate();
                } else {
                    new SlideInAnimation(rlTopBar).setDirection(3).animate();
                }
                isShowTopBar = isShowTopBar ? false : true;

            }
        });

        // The save-success icon and the back arrow both just close the activity.
        imgSaveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        imgReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        gvGhosts.setAdapter(new GVAdapter(data));
        // The handler reads data and descImgResIds by position directly, since the adapter's
        // getItem returns null.
        gvGhosts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // The first pick adds a 400x400 sticker at margins (200, 300); later picks keep
                // its position, size and rotation and change only the drawable.
                if (imgCurrentGhost == null) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(400,
                            400);
                    params.leftMargin = 200;
                    params.topMargin = 300;
                    // getGhostView sets imgCurrentGhost, so the next pick takes the else branch.
                    flEdit.addView(getGhostView((int) data.get(position).get(
                            "resId")), params);
                } else {

                    imgCurrentGhost.setImageResource((int) data.get(position).get(
                            "resId"));
                }

                if (flDescription == null) {
                    // descImgResIds needs an entry for every grid position. getDescriptionView
                    // sets flDescription and imgCurrentDesc itself.
                    flDescription = getDescriptionView(descImgResIds[position]);
                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(screenW,
                            descriptionViewH, Gravity.TOP);
                    // These params replace those set in getDescriptionView and put the strip 200
                    // pixels above the bottom edge: with screenH 1920 and a height of 435,
                    // topMargin is 1920 - 435 - 200 = 1285.
                    p.topMargin = screenH - descriptionViewH - 200;
                    flEdit.addView(flDescription, p);
                } else {
                    imgCurrentDesc.setImageResource(descImgResIds[position]);
                }

                // Picking an item also closes the grid, so the next menu tap shows it again.
                blurView.setVisibility(View.INVISIBLE);
                new SlideOutAnimation(flGv).setDirection(3).animate();
                isShowGv = false;
            }
        });

        // The handles are hidden first so they are not in the capture, and the upload starts only
        // after the local save has succeeded.
        tvComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each listener is null until its view has been built once.
                if (takePicListener != null) {
                    takePicListener.done();
                }
                if (descTakePicListener != null) {
                    descTakePicListener.done();
                }
                flEdit.setDrawingCacheEnabled(true);
                // Renders flEdit with all its child views into one bitmap.
                Bitmap b = flEdit.getDrawingCache();
                String fileName = null;
                try {
                    fileName = Utils.saveImageToGallery(EditActivity.this, b);
                    // The first seven characters of the returned string are dropped, and the rest
                    // is used as the absolute local path for the AVFile.
                    fileName = fileName.substring(7, fileName.length());
                    // Prepares the darkened blur behind the success overlay shown below.
                    blurringViewSaveSuccess.setBlurRadius(1);
                    blurringViewSaveSuccess.setOverlayColor(Color.argb(70, 0, 0, 0));
                    blurringViewSaveSuccess.setBlurredView(imgContent);


                    //  先存在AVObject
                    AVObject imageInfo = new AVObject("imageInfo");
                    // 存user
                    imageInfo.put("user", AVUser.getCurrentUser());
                    // A random UUID names the uploaded file so repeated saves get distinct names;
                    // the bytes come from the file just saved.
                    AVFile file = AVFile.withAbsoluteLocalPath(UUID.randomUUID().toString() + ".png", fileName);
                    imageInfo.put("image", file);
                    imageInfo.put("user", AVUser.getCurrentUser());
                    // 存经纬度
                    imageInfo.put("latitude", latitude + "");
                    imageInfo.put("longitude", longitude + "");
                    imageInfo.put("location", new AVGeoPoint(latitude, longitude));
                    // 存其他各种定位信息 地址
                    imageInfo.put("address", address);
                    imageInfo.put("country", country);
                    imageInfo.put("province", province);
                    imageInfo.put("city", city);
                    imageInfo.put("district", district);
                    imageInfo.put("street", street);
                    imageInfo.put("streetNumber", streetNumber);
                    imageInfo.put("description", "");

                    // The user's imageInfoCount is incremented in this callback, so it only
                    // changes after the save succeeds, and it never blocks the UI thread.
                    imageInfo.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                AVUser user = AVUser.getCurrentUser();
                                user.increment("imageInfoCount", 1);
                                user.saveInBackground();
                            }
                        }
                    });
                    // The success overlay appears right after the upload is started, without
                    // waiting for its callback.
                    flSaveSuccess.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Reached when saveImageToGallery throws; in that case nothing is uploaded and
                    // the overlay stays hidden.
                    MyToast.showToast(EditActivity.this, "照片保存失败", 0, Toast.LENGTH_LONG);
                }


            }
        });


    }

    private View getDescriptionEditView(int imgResId) {
        return LayoutInflater.from(this).inflate(R.layout.ll_desc, null);
    }

    /**
     * Builds the description strip. It sets the strip's image, records the strip in imgCurrentDesc
     * and flDescription, lets it be dragged vertically, wires its delete button and registers
     * descTakePicListener to hide that button before capture.
     */
    private View getDescriptionView(int imgResId) {
        View view = LayoutInflater.from(this).inflate(R.layout.fl_img_description, null);
        ImageView imgDel = (ImageView) view.findViewById(R.id.img_description_del);
        ImageView imgDescription = (ImageView) view.findViewById(R.id.img_description_img);
        imgDescription.setImageResource(imgResId);
        imgCurrentDesc = imgDescription;

        imgDescription.setOnTouchListener(new View.OnTouchListener() {
            private float mx;
            private float my;
            private float dx = 0;
            private float dy = 0;
            private long startTime = 0;
            private FrameLayout.LayoutParams params;

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (params == null) {
                            // Fetched on the first touch, after addView has installed the grid
                            // handler's params, then mutated and reused for every move.
                            params = (FrameLayout.LayoutParams) view
                                    .getLayoutParams();
                        }

                        // Raw screen coordinates are used because the strip moves under the
                        // finger, which would shift view-relative positions.
                        dx = event.getRawX();
                        dy = event.getRawY();
                        // Returning true on DOWN claims the gesture so that the MOVE and UP events
                        // keep coming here.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        mx = event.getRawX();
                        my = event.getRawY();
                        float lx = mx - dx;
                        float ly = my - dy;
                        // Only the vertical delta is applied, so the strip stays full width. A
                        // finger moving from rawY 800 to 760 lowers topMargin by 40, and the
                        // compound += truncates each step to an int.
                        params.gravity = Gravity.TOP;
                        params.topMargin += ly;
                        view.setLayoutParams(params);
                        // Resetting the anchor makes each move apply only the distance since the
                        // last event.
                        dx = event.getRawX();
                        dy = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - startTime < 1000) {

                        } else {

                        }
                        startTime = System.currentTimeMillis();
                        break;
                }
                return false;
            }
        });

        imgDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both fields makes the next grid pick create a fresh strip.
                flEdit.removeView(view);
                flDescription = null;
                imgCurrentDesc = null;
            }
        });


        // Replaces any earlier listener, so at capture only the latest strip's delete button is
        // hidden.
        this.descTakePicListener = new TakePicListener() {
            @Override
            public void done() {
                imgDel.setVisibility(View.INVISIBLE);
            }
        };


        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = screenH - descriptionViewH;
        // Provisional params; the grid handler's addView call passes its own params, which replace
        // these.
        view.setLayoutParams(p);
        this.flDescription = view;
        return view;
    }

    /**
     * Builds the sticker: an image inside a bounding frame, with scale, flip and delete handles.
     * Dragging the image moves the frame, dragging the scale handle resizes or rotates, and a
     * quick second tap shows the handles.
     */
    private View getGhostView(int imgResId) {
        View view = LayoutInflater.from(this).inflate(R.layout.fl_img, null);
        ImageView imgScale = (ImageView) view.findViewById(R.id.img_scale);
        ImageView img = (ImageView) view.findViewById(R.id.img_img);
        ImageView imgReverse = (ImageView) view.findViewById(R.id.img_reverse);
        final ImageView imgDel = (ImageView) view.findViewById(R.id.img_del);
        final LinearLayout llBoundLine = (LinearLayout) view.findViewById(R.id.ll_bound_line);
        img.setImageResource(imgResId);
        imgCurrentGhost = img;

        // Clears the frame background and hides all three handles so the capture holds only the
        // sticker image.
        this.takePicListener = new TakePicListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void done() {
                llBoundLine.setBackground(null);

                imgScale.setVisibility(View.INVISIBLE);
                imgReverse.setVisibility(View.INVISIBLE);
                imgDel.setVisibility(View.INVISIBLE);

            }
        };

        imgDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing imgCurrentGhost makes the next grid pick add a new sticker view.
                imgCurrentGhost = null;
                flEdit.removeView(view);
            }
        });

        imgReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works on the drawable currently shown, so each tap acts on the result of the
                // previous one.
                Bitmap b = Utils.drawable2Bitmap(img.getDrawable());
                img.setImageBitmap(Utils.reverseBitmap(b, 0));

            }
        });


        imgScale.setOnTouchListener(new View.OnTouchListener() {
            private int lastTop;
            private int lastLeft;
            private float mx;
            private float my;
            private float dx = 0;
            private float dy = 0;
            private FrameLayout.LayoutParams params;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (params == null) {
                            // Cached on the first touch and then mutated for every later resize.
                            params = (FrameLayout.LayoutParams) view
                                    .getLayoutParams();
                        }
                        lastLeft = params.leftMargin;
                        lastTop = params.topMargin;
                        dx = event.getRawX();
                        dy = event.getRawY();
                        // Only DOWN returns true, which keeps the rest of the gesture coming to
                        // this handle.
                        result = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mx = event.getRawX();
                        my = event.getRawY();
                        float lx = mx - dx;
                        float ly = my - dy;
                        // horizontal drag resizes, vertical drag rotates
                        if (Math.abs(lx) > Math.abs(ly)) {
                            // Width and height both grow by the horizontal delta, so a square
                            // frame stays square: dragging right by 30 pixels turns 400x400 into
                            // 430x430.
                            params.width += lx;
                            params.height += lx;
                            view.setLayoutParams(params);
                        } else {
                            // Only the image rotates, not the frame: dragging down 15 pixels adds
                            // 15 degrees clockwise.
                            img.setRotation(img.getRotation() + (ly % 360));
                        }
                        dx = event.getRawX();
                        dy = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return result;
            }
        });

        img.setOnTouchListener(new View.OnTouchListener() {
            private float mx;
            private float my;
            private float dx = 0;
            private float dy = 0;
            private long startTime = 0;
            private FrameLayout.LayoutParams params;

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (params == null) {
                            params = (FrameLayout.LayoutParams) view
                                    .getLayoutParams();
                        }

                        dx = event.getRawX();
                        dy = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        mx = event.getRawX();
                        my = event.getRawY();
                        float lx = mx - dx;
                        float ly = my - dy;
                        // Both margins follow the finger, so the whole frame moves with the drag.
                        params.leftMargin += lx;
                        params.topMargin += ly;
                        view.setLayoutParams(params);
                        dx = event.getRawX();
                        dy = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // a second tap within a second shows the edit controls
                        if (System.currentTimeMillis() - startTime < 1000) {
                            llBoundLine
                                    .setBackgroundResource(R.drawable.bg_img);
                            imgScale.setVisibility(View.VISIBLE);
                            imgReverse.setVisibility(View.VISIBLE);
                            imgDel.setVisibility(View.VISIBLE);
                        } else {
                            llBoundLine.setBackground(null);

                            imgScale.setVisibility(View.INVISIBLE);
                            imgReverse.setVisibility(View.INVISIBLE);
                            imgDel.setVisibility(View.INVISIBLE);
                        }
                        // The time is recorded on every UP, drag endings included, so each release
                        // is compared with the previous one. The first tap hides the handles
                        // because startTime starts at 0. Taps 0.5 s apart show them, and a tap 2 s
                        // later hides them.
                        startTime = System.currentTimeMillis();
                        break;
                }
                return false;
            }
        });

        return view;
    }


    /**
     * Minimal adapter over the data list; because it keeps no DataSetObserver, the grid shows data
     * as it was when the adapter was set.
     */
    private class GVAdapter implements ListAdapter {

        private List<Map<String, Object>> data;

        private GVAdapter(List<Map<String, Object>> data) {
            this.data = data;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A row is inflated only when there is no view to reuse, and ViewHolder.get looks up
            // its image and text views on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(EditActivity.this).inflate(R.layout.ll_grid_view_item, null);
            }
            ImageView img = ViewHolder.get(convertView, R.id.img_gv_item_img);
            TextView tvDescription = ViewHolder.get(convertView, R.id.tv_gv_item_description);
            Map m = data.get(i);
            img.setImageResource((int) m.get("resId"));
            tvDescription.setText(m.get("description").toString());
            return convertView;
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }


    /**
     * Run just before capture to remove editing decorations from a view.
     */
    private interface TakePicListener {
        public void done();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Umeng analytics calls are paired with the activity's resume and pause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
