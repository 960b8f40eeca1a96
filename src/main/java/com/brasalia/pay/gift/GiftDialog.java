/*
 * Builds and runs a promotional gift purchase dialog from the content object carried by a
 * GiftContentParams. onCreate picks one of four layouts by dialog type (ad image, beginner or
 * mystery title image, single or double line title, or a second-version layout for every other
 * type) and fills the views. It collects the pay buttons into payBtns in the same order as the
 * content's button list. show() may start a countdown before showing, and setOnPayClickListener
 * later wires payBtns and the close view. Pay, close, back and countdown end each cancel or stop
 * the timer and report an action code through GiftRequestManager. Android runs onCreate on the
 * first show(), so setOnPayClickListener must be called after show() or it finds no buttons.
 */
package com.brasalia.pay.gift;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasalia.pay.R;
import com.brasalia.pay.model.FastBuyModel;
import com.brasalia.pay.ui.BaseDialog;
import com.brasalia.pay.utils.DensityUtils;
import com.brasalia.pay.utils.LogUtil;
import com.brasalia.pay.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields stay null for views that the chosen layout branch does not look up, so code outside
 * onCreate may only touch views that every relevant branch sets.
 */
public class GiftDialog extends BaseDialog {
	
	/**
	 * Kept for inflating layouts, reading shared preferences, starting downloads and building the
	 * follow-up GiftSelectPayDialog.
	 */
	private Context context;
	/**
	 * Created only in show() for TYPE_LIMIT_TIME_SPIKE and null otherwise, which is why every
	 * cancel call checks for null first.
	 */
	CountDownTimer cdt;
	/**
	 * Handed unchanged to the pay listener, to recordAction and to GiftSelectPayDialog.
	 */
	private GiftContentParams gcp;
	/**
	 * Read once in the constructor; every layout decision in onCreate and show() is made from this
	 * object.
	 */
	private GiftDialogContent gdc;
	
	/**
	 * Position in this list is the btnIndex given to the listener. In single-button mode it holds
	 * only btnConfir at index 0, and in non-multi ad mode only the first content button.
	 */
	private List<Button> payBtns = new ArrayList<Button>();
	
	private View ivClose;
	private TextView tv_sikai;//四开
	
	private ViewGroup layGiftDgMain;
	
	private Button btnConfir;
	private TextView tvTips;

	private TextView tvPromotionMark;
	private TextView tvTopTitle;
	
	private TextView tvSingleLineText;
	private TextView tvDoubleLineText;
	
	private ViewGroup layLimit;
	private TextView tvLimitTips;//倒数/剩余
	private TextView tvLimitUnit;//秒/件
	private TextView tvLimitValue;//数量
	/**
	 * Used only for the quantity-limited case, where it shows the sold count.
	 */
	private TextView tvQuantitySold;
	
	private ViewGroup layMultiBtn;
	private ViewGroup laySingleBtn;
	
	private View ivPromotionConner;
	private View ivTopTitleBg;
	private View ivLeftBall;
	private View ivRightBall;
	
	private LinearLayout layPropItems;
	
	/**
	 * btnIndex is the button's position in payBtns, which matches its index in the content's
	 * button list.
	 */
	public interface OnPayClickListener{
		void onClick(GiftContentParams gcp,int btnIndex);
	}
	
	/**
	 * gcp.getResponse() must be non-null here, because its content is dereferenced at once. The
	 * translucent full-screen theme lets the layouts draw their own frame over the activity.
	 */
	public GiftDialog(Context context, GiftContentParams gcp) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.context = context;
		this.gcp = gcp;
		gdc = gcp.getResponse().getContent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Types below 1 get no content view; show() refuses these types as well and only logs an
		// error.
		if (gdc.getDialogType() < 1)return;
		
