/*
 * Reuses the download-and-show task for a prop icon, taking the url and file name from the prop.
 * On success it records through the prop's saveIconUniqueId rather than storing the url.
 */
package com.brasalia.pay.gift;

import android.content.Context;
import android.widget.ImageView;

/**
 * 后台下载礼包道具图标，记下其远程uniqueid，下载完成后显示到imageView
 */
public class ImageAsyncTaskDownload extends AdvURLImageAsyncTaskDownload {

	private GiftDialogContent.Prop prop;

	public ImageAsyncTaskDownload(Context context, GiftDialogContent.Prop prop, ImageView imageView) {
		super(context, prop.getIconUrl(), prop.getIconFileName(), imageView);
		this.prop = prop;
	}

	@Override
	protected void saved() {
		prop.saveIconUniqueId(context);
	}
}
