/*
 * Runs a timed egg-smashing reward sequence on an inflated layout, filling its text and coin image
 * from the given egg. Delayed Handler posts reveal the pieces one by one: the background rotates
 * at once, wutai appears at 500 ms, the egg drops in and futureSpot appears at 1000 ms, the hammer
 * swings at 1500 ms, and layoutAll becomes tappable at 2000 ms. The first tap posts the egg id to
 * the server. On success, a second tap dismisses the view. On error, the view closes at once. Both
 * paths clear the static CirclePostActivity.goldenEgg.
 */
package cn.j.guang.ui.view.post;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.post.CirclePostActivity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.presenter.account.view.LoginListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * 砸金蛋动画视图
 */
public class GoldenEggView extends LinearLayout {

	/**
	 * Loads every animation and interpolator, and is told RESULT_OK and finished when the reward
	 * is dismissed.
	 */
	private Activity activity;

	/**
	 * Read in initViews for the texts and coin image, and again on the first tap to build the
	 * request URL from eggId.
	 */
	public GoldenEgg egg;

	/**
	 * Outer holder that is emptied and hidden whenever the sequence ends, whether by the final tap
	 * or by a request error.
	 */
	private LinearLayout container;

	/**
	 * from is compared with "group_post" only inside the final tap handler, so setFrom may be
	 * called any time after construction.
	 */
	private String from, placeholder = "";
	/**
	 * Also read only at the final tap, so it may be set after the constructor has already started
	 * the sequence.
	 */
	private LoginListener quanziListener;

	/**
	 * All timers start during construction, so this must run on a thread with a Looper, because
	 * initViews creates Handlers without one.
	 */
	public GoldenEggView(Activity activity, GoldenEgg egg, LinearLayout container) {
		super(activity);

		this.activity = activity;
		this.egg = egg;
		this.container = container;

		initViews();
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setReturnQuanziListener(LoginListener quanziListener) {
		this.quanziListener = quanziListener;
	}

	/**
	 * Calling this again adds a second copy of the layout and starts a second, independent timer
	 * sequence.
	 */
	public void initViews() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.gold_view, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		view.setLayoutParams(params);

		final ImageView background = (ImageView) view.findViewById(R.id.gold_background);
		final ImageView wutai = (ImageView) view.findViewById(R.id.gold_wutai);
		Logger.logInfo("showwutai", "init");
		final ImageView hammer = (ImageView) view.findViewById(R.id.hammer_img);
		final ImageView eggView = (ImageView) view.findViewById(R.id.gold_egg);
		final ImageView futureSpot = (ImageView) view.findViewById(R.id.future_spot);
		final ImageView goldView = (ImageView) view.findViewById(R.id.gold_gold);
		final RelativeLayout resultBg = (RelativeLayout) view.findViewById(R.id.add_gold_result_bg);
		final TextView titleView = (TextView) view.findViewById(R.id.title);
		final TextView contentView = (TextView) view.findViewById(R.id.content);
		final RelativeLayout layoutAll = (RelativeLayout) view.findViewById(R.id.layout_all);

		if (egg != null) {
			if (egg.title != null) {
				titleView.setText("" + egg.title);
			}
			if (egg.text != null) {
				contentView.setText("" + egg.text);
			}
			// coins must be a decimal integer string, or parseInt throws NumberFormatException out
			// of the constructor. Amounts without their own image, such as "30", fall back to
			// gold_20.
			if (egg.coins != null) {
				int coins = Integer.parseInt(egg.coins);
				switch (coins) {
				case 0:
					goldView.setImageResource(R.drawable.gold_0);
					break;
				case 20:
					goldView.setImageResource(R.drawable.gold_20);
					break;
				case 50:
					goldView.setImageResource(R.drawable.gold_50);
					break;
				case 100:
					goldView.setImageResource(R.drawable.gold_100);
					break;
				case 500:
					goldView.setImageResource(R.drawable.gold_500);
					break;
				case 1000:
					goldView.setImageResource(R.drawable.gold_1000);
					break;
				case 10000:
					goldView.setImageResource(R.drawable.gold_10000);
					break;
				default:
					goldView.setImageResource(R.drawable.gold_20);
					break;
				}
			}
		}

		Animation rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.gold_rotate_bg);
		rotateAnim.setInterpolator(new LinearInterpolator());