		String remoteAdvUrl = gdc.getAdvUrl();
		// Ad dialogs show a downloaded image plus pay buttons, with no prop list and no limit
		// view.
		if(gdc.getDialogType() == GiftDialogContent.TYPE_AD || gdc.getDialogType() == GiftDialogContent.TYPE_AD_FULL_SCREEN){
			// Without an image URL the ad dialog builds no layout at all.
			if(remoteAdvUrl == null || "".equals(remoteAdvUrl)){
				return;
			}
			// Cache file name is the text after the last slash, so "a/b/pic.png" gives "pic.png".
			// A URL with no slash gives lastIndexOf -1, so the whole string is used.
			String imageAdvFileName = gdc.getAdvUrl().substring(gdc.getAdvUrl().lastIndexOf("/") + 1);
			String advImgPath = Util.getGiftIconDir().concat("/" + imageAdvFileName);
			File file = new File(advImgPath);
			// Full-screen type wins over the big-ad flag, and the normal ad layout is the
			// fallback.
			if(gdc.getDialogType() == GiftDialogContent.TYPE_AD_FULL_SCREEN){
				setContentView(R.layout.mypay_adv_img_gift_dialog_full_screen);
			}else if(gdc.isBigAdDialog()){
				setContentView(R.layout.mypay_adv_img_gift_dialog_big);
			}else{
				setContentView(R.layout.mypay_adv_img_gift_dialog);
			}
			setCanceledOnTouchOutside(false);
			tv_sikai = (TextView) findViewById(R.id.sikai_adv_gift_tv);
			LogUtil.d("FastBuyModel.sikaiMsg gift : " + FastBuyModel.sikaiMsg);
			if (FastBuyModel.sikaiMsg != null) {
				tv_sikai.setText(FastBuyModel.sikaiMsg);
				tv_sikai.setFocusable(true);
				tv_sikai.setHorizontallyScrolling(true);
				tv_sikai.setVisibility(View.VISIBLE);
				// Only the ad branch clears the shared message, so it appears in one ad dialog.
				// The other branches leave it set for later dialogs.
				FastBuyModel.sikaiMsg = null;
			}
			ivClose  = findViewById(R.id.ivAdvImgClose);
			layGiftDgMain = (ViewGroup) findViewById(R.id.layAdvImgGiftBgMain);
			ImageView imgBackground = (ImageView) layGiftDgMain.findViewById(R.id.ivAdvImgBg);
			// decodeFile returns null when the cached file is missing or unreadable. The layout's
			// default image then stays until the download runs.
			Bitmap bm = BitmapFactory.decodeFile(advImgPath); 
			if(bm != null){
				imgBackground.setImageBitmap(bm);
			}
			// The preferences map each cached file name to the URL it was fetched from. Two URLs
			// ending in the same name share one key and one file.
			SharedPreferences sp = context.getSharedPreferences(GiftDialogContent.Prop.SP_NAME, Context.MODE_PRIVATE);
			String localAdvUrl = sp.getString(imageAdvFileName, null);
			// re-download when the cached image is missing or belongs to another URL
			if(!remoteAdvUrl.equals(localAdvUrl) || !file.exists()){
				// The download runs asynchronously; the dialog finishes building without waiting
				// for it.
				new AdvURLImageAsyncTaskDownload(context,remoteAdvUrl,imageAdvFileName,imgBackground).execute();
			}
			layMultiBtn = (ViewGroup) findViewById(R.id.layAdvImgMultiBtn);
			// The last button inflates the red-dot layout. With three buttons in multi mode,
			// indices 0 and 1 are plain and 2 has the dot. In non-multi mode the loop breaks after
			// index 0, which gets the dot only when the list has exactly one entry.
			for (int i = 0; i < gdc.getBtns().size(); i++) {
				View layPayBtn;
				// Full-screen and big ads use the big button layouts; the normal ad uses the small
				// ones.
				if(gdc.getDialogType() == GiftDialogContent.TYPE_AD_FULL_SCREEN || gdc.isBigAdDialog()){				
					layPayBtn = LayoutInflater.from(context).inflate(i == gdc.getBtns().size()-1 ? R.layout.mypay_gift_pay_button_with_reddot_big : R.layout.mypay_gift_pay_button_big, null);
				}else{
					layPayBtn = LayoutInflater.from(context).inflate(i == gdc.getBtns().size()-1 ? R.layout.mypay_gift_pay_button_with_reddot : R.layout.mypay_gift_pay_button, null);
				}
				// A weight of 1.0 on every button gives each an equal share of the row when the
				// container is a horizontal LinearLayout.
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				layPayBtn.setLayoutParams(l);
				layMultiBtn.addView(layPayBtn);
				Button button = (Button) layPayBtn.findViewById(R.id.btnPay);
				button.setText(gdc.getBtns().get(i).getText());
				payBtns.add(button);
				if(!gdc.isMultiPayButton()){
					break;
				}
			}
			// Needed because the title and v2 layout code below sits outside this if/else-if
			// chain; without the return it would run again and replace the ad layout.
			return;
		}else if (gdc.getDialogType() == GiftDialogContent.TYPE_BEGINNER || gdc.getDialogType() == GiftDialogContent.TYPE_MYSTERY) {
			//带标题图片的礼包样式
			setContentView(R.layout.mypay_gift_dialog_beginner);
			// Beginner and mystery dialogs have a title image and text but no prop list, limit
			// view or promotion mark.
			setCanceledOnTouchOutside(false);
			ImageView ivMainTitle = (ImageView) findViewById(R.id.ivMainTitle);
			ivClose  = findViewById(R.id.ivClose);
			layGiftDgMain = (ViewGroup) findViewById(R.id.layGiftDgMain);
			layMultiBtn = (ViewGroup) findViewById(R.id.layMultiBtn);
			laySingleBtn = (ViewGroup) findViewById(R.id.laySingleBtn);
			tvDoubleLineText = (TextView) findViewById(R.id.tvDoubleLineText);
			tvTips = (TextView) findViewById(R.id.tvTips);
			btnConfir = (Button) findViewById(R.id.btnConfir);
			
			layPropItems = (LinearLayout) findViewById(R.id.layPropItems);
			tv_sikai = (TextView) findViewById(R.id.sikai_gift_tv);
			// The message is shown but not cleared here, unlike the ad branch.
			if (FastBuyModel.sikaiMsg != null) {
				tv_sikai.setText(FastBuyModel.sikaiMsg);
				tv_sikai.setFocusable(true);
				tv_sikai.setHorizontallyScrolling(true);
				tv_sikai.setVisibility(View.VISIBLE);
			}
			// Beginner gets its own title drawable, and mystery gets the other one.
			ivMainTitle.setImageResource(gdc.getDialogType() == GiftDialogContent.TYPE_BEGINNER ? R.drawable.gift_dg_title_beginner : R.drawable.gift_dg_title_smbx);
			tvDoubleLineText.setText(gdc.getText());
			// Exactly one of the two button containers is visible, chosen by the multi-button
			// flag.
			layMultiBtn.setVisibility(gdc.isMultiPayButton() ? View.VISIBLE : View.GONE);
			laySingleBtn.setVisibility(gdc.isMultiPayButton() ? View.GONE : View.VISIBLE);
			if (gdc.isMultiPayButton()) {
				for (int i = 0; i < gdc.getBtns().size(); i++) {
					// This branch always uses the big button layouts, with the red dot on the last
					// one.
					View layPayBtn = LayoutInflater.from(context).inflate(i == gdc.getBtns().size()-1 ? R.layout.mypay_gift_pay_button_with_reddot_big : R.layout.mypay_gift_pay_button_big, null);
					LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					layPayBtn.setLayoutParams(l);
					layMultiBtn.addView(layPayBtn);
					
					Button button = (Button) layPayBtn.findViewById(R.id.btnPay);
					button.setText(gdc.getBtns().get(i).getText());
					payBtns.add(button);
				}
			}else {			
				tvTips.setText(gdc.getTips());
				// Single-button mode needs at least one entry in the button list; get(0) throws on
				// an empty list.
				GiftDialogContent.Btn btn = gdc.getBtns().get(0);
				btnConfir.setText(btn.getText());
				payBtns.add(btnConfir);
			}
			// Returns for the same reason as the ad branch: the shared title and v2 code follows
			// outside the chain.
			return;
		}
		
