/*
 * Shows the member's card as a Code 128 barcode or a QR code built from the stored member
 * reference, plus the hotel name, a good-standing line and an optional photo. onCreateView wires
 * the views through findViews. Each onResume hides both codes, raises the window to full
 * brightness and, unless the account is flagged as non-member, validates the member with
 * MembersAPI. Only a successful validation reveals the codes, which are then drawn for the
 * selected segment, with the barcode as the default. onPause puts the saved brightness back, so
 * setBrightness and restoreBrightness work as a pair around the visible period.
 */
package com.seltetor.fragments.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MemberInfo;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Date;

public class MemberCardFragment extends BaseFragment {
	public static final String Tag = "Member Card";

	// member card code, generate barcode or qrcode.
	private SegmentedGroup segmentedSwitch;
	private TextView titleLabel;
	private LinearLayout codeView;
	private ImageView barCodeImageView;
	private ImageView qrCodeImageView;
	private TextView memberNumberTitle;
	private TextView memberNumberLabel;

	// hotel club info
	private View titleSeparator;
	private LinearLayout clubInfoView;
	private TextView clubNameLabel;
	private TextView memberStandingLabel;
	private ImageView memberPhoto;

	/**
	 * Cached QR image: built on the first QR request and reused until onCreateView clears it,
	 * while the barcode is redrawn on every request.
	 */
	Bitmap qrCodeBitmap;

