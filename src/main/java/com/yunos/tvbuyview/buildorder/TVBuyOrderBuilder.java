/*
 * Turns the buy engine's output components into display state for a TV order screen, and groups
 * each item's components for the engine. The constructor registers a split-join rule for the item
 * tag. That rule merges an item's pieces into one synthetic component placed before its item info.
 * fillGoodsInfoComponents must run after the engine has produced output: it resets the per-pass
 * fields, walks the output once, and fills mGoodsDisplayInfo, the address component, the validity
 * flags and the two toggles. setTotalPromotion and getComponentSelectedAddress only see the
 * components that an earlier pass captured.
 */
package com.yunos.tvbuyview.buildorder;

import android.text.TextUtils;

import com.taobao.wireless.trade.mbuy.sdk.co.Component;
import com.taobao.wireless.trade.mbuy.sdk.co.ComponentStatus;
import com.taobao.wireless.trade.mbuy.sdk.co.ComponentTag;
import com.taobao.wireless.trade.mbuy.sdk.co.ComponentType;
import com.taobao.wireless.trade.mbuy.sdk.co.basic.LabelComponent;
import com.taobao.wireless.trade.mbuy.sdk.co.basic.SelectComponent;
import com.taobao.wireless.trade.mbuy.sdk.co.basic.ToggleComponent;
import com.taobao.wireless.trade.mbuy.sdk.co.biz.AddressComponent;
import com.taobao.wireless.trade.mbuy.sdk.co.biz.DeliveryMethodComponent;
import com.taobao.wireless.trade.mbuy.sdk.co.biz.ItemComponent;
import com.taobao.wireless.trade.mbuy.sdk.co.biz.ItemInfoComponent;
import com.taobao.wireless.trade.mbuy.sdk.co.biz.ItemPayComponent;
import com.taobao.wireless.trade.mbuy.sdk.co.biz.QuantityComponent;
import com.taobao.wireless.trade.mbuy.sdk.co.biz.RealPayComponent;
import com.taobao.wireless.trade.mbuy.sdk.co.biz.SubmitOrderComponent;
import com.taobao.wireless.trade.mbuy.sdk.co.biz.TaxInfoComponent;
import com.taobao.wireless.trade.mbuy.sdk.engine.BuyEngine;
import com.taobao.wireless.trade.mbuy.sdk.engine.SplitJoinRule;
import com.yunos.tvbuyview.buildorder.component.GoodsSyntheticComponent;
import com.yunos.tvbuyview.util.TvBuyLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TVBuyOrderBuilder {

    private static final String TAG = "TVBuyOrderBuilder";
    /**
     * Set once by the constructor; it is both where the item rule is registered and where each
     * fill pass reads its context output.
     */
    private BuyEngine mBuyEngine;
    /**
     * Holds the address component from the latest pass that saw an address tag; a pass without one
     * leaves it as it was, and getComponentSelectedAddress reads it.
     */
    public AddressComponent mAddressComponent;
    private BuildorderSplitJoinRule mBuildorderSplitJoinRule;
    /**
     * Points toggle kept from the first pass that reports it; later passes do not replace it, so
     * setTotalPromotion acts on that first instance.
     */
    private ToggleComponent mTmall_pointComponent = null;
    /**
     * Coupon card toggle, kept like the points toggle from the first pass that reports it.
     */
    private ToggleComponent Card_Component = null;
    public TVBuyGoodsDisplayInfo mGoodsDisplayInfo;
    /**
     * Item info components gathered by fill passes in output order; the display title is always
     * taken from the first element.
     */
    public List<ItemInfoComponent> itemInfoComponent = new ArrayList<ItemInfoComponent>();
    public boolean onlyOneItem;
    /**
     * Set true at the start of each fill pass and cleared only when that pass throws.
     */
    public boolean mVaildOrder;
    public boolean prePay = false;
    /**
     * Reset to false on each pass and then set from each item component, so the last item seen
     * decides it; it stays false when the output has no item.
     */
    public boolean mHaveValidGoods;
    /**
     * Changed only when a pass meets a submit-order component; a pass without one keeps the
     * earlier value.
     */
    public boolean submitOrderOk;
    public boolean isHasShopPromotion;
    /**
     * Becomes true once setTotalPromotion runs and is not reset anywhere in this class.
     */
    public boolean is_setPromotion = false;

    /**
     * The rule object is created before registerSplitJoinRule runs so the engine receives a
     * non-null rule; initValue then gives the display info and flags their starting values.
     */
    public TVBuyOrderBuilder(BuyEngine buyEngine){
        mBuyEngine = buyEngine;
        mBuildorderSplitJoinRule = new BuildorderSplitJoinRule();
        registerSplitJoinRule();
        initValue();
    }

    private void initValue(){
        mGoodsDisplayInfo = new TVBuyGoodsDisplayInfo();
        onlyOneItem = true;
        mHaveValidGoods = true;
    }

    /**
     * Acts only on toggles captured by a fill pass; a toggle never seen is still null and is
     * skipped. Each found toggle is checked and its linkage delegate notified, with false for the
     * coupon card and true for the points toggle.
     */
    public void setTotalPromotion() {
        is_setPromotion = true;
        if (Card_Component != null) {
            Card_Component.setChecked(true);
            Card_Component.notifyLinkageDelegate(false);
        }
        if (mTmall_pointComponent != null) {
            mTmall_pointComponent.setChecked(true);
            mTmall_pointComponent.notifyLinkageDelegate(true);
        }
    }

    /**
     * Binds the rule to the item tag, so the engine runs BuildorderSplitJoinRule.execute on that
     * tag's components; the constructor already calls this once.
     */
    public void registerSplitJoinRule() {
        TvBuyLog.i(TAG, "onRegisterSplitJoinRule --->");
        mBuyEngine.registerSplitJoinRule(ComponentTag.ITEM, mBuildorderSplitJoinRule);
    }

    /**
     * Returns null until a fill pass has captured an address component; after that it returns
     * whatever id that component reports as selected.
     */
    public String getComponentSelectedAddress() {
        String Id = null;
        if (mAddressComponent != null) {
            Id = mAddressComponent.getSelectedId();
        }
        return Id;
    }


    /**
     * Delivery text, running pay total and flags are reset before the walk so values from an
     * earlier pass do not linger. Promotion, price, title and tax text are not cleared and keep
     * their last values when a pass lacks the matching component.
     */
    public void fillGoodsInfoComponents() {
        mGoodsDisplayInfo.setDelivery("");
        List<Component> outComponent = this.mBuyEngine.getContext().getOutput();
        TvBuyLog.i(TAG, "fillGoodsInfoComponents -s-> outComponent = " + outComponent);
        mGoodsDisplayInfo.mPay = 0;
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        mHaveValidGoods = false;
        mVaildOrder = true;
        prePay = false;
        // Any exception thrown inside the loop ends the pass and marks the order not valid. Fields
        // already filled keep their values and the rest stay as reset above.
        try {
            for (Iterator<Component> iterator = outComponent.iterator(); iterator
                    .hasNext();) {
                Component component = iterator.next();
                if (component != null) {
                    ComponentType type = component.getType();
                    // Type picks the outer branch and tag the inner one, so one tag can be handled
                    // two ways: tax info is read differently under the biz and label types.
                    ComponentTag tag = ComponentTag.getComponentTagByDesc(component.getTag());
                    TvBuyLog.i(TAG, "fillGoodsInfoComponents --> tag = " + tag + "; type = " + type + "; onlyOneItem = " + onlyOneItem);
                    switch (type) {
                        case SELECT:
                            switch (tag) {
                                case PROMOTION:
                                    SelectComponent promotionComponent = (SelectComponent) component;
                                    String selectedId = promotionComponent.getSelectedId();
                                    // With no selected id the promotion text keeps its earlier
                                    // value.
                                    if (!TextUtils.isEmpty(selectedId)) {
                                        String payCoupon = promotionComponent.getOptionById(selectedId).getName();
                                        mGoodsDisplayInfo.setPromotion(payCoupon);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case BIZ:
                            switch (tag) {
                                case DELIVERY_METHOD:
                                    DeliveryMethodComponent deliveryMethodComponent = (DeliveryMethodComponent) component;
                                    String selectId = deliveryMethodComponent.getSelectedId();
                                    if (!TextUtils.isEmpty(selectId)) {
                                        String trans = deliveryMethodComponent.getOptionById(selectId).getPrice();
                                        String bul;
                                        String title = deliveryMethodComponent.getTitle();
                                        // When the title contains the searched phrase, a fixed
                                        // freight prefix is used; otherwise the title itself
                                        // becomes the label, e.g. title T and price 8.00 give
                                        // T：¥8.00.
                                        int pos = title.indexOf("配送方式");
                                        if(pos >= 0) {
                                            bul = "运费: ¥" + trans;
                                        }
                                        else
                                        {
                                            bul  =  title + "：¥" + trans;
                                        }
                                        mGoodsDisplayInfo.setDelivery(bul);
                                    }
                                    break;
                                case ADDRESS:
                                    mAddressComponent = (AddressComponent) component;
                                    break;
                                case REAL_PAY:
                                    RealPayComponent realPayComponent = (RealPayComponent) component;
                                    // Total price and quantity are taken as the real-pay component
                                    // reports them, apart from the mPay sum built from item pay
                                    // entries.
                                    mGoodsDisplayInfo.setTotalPrice(realPayComponent.getPrice());
                                    mGoodsDisplayInfo.setQuantity(realPayComponent.getQuantity());
                                    break;
                                case ITEM_INFO:
                                    ItemInfoComponent infoComponent = (ItemInfoComponent) component;
                                    itemInfoComponent.add(infoComponent);
                                    // Set again for each info component but always to the first
                                    // one's title, so with several items the first title is shown.
                                    mGoodsDisplayInfo.setTitle(itemInfoComponent.get(0).getTitle());
                                    break;
                                case ITEM_PAY:
                                    ItemPayComponent payComponent1 = (ItemPayComponent) component;
                                    String pay = payComponent1.getAfterPromotionPrice();
                                    if (!TextUtils.isEmpty(pay)) {
                                        try {
                                            double price = Double.valueOf(pay);
                                            // Zero prices are not shown: "0.00" parses to 0 and
                                            // leaves the displayed price unchanged, while "19.9"
                                            // replaces it.
                                            if (price != 0)
                                                mGoodsDisplayInfo.setPrice(pay);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // Adds unit price times quantity to the total reset at
                                            // the start of the pass, e.g. pay "12.5" and quantity
                                            // "2" add 25.0; a value that fails to parse is printed
                                            // and skipped without ending the pass.
                                            mGoodsDisplayInfo.mPay += Double.valueOf(pay) * Double.valueOf(payComponent1.getQuantity());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case ITEM:
                                    ItemComponent itemComponent = (ItemComponent) component;
                                    // Overwritten for each item, so with a valid item followed by
                                    // an invalid one the flag ends false.
                                    mHaveValidGoods = itemComponent.isValid();
                                    break;
                                case TAX_INFO:
                                    TaxInfoComponent taxInfoComponent = (TaxInfoComponent) component;
                                    String toliText = taxInfoComponent.getValue();
                                    // strip the Chinese characters, keeping only the amount
                                    String mGoodsToliText = toliText.replaceAll("[\u4e00-\u9fa5]+", "");
                                    mGoodsDisplayInfo.setTaxInfo(mGoodsToliText);
                                    break;
                                case SUBMIT_ORDER:
                                    SubmitOrderComponent order = (SubmitOrderComponent) component;
                                    // Any status other than disabled counts as submittable.
                                    if(order.getStatus() == ComponentStatus.DISABLE){
                                       submitOrderOk = false;
                                    }else {
                                        submitOrderOk = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case TOGGLE:
                            switch (tag) {
                                case TMALL_POINT:
                                    if (mTmall_pointComponent == null) {
                                        mTmall_pointComponent = (ToggleComponent) component;
                                    }
                                    break;
                                case COUPON_CARD:
                                    if (Card_Component == null) {
                                        Card_Component = (ToggleComponent) component;
                                    }
                                    break;
                            }
                            break;
                        case LABEL:
                            switch (tag) {
                                case TAX_INFO:
                                    LabelComponent labelComponent = (LabelComponent) component;
                                    String taxInfo = labelComponent.getValue();
                                    // Label tax text is stored as is, without the character
                                    // stripping done in the biz branch; whichever tax component
                                    // comes later in the output wins.
                                    mGoodsDisplayInfo.setTaxInfo(taxInfo);
                                    break;

                            }
                            break;

                    }
                }
            }
        } catch (Exception e) {
            mVaildOrder = false;
        }
        TvBuyLog.i(TAG, "fillGoodsInfoComponents --> mGoodsDisplayInfo = " + mGoodsDisplayInfo.toString());
    }

    /**
     * Merges an item group's item, quantity, info and pay components into one
     * GoodsSyntheticComponent and returns a new list with it added, keeping the original
     * components in place and in order.
     */
    private static class BuildorderSplitJoinRule implements SplitJoinRule {
        @Override
        public List<Component> execute(List<Component> components) {
            // One synthetic component per call; if a tag occurs twice, the later component
            // overwrites the earlier one in it.
            GoodsSyntheticComponent synComponent = new GoodsSyntheticComponent();
            for (Component component : components) {
                ComponentTag componentTag = ComponentTag.getComponentTagByDesc(component.getTag());

                switch (componentTag) {
                    case ITEM:
                        synComponent.setItemComponent((ItemComponent) component);
                        break;
                    case QUANTITY:
                        synComponent.setQuantityComponent((QuantityComponent) component);
                        break;
                    case ITEM_INFO:
                        synComponent.setItemInfoComponent((ItemInfoComponent) component);
                        break;
                    case ITEM_PAY:
                        synComponent.setItemPayComponent((ItemPayComponent) component);
                        break;
                }
            }

            // Sized to the input, though the list grows by one for each item info component found.
            List<Component> result = new ArrayList<Component>(components.size());

            // the synthetic component is inserted right before the item info component
            for (Component component : components) {
                ComponentTag componentTag = ComponentTag.getComponentTagByDesc(component.getTag());

                switch (componentTag) {
                    case ITEM_INFO:
                        // For input item, quantity, item info, item pay the result is item,
                        // quantity, synthetic, item info, item pay; with no item info the
                        // synthetic is left out, and with two the same instance appears twice.
                        result.add(synComponent);
                        result.add(component);
                        break;
                    default:
                        result.add(component);
                        break;

                }
            }

            return result;
        }
    }
}