		// Every remaining type of 1 or more lands in one of the two branches below: the two title
		// types use the classic layout and all others use v2.
		int dialogType = gdc.getDialogType();
		if (dialogType == GiftDialogContent.TYPE_SINGLE_LINE_TITLE || dialogType == GiftDialogContent.TYPE_DOUBLE_LINE_TITLE) {
			setContentView(R.layout.mypay_gift_dialog);
			setCanceledOnTouchOutside(false);
			
			ivClose  = findViewById(R.id.ivClose);
			
			ivLeftBall = findViewById(R.id.ivLeftBall);
			ivRightBall = findViewById(R.id.ivRightBall);
			
			layGiftDgMain = (ViewGroup) findViewById(R.id.layGiftDgMain);
			
			layLimit = (ViewGroup) findViewById(R.id.layLimit);
			
			layMultiBtn = (ViewGroup) findViewById(R.id.layMultiBtn);
			laySingleBtn = (ViewGroup) findViewById(R.id.laySingleBtn);
			
			ivPromotionConner = findViewById(R.id.ivPromotionConner);
			ivTopTitleBg = findViewById(R.id.ivTopTitleBg);
			
			tvPromotionMark = (TextView) findViewById(R.id.tvPromotionMark);
			tvTopTitle = (TextView) findViewById(R.id.tvTopTitle);
			
			tvSingleLineText = (TextView) findViewById(R.id.tvSingleLineText);
			tvDoubleLineText = (TextView) findViewById(R.id.tvDoubleLineText);

			tvLimitTips = (TextView) findViewById(R.id.tvLimitTips);
			tvLimitUnit = (TextView) findViewById(R.id.tvLimitUnit);
			tvLimitValue = (TextView) findViewById(R.id.tvLimitValue);
			tvQuantitySold = (TextView) findViewById(R.id.tvQuantitySold);
			
			tvTips = (TextView) findViewById(R.id.tvTips);
			
			btnConfir = (Button) findViewById(R.id.btnConfir);
			
			layPropItems = (LinearLayout) findViewById(R.id.layPropItems);
			tv_sikai = (TextView) findViewById(R.id.sikai_gift_tv);
			if (FastBuyModel.sikaiMsg != null) {
				tv_sikai.setText(FastBuyModel.sikaiMsg);
				tv_sikai.setFocusable(true);
				tv_sikai.setHorizontallyScrolling(true);
				tv_sikai.setVisibility(View.VISIBLE);
			}
			
			// With a top title the main panel gets a -15dp top margin and is pulled up under the
			// title art. Without one it sits 13dp lower.
			int nonPromotionMaingDgMarginTop = DensityUtils.dp2px(context, 13);
			int promotionMaingDgMarginTop = DensityUtils.dp2px(context, -15);
			int promotionVisiibility = gdc.isHasTopTitle() ? View.VISIBLE : View.GONE;
			// The cast requires the panel's parent to give it margin-capable layout params. The
			// margin change edits those params in place.
			ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) layGiftDgMain.getLayoutParams();
			mainParams.setMargins(0, gdc.isHasTopTitle() ? promotionMaingDgMarginTop : nonPromotionMaingDgMarginTop, 0, 0);
			
