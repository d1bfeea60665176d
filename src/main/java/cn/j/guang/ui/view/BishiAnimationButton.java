/*
 * Button view with a tap target, a halo image and a thumb image. A tap reports onDislike to the
 * LikeListener. playAnimation, which callers start separately, shows the halo and rotates it once
 * while the thumb pulses, then hides the halo and reports onCancel. The pulse is two AnimatorSets
 * that start each other from their end callbacks, and the end of the halo animator is what breaks
 * that loop.
 */
package cn.j.guang.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.j.guang.R;

/**
* 
* 点赞按钮，播放光圈旋转和拇指缩放动画
*
*/
public class BishiAnimationButton extends LinearLayout 
{
	private ImageView guangView,muzhiView;
	/**
	 * May stay null; every place that calls it checks for null first.
	 */
	LikeListener likeListener;
	
	public BishiAnimationButton(Context context, AttributeSet attrs,
			int defStyle) 
	{
		super(context, attrs, defStyle);
		initView();
	}

	public BishiAnimationButton(Context context) 
	{
		super(context);
		initView();
	}

	public BishiAnimationButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView();
	}
	
	public void initView()
	{
		View view = LayoutInflater.from(getContext()).inflate(R.layout.bishi_animation_button,
				null);
		guangView = (ImageView) view.findViewById(R.id.guangview);
		muzhiView= (ImageView) view.findViewById(R.id.muzhiview);
		// The halo starts hidden, and only playAnimation shows it.
		guangView.setVisibility(View.INVISIBLE);
		ImageView iv = (ImageView) view.findViewById(R.id.iv);
		iv.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				notifyClick();
			}
		});
		addView(view);
			
	}
	
	public void playAnimation()
	{
		guangView.setVisibility(View.VISIBLE);
		// The halo rotates from 0 to 60 degrees over 500 ms at constant speed, and this animator
		// sets the total length of the effect.
		ObjectAnimator animator = ObjectAnimator.ofFloat(guangView, "rotation", new float[]{0, 60});
		animator.setDuration(500);
		animator.setInterpolator(new LinearInterpolator());
		
		final AnimatorSet animSet1 = new AnimatorSet();
		// The thumb grows to 1.2x in 125 ms, then animSet2 shrinks it back in 125 ms. One pulse
		// therefore takes 250 ms, and about two pulses fit into the rotation.
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(muzhiView, "scaleX", new float[]{1f,1.2f});
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(muzhiView, "scaleY", new float[]{1f,1.2f});
		animSet1.setDuration(125);
		animSet1.play(anim1).with(anim2);
		
		
		final AnimatorSet animSet2 = new AnimatorSet();
		ObjectAnimator anim3 = ObjectAnimator.ofFloat(muzhiView, "scaleX", new float[]{1.2f,1f});
		ObjectAnimator anim4 = ObjectAnimator.ofFloat(muzhiView, "scaleY", new float[]{1.2f,1f});
		animSet2.setDuration(125);
		animSet2.play(anim4).with(anim3);
		
		
		animSet1.addListener(new Animator.AnimatorListener() 
		{
			
			@Override
			public void onAnimationStart(Animator animation) 
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) 
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) 
			{
				// Starting the shrink set from the grow set's end, and the reverse below, keeps
				// the pulse repeating until the listeners are removed.
				animSet2.start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
	
		animSet2.addListener(new Animator.AnimatorListener() 
		{
		
		@Override
		public void onAnimationStart(Animator animation) 
		{
			
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) 
		{
			
		}
		
		@Override
		public void onAnimationEnd(Animator animation) 
		{
			animSet1.start();
		}
		
		@Override
		public void onAnimationCancel(Animator animation) 
		{
			
		}
		});			
		
		animator.addListener(new Animator.AnimatorListener() 
		{
			
			@Override
			public void onAnimationStart(Animator animation) 
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) 
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) 
			{
				// The listeners must be removed before end(), because end() fires onAnimationEnd
				// and would otherwise start the other set again and keep the loop running.
				animSet2.removeAllListeners();
				animSet1.removeAllListeners();
				animSet1.end();
				animSet2.end();
				guangView.setVisibility(View.INVISIBLE);
				if(likeListener != null)
				{
					likeListener.onCancel();
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) 
			{
				
			}
		});
		
		// Both animations start together so that the pulse runs alongside the rotation.
		animSet1.start();
		animator.start();
	}
	
	public void setLikeListener(LikeListener likeListener)
	{
		this.likeListener = likeListener;
	}

	/** A tap on this (dislike) button. */
	protected void notifyClick()
	{
		if(likeListener != null)
		{
			likeListener.onDislike();
		}
	}

	/**
	 * onDislike fires when this button's iv is tapped, onLike when the like button's is, and
	 * onCancel after the halo rotation.
	 */
	public interface  LikeListener
	{
		public void onLike();
		public void onDislike();
		public void onCancel();
	}

}
