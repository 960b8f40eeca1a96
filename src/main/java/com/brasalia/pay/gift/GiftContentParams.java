/*
 * Pairs the gift request keys (gift id, shop id and the tracking positions) with the response the
 * server fills in. The request must be set before GiftRequestManager builds parameters from it.
 * The response always exists and starts with an empty GiftDialogContent, which parseContent
 * replaces on success.
 */
package com.brasalia.pay.gift;

/**
 * 礼包弹框参数：请求(礼包编号、商品编号、打点位置)与服务端返回的弹框内容
 */
public class GiftContentParams {
	private Request request;
	/**
	 * Created eagerly, so callers can read the content before any reply has arrived.
	 */
	private Response response = new Response();

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public Response getResponse() {
		return response;
	}

	public static class Request {
		private int giftId;//礼包编号
		private int shopId;//商品编号
		private int parentPosId;//打点位置
		private int posId;//打点子位置

		public int getGiftId() {
			return giftId;
		}

		public void setGiftId(int giftId) {
			this.giftId = giftId;
		}

		public int getShopId() {
			return shopId;
		}

		public void setShopId(int shopId) {
			this.shopId = shopId;
		}

		public int getParentPosId() {
			return parentPosId;
		}

		public void setParentPosId(int parentPosId) {
			this.parentPosId = parentPosId;
		}

		public int getPosId() {
			return posId;
		}

		public void setPosId(int posId) {
			this.posId = posId;
		}
	}

	public static class Response {
		private GiftDialogContent content = new GiftDialogContent();

		public GiftDialogContent getContent() {
			return content;
		}

		public void setContent(GiftDialogContent content) {
			this.content = content;
		}

		@Override
		public String toString() {
			return "GiftContentParams.Response: " + content;
		}
	}
}