			ivLeftBall.setVisibility(promotionVisiibility); 
			ivRightBall.setVisibility(promotionVisiibility);
			ivPromotionConner.setVisibility(promotionVisiibility);
			ivTopTitleBg.setVisibility(promotionVisiibility);
			tvPromotionMark.setVisibility(promotionVisiibility);
			tvTopTitle.setVisibility(promotionVisiibility);
			// The mark text needs both the corner flag and non-null text. Its visibility follows
			// the top-title flag only.
			if (gdc.isHasPromotionConner() && gdc.getPromotionMark() != null) {
				tvPromotionMark.setText(gdc.getPromotionMark());
			}
			if (gdc.isHasTopTitle()) {
				tvTopTitle.setText(gdc.getTopTitle());
			}
			
			// Only one of the two text views is shown, and only the shown one gets the content
			// text.
			tvSingleLineText.setVisibility(gdc.isSingleLineText() ? View.VISIBLE : View.GONE);
			tvDoubleLineText.setVisibility(gdc.isSingleLineText() ? View.GONE : View.VISIBLE);
			
			if (gdc.isSingleLineText()) {
				tvSingleLineText.setText(gdc.getText());
			}else {
				tvDoubleLineText.setText(gdc.getText());
			}
			
			layMultiBtn.setVisibility(gdc.isMultiPayButton() ? View.VISIBLE : View.GONE);
			laySingleBtn.setVisibility(gdc.isMultiPayButton() ? View.GONE : View.VISIBLE);
			
