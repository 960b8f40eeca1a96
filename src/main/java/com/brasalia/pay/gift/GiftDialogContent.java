/*
 * Holds the settings of one gift-pack purchase dialog: its type, which display parts are shown,
 * its texts, its sale limits, its buttons and the items the pack contains. setDialogType turns a
 * numeric pack code and an ad flag into one of the TYPE_ constants and sets the layout flags that
 * go with that type, while the plain setters fill in texts and counts. Each Btn carries a label, a
 * shop id, a price and a payment code. Each Prop is one item whose icon URL, once passed to
 * setIconUrl, gives a local file path, a remote version id and a stored version id. needDownload
 * compares those ids, saveIconUniqueId records the remote id after a download, and getLocalIcon
 * loads the image from the local file or from bundled assets.
 */
package com.brasalia.pay.gift;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.brasalia.pay.utils.LogUtil;
import com.brasalia.pay.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Btn and Prop also implement Serializable, so the two lists are serialized along with the dialog.
 */
public class GiftDialogContent implements Serializable {
	/**
	 * This is also the type setDialogType leaves for a code below 1000, a code of 8000 or more, or
	 * a code in 6000-6999 with an ad value other than 1 or 2.
	 */
	public static final int	TYPE_UNKNOWN = 0;
	/**普通礼包提示框：标题2行，没有限量，没有促销角标*/
	public static final int TYPE_DOUBLE_LINE_TITLE = 1;
	/**贫民救助：只有一个按钮，标题1行，没有促销角标*/
	public static final int TYPE_SINGLE_LINE_TITLE = 2;
	/**推荐礼包提示框第一个按钮*/
	public static final int TYPE_NORMAL_PROMOTION = 3;
	/**限时热销推荐提示框的中间按钮，本次活动限剩xx时xx分xx秒，标题2行，限量*/
	public static final int TYPE_LIMIT_TIME_SPIKE = 4;
	/**限量抢购推荐提示框第三个按钮，目前销售中...仅限最后xx件，标题2行，限量*/
	public static final int TYPE_LIMIT_QUANTITY_SPIKE = 5;
	/**广告礼包提示框，跳转到activity*/
	public static final int TYPE_AD = 6;
	/**版本更新的时候显示更新信息的大图片*/
	public static final int TYPE_AD_FULL_SCREEN = 7;
	/**新手大礼包*/
	public static final int TYPE_BEGINNER = 8;
	/**神秘礼包*/
	public static final int TYPE_MYSTERY = 9;
	
	
	/**
	 * Set by setDialogType; for codes 3000-3999 a non-empty value selects TYPE_AD instead of
	 * TYPE_NORMAL_PROMOTION.
	 */
	private String advUrl;
	private boolean isSingleLineText;//true=单行，false=两行
	private boolean hasTopTitle;//是否显示滚动提示
	private boolean hasPromotionConner;//是否显示促销标记
	private boolean hasLimitView;//是否显示限量视图
	private boolean isMultiPayButton;//是否有付款时的任意门
	private boolean isBigAdDialog = false;//是否是大图广告
	private List<Btn> btns = new ArrayList<Btn>();
	private List<Prop> props = new ArrayList<Prop>();
	private boolean show;//显示拨款框
	private int dialogType;//提示框类型编号
	private String promotionMark;//促销标签
	private String propMark;//道具标签
	private int quantityLimit;//礼包限量（n件）
	private int quantitySold;//还在售卖的礼包数量（限量-售卖n件=还在售卖的所栗子包数量）
	private int secondLimit;//礼包剩余销售限时（秒为单位），如1天、2天、3天...即86400、172800、259200...
	private String text;//商品名称(礼包名)
	private String tips;//广告文字
	private String remark;//剩余时间描述（提示文字）
	private String topTitle;//顶部信息：滚动广告标题，floatText
	private int curBtnIndex;//当前点击的按钮
	private String goodsName;//商品名称，paySdk
	
