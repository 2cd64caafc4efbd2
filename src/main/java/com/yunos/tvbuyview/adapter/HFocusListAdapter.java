/*
 * Supplies goods cards for an InnerFocusHListView, where each card can hold focusable child views.
 * getView picks one of three card layouts from the GoodItem type: "ztc", "gameTiger", or any other
 * type treated as a normal item. Button clicks go to InnerDirectAction. setImageUrl first loads a
 * 320x320 variant of the picture and falls back to a 480x480 variant, and it uses the ImageView
 * tag to ignore results meant for a view that has since been recycled. The owner calls
 * selectedShopItemView when a card gains or loses focus; it chooses the child view that should get
 * focus first and posts a request to move focus into the card. After destroyView the adapter holds
 * no data and must no longer be used.
 */
package com.yunos.tvbuyview.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.yunos.tv.app.widget.AbsBaseListView;
import com.cydara.tv.R;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.model.GoodItem;
import com.yunos.tvbuyview.util.ImageLoaderManager;
import com.yunos.tvbuyview.util.UTDetailAnalyUtil;
import com.yunos.tvbuyview.widget.HItemFocusLayout;
import com.yunos.tvbuyview.widget.InnerFocusHListView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 宝贝list列表adpater. 卡片效果实现
 */
public class HFocusListAdapter extends BaseAdapter{

    public static final String TAG = HFocusListAdapter.class.getName();
    private List<GoodItem> goodLists;
    /**
     * Weak reference to the context; if the constructor gets a null context, this field and the
     * action, inflater, list view and image loader all stay null.
     */
    private WeakReference<Context> mContext;
    private ImageLoaderManager mImageLoaderManager;
    private LayoutInflater mInflater;
    private InnerDirectAction mAction;
    /**
     * Formats prices with a yen sign and at most two decimals, without grouping: 12.5 becomes
     * "¥12.5" and 3.456 becomes "¥3.46".
     */
    private DecimalFormat mFormat = new DecimalFormat("¥#.##");
    /**
     * Handler for the thread that built the adapter, used to run the focus move only after the
     * current focus callback has returned.
     */
    private Handler mHandler = new Handler();
    private InnerFocusHListView mInnerFocusHListView;

    public HFocusListAdapter(Context context, InnerDirectAction action, InnerFocusHListView view) {
        goodLists = new ArrayList<>();
        if (null != context) {
            mAction = action;
            mInnerFocusHListView = view;
            mContext = new WeakReference<Context>(context);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mImageLoaderManager = ImageLoaderManager.getImageLoaderManager(mContext.get());
        }
    }

    @Override
    public int getCount() {
        return goodLists.isEmpty() ? 0 : goodLists.size();
    }

    /**
     * A null argument is ignored and the old data is kept. Otherwise the items are copied into the
     * adapter's own list, and the view only updates after the caller calls notifyDataSetChanged.
     */
    public void setData(List<GoodItem> goods){
        if (null != goods) {
            goodLists.clear();
            goodLists.addAll(goods);
        }
    }

