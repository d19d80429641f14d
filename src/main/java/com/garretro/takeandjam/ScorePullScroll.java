/*
 * A ScrollView that turns an edge drag past its top or bottom into a switch to the previous or
 * next item, running the matching Runnable once the finger lifts. dispatchTouchEvent follows the
 * first pointer, sample feeds its offset in dp to ScorePullTracker, and updateHint sets the
 * content description that dispatchDraw reads to paint a hint card. Every event still reaches the
 * normal scroll handling. A second finger, a cancel, disabling, or a change of titles drops the
 * pull.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.Objects;
import java.util.function.BooleanSupplier;

final class ScorePullScroll extends ScrollView {
  /**
   * Pull values at or above THRESHOLD switch on release. Values above TOP_HINT or BOTTOM_HINT only
   * show the hint card.
   */
  static final float THRESHOLD=240,TOP_HINT=24,BOTTOM_HINT=16;
  private final ScorePullTracker tracker=new ScorePullTracker(); private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private final float density;
  private ScorePullTracker.Pull pull=new ScorePullTracker.Pull(0,0); private String previousTitle,nextTitle; private Runnable onPrevious,onNext; private BooleanSupplier allowed; private boolean pullEnabled,tracking,cancelled; private float downX,downY; private int pointerId;
  ScorePullScroll(Context context){super(context);density=getResources().getDisplayMetrics().density;setOverScrollMode(View.OVER_SCROLL_ALWAYS);setWillNotDraw(false);}
  /**
   * Repeated calls with the same value do nothing. Disabling also cancels a gesture in progress.
   */
  void enabled(boolean value){if(pullEnabled==value)return;pullEnabled=value;if(value)clearPull();else cancelPull();}
  void allowed(BooleanSupplier value){allowed=value;}
  /**
   * Only a change in the cleaned titles cancels the pull. Swapping the actions alone keeps it.
   */
  void configure(String previous,String next,Runnable previousAction,Runnable nextAction){String oldPrevious=previousTitle,oldNext=nextTitle;previousTitle=clean(previous);nextTitle=clean(next);boolean changed=!Objects.equals(oldPrevious,previousTitle)||!Objects.equals(oldNext,nextTitle);onPrevious=previousAction;onNext=nextAction;if(changed)cancelPull();}
  @Override public boolean dispatchTouchEvent(MotionEvent event){
    // While disabled or not allowed, events pass straight through, and an active gesture is
    // cancelled so an old pull cannot fire later.
    if(!pullEnabled||allowed!=null&&!allowed.getAsBoolean()){ if(tracking)cancelPull(); return super.dispatchTouchEvent(event);} Runnable ready=null;int action=event.getActionMasked();
    // A second finger sets cancelled, which blocks sampling until the next ACTION_DOWN. On release
    // the last position is sampled, and the top side is checked before the bottom.
    if(action==MotionEvent.ACTION_DOWN){tracker.reset();pull=new ScorePullTracker.Pull(0,0);tracking=true;cancelled=false;pointerId=event.getPointerId(0);downX=event.getX();downY=event.getY();sample(event);} else if(action==MotionEvent.ACTION_POINTER_DOWN){cancelled=true;tracking=false;clearPull();} else if(action==MotionEvent.ACTION_MOVE&&tracking&&!cancelled&&event.getPointerCount()==1){sample(event);} else if(action==MotionEvent.ACTION_UP){if(tracking&&!cancelled)sample(event);ScorePullTracker.Pull p=pull;if(p.top()>=THRESHOLD&&available(previousTitle,onPrevious))ready=onPrevious;else if(p.bottom()>=THRESHOLD&&available(nextTitle,onNext))ready=onNext;clearPull();tracking=false;cancelled=false;} else if(action==MotionEvent.ACTION_CANCEL){clearPull();tracking=false;cancelled=false;}
    // The chosen action runs only after the scroll view has handled the event.
    boolean consumed=super.dispatchTouchEvent(event); if(ready!=null)ready.run(); return consumed;
  }
  @Override protected void onDetachedFromWindow(){clearPull();tracking=false;cancelled=false;super.onDetachedFromWindow();}
  /**
   * A lost pointer cancels the gesture. A pull is kept only when vertical motion dominates: dx=30,
   * dy=-40 keeps it, while dx=50, dy=40 zeroes it. The edge flags are true when the view cannot
   * scroll further that way.
   */
  private void sample(MotionEvent event){int index=event.findPointerIndex(pointerId);if(index<0){cancelled=true;clearPull();return;}float dx=(event.getX(index)-downX)/density,dy=(event.getY(index)-downY)/density;ScorePullTracker.Pull next=tracker.update(dy,!canScrollVertically(-1),!canScrollVertically(1));pull=Math.abs(dy)>Math.abs(dx)?next:new ScorePullTracker.Pull(0,0);updateHint();}
  private void clearPull(){tracker.reset();pull=new ScorePullTracker.Pull(0,0);setContentDescription(null);invalidate();}
  private void cancelPull(){clearPull();tracking=false;cancelled=true;}
  /**
   * The top hint takes priority. A null description also tells dispatchDraw to skip the card.
   */
  private void updateHint(){String title=null,action=null;if(pull.top()>TOP_HINT&&available(previousTitle,onPrevious)){title=previousTitle;action=L10n.t(pull.top()>=THRESHOLD?"松手切换":"继续下拉切换上一首");}else if(pull.bottom()>BOTTOM_HINT&&available(nextTitle,onNext)){title=nextTitle;action=L10n.t(pull.bottom()>=THRESHOLD?"松手切换":"继续上拉切换下一首");}setContentDescription(action==null?null:action+"\n"+title);invalidate();}
  /**
   * Blank titles become null, so available() treats that side as having no target.
   */
  private static String clean(String value){return value==null||value.trim().isEmpty()?null:value;}
  /**
   * Adding getScrollY keeps the card 54dp from the visible edge. The top/bottom choice repeats the
   * test in updateHint.
   */
  @Override protected void dispatchDraw(Canvas canvas){super.dispatchDraw(canvas);if(getContentDescription()==null)return;boolean top=pull.top()>TOP_HINT;float progress=top?pull.top():pull.bottom();String title=top?previousTitle:nextTitle,action=L10n.t(progress>=THRESHOLD?"松手切换":top?"继续下拉切换上一首":"继续上拉切换下一首");float cx=getWidth()/2f;float cy=(top?dp(54):getHeight()-dp(54))+getScrollY();float w=Math.min(getWidth()-dp(32),dp(300)),h=dp(68);paint.setColor(ThemePalette.dark()?0xE628282B:0xEBFFFFFF);canvas.drawRoundRect(cx-w/2,cy-h/2,cx+w/2,cy+h/2,dp(18),dp(18),paint);paint.setTextAlign(Paint.Align.CENTER);paint.setColor(progress>=THRESHOLD?ThemePalette.accent():ParityUi.secondary());paint.setTypeface(Typeface.DEFAULT_BOLD);paint.setTextSize(dp(15));canvas.drawText(top?"↓":"↑",cx,cy-dp(13),paint);paint.setTypeface(Typeface.DEFAULT);paint.setTextSize(dp(12));canvas.drawText(action,cx,cy+dp(5),paint);paint.setTypeface(Typeface.DEFAULT_BOLD);canvas.drawText(title,cx,cy+dp(23),paint);}
  /**
   * For example, with density 2.75, dp(54) gives 148.5, which rounds to 149 px.
   */
  private int dp(float v){return Math.round(v*density);}private static boolean available(String title,Runnable action){return title!=null&&action!=null;}
}