	public boolean isShow(){
		return show;
	}
	public void setShow(boolean show){
		this.show=show;
	}
	public int getDialogType() {
		return dialogType;
	}
	/**
	 * @param goodType 礼包编号，按千位区间决定提示框类型
	 * @param ad 1=大图广告/新手大礼包，2=神秘礼包
	 * @param advers  大图广告/滚动广告，跳转地址
	 * */
	public void setDialogType(int goodType,int ad,String advers){
		// Resets the type first, so a code that matches no range yields TYPE_UNKNOWN rather than
		// the type from an earlier call.
		dialogType = TYPE_UNKNOWN;
		advUrl=advers;
		// Only ever set to true here, never cleared, so a later call with ad other than 1 keeps it
		// true unless setBigAdDialog(false) is called.
		if(ad==1){
			this.isBigAdDialog=true;
		}
		//goodType=1000-1999=double line titile
		if(goodType>=1000){
			if(goodType<2000){
				dialogType = TYPE_DOUBLE_LINE_TITLE;
			}else if(goodType<3000){
				dialogType = TYPE_SINGLE_LINE_TITLE;
			}else if(goodType<4000){
				dialogType = TextUtils.isEmpty(advUrl)? TYPE_NORMAL_PROMOTION : TYPE_AD;
			}else if(goodType<5000){
				dialogType = TYPE_LIMIT_TIME_SPIKE;
			}else if(goodType<6000){
				dialogType = TYPE_LIMIT_QUANTITY_SPIKE;
			}else if(goodType<7000){
				// In 6000-6999 the ad value decides: 1 gives TYPE_BEGINNER and 2 gives
				// TYPE_MYSTERY. Any other value leaves TYPE_UNKNOWN.
				if(ad==1){
					this.dialogType=TYPE_BEGINNER;
				}else if(ad==2){
					this.dialogType=TYPE_MYSTERY;
				}
			}else if(goodType<8000){
				dialogType=TYPE_AD_FULL_SCREEN;
			}
		}
		// Only the first five types set the four layout flags. For TYPE_AD, TYPE_AD_FULL_SCREEN,
		// TYPE_BEGINNER, TYPE_MYSTERY and TYPE_UNKNOWN the flags keep their previous values, which
		// are false on a new object.
		switch (dialogType) {
		case TYPE_DOUBLE_LINE_TITLE:
			isSingleLineText = false;
			hasTopTitle = false;
			hasPromotionConner = false;
			hasLimitView = false;
			break;
		case TYPE_SINGLE_LINE_TITLE:
			isSingleLineText = true;
			hasTopTitle = false;
			hasPromotionConner = false;
			hasLimitView = false;
			break;
		case TYPE_NORMAL_PROMOTION:
			isSingleLineText = false;
			hasTopTitle = true;
			hasPromotionConner = true;
			hasLimitView = false;
			break;
		case TYPE_LIMIT_TIME_SPIKE:
			isSingleLineText = false;
			hasTopTitle = true;
			hasPromotionConner = true;
			hasLimitView = true;
			break;
		// Both spike types get identical flags, so views can tell them apart only through
		// getDialogType().
		case TYPE_LIMIT_QUANTITY_SPIKE:
			isSingleLineText = false;
			hasTopTitle = true;
			hasPromotionConner = true;
			hasLimitView = true;
			break;
		case TYPE_AD_FULL_SCREEN:
			//大图暂不处理
			break;
		case TYPE_BEGINNER:
			break;
		}
	}
	public String getAdvUrl() {
		return advUrl;
	}
	public void setAdvUrl(String advUrl) {
		this.advUrl = advUrl;
	}
	public boolean isSingleLineText() {
		return isSingleLineText;
	}
	public boolean isHasTopTitle() {
		return hasTopTitle;
	}
	public boolean isHasPromotionConner() {
		return hasPromotionConner;
	}
	public boolean isMultiPayButton(){
		return isMultiPayButton;
	}	
	public void setMultiPayButton(boolean multiPayButton){
		isMultiPayButton = multiPayButton;
	}
	public boolean isHasLimitView() {
		return hasLimitView;
	}
	public String getTopTitle() {
		return topTitle;
	}
	public void setTopTitle(String topTitle) {
		this.topTitle = topTitle;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public String getPromotionMark() {
		return promotionMark;
	}
	public void setPromotionMark(String promotionMark) {
		this.promotionMark = promotionMark;
	}
	public String getTips() {
		return tips;
	}
	public void setTips(String tips) {
		this.tips = tips;
	}
	/**
	 * Returns the field itself, so buttons added to the returned list become part of this dialog;
	 * getProps works the same way.
	 */
	public List<Btn> getBtns(){
		return btns;
	}
	
	public List<Prop> getProps(){
		return props;
	}

	
	/**礼包剩余销售限时,如1天、2天、3天...*/
	public int getSecondLimit() {
		return secondLimit;
	}
	/**礼包剩余销售限时,如1天、2天、3天...*/
	public void setSecondLimit(int secondLimit) {
		this.secondLimit = secondLimit;
	}
	/**礼包限量（n件）*/
	public int getQuantityLimit() {
		return quantityLimit;
	}
	/**礼包限量（n件）*/
	public void setQuantityLimit(int quantityLimit) {
		this.quantityLimit = quantityLimit;
	}
	public int getQuantitySold() {
		return quantitySold;
	}
	public void setQuantitySold(int quantitySold) {
		this.quantitySold = quantitySold;
	}
	private boolean hasPropMark;
	
	public boolean isHasPropMark() {
		return hasPropMark;
	}
	public void setHasPropMark(boolean hasPropMark) {
		this.hasPropMark = hasPropMark;
	}
	public String getPropMark() {
		return propMark;
	}
	public void setPropMark(String propMark) {
		// Stores a blank or whitespace-only mark as null, so a null check on getPropMark() covers
		// both cases; null stays null.
		this.propMark=propMark!=null&&TextUtils.isEmpty(propMark.trim())?null:propMark;
	}
	public String getGoodsName() {
		return goodsName;
	}
	public void setGoodsName(String goodsName){
		this.goodsName=goodsName;
	}
	
	public int getCurBtnIndex(){
		return curBtnIndex;
	}
	public void setCurBtnIndex(int index){
		curBtnIndex=index;
	}
	
	public boolean isBigAdDialog() {
		return isBigAdDialog;
	}
	public void setBigAdDialog(boolean isBigAdDialog) {
		this.isBigAdDialog = isBigAdDialog;
	}
	public boolean isShowPaySelectDialog(){
		return false;
	}
	
	@Override
	public String toString(){
		// Builds a debug string: the scalar fields, then one line per button and one per item,
		// with goodsName last.
		String bStr="";
		for(Btn btn:btns){
			bStr+=btn.toString()+"\n";
		}
		String pStr="";
		for(Prop p:props){
			pStr+=p.toString()+"\n";
		}
		return "dialogType="+dialogType+",show="+show+",promotionMark="+promotionMark+",propMark="+propMark+",quantityLimit="+quantityLimit+",quantitySold="+quantitySold+",secondLimit="+secondLimit+",text="+this.text+",tips="+tips+",topTitle="+topTitle+",isMultiPayButton="+isMultiPayButton+",props.size="+props.size()+",btns.size="+btns.size()+"\n"+bStr+pStr+",goodsName="+goodsName;
	}

	public static class Btn  implements Serializable {
		
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public int getShopId() {
			return shopId;
		}
		public void setShopId(int shopId) {
			this.shopId = shopId;
		}
		public int getSignType() {
			return signType;
		}
		public void setSignType(int signType) {
			this.signType = signType;
		}
		public int getPrice(){
			return price;
		}
		public void setPrice(int price){
			this.price=price;
		}
		private int price;
		private String text;//商品名称(礼包名)
		private int shopId;//商品id
		private int signType;//付款代码
		
		public String toString(){
			return "GiftDialogContent.Btn: text="+this.text+",shopId="+shopId+",signType="+signType;
		}
	}
	
	
	public static class Prop  implements Serializable {
		/**
		 * Name of the private SharedPreferences file that maps an icon file name to the remote id
		 * saved with the last downloaded copy.
		 */
		public static final String SP_NAME="mykj_pay_prop_icons";
		/*道具编号*/
		private int id;
		/*数量*/
		private int quantity;
		/*道具名称*/
		private String text;
		/*道具icon(URL)*/
		private String iconUrl;
		/*icon本地文件名字；带颜文件后缀名*/
		private String iconFileName;//带颜文件后缀名
		/*icon远程文件uniqueid*/
		private String iconRemoteUniqueId;
		/*本地icon远程文件uniqueid(服务端返回的远程文件uniqueid)，用于和iconRemoteUniqueId对比是否一样*/
		private String iconLocalUniqueId; 
		/*icon本地文件路径(带文件后缀名)*/
		private String iconLocalPath;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		/**
		 * Appends the quantity only when it is positive, and writes a multiple of 10000 in units
		 * of 万. For example, 20000 gives "name×2万", 15000 gives "name×15000", and 0 gives the bare
		 * name.
		 */
		public String getTextFull(){
			String text;
			if (quantity<=0){
				text = this.text;
			}else{
				String strQuantity=quantity+"";
				if (quantity>=10000&&quantity%10000==0){
					strQuantity=(quantity/10000)+"万";
				}
				text = this.text+"×"+strQuantity;
			}
			return text;
		}
		
		public void setText(String text) {
			this.text = text;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		/**
		 * The Context is needed here to read the stored id for this icon's file name.
		 */
		public void setIconUrl(String iconUrl,Context ctx) {
			this.iconUrl = iconUrl;
			if(!TextUtils.isEmpty(iconUrl)){
				// The text after the last '?' becomes the remote version id. For example, a URL
				// ending in /icons/b.png?v2 gives remote id "v2" and file name "b.png". Without a
				// '?', the remote id is null and the file name runs to the end of the URL.
				iconRemoteUniqueId = iconUrl.contains("?")? iconUrl.substring(iconUrl.lastIndexOf("?")+1) : null;
				iconFileName = iconUrl.substring(iconUrl.lastIndexOf("/")+1, iconUrl.contains("?")? iconUrl.lastIndexOf("?") : iconUrl.length());
				// The path and the stored id are filled only for a non-empty URL, and they stay
				// null otherwise.
				iconLocalPath = Util.getGiftIconDir()+"/"+iconFileName;
				SharedPreferences settings =ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
				iconLocalUniqueId = settings.getString(iconFileName, null);
			}
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}

		public String getIconFileName() {
			return iconFileName;
		}

		public String getIconRemoteUniqueId() {
			return iconRemoteUniqueId;
		}

		public String getIconLocalUniqueId() {
			return iconLocalUniqueId;
		}
		
		public String getIconLocalPath(){
			return iconLocalPath;
		}

		/**
		 * Checks in this order: an empty URL never needs a download. Otherwise it returns true if
		 * the local file is missing, if no id was stored for it, or if the stored id differs from
		 * the remote one.
		 */
		public boolean needDownload(){
			boolean needDownload = false;
			if (TextUtils.isEmpty(iconUrl)){
				LogUtil.v("Prop "+iconFileName+" not need download...because the iconUrl is null!");
			}else if (!new File(iconLocalPath).exists()){
				LogUtil.v("Prop "+iconFileName+" need download!!!道具icon在sd卡中不存在");
				needDownload = true;
			}else if (iconLocalUniqueId==null){
				LogUtil.v("Prop "+iconFileName+" need download!!!null==iconLocalUniqueId");
				needDownload = true;
			}else if (!iconLocalUniqueId.equals(iconRemoteUniqueId)){
				LogUtil.v("Prop "+iconFileName+" need download!!!localUid!=remoteUid");
				needDownload = true;
			}else{
				LogUtil.v("Prop "+iconFileName+" not need download...localUid==remoteUid!");				
			}
			return needDownload;
		}

		public void saveIconUniqueId(Context ctx) {
			// Writes only a non-empty remote id, keyed by file name, and commit() writes
			// synchronously. It does not update iconLocalUniqueId, so needDownload on this same
			// object still compares against the id read in setIconUrl.
			if (!TextUtils.isEmpty(iconRemoteUniqueId)){
		        SharedPreferences settings =ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		        SharedPreferences.Editor ed = settings.edit();
		        ed.putString(iconFileName, iconRemoteUniqueId).commit();
		        LogUtil.v("Saved Prop "+iconFileName+" uniquId:" + iconRemoteUniqueId);
			}			
		}

		/**
		 * Prefers the downloaded file. If no path was set or the file is absent, it falls back to
		 * an asset of the same file name under mykjpay_imgs/giftPropIcons. If the file exists,
		 * decodeFile's result is returned as is, even null, without trying assets.
		 */
		public Bitmap getLocalIcon(Context ctx) {
			Bitmap bm = null;
			if (iconLocalPath != null) {
				File f = new File(iconLocalPath);
				if(f.exists()){
					bm = BitmapFactory.decodeFile(iconLocalPath);
					LogUtil.v("Obtain Prop icon from SDCard: "+iconLocalPath);
					return bm;
				}
			}
			//如果SDCard上没有图片文件，则从assets中获取本地自带图片
			AssetManager assetManager = ctx.getAssets();
			try{
				InputStream is = assetManager.open("mykjpay_imgs/giftPropIcons/"+iconFileName);
				bm = BitmapFactory.decodeStream(is);
				is.close();
				LogUtil.v("Obtain Prop icon from assets:"+iconFileName);
			}catch( IOException ex ) {
				LogUtil.w(ex);
			} 
			return bm;
		}
		
		
		/**
		 * Includes both version ids, so a logged Prop shows why needDownload decided as it did.
		 */
		public String toString(){
			return "GiftDialogContent.Prop: text="+this.text+",iconUrl="+iconUrl+",id="+id+",quantity="+quantity+",name="+iconFileName+",remoteUid="+iconRemoteUniqueId+",localUid="+iconLocalUniqueId;
		}
	}
}