    @Override
    public GoodItem getItem(int position) {
        GoodItem gd = null;
        synchronized (goodLists) {
            // Positions outside the list return null instead of throwing.
            if (position >= 0 && position < getCount()) {
                gd = goodLists.get(position);
            }
        }
        return gd;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new view gets a new holder, which is filled and attached as the tag below; a recycled
        // view reuses the holder stored in its tag.
        if (convertView == null){
            holder = new ViewHolder();
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.item_horizontal_list, parent, false);
            holder.tvtaoShopLayout = (LinearLayout) convertView.findViewById(R.id.tvtao_shop_layout);
            holder.tvtaoGameLayout = (LinearLayout) convertView.findViewById(R.id.tvtao_game_layout);
            holder.ivGame = (ImageView) convertView.findViewById(R.id.iv_final_game);
            holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_final_iv);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_final_price);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_final_title);
            holder.tvAddBag = (TextView) convertView.findViewById(R.id.tv_addbag);
            holder.tvDetails = (TextView) convertView.findViewById(R.id.tv_details);
            holder.tvGuessLike = (TextView) convertView.findViewById(R.id.tv_guess_like);
            convertView.setTag(holder);
        }

        final GoodItem tvBuyGoodDetail = getItem(position);
        // A position with no item returns the view without binding anything.
        if (tvBuyGoodDetail == null) {
            return convertView;
        }
        String picUrl = tvBuyGoodDetail.getPicUrl();
        // "ztc" cards show the shop layout with the guess-like label and no add-to-bag button, and
        // their price comes from the sale price.
        if ("ztc".equals(tvBuyGoodDetail.getType())) {
            // The thumbnail URL is the picture URL plus a size suffix: "a.jpg" becomes
            // "a.jpg_320x320.jpg_.webp".
            String smallUrl = picUrl + "_320x320.jpg_.webp";
            setImageUrl(holder.ivImage, picUrl, smallUrl);
            if (!TextUtils.isEmpty(tvBuyGoodDetail.getSaleprice())) {
                holder.tvPrice.setText(normalString(tvBuyGoodDetail.getSaleprice()));
            }
            holder.tvtaoShopLayout.setVisibility(View.VISIBLE);
            holder.tvtaoGameLayout.setVisibility(View.GONE);
            // Only game cards make the game image focusable, so the focus search inside other
            // cards skips it.
            holder.ivGame.setFocusable(false);
            holder.tvAddBag.setVisibility(View.GONE);
            holder.tvGuessLike.setVisibility(View.VISIBLE);
        } else if ("gameTiger".equals(tvBuyGoodDetail.getType())) {//老虎游戏入口
            // Game cards request the plain picture URL first; if that fails, the 480x480 fallback
            // is still tried.
            setImageUrl(holder.ivGame, picUrl, picUrl);
            holder.tvtaoShopLayout.setVisibility(View.GONE);
            holder.tvtaoGameLayout.setVisibility(View.VISIBLE);//加载游戏
            holder.ivGame.setFocusable(true);//是游戏可以获取焦点
            holder.tvGuessLike.setVisibility(View.GONE);
            // The click throws a RuntimeException unless the action provides a game
            // implementation. Otherwise it records the entrance click and opens the game for this
            // item's id.
            holder.ivGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//游戏点击进游戏
                    if (mAction.getZalriRiaGameImp() == null){
                        throw new RuntimeException(" ZalriRiaGameImp is null");
                    }
                    UTDetailAnalyUtil.utListGameEntranceClikc();
                    mAction.showTvGame(tvBuyGoodDetail.getgId());
                }
            });
        } else {//正常的宝贝
            String smallUrl = picUrl + "_320x320.jpg_.webp";
            setImageUrl(holder.ivImage, picUrl, smallUrl);
            // Normal items take their price from the discount field and show the add-to-bag button
            // instead of the guess-like label.
            if (tvBuyGoodDetail.getDiscount() != null) {
                holder.tvPrice.setText(normalString(tvBuyGoodDetail.getDiscount()));
            }
            holder.tvtaoGameLayout.setVisibility(View.GONE);
            holder.tvtaoShopLayout.setVisibility(View.VISIBLE);
            holder.ivGame.setFocusable(false);
            holder.tvAddBag.setVisibility(View.VISIBLE);
            holder.tvGuessLike.setVisibility(View.GONE);
        }

        if (holder.tvTitle != null){
            holder.tvTitle.setText(tvBuyGoodDetail.getTitle());
        }
        // Read straight from the list; getItem has already returned non-null for this position, so
        // the index is in range.
        final GoodItem goodItem = goodLists.get(position);
        holder.tvAddBag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction.businessOneKeyAddBag(goodItem);
            }
        });
        holder.tvDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembers which card opened the details page, so that when this card regains
                // focus selectedShopItemView puts focus back on the details button.
                mAction.setIntoDetailFromListPosition(position);
                mAction.showGoodDetail(goodItem);
            }
        });
        // Every bind resets the layout params so the card fills its slot in the list.
        convertView.setLayoutParams(new AbsBaseListView.LayoutParams(AbsBaseListView.LayoutParams.MATCH_PARENT, AbsBaseListView.LayoutParams.MATCH_PARENT));
        return convertView;
    }

    static class ViewHolder {
        public LinearLayout tvtaoShopLayout;
        public LinearLayout tvtaoGameLayout;
        public ImageView ivGame;
        public ImageView ivImage;
        public TextView tvPrice;
        public TextView tvTitle;
        public TextView tvAddBag;
        public TextView tvDetails;
        public TextView tvGuessLike;
    }

    /***
     * 加载图片，失败时改用480x480的图片
     * @param img imageview 容器
     * @param picUrl 原图的url
     * @param url 首先加载的url
     */
    private void setImageUrl(final ImageView img,final String picUrl,final String url) {
        // Shows the placeholder right away. The tag records which URL this view now expects, so a
        // callback from a request made before the view was recycled sees a different tag and does
        // nothing.
        img.setImageResource(R.drawable.tvtao_icon_list_item_pic);
        img.setTag(url);
        // With no URL or no image loader, the placeholder stays.
        if (TextUtils.isEmpty(url) || mImageLoaderManager == null) {
            return;
        }
        mImageLoaderManager.loadImage(url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Only falls back if the view still expects this URL.
                if (!url.equals(img.getTag())) {
                    return;
                }
                // Fallback request: "a.jpg" becomes "a.jpg_480x480.jpg_.webp". If this one also
                // fails, the placeholder stays.
                mImageLoaderManager.loadImage(picUrl+"_480x480.jpg_.webp", img, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The tag still holds the first URL, so that URL is the one compared here.
                        if (null != loadedImage && !loadedImage.isRecycled() && url.equals(img.getTag())) {
                            img.setImageBitmap(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (null != loadedImage && !loadedImage.isRecycled() && url.equals(img.getTag())) {
                    img.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Takes the part before the first "-" of a price range, parses it as a float and formats it.
     * For example, "19.90-29.90" gives "¥19.9". The text before the decimal point includes the yen
     * sign, so anything over 6 characters means 6 or more digits. 123456 gives "¥123456" (7
     * characters) and is replaced with "无价之宝", while 12345 gives "¥12345" and is kept. Text that
     * cannot be parsed gives an empty string. Callers only pass non-null prices.
     */
    public String normalString(String price){
        String p;
        try {
        String[] m = price.split("-");
        p=m[0].toString();
        p=mFormat.format(Float.valueOf(p));
        int qw=p.indexOf(".");
        String integerPart = qw != -1 ? p.substring(0, qw) : p;
            if (integerPart.length()>6) {
                p = "无价之宝";
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            p = "";
        }
        return p;
    }

    /***
     * 当前View获取焦点，为当前选中true
     * @param position 当前位置
     * @param hasFocus 是否有焦点
     * @param v view
     */
    public void selectedShopItemView(int position, boolean hasFocus, View v) {
        // Only cards built as HItemFocusLayout are handled; any other view is ignored.
        if (v != null && v instanceof HItemFocusLayout) {
            HItemFocusLayout parent = (HItemFocusLayout) v;
            TextView title = (TextView) parent.findViewById(R.id.tv_final_title);
            if (hasFocus) {
                if (mContext.get() != null) {
                    title.setTextColor(mContext.get().getResources().getColor(R.color.text_color_white));
                }
                GoodItem tvBuyGoodDetail = getItem(position);
                // Picks the card's first focus target from its type: the details button for "ztc",
                // the game image for "gameTiger", and the add-to-bag button for normal items.
                if ("ztc".equals(tvBuyGoodDetail.getType())) {//焦点给详情
                    parent.setFirstFocusView(parent.findViewById(R.id.tv_details));
                } else if ("gameTiger".equals(tvBuyGoodDetail.getType())) {//游戏焦点
                    parent.setFirstFocusView(parent.findViewById(R.id.iv_final_game));
                } else {//正常的宝贝
                    // Coming back from this card's details page puts focus on the details button
                    // once. Resetting to -1 means later focus visits go back to add-to-bag.
                    if (mAction.getIntoDetailFromListPosition() == position) {
                        //从这个宝贝的详情页返回时，焦点回到详情按钮
                        parent.setFirstFocusView(parent.findViewById(R.id.tv_details));
                        mAction.setIntoDetailFromListPosition(-1);
                    } else {
                        parent.setFirstFocusView(parent.findViewById(R.id.tv_addbag));
                    }
                }
                // Posted so it runs after the current focus change finishes. It clears the list's
                // inner focus state and then moves focus into the card as if DPAD_DOWN had been
                // pressed.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mInnerFocusHListView.clearInnerFocusState();
                        mInnerFocusHListView.manualFindFocusInner(KeyEvent.KEYCODE_DPAD_DOWN);
                    }
                });
            } else {
                if (mContext.get() != null) {
                    title.setTextColor(mContext.get().getResources().getColor(R.color.text_color_normal));
                }
            }
        }
    }

    /***
     * 页面回退，解绑数据
     */
    public void destroyView() {

        // Drops the formatter, the data list and the context. After this call getCount and getView
        // would hit null fields, so the adapter has to be detached from its list first.
        if (mFormat != null) {
            mFormat = null;
        }
        if (goodLists != null) {
            goodLists.clear();
            goodLists = null;
        }

        if (mContext != null){
            mContext = null;
        }
    }
}