		final Animation rotateAnim2 = AnimationUtils.loadAnimation(activity, R.anim.gold_rotate_bg2);
		rotateAnim2.setInterpolator(new LinearInterpolator());

		// Only the first rotation is started now; rotateAnim2 is kept for the one-second swap
		// after the tap.
		if (rotateAnim != null) {
			background.startAnimation(rotateAnim);
		}

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Logger.logInfo("showwutai", "VISIBLE");
				wutai.setVisibility(VISIBLE);
			}
		}, 500);

		// A final alias lets the later Runnable restore this same rotation once the rotateAnim2
		// swap ends.
		final Animation rotateAnimation = rotateAnim;

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				eggView.setVisibility(VISIBLE);
				// The egg starts 500 px above its place and falls back over 1000 ms, and the
				// bounce interpolator makes it settle with rebounds.
				TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -500, 0);
				translateAnimation.setDuration(1000);
				translateAnimation.setRepeatMode(Animation.RESTART);
				translateAnimation.setRepeatCount(0);
				Interpolator bounceInterpolator = AnimationUtils.loadInterpolator(activity, android.R.anim.bounce_interpolator);
				translateAnimation.setInterpolator(bounceInterpolator);
				eggView.setAnimation(translateAnimation);
				translateAnimation.start();

				// The listener is attached 1000 ms after the drop starts, so taps have no effect
				// from this code until 2000 ms after construction.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						layoutAll.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Clearing the animations before hiding keeps the running hammer
								// and egg animations from continuing to draw.
								hammer.clearAnimation();
								hammer.setVisibility(View.GONE);
								eggView.clearAnimation();
								eggView.setVisibility(View.GONE);
								futureSpot.setVisibility(GONE);

								// 调用接口
								String url = GoldenEgg.buildUrl(egg.eggId);
								HttpClient.postJson(url, null, new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(JSONObject response) {
										// With a null response, the first-tap listener stays in
										// place, so a later tap sends the request again.
										if (response != null) {
											// The coin image grows from 20% to full size around
											// its own centre over 500 ms.
											ScaleAnimation anim = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
													0.5f);
											anim.setDuration(500);
											anim.setRepeatCount(0);
											anim.setRepeatMode(Animation.REVERSE);
											goldView.setVisibility(View.VISIBLE);
											goldView.startAnimation(anim);

											// Replacing the listener makes the next tap dismiss
											// the view instead of posting again.
											layoutAll.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													container.removeAllViews();
													container.setVisibility(GONE);
													if (activity != null && "group_post".equals(from)) {
														activity.setResult(Activity.RESULT_OK);
														activity.finish();
													}

													// The shared egg is cleared first; the listener then
													// is told the result, or the activity closes when
													// there is none.
													if (CirclePostActivity.goldenEgg != null) {
														CirclePostActivity.goldenEgg = null;

														if (quanziListener != null) {
															quanziListener.onLoginResult(1);
														} else {
															activity.setResult(Activity.RESULT_OK);
															activity.finish();
														}
													}
												}
											});
										}
									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										// On failure the shared egg is still cleared, so the
										// reward is not offered again, and everything is hidden
										// without notifying quanziListener.
										if (CirclePostActivity.goldenEgg != null) {
											CirclePostActivity.goldenEgg = null;
										}

										container.removeAllViews();
										setVisibility(GONE);
										container.setVisibility(GONE);
									}
								}, activity);

								// The background switches to rotateAnim2 for 1000 ms and then
								// returns to the original rotation. This runs without waiting for
								// the server response.
								background.clearAnimation();
								background.setAnimation(null);
								background.startAnimation(rotateAnim2);
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										background.clearAnimation();
										background.setAnimation(null);
										background.startAnimation(rotateAnimation);
									}
								}, 1000);
								// The result panel appears right at the tap, before the server has
								// replied.
								resultBg.setVisibility(VISIBLE);
							}
						});
					}
				}, 1000);
			}
		}, 1000);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				futureSpot.setVisibility(View.VISIBLE);
			}
		}, 1000);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				hammer.setVisibility(VISIBLE);
				Animation hammerAnimation = AnimationUtils.loadAnimation(activity, R.anim.hammer_rotate);
				hammerAnimation.setInterpolator(new LinearInterpolator());
				hammer.startAnimation(hammerAnimation);
			}
		}, 1500);

		// The view is attached before any posted Runnable can fire, since the shortest delay is
		// 500 ms.
		addView(view);
	}
}
