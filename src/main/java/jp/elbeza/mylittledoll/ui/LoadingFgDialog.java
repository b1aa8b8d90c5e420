/*
 * Provides a loading overlay as a DialogFragment. onCreateDialog builds a non-cancelable, untitled
 * dialog over a half-transparent black background and sets up two frame animations that start
 * hidden. showDialog and hideDialog then toggle the animations and the same dialog window without
 * recreating it, so they work only after the fragment has created its dialog. The visibility of
 * the first animation view serves as the shown state for showDialog, while the fragment's
 * showsDialog flag guards hideDialog.
 */
package jp.elbeza.mylittledoll.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.elbeza.mylittledoll.R;

public class LoadingFgDialog  extends DialogFragment {

	//アニメーション
	private AnimationDrawable	hukidashiAnimation=null;
	private AnimationDrawable	mikiAnimation=null;

	private ImageView	aniHukidashi=null;
	private ImageView	aniMki=null;

	public static LoadingFgDialog newInstance() {
		LoadingFgDialog fragment = new LoadingFgDialog();
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_loading_dialog, null);

		Drawable colorDrawable = new ColorDrawable(Color.BLACK);
		// Alpha 130 out of 255 leaves the black background about half opaque (130/255 ≈ 0.51).
		colorDrawable.setAlpha(130);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(colorDrawable);
		dialog.getWindow().setContentView(view);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		//アニメーションの設定
		aniHukidashi = (ImageView)view.findViewById(R.id.i_fg_ani_hukidashi);
		aniHukidashi.setBackgroundResource(R.drawable.ani_load_hukidashi);
		hukidashiAnimation = (AnimationDrawable)aniHukidashi.getBackground();
		// The frames are loaded but stopped here; only showDialog starts them.
		hukidashiAnimation.stop();

		aniMki = (ImageView)view.findViewById(R.id.i_fg_ani_miki);
		aniMki.setBackgroundResource(R.drawable.ani_load_miki1);
		mikiAnimation = (AnimationDrawable)aniMki.getBackground();
		mikiAnimation.stop();

		aniHukidashi.setVisibility(View.INVISIBLE);
		aniMki.setVisibility(View.INVISIBLE);

		view.setFocusable(false);
		view.setFocusableInTouchMode(false);

		return dialog;
	}

	public void showDialog() {
		// Shown means the animations are visible; a dialog that the fragment manager showed has
		// them hidden still.
		if(aniHukidashi == null || aniHukidashi.getVisibility() == View.VISIBLE){
			return;
		}
		aniHukidashi.setVisibility(View.VISIBLE);
		aniMki.setVisibility(View.VISIBLE);
		hukidashiAnimation.start();
		mikiAnimation.start();

		// ダイアログ表示
		getDialog().show();
		setShowsDialog(true);
	}

	public void hideDialog(){
		// setShowsDialog(false) below makes a repeated hideDialog return here. The flag defaults
		// to true in DialogFragment, so a first call goes ahead even if showDialog was never
		// called.
		if(!getShowsDialog()){
			return;
		}

		hukidashiAnimation.stop();
		mikiAnimation.stop();
		aniHukidashi.setVisibility(View.INVISIBLE);
		aniMki.setVisibility(View.INVISIBLE);
		getDialog().hide();
		setShowsDialog(false);
	}

	/**
	 * These lifecycle overrides only forward to DialogFragment and add no behaviour.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