			layLimit.setVisibility(gdc.isHasLimitView() ? View.VISIBLE : View.GONE);
			
			if (gdc.getDialogType() == GiftDialogContent.TYPE_LIMIT_TIME_SPIKE) {
				tvQuantitySold.setVisibility(View.GONE);
				tvLimitTips.setText("倒数");
				tvLimitValue.setText(gdc.getSecondLimit() + "");
				tvLimitUnit.setText("秒");
			}else if(gdc.getDialogType() == GiftDialogContent.TYPE_LIMIT_QUANTITY_SPIKE){
				tvQuantitySold.setVisibility(View.VISIBLE);
				tvLimitTips.setText("仅剩");
				tvLimitValue.setText(gdc.getQuantityLimit() + "");
				tvLimitUnit.setText("件");
				tvQuantitySold.setText("已售" + gdc.getQuantitySold() + "件");
			}
			
			switch (gdc.getDialogType()) {
			case GiftDialogContent.TYPE_DOUBLE_LINE_TITLE:
				layGiftDgMain.setBackgroundResource(R.drawable.custom_dialog2_bg_notitle);
				layLimit.setBackgroundResource(R.drawable.gift_limit_bg);
				break;
			case GiftDialogContent.TYPE_SINGLE_LINE_TITLE:
				layGiftDgMain.setBackgroundResource(R.drawable.custom_dialog2_bg_notitle);
				layLimit.setBackgroundResource(R.drawable.gift_limit_bg);
				break;
			default:
				layGiftDgMain.setBackgroundResource(R.drawable.custom_dialog2_bg_notitle_2);
				layLimit.setBackgroundResource(R.drawable.gift_limit_bg_2);
				tvTips.setTextColor(0xffb35b30);
				break;
			}
			
			// One item view is inflated per prop. The corner mark text comes from the dialog-wide
			// getPropMark(), so every item shows the same mark.
			for (int i = 0; i < gdc.getProps().size(); i++) {
				GiftDialogContent.Prop prop = gdc.getProps().get(i);
				View layPropItem = LayoutInflater.from(context).inflate(R.layout.mypay_gift_prop_item, null);
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				layPropItem.setLayoutParams(l);
				layPropItems.addView(layPropItem);
				
				TextView tvGiftItemConner = (TextView) layPropItem.findViewById(R.id.tvGiftItemConner);
				View imgGiftItemConner = layPropItem.findViewById(R.id.imgGiftItemConner);
				ImageView imgGiftItemBg = (ImageView) layPropItem.findViewById(R.id.imgGiftItemBg);
				if(!TextUtils.isEmpty(gdc.getPropMark())){
					tvGiftItemConner.setVisibility(View.VISIBLE);
					tvGiftItemConner.setText(gdc.getPropMark());
					imgGiftItemConner.setVisibility(View.VISIBLE);
				}else{
					// INVISIBLE rather than GONE keeps the corner's space, so unmarked items keep
					// the same size and alignment.
					imgGiftItemConner.setVisibility(View.INVISIBLE);
					tvGiftItemConner.setVisibility(View.INVISIBLE);
				}
				TextView tvGiftItemText = (TextView) layPropItem.findViewById(R.id.tvGiftItemText);
				tvGiftItemText.setText(prop.getTextFull());
				
				switch (gdc.getDialogType()) {
				case GiftDialogContent.TYPE_DOUBLE_LINE_TITLE:
					imgGiftItemBg.setImageResource(R.drawable.gift_item_bg);
					break;
				case GiftDialogContent.TYPE_SINGLE_LINE_TITLE:
					imgGiftItemBg.setImageResource(R.drawable.gift_item_bg);
					break;
				default:
					imgGiftItemBg.setImageResource(R.drawable.gift_item_bg_2);
					break;
				}
				
				ImageView imgProp = (ImageView) layPropItem.findViewById(R.id.imgGiftItem);
				// Any locally cached icon is shown first. When needDownload() is also true, the
				// async download starts as well.
				Bitmap bm = prop.getLocalIcon(context);
				if (bm != null) {
					imgProp.setImageBitmap(bm);
				}
				
				if (prop.needDownload()) {
					new ImageAsyncTaskDownload(context, prop, imgProp).execute();
				}
				
			}
			 
