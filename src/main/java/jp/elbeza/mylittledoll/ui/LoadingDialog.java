/*
 * Keeps one non-cancelable, transparent loading dialog on screen for any number of nested callers
 * by counting show and hide calls. Each showDialog or showBlock call adds one to the count, but
 * only a call made while the dialog is hidden actually shows it. Each hideDialog subtracts one,
 * and the dialog is dismissed only when the count reaches zero.
 */
package jp.elbeza.mylittledoll.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import jp.elbeza.mylittledoll.DebugManager;
import jp.elbeza.mylittledoll.R;

public class LoadingDialog extends Dialog{

	//アニメーション
	private AnimationDrawable	hukidashiAnimation=null;
	private AnimationDrawable	mikiAnimation=null;

	private ImageView	aniHukidashi=null;
	private ImageView	aniMki=null;
	private Context context;

	private boolean		isShow = false;
	/**
	 * Show calls not yet matched by hideDialog; the count is kept at zero or above.
	 */
	private int 		showReferenceCount = 0;

	/**
	 * Constructor.
	 */
	public LoadingDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		this.context = context;
		setContentView(R.layout.pop_loading);
		setCancelable(false);

		//アニメーションの設定
		aniHukidashi = (ImageView)findViewById(R.id.i_ani_hukidashi);
		aniHukidashi.setBackgroundResource(R.drawable.ani_load_hukidashi);
		hukidashiAnimation = (AnimationDrawable)aniHukidashi.getBackground();
		hukidashiAnimation.stop();

		aniMki = (ImageView)findViewById(R.id.i_ani_miki);
		aniMki.setBackgroundResource(R.drawable.ani_load_miki1);
		mikiAnimation = (AnimationDrawable)aniMki.getBackground();
		mikiAnimation.stop();

		aniHukidashi.setVisibility(View.INVISIBLE);
		aniMki.setVisibility(View.INVISIBLE);
		showReferenceCount=0;
		hide();
		isShow = false;

	}

	/**
	 * Blockダイアログ表示（アニメーションなし）
	 */
	public void showBlock() {
		showReferenceCount++;
		// A later caller only raises the count, so if showBlock opened the dialog, a following
		// showDialog does not start the animations.
		if(isShow){
			return;
		}
		DebugManager.printLog("LOADING : block LoadingView : "+showReferenceCount);
		// ダイアログ表示
		isShow = true;
		this.show();
	}

	/**
	 * ダイアログ表示
	 */
	public void showDialog() {

		showReferenceCount++;
		if(isShow){
			return;
		}
		DebugManager.printLog("LOADING : Show LoadingView : "+showReferenceCount);
		// アニメーション開始
		aniHukidashi.setVisibility(View.VISIBLE);
		aniMki.setVisibility(View.VISIBLE);
		hukidashiAnimation.start();
		mikiAnimation.start();

		// ダイアログ表示
		isShow = true;
		this.show();
	}

	/**
	 * ダイアログ非表示
	 */
	public void hideDialog() {

		showReferenceCount--;
		// Extra hides clamp to 0. For example, one show and two hides leave 0 rather than -1.
		if(showReferenceCount<0){
			showReferenceCount = 0;
		}
		// Two shows then one hide leave 1 and the dialog stays up; the second hide reaches 0 and
		// goes on to dismiss.
		if(showReferenceCount>0){
			return;
		}
		if(!isShow){
			return;
		}
		DebugManager.printLog("LOADING : Hide LoadingView : "+showReferenceCount);
		hukidashiAnimation.stop();
		mikiAnimation.stop();
		aniHukidashi.setVisibility(View.INVISIBLE);
		aniMki.setVisibility(View.INVISIBLE);
		isShow = false;
		this.dismiss();

	}

	public void forceHideDialog(){
		// After zeroing, hideDialog's decrement clamps back to 0, so it dismisses however many
		// shows were pending.
		showReferenceCount=0;
		hideDialog();
	}

}
