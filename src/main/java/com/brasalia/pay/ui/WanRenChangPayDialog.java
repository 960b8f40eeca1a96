/*
 * Payment dialog where the user picks one of up to five goods with radio buttons and then pays.
 * Each selection goes through setPayParam, which rewrites the shared PayParams and registers the
 * item with GoodsItemProvider if it is missing. It then shows either the single confirm button,
 * when WanRenChangRequestManager.main_signtype is not -1, or per-channel Alipay and WeChat buttons
 * with discount labels taken from the item's subscripts. A pay click sets the sign type on the
 * same PayParams, passes it to PayManager.payWithNoPlist and dismisses. The close icon runs the
 * optional cancel callback first. All views are bound in onCreate, so setPayParam only works after
 * that.
 */
package com.brasalia.pay.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasalia.pay.PayManager;
import com.brasalia.pay.PayParams;
import com.brasalia.pay.R;
import com.brasalia.pay.gift.WanRenChangRequestManager;
import com.brasalia.pay.model.GoodsItem;
import com.brasalia.pay.model.SubScript;
import com.brasalia.pay.provider.GoodsItemProvider;
import com.brasalia.pay.utils.LogUtil;
import com.brasalia.pay.utils.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class WanRenChangPayDialog extends BaseDialog implements View.OnClickListener {

	private Context mContext;
	//支付参数
	private PayParams pp;
	//订单子项集合（不一定是圆）
	private List<GoodsItem> goodsItemList;
	//被用户选中的订单子项
	private GoodsItem goodsItem;
	//用户选中的订单子项shopid
	private int shopid;
	//万人场支付来源
	public static int PAYFROM_WAN_RENCHANG_QUICK_BUY = PayParams.PayFrom.FASTBUY_WANRENCHANG_HAS_GOODS;
	/**
	 * setPayParam writes this value into pp as the pay source on every selection.
	 */
	public static int PAYFROM_WAN_RENCHANG = PayParams.PayFrom.FASTBUY_WANRENCHANG_NO_GOODS;
	
	//快速购买
	private Button wanrenchangAllPay;
	//取消
	private ImageView imgClose;
	//支付宝支付(带折扣)
	private Button btnAliPay;
	//微信支付(带折扣)
	private Button btnWXPay;
	//关闭按钮
	private View.OnClickListener mCancelBtnCallBack;
	//支付宝提示文字
	private TextView textTipAliPay;
	//支付宝折扣
	private TextView tvAliPay;
	//微信折扣
	private TextView tvWXPay;
	/**
	 * Layout params of the WeChat button are captured in init together with its starting left
	 * margin (btnWXPayLeftMargin). setPayParam can then zero the margin for a lone WeChat channel
	 * and restore it on the next selection.
	 */
	RelativeLayout.LayoutParams btnWXPayParams;
	//微信按钮的leftMarg
	int btnWXPayLeftMargin = 0;
	
	/**
	 * Only stores its arguments, because views do not exist until onCreate. pp is kept by
	 * reference, so later setPayParam and onClick calls change the caller's object.
	 */
	public WanRenChangPayDialog(Context context,PayParams pp,List<GoodsItem> itemList,GoodsItem defaultGoods) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		mContext = context;
		this.pp = pp;
		goodsItemList = itemList;
		goodsItem = defaultGoods;

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypay_wanrenchang_pay_dialog);
		init();
	}
	
	/**
	 * Binds the views, selects the default goods and applies it, checks the matching radio button,
	 * and only then installs the change listener.
	 */
	private void init(){
		
		wanrenchangAllPay = (Button)findViewById(R.id.wanrenchang_btn_pay_confirm);
		wanrenchangAllPay.setOnClickListener(this);
		imgClose = (ImageView)findViewById(R.id.ivWanrenchangClose);
		imgClose.setOnClickListener(this);
		btnAliPay = (Button)findViewById(R.id.wanrenchang_btn_aliPay);
		btnAliPay.setOnClickListener(this);
		textTipAliPay = (TextView)findViewById(R.id.wanrenchang_text_tip_aliPay);
		textTipAliPay.setOnClickListener(this);
		tvAliPay = (TextView)findViewById(R.id.wanrenchang_text_aliPay);
		btnWXPay = (Button)findViewById(R.id.wanrenchang_btn_wxPay);
		btnWXPay.setOnClickListener(this);
		// The cast requires the WeChat button's parent in the layout to be a RelativeLayout.
		btnWXPayParams = (RelativeLayout.LayoutParams)btnWXPay.getLayoutParams();  
		btnWXPayLeftMargin = btnWXPayParams.leftMargin;
		tvWXPay = (TextView)findViewById(R.id.wanrenchang_text_wxPay);
		
		
		// Stays 0 when there is no default item or no shopID match. For example, with shopIDs [11,
		// 12, 13] and a default of 12, the index becomes 1 and rBtn_20 is checked.
		int defaultGoodsIndex = 0;
		if(goodsItemList!=null&&goodsItemList.size()>0){
			if(goodsItem!=null){
				int thisShopid = goodsItem.shopID;
				for(int i=0;i<goodsItemList.size();i++){
					if(goodsItemList.get(i).shopID==thisShopid){
						defaultGoodsIndex = i;
						break;
					}
				}
			}
			setPayParam(goodsItemList.get(defaultGoodsIndex));
		}else{
			LogUtil.e("万人场道具有误：第1个道具为空。");
		}
		
		//单选圆按钮
        RadioGroup rg = (RadioGroup) this.findViewById(R.id.wanrenchang_RadioGroup);
        // Indices 0 to 4 map to the five buttons in order, and any other index checks the first
        // button.
        switch(defaultGoodsIndex){
        	case 0:
        		rg.check(R.id.rBtn_10);
        		break;
        	case 1:
        		rg.check(R.id.rBtn_20);
        		break;
        	case 2:
        		rg.check(R.id.rBtn_50);
        		break;
        	case 3:
        		rg.check(R.id.rBtn_100);
        		break;
        	case 4:
        		rg.check(R.id.rBtn_300);
        		break;
        	default:
        		rg.check(R.id.rBtn_10);
        		break;
        }
        // The listener is attached after rg.check, so the initial check does not call setPayParam
        // a second time.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				 // When the list is too short for the chosen button, goodsItem keeps its previous
				 // selection, and setPayParam below applies that item again.
				 if(checkedId == R.id.rBtn_10) {
					 
					if(goodsItemList!=null&&goodsItemList.size()>0){
						goodsItem = goodsItemList.get(0);
				 	}else{
				 		LogUtil.e("万人场道具有误：用户选择的第1个道具为空。");
				 	}
				 	
				 } else if(checkedId == R.id.rBtn_20) {
					 if(goodsItemList!=null&&goodsItemList.size()>1){
						 goodsItem = goodsItemList.get(1);
					}else{
						LogUtil.e("万人场道具有误：用户选择的第2个道具为空。");
					}
				 	
				 } else if(checkedId == R.id.rBtn_50) {
					 if(goodsItemList!=null&&goodsItemList.size()>2){
						 goodsItem = goodsItemList.get(2);
					}else{
						LogUtil.e("万人场道具有误：用户选择的第3个道具为空。");
					}
				 	
				 } else if(checkedId == R.id.rBtn_100) {
					 if(goodsItemList!=null&&goodsItemList.size()>3){
						 goodsItem = goodsItemList.get(3);
					 }else{
						 LogUtil.e("万人场道具有误：用户选择的第4个道具为空。");
					 }
					 
				 } else if(checkedId == R.id.rBtn_300) {
					 if(goodsItemList!=null&&goodsItemList.size()>4){
						goodsItem = goodsItemList.get(4);
					 }else{
						 LogUtil.e("万人场道具有误：用户选择的第5个道具为空。");
					 }
					
				 }
				
				//用户选择道具后对数据重新赋值
				setPayParam(goodsItem);
			}
		});
		
	}

	/**
	 * 设置支付数据
	 * @param gItem 订单信息
	 */
	private void setPayParam(GoodsItem gItem){
		// A null item only logs, leaving pp and button visibility unchanged.
		if(gItem!=null){
				
			// Each selection resets pp to a single purchase of the chosen shopID, with an empty
			// title, description and callback info.
			pp
			.setDataType(PayParams.DATATYPE_PURCHASE)
			.setCount(1)
			.setShopid(gItem.shopID)
			.setPayFrom(PAYFROM_WAN_RENCHANG)
			.setTitle("")
			.setDesc("")
			.setCallbackInfo("");
			
			// Adds the item only when no item with its shopID is registered yet, so repeated
			// selections add no duplicates.
			GoodsItem registeredItem = GoodsItemProvider.getInstance().findGoodsItemById(
					gItem.shopID);
			if (null == registeredItem) {
				GoodsItemProvider.getInstance().add(gItem);
			}
			
			//所有支付模式都隐藏
			wanrenchangAllPay.setVisibility(View.GONE);
			btnAliPay.setVisibility(View.GONE);
			tvAliPay.setVisibility(View.GONE);
			textTipAliPay.setVisibility(View.GONE);
			btnWXPay.setVisibility(View.GONE);
			tvWXPay.setVisibility(View.GONE);
			this.btnWXPayParams.leftMargin = btnWXPayLeftMargin;
			
			// If main_signtype is set, only the confirm button is offered, and its click sends
			// that sign type.
			if(WanRenChangRequestManager.main_signtype!=-1){
				//默认支付方式
				wanrenchangAllPay.setVisibility(View.VISIBLE);
				
			}else{
				
				//默认支付方式（支付宝或微信）
				wanrenchangAllPay.setVisibility(View.GONE);
				
				
				// Only lists with one or two subscripts show channel buttons; any other size
				// leaves every pay control hidden.
				ArrayList<SubScript> subScripts = gItem.getSubScripts();
				if(subScripts.size()==2){//支付宝和微信
					for (SubScript subScript : subScripts) {
						if (subScript != null) {
							if (subScript.payway.payType == 1) {
								//支付宝
								btnAliPay.setVisibility(View.VISIBLE);
								textTipAliPay.setVisibility(View.VISIBLE);
								// A ratio of 100 or more shows no label.
								if (subScript.ritio < 100) {
									tvAliPay.setVisibility(View.VISIBLE);
									// Ratios that are multiples of ten use integer division, so 80
									// shows "8" before the suffix. Any other ratio uses
									// floating-point division, so 85 shows "8.5".
									if (subScript.ritio % 10 == 0) {
										tvAliPay.setText(subScript.ritio / 10
												+ "折");
									} else {
										tvAliPay.setText(subScript.ritio / 10.0
												+ "折");
									}
								}
							}
							if (subScript.payway.payType == 147) {
								//微信
								btnWXPay.setVisibility(View.VISIBLE);
								if (subScript.ritio < 100) {
									tvWXPay.setVisibility(View.VISIBLE);
									if (subScript.ritio % 10 == 0) {
										tvWXPay.setText(subScript.ritio / 10
												+ "折");
									} else {
										tvWXPay.setText(subScript.ritio / 10.0
												+ "折");
									}
								}
							}
						}
					}
				}else if(subScripts.size()==1){
					for (SubScript subScript : subScripts) {
						if (subScript != null) {
							if (subScript.payway.payType == 1) {
								//支付宝
								
								btnAliPay.setVisibility(View.VISIBLE);
								textTipAliPay.setVisibility(View.VISIBLE);
								if (subScript.ritio < 100) {
									tvAliPay.setVisibility(View.VISIBLE);
									if (subScript.ritio % 10 == 0) {
										tvAliPay.setText(subScript.ritio / 10
												+ "折");
									} else {
										tvAliPay.setText(subScript.ritio / 10.0
												+ "折");
									}
								}
							}
							if (subScript.payway.payType == 147) {
								//微信
								btnWXPay.setVisibility(View.VISIBLE);
								// With WeChat as the only channel, its left margin is zeroed and
								// applied.
								btnWXPayParams.leftMargin = 0;  
								btnWXPay.setLayoutParams(btnWXPayParams);
								if (subScript.ritio < 100) {
									tvWXPay.setVisibility(View.VISIBLE);
									if (subScript.ritio % 10 == 0) {
										tvWXPay.setText(subScript.ritio / 10
												+ "折");
									} else {
										tvWXPay.setText(subScript.ritio / 10.0
												+ "折");
									}
								}
							}
						}
					}
				}
			
			}
		}else{
			LogUtil.e("万人场道具有误：用户选择的道具为空。");
		}
	}
	
	/**
	 * 设置取消支付监听
	 * @param callBack
	 */
	public void setCancelBtnCallBack(View.OnClickListener callBack){
		mCancelBtnCallBack = callBack;
	}
	
	@Override
	public void onClick(View v) {
		ViewHelper.getInstance().playKeyClick();
		int id = v.getId();
		if(id == R.id.wanrenchang_btn_aliPay
				|| id == R.id.wanrenchang_text_tip_aliPay){//支付宝
			// setSignType returns pp, so the same object, now with sign type 1, goes to
			// PayManager. The Alipay tip text triggers the same payment.
			PayManager.getInstance(mContext).payWithNoPlist(pp.setSignType(1));
			dismiss();
		}else if(id == R.id.wanrenchang_btn_wxPay){//微信
			PayManager.getInstance(mContext).payWithNoPlist(pp.setSignType(147));
			dismiss();
		}else if(id == R.id.wanrenchang_btn_pay_confirm){//自动计算
			// Sends whatever value main_signtype holds at click time.
			PayManager.getInstance(mContext).payWithNoPlist(pp.setSignType(WanRenChangRequestManager.main_signtype));
			dismiss();
		}else if(id == R.id.ivWanrenchangClose){
			// The caller's callback receives the close view before the dialog dismisses.
			if(mCancelBtnCallBack!=null){
				mCancelBtnCallBack.onClick(v);
			}
			dismiss();
		}
		
	}
	
}