			if (gdc.isMultiPayButton()) {
				for (int i = 0; i < gdc.getBtns().size(); i++) {
					// Unlike the beginner and v2 branches, this layout uses the small button
					// layouts.
					View layPayBtn = LayoutInflater.from(context).inflate(i == gdc.getBtns().size()-1 ? R.layout.mypay_gift_pay_button_with_reddot : R.layout.mypay_gift_pay_button, null);
					LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					layPayBtn.setLayoutParams(l);
					layMultiBtn.addView(layPayBtn);
					
					Button button = (Button) layPayBtn.findViewById(R.id.btnPay);
					button.setText(gdc.getBtns().get(i).getText());
					payBtns.add(button);
				}
			}else {			
				// The tips line is filled only in single-button mode.
				tvTips.setText(gdc.getTips());
				GiftDialogContent.Btn btn = gdc.getBtns().get(0);
				btnConfir.setText(btn.getText());
				payBtns.add(btnConfir);
			}
		 
		}else {
			// Second-version layout for all other types, including both spike types. It has no
			// ball or title-background decorations.
			setContentView(R.layout.mypay_gift_dialog_v2);
			setCanceledOnTouchOutside(false);
			
			ivClose  = findViewById(R.id.ivClose);
			
			layGiftDgMain = (ViewGroup) findViewById(R.id.layGiftDgMain);
			
			layLimit = (ViewGroup) findViewById(R.id.layLimit);
			
			layMultiBtn = (ViewGroup) findViewById(R.id.layMultiBtn);
			laySingleBtn = (ViewGroup) findViewById(R.id.laySingleBtn);
			
			ivPromotionConner = findViewById(R.id.ivPromotionConner);
			
			tvPromotionMark = (TextView) findViewById(R.id.tvPromotionMark);
			tvTopTitle = (TextView) findViewById(R.id.tvTopTitle);
			
			tvDoubleLineText = (TextView) findViewById(R.id.tvDoubleLineText);

			tvLimitTips = (TextView) findViewById(R.id.tvLimitTips);
			tvLimitUnit = (TextView) findViewById(R.id.tvLimitUnit);
			tvLimitValue = (TextView) findViewById(R.id.tvLimitValue);
			tvQuantitySold = (TextView) findViewById(R.id.tvQuantitySold);
			
			tvTips = (TextView) findViewById(R.id.tvTips);
			
			btnConfir = (Button) findViewById(R.id.btnConfir);
			
			layPropItems = (LinearLayout) findViewById(R.id.layPropItems);
			tv_sikai = (TextView) findViewById(R.id.sikai_gift_tv);
			if (FastBuyModel.sikaiMsg != null) {
				tv_sikai.setText(FastBuyModel.sikaiMsg);
				tv_sikai.setFocusable(true);
				tv_sikai.setHorizontallyScrolling(true);
				tv_sikai.setVisibility(View.VISIBLE);
			}
			
			int nonPromotionMaingDgMarginTop = DensityUtils.dp2px(context, 13);
			int promotionMaingDgMarginTop = DensityUtils.dp2px(context, -15);
			int promotionVisiibility = gdc.isHasTopTitle() ? View.VISIBLE : View.GONE;
			ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) layGiftDgMain.getLayoutParams();
			mainParams.setMargins(0, gdc.isHasTopTitle() ? promotionMaingDgMarginTop : nonPromotionMaingDgMarginTop, 0, 0);
			
			// The same top-title flag drives the promotion views here, but this layout has fewer
			// of them.
			ivPromotionConner.setVisibility(promotionVisiibility);
			tvPromotionMark.setVisibility(promotionVisiibility);
			tvTopTitle.setVisibility(promotionVisiibility);
			if (gdc.isHasPromotionConner() && gdc.getPromotionMark() != null) {
				tvPromotionMark.setText(gdc.getPromotionMark());
			}
			if (gdc.isHasTopTitle()) {
				tvTopTitle.setText(gdc.getTopTitle());
			}
			
			tvDoubleLineText.setText(gdc.getText());
			
			layMultiBtn.setVisibility(gdc.isMultiPayButton() ? View.VISIBLE : View.GONE);
			laySingleBtn.setVisibility(gdc.isMultiPayButton() ? View.GONE : View.VISIBLE);
			
			layLimit.setVisibility(gdc.isHasLimitView() ? View.VISIBLE : View.GONE);
			
			// For the time limit this layout swaps tvLimitTips out for tvLimitTips2; the quantity
			// case swaps them back. With any other type both keep their layout visibility.
			TextView tvLimitTips2 = (TextView) findViewById(R.id.tvLimitTips2);
			if (gdc.getDialogType() == GiftDialogContent.TYPE_LIMIT_TIME_SPIKE) {
				tvQuantitySold.setVisibility(View.GONE);
				tvLimitTips.setVisibility(View.GONE);
				tvLimitTips2.setVisibility(View.VISIBLE);
				tvLimitTips2.setText("倒数");
				tvLimitValue.setText(gdc.getSecondLimit() + "");
				tvLimitUnit.setText("秒");
			}else if(gdc.getDialogType() == GiftDialogContent.TYPE_LIMIT_QUANTITY_SPIKE){
				tvQuantitySold.setVisibility(View.VISIBLE);
				tvLimitTips.setVisibility(View.VISIBLE);
				tvLimitTips2.setVisibility(View.GONE);
				tvLimitTips.setText("仅剩");
				tvLimitValue.setText(gdc.getQuantityLimit() + "");
				tvLimitUnit.setText("件");
				tvQuantitySold.setText("已售" + gdc.getQuantitySold() + "件");
			}
			
			// The framed background is set only when there are props, so an empty list leaves the
			// container without a frame.
			if (gdc.getProps().size() > 0) {
				layPropItems.setBackgroundResource(R.drawable.gift_dg_items_bg);
			}
			
			for (int i = 0; i < gdc.getProps().size(); i++) {
				GiftDialogContent.Prop prop = gdc.getProps().get(i);
				// Uses the v2 item layout, which has no corner mark views.
				View layPropItem = LayoutInflater.from(context).inflate(R.layout.mypay_gift_prop_item_v2, null);
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				layPropItem.setLayoutParams(l);
				layPropItems.addView(layPropItem);
				
				ImageView imgGiftItemBg = (ImageView) layPropItem.findViewById(R.id.imgGiftItemBg);
				TextView tvGiftItemText = (TextView) layPropItem.findViewById(R.id.tvGiftItemText);
				tvGiftItemText.setText(prop.getTextFull());
				
				switch (gdc.getDialogType()) {
				case GiftDialogContent.TYPE_DOUBLE_LINE_TITLE:
				case GiftDialogContent.TYPE_SINGLE_LINE_TITLE:
					imgGiftItemBg.setImageResource(R.drawable.gift_item_bg);
					break;
				default:
					break;
				}
				
				ImageView imgProp = (ImageView) layPropItem.findViewById(R.id.imgGiftItem);
				Bitmap bm = prop.getLocalIcon(context);
				if (bm != null) {
					imgProp.setImageBitmap(bm);
				}
				
				if (prop.needDownload()) {
					new ImageAsyncTaskDownload(context, prop, imgProp).execute();
				}
			}
			
			if (gdc.isMultiPayButton()) {
				for (int i = 0; i < gdc.getBtns().size(); i++) {
					// Big button layouts, with the red dot on the last button.
					View layPayBtn = LayoutInflater.from(context).inflate(i == gdc.getBtns().size()-1 ? R.layout.mypay_gift_pay_button_with_reddot_big : R.layout.mypay_gift_pay_button_big, null);
					LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					layPayBtn.setLayoutParams(l);
					layMultiBtn.addView(layPayBtn);
					
					Button button = (Button) layPayBtn.findViewById(R.id.btnPay);
					button.setText(gdc.getBtns().get(i).getText());
					payBtns.add(button);
				}
			}else {			
				tvTips.setText(gdc.getTips());
				GiftDialogContent.Btn btn = gdc.getBtns().get(0);
				btnConfir.setText(btn.getText());
				payBtns.add(btnConfir);
			}
		}
	}
	
	
	@Override
	public void show() {
		// Types below 1 are logged and never shown, matching the early return in onCreate.
		if (gdc.getDialogType() >= 1) {
			if (gdc.getDialogType() == GiftDialogContent.TYPE_LIMIT_TIME_SPIKE) {
				// Counts down getSecondLimit() seconds and ticks every second; 30 gives a 30000 ms
				// timer.
				cdt = new CountDownTimer(gdc.getSecondLimit()*1000,1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						// Integer division floors, so 12999 ms left shows 12. start() only posts
						// to the main looper, so the first tick runs after super.show() has run
						// onCreate and set tvLimitValue.
						tvLimitValue.setText((millisUntilFinished/1000) + "");  
					}
					@Override
					public void onFinish() {
						tvLimitValue.setText("0");
						// When time runs out the dialog closes by itself and reports action code
						// 8.
						dismiss();
						GiftRequestManager.getInstance().recordAction(gcp, 8);
					}
				};
				// Started before super.show(), so the count covers the whole time the dialog is on
				// screen.
				cdt.start();
			}
			super.show();
		}else {
			LogUtil.e("Gift Dialog Type Error!!type=" + gdc.getDialogType());
		}
	}
	
	@Override
	public void onBackPressed() {
		if (cdt != null) {
			// Stops the timer so onFinish cannot later dismiss again and report code 8 after the
			// user has left.
			cdt.cancel();
		}
		// Action code 2 is reported before the default back handling cancels the dialog.
		GiftRequestManager.getInstance().recordAction(gcp, 2);
		super.onBackPressed();
	}
	
	public void setOnPayClickListener(final OnPayClickListener onPayClickListener){
		// Only buttons already collected by onCreate get a listener. Calling this again replaces
		// each button's previous listener.
		for (int i = 0; i < payBtns.size(); i++) {
			// Each click handler captures its own copy of the loop position as its button index.
			final int index = i;
			payBtns.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The timer is cancelled first, so a countdown ending during the callback
					// cannot dismiss the dialog or report code 8.
					if (cdt != null) {
						cdt.cancel();
					}
					// The chosen index is stored in the content before the listener receives gcp.
					gdc.setCurBtnIndex(index);
					onPayClickListener.onClick(gcp, index);
					// Action code 4 is reported after the listener returns, then the dialog
					// closes.
					GiftRequestManager.getInstance().recordAction(gcp, 4);
					dismiss();
				}
			});
		}
		if(ivClose != null){
			ivClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cdt != null) {
						cdt.cancel();
					}
					// When the content asks for it, closing opens GiftSelectPayDialog with the
					// same gcp. The same pay listener is attached after that dialog's show().
					if(gdc.isShowPaySelectDialog()){
						GiftSelectPayDialog selectPayDialog = new GiftSelectPayDialog(context, gcp);
						selectPayDialog.show();
						selectPayDialog.setOnPayClickListener(onPayClickListener);
					}
					dismiss();
					// Action code 1 is reported after the dismiss.
					GiftRequestManager.getInstance().recordAction(gcp, 1);
				}
			});
		}else{
			// With no close view, meaning onCreate has not run or built no layout, the dialog
			// dismisses itself at once.
			this.dismiss();
		}
	}

}
