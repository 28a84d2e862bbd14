/*
 * Shows a promotional message as a dialog fragment with a title, an HTML body and an optional
 * picture, then reports the user's choice to the dialog listener. newInstance packs everything
 * into the arguments bundle. onCreateView reads the bundle back to pick a picture and fill the
 * texts. onViewCreated sets the window icon and title for STYLE_NORMAL. onClick sends a result
 * under the stored request code and then dismisses the dialog.
 */
package com.syvorio.jigsawgenius;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.BitmapDecoder;
import app.util.FileUtils;

import java.io.File;

public final class PromoDialog extends BaseDialogFragment
	implements View.OnClickListener
{
	/**
	 * Root of the inflated layout, kept so setHtmlText can find its target view; it is only set
	 * once onCreateView has run.
	 */
	private ViewGroup dialogView;

	/**
	 * A non-null puzzle pack wins: its JSON (with class) and uid are stored, and the message
	 * thumbnail is ignored. Otherwise uid and thumbnail come from the message, but only when it
	 * has a message id. promoMessage is dereferenced in every case, so it must not be null.
	 */
	static PromoDialog newInstance(int requestCode, MessageOfTheDay promoMessage,
		PuzzlePack puzzlePack, int imageResourceId) {
		PromoDialog f = new PromoDialog();
		Bundle args = new Bundle();
		BannerLayout layout = BannerLayout.createLargeBanner();
		String sSize = layout.serialize();
		args.putInt("requestCode", requestCode);
		args.putString("size", sSize);
		if (puzzlePack != null) {
			args.putString("puzzlePack", puzzlePack.toJsonWithClass().toString());
			args.putString("uid", puzzlePack.getUid());
		} else if (promoMessage.hasMessageId()) {
			args.putString("uid", promoMessage.getUid());
			args.putString("thumbnail", promoMessage.getThumbnail());
		}
		args.putInt("imageResId", imageResourceId);
		args.putString("title", promoMessage.getTitle());
		args.putString("body", promoMessage.getMessage());
		args.putString("shopCategory", promoMessage.getShopCategory());
		args.putString("couponCode", promoMessage.getCouponCode());
		f.setArguments(args);
		return f;
	}
	/**
	 * The value under key may be an HTML string or a string resource id. A string is parsed as
	 * HTML and linkified, and an empty string leaves the view untouched. A null string fails the
	 * instanceof test, and getInt then yields 0, so nothing is shown.
	 */
	private void setHtmlText(Bundle args, String key, int viewId) {
		if (args.get(key) instanceof String) {
			String message = args.getString(key, "");
			if (!message.isEmpty()) {
				TextView bodyView = (TextView)dialogView.findViewById(viewId);
				bodyView.setText(Html.fromHtml(message));
				Linkify.addLinks(bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			}
		} else {
			int messageId = args.getInt(key, 0);
			if (messageId > 0) {
				TextView bodyView = (TextView)dialogView.findViewById(viewId);
				CharSequence message = requireActivity().getResources().getText(
					messageId);
				// Only a plain String resource that contains src= is rendered with the image
				// getter, and this path returns without linkifying; styled resource text is set as
				// is and then linkified.
				if (message instanceof String) {
					String htmlFormattedMessage = (String)message;
					if (htmlFormattedMessage.contains("src=")) {
						bodyView.setText(Html.fromHtml(htmlFormattedMessage,
							new HtmlImageGetter(requireActivity()), null));
						return;
					}
				}
				bodyView.setText(message);
				Linkify.addLinks(bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			}
		}
	}
	@Override
		public void onClick(View v) {
			DialogListener listener = getDialogListener();
			Bundle promoArgs = getDialogArgs();
			int requestCode = promoArgs.getInt("requestCode");
			Bundle args = getDialogArgs();
			Bundle result = new Bundle();
			int id = v.getId();
			// The accept result carries uid, shop category and coupon code, each defaulting to
			// empty; the reject result carries only the no flag. Both branches notify the listener
			// before dismissing.
			if (id == R.id.show_promo_button) {
				result.putBoolean("yes", true);
				result.putString("uid", args.getString("uid", ""));
				result.putString("shopCategory", args.getString("shopCategory", ""));
				result.putString("couponCode", args.getString("couponCode", ""));
				listener.onDialogAction(requestCode, result);
				dismiss();
			} else if (id == R.id.promo_rejection_button) {
				result.putBoolean("no", true);
				listener.onDialogAction(requestCode, result);
				dismiss();
			}
		}
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

			if (getStyle() == STYLE_NORMAL) {
				// reserve room for the title icon set in onViewCreated
				getDialogOrThrow().requestWindowFeature(Window.FEATURE_LEFT_ICON);
			}

			dialogView = (ViewGroup)inflater.inflate(
					R.layout.promo_dialog, container, false);
			Context context = requireContext();
			Resources res = context.getResources();
			final Bundle args = getDialogArgs();
			// The pack is rebuilt from the JSON that newInstance stored, and its presence decides
			// where the picture comes from.
			PuzzlePack puzzlePack = (args.containsKey("puzzlePack") ?
				PuzzlePack.fromJson(args.getString("puzzlePack")) : null);
			Drawable promoDrawable = null;
			final int targetWidth = res.getDimensionPixelSize(R.dimen.standard_picture_width);
			final int targetHeight = res.getDimensionPixelSize(R.dimen.standard_picture_height);

			ImageView promoImage = (ImageView)dialogView.findViewById(R.id.dialog_promo_image);
			TextView promoTitle = (TextView)dialogView.findViewById(R.id.dialog_promo_title);
			boolean resourcePicture = res.getBoolean(R.bool.useAppResources);
			// When the useAppResources flag is false, the picture viewer view is hidden.
			if (!resourcePicture) {
				dialogView.findViewById(R.id.dialog_picture_viewer).setVisibility(View.GONE);
			}
			if (puzzlePack != null) {
				promoDrawable = puzzlePack.getThumbnail(requireActivity(),
					targetWidth, targetHeight);
			} else {
				// Thumbnail names are resolved inside the app's Resources directory and decoded to
				// the standard picture size. A failed decode leaves promoDrawable null, so the
				// resource fallback below is tried.
				String thumbnail = args.getString("thumbnail", "");
				if (!thumbnail.isEmpty()) {
					File resDir = FileUtils.getDirectory(context, "Resources");
					Bitmap bmPromo = BitmapDecoder.decodeFile(context, new File(resDir, thumbnail),
						targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
					if (bmPromo != null) {
						promoDrawable = new BitmapDrawable(getResources(), bmPromo);
					}
				}
				if (promoDrawable == null) {
					//If no thumbnail, load preview resource from app resources:
					int imageResId = args.getInt("imageResId", 0);
					if (imageResId != 0) {
						Bitmap promoBitmap = BitmapDecoder.decodeResource(context, imageResId,
							targetWidth, targetHeight, Bitmap.Config.ARGB_8888, null);
						promoDrawable = new BitmapDrawable(getResources(), promoBitmap);
					}
				}
			}
			promoTitle.setText(args.getString("title", ""));
			setHtmlText(args, "body", R.id.dialog_promo_message);

			// If no source gave a picture, the image view is removed from the layout rather than
			// shown empty.
			if (promoDrawable != null) {
				promoImage.setImageDrawable(promoDrawable);
			} else {
				promoImage.setVisibility(View.GONE);
			}
			dialogView.findViewById(R.id.show_promo_button).setOnClickListener(this);
			dialogView.findViewById(R.id.promo_rejection_button).setOnClickListener(this);
			return dialogView;
		}
	@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The icon reserved in onCreateView and the window title are set only for
			// STYLE_NORMAL; an empty title string or a zero resource id falls back to new_message.
			if (getStyle() == STYLE_NORMAL) {
				Dialog dialog = getDialogOrThrow();
				dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_info);
				final Bundle promoArgs = getDialogArgs();
				if (promoArgs.get("title") instanceof String) {
					String sTitle = promoArgs.getString("title", "");
					if (sTitle.isEmpty()) {
						dialog.setTitle(R.string.new_message);
					} else {
						dialog.setTitle(sTitle);
					}
				} else {
					int titleId = promoArgs.getInt("title", 0);
					dialog.setTitle(titleId != 0 ? titleId : R.string.new_message);
				}
			}
		}
}