	/**
	 * Window brightness saved before full brightness is forced; 0 marks that nothing has been
	 * saved yet.
	 */
	float oldBrightness = 0;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        handleAttach(activity);
	}

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        handleAttach(context);
    }

	private void handleAttach(Context context) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.member_card, null);

		findViews(view);
		// Clears the cache so a new view encodes the current member reference again.
		qrCodeBitmap = null;
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with setBrightness in onResume, so the full-brightness override is lifted
		// whenever the screen leaves the foreground.
		restoreBrightness();
	}

	@Override
	public void onResume() {
		super.onResume();
		// hide both codes until the member has been validated.
		barCodeImageView.setVisibility(View.GONE);
		qrCodeImageView.setVisibility(View.GONE);
		// Brightness is raised before validation, so the screen is already bright when the codes
		// appear.
		setBrightness();

		// A stored NON_MEMBER_ACCOUNT flag skips the network check entirely; pressing OK pops this
		// screen off the back stack.
		if (Utils.getSharePersistentBoolean(MainActivity.mainActivityInstance, "NON_MEMBER_ACCOUNT")) {
			new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
				.setTitle("Member not found")
				.setMessage("We are unable to display a member card as your account is not linked to a member account.")
				.setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, which) -> {
					MainActivity.mainActivityInstance.popBackStack();
					dialog.dismiss();
				})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
		}
		else
			checkValidMember();
	}

    private void findViews(View view) {
		segmentedSwitch = view.findViewById(R.id.member_card_segmented_switch);
		segmentedSwitch.setTintColor(
				SingleAppConfig.getInstance().colorForKey("common_button_background"),
				SingleAppConfig.getInstance().colorForKey("common_button_text"));
		// Every segment change redraws the code for the newly checked button.
		segmentedSwitch.setOnCheckedChangeListener((radioGroup, radioButtonId) -> {
			RadioButton radioButton = radioGroup.findViewById(radioButtonId);
			generateCode(radioButton);
		});

		titleLabel = view.findViewById(R.id.member_card_title_label);
		titleLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

		codeView = view.findViewById(R.id.member_card_code_view);
		// White rounded background with a 1 px grey outline behind the code images.
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(12f);
		shape.setColor(Color.WHITE);
		shape.setStroke(1, Color.GRAY);
		codeView.setBackground(shape);
		barCodeImageView = view.findViewById(R.id.member_card_barCode_image);
		qrCodeImageView = view.findViewById(R.id.member_card_qrCode_image);
		memberNumberTitle = view.findViewById(R.id.member_card_member_number_title);
		memberNumberTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		memberNumberLabel = view.findViewById(R.id.member_card_member_number);
		memberNumberLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		// The reference is shown only for accounts not flagged as non-member; otherwise the label
		// keeps its layout text.
		if (!Utils.getSharePersistentBoolean(MainActivity.mainActivityInstance, "NON_MEMBER_ACCOUNT"))
			memberNumberLabel.setText(Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE"));

		titleSeparator = view.findViewById(R.id.member_card_title_separator);
		titleSeparator.setBackgroundColor(Color.GRAY);
		clubInfoView = view.findViewById(R.id.member_card_club_info_view);
		clubNameLabel = view.findViewById(R.id.member_card_club_name_label);
		clubNameLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		clubNameLabel.setText(SingleAppConfig.getInstance().getHotelName());
		memberStandingLabel = view.findViewById(R.id.member_card_member_standing_label);
		memberStandingLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		// The standing line always carries the device's current date as MM/dd/yyyy, not a date
		// from the server.
		memberStandingLabel.setText("Member in Good Standing as of " + DateUtils.getDateString(new Date(), "MM/dd/yyyy"));
		memberPhoto = view.findViewById(R.id.member_card_member_photo);
		String memberPhotoUrl = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_PHOTO_URL");
		// The photo view is revealed only for a non-empty stored URL; otherwise it keeps its
		// layout visibility.
		if (null != memberPhotoUrl && memberPhotoUrl.length() > 0) {
			ImageUtils.LoadImageFromUrl(MainActivity.mainActivityInstance, memberPhoto, memberPhotoUrl);
			memberPhoto.setVisibility(View.VISIBLE);
		}
    }

    private void generateCode(RadioButton radioButton) {
        // Ids other than the two code buttons match no case, and nothing is drawn.
        switch (radioButton.getId()) {
            case R.id.member_card_barcode_btn: {
                generateBarCode();
                break;
            }
            case R.id.member_card_qrcode_btn: {
                generateQRCode();
                break;
            }
        }
    }

    private void generateBarCode() {
		// Only the QR view is hidden here; the barcode view becomes visible once its new bitmap is
		// set.
		qrCodeImageView.setVisibility(View.GONE);
		titleLabel.setText("Present barcode to scan.");
		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		// The target size comes from dimension resources truncated to whole pixels, and the matrix
		// is requested at exactly that size.
		int width = (int) getResources().getDimension(R.dimen.barcode_imageview_width);
		int height = (int) getResources().getDimension(R.dimen.barcode_imageview_height);
		// Any exception from encoding or drawing is caught below and leaves the barcode view as it
		// was.
		try {
			String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
			BitMatrix bitMatrix = multiFormatWriter.encode(memberReference, BarcodeFormat.CODE_128, width, height);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			// The loops walk the requested width and height, read the matrix as get(column, row),
			// and paint one pixel per call.
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK: Color.WHITE);
				}
			}
			barCodeImageView.setImageBitmap(bitmap);
			barCodeImageView.setVisibility(View.VISIBLE);
		}
		catch (Exception ex) {
		}
	}

	private void generateQRCode() {
		barCodeImageView.setVisibility(View.GONE);
		titleLabel.setText("Present QR Code to scan.");
		int width = (int) getResources().getDimension(R.dimen.qrcode_imageview_width);
		int height = (int) getResources().getDimension(R.dimen.qrcode_imageview_height);
		try
		{
			// Encoding runs only when no cached bitmap exists, so switching back to QR reuses the
			// first image.
			if(qrCodeBitmap == null) {
				String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
				QRCodeWriter writer = new QRCodeWriter();
				BitMatrix bitMatrix = writer.encode(memberReference, BarcodeFormat.QR_CODE, width, height);
				// The matrix's own width and height replace the requested ones, so the pixel array
				// and the bitmap match what was encoded.
				width = bitMatrix.getWidth();
				height = bitMatrix.getHeight();
				int[] pixels = new int[width * height];

				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						// Row-major index: with width 300, module (x 5, y 2) lands at 2*300+5 =
						// 605.
						pixels[y * width + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
					}
				}

				qrCodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				// The stride equals the width because each row of pixels is packed with no
				// padding.
				qrCodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			}

			qrCodeImageView.setImageBitmap(qrCodeBitmap);
			qrCodeImageView.setVisibility(View.VISIBLE);
		}
		catch (Exception ex) {
		}
	}

	@Override
    public String getScreenName() {
        return Tag;
    }

	private void setBrightness() {
		WindowManager.LayoutParams params = MainActivity.mainActivityInstance.getWindow().getAttributes();
		// Saved only while the field is still 0, so the first value read is kept across later
		// resumes.
		if (oldBrightness == 0)
			oldBrightness = params.screenBrightness;
		// BRIGHTNESS_OVERRIDE_FULL forces this window to maximum brightness regardless of the
		// system setting, and setAttributes applies it.
		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		MainActivity.mainActivityInstance.getWindow().setAttributes(params);
	}

	private void restoreBrightness() {
		WindowManager.LayoutParams params = MainActivity.mainActivityInstance.getWindow().getAttributes();
		// Writes back the value saved by setBrightness, which may be the window's no-override
		// default.
		params.screenBrightness = oldBrightness;
		MainActivity.mainActivityInstance.getWindow().setAttributes(params);
	}

	private void checkValidMember() {
		// The progress overlay is closed in both callbacks before any dialog or code appears.
		Progresser.show(MainActivity.mainActivityInstance, "");

		MembersAPI api = new MembersAPI(MainActivity.mainActivityInstance);
		// The app token, member auth token and member reference are read from persistent storage
		// and sent together for validation.
		String token = Utils.getSharePersistent(MainActivity.mainActivityInstance, "TOKEN");
		String memberAuthToken = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_AUTH_TOKEN");
		String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
		DefaultHttpCallback cb = new DefaultHttpCallback() {
			@Override
			public void onSuccess(final ModelResult result) {
				Progresser.close();
				MemberInfo memberInfo = (MemberInfo) result.getObj();

				// A non-empty auth token in the response is what counts as a valid member; only
				// then are both code views and the club info shown.
				if (memberInfo != null && memberInfo.getMemberAuthToken() != null && memberInfo.getMemberAuthToken().length() > 0) {
					barCodeImageView.setVisibility(View.VISIBLE);
					qrCodeImageView.setVisibility(View.VISIBLE);
					clubInfoView.setVisibility(View.VISIBLE);

					// -1 means no segment is checked, so the barcode is drawn by default. Both
					// views were just made visible, and the generator that runs hides the one not
					// in use.
					if (segmentedSwitch.getCheckedRadioButtonId() != -1) {
						RadioButton radioButton = segmentedSwitch.findViewById(segmentedSwitch.getCheckedRadioButtonId());
						generateCode(radioButton);
					} else {
						MemberCardFragment.this.generateBarCode();
					}
				}
				else if (memberInfo != null && memberInfo.getUserMessage() != null && memberInfo.getUserMessage().length() > 0) {
					// A non-empty userMessage from the server is shown as is; as in every other
					// failing branch, OK pops this screen off the back stack.
					new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
							.setTitle("")
							.setMessage(memberInfo.getUserMessage())
							.setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, which) -> {
								MainActivity.mainActivityInstance.popBackStack();
								dialog.dismiss();
							})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
				}
				else {
					new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
							.setTitle("")
							.setMessage("Member not found")
							.setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, which) -> {
								MainActivity.mainActivityInstance.popBackStack();
								dialog.dismiss();
							})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}

			@Override
			public void onFailure(int status_code, String description) {
				Progresser.close();
				// An empty or missing description falls back to the same "Member not found" text
				// that the success path uses.
				String message = description;
				if (null == message || message.length() <= 0)
					message = "Member not found";

				new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
						.setTitle("")
						.setMessage(message)
						.setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, which) -> {
							MainActivity.mainActivityInstance.popBackStack();
							dialog.dismiss();
						})
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		};
		api.memberValidate(token, memberAuthToken, memberReference, cb);
	}
}
