/*
 * Helpers and a shared instance that drive the pay flow. They unpack buy limits from a channel
 * flag, read device network and SIM identifiers, and build the order's ext XML. They also pick
 * which pay entries, corner badges and dialogs to show, and route confirm, cancel and result
 * clicks. The two overridden hooks do nothing unless the params are a PayParams:
 * handleUserCancelOrderWithChangeWay either ends the order transaction with resume(2) and reports
 * through PayListener.nativeOnSDKPayEventWrapper, or hands the result to showOrderResultDialog.
 * That method may reopen the pay choice through showMutilPayDialog. Gift params get actions
 * recorded in GiftRequestManager: 64 on SMS confirm, 128 or 2048 on cancel, 512 on success and
 * 1024 on failure.
 */
package com.brasalia.pay;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.brasalia.pay.gift.GiftRequestManager;
import com.brasalia.pay.model.FastBuyModel;
import com.brasalia.pay.model.GoodsItem;
import com.brasalia.pay.model.PayWay;
import com.brasalia.pay.model.SubScript;
import com.brasalia.pay.ui.CustomDialog;
import com.brasalia.pay.ui.MMPromptDialog;
import com.brasalia.pay.ui.PayProgressDialog;
import com.brasalia.pay.ui.SelectPayDialog;
import com.brasalia.pay.ui.ServerDialog;
import com.brasalia.pay.ui.WanRenChangPayDialog;
import com.brasalia.pay.utils.AppConfig;
import com.brasalia.pay.utils.LogUtil;
import com.brasalia.pay.utils.MobileHttpApiMgr;
import com.brasalia.pay.utils.Util;
import com.brasalia.pay.utils.UtilHelper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PayUtils extends PayUtilsSuper
{

	/**
	 * The single instance, created on the first getInstance call; the private constructor leaves
	 * getInstance as the only way to get an object.
	 */
	private static PayUtils instance = null;

	private PayUtils()
	{

	}

	/**
	 * Creates the instance on first use and then returns that same object; it is needed by callers
	 * of the non-static cancel and result methods.
	 */
	public static PayUtils getInstance()
	{

		if(instance == null)
		{ // 判断是否存在实例
			instance = new PayUtils();
		}

		return instance;
	}

	/**
	 * 获取联通移动最大购买次数
	 * 
	 * @param channelFlag
	 * @param cmnetBuyLimited
	 * @return
	 */
	public static int getCmnetBuyLimitedCount ( int channelFlag, boolean cmnetBuyLimited )
	{
		// The limit count is bits 8 to 15, so 0x0500 gives 5 (bits 16 and up are the interval). The
		// fallback to 5 applies only when those bits are zero and cmnetBuyLimited is set.
		int limitCount = (channelFlag >> 8) & 0xFF;
		if(limitCount == 0 && cmnetBuyLimited)
		{
			limitCount = 5;
		}

		return limitCount;
	}

	/**
	 * 获取联通、移动购买限制的时间间隔
	 */
	public static int getBuyLimitTime ( int channelFlag )
	{
		// The interval sits in bits 16 and up, so a flag of 0x1E0500 gives 0x1E, which is 30,
		// while its limit count read by getCmnetBuyLimitedCount is 5. A flag with no upper bits
		// falls back to 60.
		int limitCount = channelFlag >> 16;
		if(limitCount == 0)
		{
			limitCount = 60;
		}

		return limitCount;
	}

	public static String getLocalIpAddress ()
	{
		try
		{
			// Walks interfaces and their addresses in enumeration order and returns the first
			// non-loopback one, which can be IPv4 or IPv6. It returns null when none is found or
			// when listing the interfaces throws SocketException.
			for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
			{
				NetworkInterface intf = en.nextElement();
				for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if(!inetAddress.isLoopbackAddress())
					{
						return (inetAddress.getHostAddress()).toString();
					}
				}
			}
		}
		catch (SocketException ex)
		{
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}

	public static String getLocalMacAddress ( Context mContext )
	{
		// Reads the MAC from the current Wi-Fi connection info, so the value is whatever
		// WifiManager reports for this device.
		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	public static String getLocalIccid ( Context mContext )
	{
		// Returns the SIM serial as reported by TelephonyManager; the caller's context must
		// provide the telephony service.
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimSerialNumber();
	}

	public static String getStringmacAddress ( String sstr ) throws PatternSyntaxException
	{
		String dest = "";
		if(sstr == null)
		{
			return dest;
		}
		else
		{
			// The class strips ASCII punctuation and its full-width forms, but not the ASCII
			// hyphen or inner spaces, and trim only clears the ends. For example "AA:BB:CC"
			// becomes "AABBCC". A null input returns "" instead of throwing.
			String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(sstr);
			dest = m.replaceAll("").trim();
			return dest;
		}
	}

	public static void setPayExternal ( PayParams p )
	{
		// Builds the ext payload as XML under <p>. Order matters only for readers of the string:
		// btnid, smsbin (always 1), optional smsoff, gift position and gift ids, cmcc_userid, then
		// pre_sign. With a null p the string is still built and logged but stored nowhere.
		StringBuffer sber = new StringBuffer();
		sber.append("<p>");
		if(p != null)
			sber.append("<btnid>").append(p.getPayFrom()).append("</btnid>");
		sber.append("<smsbin>1</smsbin>");
		if(PayGlobalParams.getInstance().isSmsOff())
		{
			sber.append("<smsoff>1</smsoff>");
		}

		// The three gift tags come from the same gift request, so they are written only when gift
		// params exist.
		if(p != null && p.getGiftContentParams() != null)
		{
			sber.append("<pos_id>").append(p.getGiftContentParams().getRequest().getParentPosId()).append("</pos_id>");
			sber.append("<pos_id_sub>").append(p.getGiftContentParams().getRequest().getPosId()).append("</pos_id_sub>");
			sber.append("<gift_id>").append(p.getGiftContentParams().getRequest().getGiftId()).append("</gift_id>");
		}
		if(AppConfig.CMCC_USER_ID != null && !"".equals(AppConfig.CMCC_USER_ID))
			sber.append("<cmcc_userid>").append(AppConfig.CMCC_USER_ID).append("</cmcc_userid>");

		if(p != null && PayManager.IS_SKY_MDO_SHOW_MSG)
		{
			LogUtil.d("setPayExternal>>>>>>>");
			sber.append("<pre_sign>1</pre_sign>");
		}

		sber.append("</p>");
		if(p != null)
		{
			p.setExt(sber.toString());
		}
		LogUtil.d("ext:" + sber.toString());
	}

	/**
	 * 获取短信、支付宝、微信支付入口是否可用
	 * 
	 * @param mContext
	 * @param payWays
	 * @return
	 */
	public static boolean[] getPayEnters ( Context mContext, List<PayWay> payWays )
	{
		boolean isHasMessageType = false;
		boolean isHasAliBaodianType = false;
		boolean isHasWeixinType = false;

		// The card type gates SMS: an SMS pay way counts only when the card type is nonzero, while
		// types 1 and 147 count whatever the card.
		int mobileCardType = UtilHelper.getMobileCardType(mContext);
		PayWay payWay;
		for (int i = 0; i<payWays.size(); i++)
		{
			payWay = payWays.get(i);

			if(payWay.payType == PayManager.SIGNTYPE_SMS && mobileCardType != 0)
			{
				isHasMessageType = true;
			}
			else if(payWay.payType == 1)
			{
				isHasAliBaodianType = true;
			}
			else if(payWay.payType == 147)
			{
				isHasWeixinType = true;
			}
		}

		// When no listed way matched, a fallback stops the dialog from showing no entries. Card
		// type 0 turns on types 1 and 147; any other card type turns on SMS. For example, an empty
		// list with card type 0 gives {false, true, true}.
		if(!isHasMessageType && !isHasAliBaodianType && !isHasWeixinType)
		{
			if(mobileCardType == 0)
			{
				isHasWeixinType = true;
				isHasAliBaodianType = true;
			}
			else
			{
				isHasMessageType = true;
			}
		}

		// Index order is SMS, then pay type 1, then pay type 147; callers depend on these
		// positions.
		return new boolean[] { isHasMessageType, isHasAliBaodianType, isHasWeixinType };
	}

	/**
	 * 是否是有支付编号的SDK支付
	 * 
	 * @param paySign SDK支付编号
	 * @return
	 */
	public static boolean isSDKWithPaySign ( int paySign )
	{
		// Any nonzero sign counts, except 101 and 111.
		return paySign != 0 && paySign != 101 && paySign != 111;
	}

	public static void showSMSPromptDialog ( Context mContext, final PayParams p )
	{
		// A fixed number is used unless ServerDialog has provided one.
		String telPhone = "400-000-0000";
		if(ServerDialog.SERVER_PHONE != null)
		{
			telPhone = ServerDialog.SERVER_PHONE;
		}
		// getHtmlPrompt fills %g with the goods name and %f with the presented goods. It replaces
		// every "%d元", so both the fee and the per-message price show the goods price.
		String payPrompt = "尊敬的用户,点击确认即同意购买%g(%f)\n客服电话:" + telPhone + "\n资费说明:信息费%d元,需要发送1条短信,%d元/条(不含通信费),点击确认进行购买";
		Spanned msp = getHtmlPrompt(mContext, p.getGoodsItem(), payPrompt);
		CustomDialog dialog = new CustomDialog(mContext, msp, false);
		dialog.show();
		// Confirming resumes the order transaction with 1 and, for gift orders, records action 64.
		dialog.setConfirmCallBack(new View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				// 用户确认，继续订单流程
				p.getOrderTransaction().resume(1);
				if(p.getGiftContentParams() != null)
				{
					GiftRequestManager.getInstance().recordAction(p.getGiftContentParams(), 64);
				}
			}
		});

		// Cancelling goes through handleUserCancelOrderWithChangeWay, so a gift records its cancel
		// and quick-cancel may offer the pay choice again.
		dialog.setCancelCallBack(getInstance().getUserCancelOrderWithChangeWayListener(mContext, p));
	}

	/**
	 * 获取默认支付标识，当前始终返回0
	 * 
	 * @param mContext
	 * @return
	 */
	public static int getDefaultPaySign ( Context mContext )
	{
		int defaultPaySign = 0;
		String mobileUserId = MobileHttpApiMgr.getInstance().getOnlineGameUserId();

		if(Util.isCMWap(mContext))
		{
			if(!Util.isEmptyStr(mobileUserId))
			{
			}
		}

		return defaultPaySign;
	}

	public static void setPayCorner ( Context mContext, Button buyBt,
			ImageView ivCorner, SubScript subScript, int price )
	{
		PayWay payWay = subScript.payway;
		int signType = payWay.payType;
		int subIcon = subScript.subIcon;

		int ritio = subScript.ritio;
		LogUtil.d("PayWay:signType=" + signType + ",subIcon=" + subIcon + ",ritio=" + ritio);
		// Prices are in hundredths, so with "###.#" a price of 650 shows as "6.5" and 600 as "6".
		// The button label is set only for sign types 1 and 147; other types keep the existing
		// text.
		DecimalFormat df = new DecimalFormat("###.#");
		String nowPrice = df.format(price / 100.0);
		SpannableString sp = null;
		if(signType == 1)
		{
			sp = new SpannableString("支付宝" + nowPrice + "元");
		}
		else if(signType == 147)
		{
			sp = new SpannableString("微信" + nowPrice + "元");
		}

		if(sp != null)
		{
			buyBt.setText(sp);
		}

		// Sub icon 2 with a ratio of zero or below has nothing to draw, so it is hidden just like
		// sub icon 0.
		if(subIcon == 0 || (subIcon == 2 && ritio <= 0))
		{ // 不显示角标
			ivCorner.setVisibility(View.GONE);

		}
		else if(subIcon == 1)
		{ // 推荐购买
			ivCorner.setVisibility(View.VISIBLE);
			ivCorner.setBackgroundResource(R.drawable.recommend_pay_corner);
		}
		else if(subIcon == 2)
		{ // 赠送角标，在图片上画出赠送比例
			ivCorner.setVisibility(View.VISIBLE);
			ivCorner.setBackgroundResource(R.drawable.add_give_pay_corner);

			// The decoded resource is copied as a mutable ARGB_8888 bitmap so a Canvas can draw
			// the ratio on it. The result then replaces the background set just above.
			Bitmap result = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.add_give_pay_corner).copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(result);
			Paint mPaint = new Paint();
			// 设置字体风格
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			// 设置字体大小
			float density = mContext.getResources().getDisplayMetrics().density;
			// 13 density-scaled units rounded to pixels: at density 2 this is 26.5. The text is
			// placed at 3/13 of the width and 3/4 of the height.
			mPaint.setTextSize(13 * density + 0.5f);
			// 设置字体颜色
			mPaint.setColor(Color.rgb(255, 246, 0));
			canvas.drawText(ritio + "%", result.getWidth() * 3 / 13, result.getHeight() * 3 / 4, mPaint);

			ivCorner.setVisibility(View.VISIBLE);
			Drawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), result);
			ivCorner.setBackgroundDrawable(bitmapDrawable);
		}
		else if(subIcon == 3)
		{ // 降价
			ivCorner.setVisibility(View.VISIBLE);
			ivCorner.setBackgroundResource(R.drawable.add_price_cut_corner);

			DecimalFormat df1 = new DecimalFormat("###.#");
			// The discounted price is price/100 less ritio percent of it: price 1000 with ritio 20
			// gives 10 - 2, shown as "8".
			nowPrice = df1.format(price / 100.0 - price / 100.0 * ritio / 100.0);

			if(signType == 1)
			{
				sp = new SpannableString("支付宝" + nowPrice + "元");
			}
			else if(signType == 147)
			{
				sp = new SpannableString("微信" + nowPrice + "元");
			}

			if(sp != null)
			{
				buyBt.setText(sp);
			}
		}
		else if(subIcon == 4)
		{
			LogUtil.d("111111111111111111111111111111");
			// Sub icon 4 only makes the corner visible and sets no image, so it shows whatever
			// background the view already has. Sub icons other than 0 to 4 leave the corner
			// untouched.
			ivCorner.setVisibility(View.VISIBLE);
		}
	}

	public View.OnClickListener getUserCancelOrderWithChangeWayListener ( Context mContext, PayParams p )
	{
		// -1 means no explicit code, which the handler turns into cancel code 1010.
		return getUserCancelOrderWithChangeWayListener(mContext, p, -1);
	}

	public View.OnClickListener getUserCancelOrderWithChangeWayListener ( final Context mContext, final PayParams p, final int resultCode )
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				// 用户取消，按订单来源决定是否换方式支付
				handleUserCancelOrderWithChangeWay(mContext, p, resultCode);
			}
		};
	}

	/**
	 * 处理订单取消的时候是否进行换方式支付
	 * 
	 * @param mContext
	 * @param pp
	 */
	@Override
	public void handleUserCancelOrderWithChangeWay ( Context mContext, PayParamsSuper pp )
	{
		handleUserCancelOrderWithChangeWay(mContext, pp, -1);
	}

	@Override
	public void handleUserCancelOrderWithChangeWay ( Context mContext, PayParamsSuper pp, int resultCode )
	{
		Throwable ex = new Throwable();
		// Element 1 of the stack trace is the method that called this one; it is logged with the
		// params' class.
		StackTraceElement[] stackElements = ex.getStackTrace();

		Log.v("PayUtils", "PayUtils>showOrderResultDialog(...)" + pp.getClass() + ", Invoke Class is:" + stackElements[1]);
		if(pp instanceof PayParams)
		{
			PayParams p = (PayParams)pp;
			int cancelCode = 1010;

			Result res = null;
			// Code 1010 is the same one showOrderResultDialog treats as a user cancel, so the
			// default path follows its cancel branch.
			if(resultCode == -1)
			{
				res = new Result(cancelCode);
			}
			else
			{
				res = new Result(resultCode);
			}

			// Gift orders always end the flow and report, with no pay-way switching. The gift
			// action is 128 when signType is 0, else 2048.
			if(p.getPayFrom() == PayParams.PayFrom.FASTBUY_GIFT)
			{
				// 用户取消，结束订单流程
				if(p.getOrderTransaction() != null)
				{
					p.getOrderTransaction().resume(2);
				}
				PayListener.nativeOnSDKPayEventWrapper(p, res);

				if(p.getGiftContentParams() != null)
				{
					GiftRequestManager.getInstance().recordAction(p.getGiftContentParams(), p.getSignType() == 0 ? 128 : 2048);
				}

			}
			else
			{
				// The fast-buy-adjusted list decides whether to hand off. showOrderResultDialog
				// then decides again using the unadjusted getPayWays list and the pay source, so
				// it can still end the order.
				List<PayWay> payWays = p.getGoodsItem().getAdjustPayWays(p.isFastBuy());
				if(FastBuyModel.fastCancelPliston && payWays.size() > 1)
				{ // 快捷支付取消
					// With res at 1010, the called method resumes the transaction with 2 and then
					// either reopens the pay choice or reports the cancel.
					PayUtils.getInstance().showOrderResultDialog(mContext, res, p);
				}
				else
				{
					// 用户取消，结束订单流程
					if(p.getOrderTransaction() != null)
					{
						p.getOrderTransaction().resume(2);
					}

					PayListener.nativeOnSDKPayEventWrapper(p, res);
				}
			}

		}
	}

	/**
	 * Used where no switch of pay way is offered. Each click builds a fresh 1010 result, ends the
	 * transaction if one exists, and reports it.
	 */
	public static View.OnClickListener getUserCancelOrderWithoutChangeWayListener ( final PayParams p )
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				Result res = new Result(1010);
				if(p.getOrderTransaction() != null)
				{
					// 用户取消，结束订单流程
					p.getOrderTransaction().resume(2);
				}
				PayListener.nativeOnSDKPayEventWrapper(p, res);
			}
		};

	}

	public static void showSinglePayDialog ( Context mContext, PayParams p )
	{
		// Skips any dialog: it sets sign type 269 and pays at once.
		PayManager.getInstance(mContext).payWithNoPlist(p.setSignType(269));
	}

	public static void showMutilPayDialog ( final Context mContext, final PayParams p )
	{
		// Clears the no-plist flag before the dialog opens. The Alipay and WeChat buttons then pay
		// with sign types 1 and 147; SMS goes through mSMSBuy with the sign type left as it was.
		p.setPayWithNoPlist(false);
		SelectPayDialog buyDialog = new SelectPayDialog(mContext, p.getGoodsItem(), p.getTitle(), p.getDesc(), p.isFastBuy());
		buyDialog.setAliPayBtnCallBack(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				PayManager.getInstance(mContext).payWithNoPlist(p.setSignType(1));
			}
		});

		buyDialog.setSMSPayBtnCallBack(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				PayManager.getInstance(mContext).mSMSBuy(p);
			}
		});

		buyDialog.setWXPayBtnCallBack(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				PayManager.getInstance(mContext).payWithNoPlist(p.setSignType(147));
			}
		});

		// 取消按钮监听
		buyDialog.setCancelBtnCallBack(getUserCancelOrderWithoutChangeWayListener(p));

		// Touching outside does not close the dialog; the cancel button and back both end the
		// order with 1010.
		buyDialog.setCanceledOnTouchOutside(false);
		buyDialog.setOnBackPressed(getUserCancelOrderWithoutChangeWayListener(p));
		buyDialog.show();
	}

	/**
	 * 显示万人场充值对话框
	 * 
	 * @param mContext
	 * @param p
	 */
	public static void showWanRenChangPayDialog ( Context mContext, PayParams p, List<GoodsItem> goodsItemList, GoodsItem currentGoods )
	{
		// Clears the no-plist flag as the multi-pay dialog does. Cancel and back share the same
		// no-switch listener, and touching outside is disabled.
		p.setPayWithNoPlist(false);
		WanRenChangPayDialog buyDialog = new WanRenChangPayDialog(mContext, p, goodsItemList, currentGoods);

		// 取消按钮监听
		buyDialog.setCancelBtnCallBack(getUserCancelOrderWithoutChangeWayListener(p));

		buyDialog.setCanceledOnTouchOutside(false);
		buyDialog.setOnBackPressed(getUserCancelOrderWithoutChangeWayListener(p));
		buyDialog.show();
	}

	@Override
	public void showOrderResultDialog ( final Context mContext, final Result res, PayParamsSuper pp )
	{
		Throwable ex = new Throwable();
		StackTraceElement[] stackElements = ex.getStackTrace();

		Log.v("PayUtils", "PayUtils>showOrderResultDialog(...)" + pp.getClass() + ", Invoke Class is:" + stackElements[1]);
		if(pp instanceof PayParams)
		{
			final PayParams p = (PayParams)pp;
			final GoodsItem g = p.getGoodsItem();

			// 是否多种支付
			boolean isMutilPay = false;
			// More than one configured pay way decides between reopening or toasting and reporting
			// straight to the listener.
			if(g.getPayWays().size() > 1)
			{
				isMutilPay = true;
			}

			View.OnClickListener changePayWay = new View.OnClickListener()
			{
				@Override
				public void onClick ( View v )
				{
					showMutilPayDialog(mContext, p);
				}
			};

			View.OnClickListener failWith = new View.OnClickListener()
			{
				@Override
				public void onClick ( View v )
				{
					Toast.makeText(mContext, "购买未成功", Toast.LENGTH_LONG).show();
				}
			};


			switch (res.getCode())
			{
			// Paid is reported straight away. A gift action 512 is recorded only when gift
			// params exist and signType is nonzero.
			case PayRequestManager.PAY_SUCCESS:
				PayListener.nativeOnSDKPayEventWrapper(p, res);
				if(p.getGiftContentParams() != null && p.getSignType() != 0)
					GiftRequestManager.getInstance().recordAction(p.getGiftContentParams(), 512);
				break;
			case 1010:
				// 用户取消，结束订单流程(换方式支付时重新下单)
				if(p.getOrderTransaction() != null)
				{
					p.getOrderTransaction().resume(2);
				}
				// The pay choice reopens only when quick-cancel is on, the source is not the
				// not-enough-ledou case, and several ways exist. For example, 1010 with three ways
				// reopens the choice, and the listener is not told of the cancel yet.
				if(FastBuyModel.fastCancelPliston && !PayParams.PayFrom.isNotEnoughLedou(p.getPayFrom()) && isMutilPay)
				{ // 快捷支付取消
					changePayWay.onClick(null);
				}
				else
				{
					PayListener.nativeOnSDKPayEventWrapper(p, res);
				}
				break;
			default:
				// With several ways a failure only shows a toast and nothing is reported here.
				// With a single way the failure is reported, and gift orders with a nonzero sign
				// type also record 1024.
				if(isMutilPay)
				{
					failWith.onClick(null);
				}
				else
				{
					PayListener.nativeOnSDKPayEventWrapper(p, res);
					if(p.getGiftContentParams() != null && p.getSignType() != 0)
						GiftRequestManager.getInstance().recordAction(p.getGiftContentParams(), 1024);
				}
				break;
			}// end switch

		}

	}

	public static void showPayFailDialog ( final Context mContext, final PayParams p )
	{

		final GoodsItem g = p.getGoodsItem();
		// Multi-pay failures only toast; a single pay way gets the prompt dialog instead.
		boolean isMutilPay = true;
		if(g.getPayWays().size() <= 1)
		{
			isMutilPay = false;
		}

		View.OnClickListener failConfirmListener = new View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				Toast.makeText(mContext, "购买未成功", Toast.LENGTH_LONG).show();
			}

		};
		View.OnClickListener confirmListener = null;

		if(isMutilPay)
		{
			failConfirmListener.onClick(null);
		}
		else
		{
			int mmType = PayParams.UI_MM_BG_CRY;
			final String btnConfirmStr = "确定";
			String prompt = "主人,你购买的商品的订单处理失败,可能是您的余额不足或者手机被运营商设为保护状态.";

			SpannableString msp2 = null;
			// The coloured default prompt is built only when the params have no description;
			// otherwise the description text is shown as it is.
			if(TextUtils.isEmpty(p.getDesc()))
			{
				msp2 = new SpannableString(prompt);
				int color = mContext.getResources().getColor(R.color.pay_prompt_color);
				if(isMutilPay)
				{
					msp2.setSpan(new ForegroundColorSpan(color), 9, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					// Highlights characters 10 to 16 of the prompt. Editing the prompt text shifts
					// which characters are coloured.
					msp2.setSpan(new ForegroundColorSpan(color), 10, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			MMPromptDialog mDialog;
			if(TextUtils.isEmpty(p.getDesc()))
				mDialog = new MMPromptDialog(mContext, msp2, btnConfirmStr, mmType);
			else
				mDialog = new MMPromptDialog(mContext, p.getDesc(), btnConfirmStr, mmType);
			mDialog.setConfirmBtnCallBack(confirmListener);
			mDialog.show();
		}

	}

	public static Spanned getHtmlPrompt ( Context mContext, GoodsItem goodsItem, String payPrompt )
	{
		// 价格有小数时保留两位小数
		String goodsPrice = (goodsItem.pointValue / 100) + "元";
		// pointValue is in hundredths. Whole amounts use integer division, such as 600 giving
		// "6元", while any fraction switches to two decimals, such as 650 giving "6.50元".
		float price = (goodsItem.pointValue / 100f);
		if((price - (int)price) > 0)
		{
			DecimalFormat df = new DecimalFormat("0.00");
			goodsPrice = df.format(price) + "元";
		}

		String goodsDescrip = goodsItem.goodsDescrip;
		String goodName = goodsItem.goodsName;
		String goodsPresent = "赠" + goodsItem.goodsPresented;
		// 替换价格、商品名、描述和赠送内容的占位符
		String payString = payPrompt.replace("%d元", goodsPrice).replace("%g", "<font color='red'>" + goodName + "</font>").replace("%s", "<font color='green'>" + goodsDescrip + "</font>")
				.replace("%f", "<font color='green'>" + goodsPresent + "</font>").replace("\n", "<br>");
		return Html.fromHtml(payString);
	}

	public static boolean isLargeGoodsItem ( int shopId )
	{
		boolean isLarge = false;
		// Linear scan of the configured large IDs; an empty array means no item is large.
		for (int id : FastBuyModel.largeIDs)
		{
			if(shopId == id)
			{
				isLarge = true;
				break;
			}
		}

		return isLarge;
	}

	public static Dialog showProgress ( Context context )
	{
		PayProgressDialog dialog;
		// Back and outside touches cannot dismiss it, so the caller must keep the returned dialog
		// and close it.
		dialog = new PayProgressDialog(context, 5000L);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	public static boolean isTimeOutOper ( int paySign )
	{
		boolean res = true;

		// Only sign types 1, 147 and 134 return false; every other sign, including 0, counts as a
		// timeout operation.
		if((paySign == 1) || (paySign == 147) || (paySign == 134))
		{
			res = false;
		}

		return res;
	}

	public static boolean isUseSingleDialog ( GoodsItem goodsItem )
	{

		boolean isLargeGoods = isLargeGoodsItem(goodsItem.shopID);
		ArrayList<PayWay> payWays = goodsItem.getPayWays();
		// True when the last successful pay way is reused, or there are zero or one pay ways, or
		// the item is not large and singlePayOn is set.
		return ((FastBuyModel.lastPayOn && goodsItem.lastSucPaySign != -1) || (payWays != null && payWays.size() == 1) || payWays == null || (payWays != null && payWays.size() <= 0) || (!isLargeGoods && FastBuyModel.singlePayOn));
	}

	public static boolean isNoPayWay ( List<PayWay> payWays )
	{
		boolean result = false;
		// True as soon as any entry has pay type -1; an empty list gives false.
		for (int i = 0; i<payWays.size(); i++)
		{
			PayWay payWay = payWays.get(i);
			if(payWay.payType == -1)
			{
				result = true;
				break;
			}
		}

		return result;
	}

}
