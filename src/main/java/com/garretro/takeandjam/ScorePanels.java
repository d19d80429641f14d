/*
 * Builds the score display-settings sheet: toggle chips, view-mode chips, layout and second-key
 * chips, and two sliders, all backed by one JSONObject that holds the stored "display" preference.
 * Every change writes that object back to the activity preferences, sends a script into the
 * WebView, then runs a shared list of refresh runnables so each control reads its state from the
 * object again. The second-key chip instead asks the editor for its state through asynchronous
 * bridge calls. While the sheet is open, a.displayRefresh lets the activity re-run the same
 * refreshes; dismissing the sheet clears it.
 */
package com.garretro.takeandjam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.IntConsumer;

import org.json.JSONObject;

final class ScorePanels {
    /**
     * The stored string goes through ScoreStudioPreferences.parse and json() before becoming o, so
     * all controls start from its normalized form; if that JSON fails to parse, a message is shown
     * and no sheet opens. Only melody (index 0) and chords (index 1) can lock: with melody on and
     * chords off, tapping melody returns before any write, and its refresh draws it locked with a
     * hint, so at least one of the two stays shown; lyrics never locks. Content toggles store
     * next.json() and run contentScript, while the other controls go through persist. The
     * second-key chip stays disabled with no action until the first info() reply sets its state;
     * each toggle re-reads the shift, calls scoreStudioSecondKey with the retained shift (starting
     * at 2) or 0, and keeps the chip disabled until the call returns, showing the previous state
     * on failure. The reset label is enabled only when font, gap or aligned differ from 12, 3 and
     * false. It is placed only when the confirm button's parent is a FrameLayout.
     */
    static void display(ScoreStudioActivity a,WebView w){ScoreStudioPreferences p=ScoreStudioPreferences.parse(a.getPreferences(Context.MODE_PRIVATE).getString("display",null));JSONObject o;try{o=new JSONObject(p.json());}catch(Exception e){a.message(e.getMessage());return;}LinearLayout r=ParityUi.column(a);r.setPadding(a.dp(8),a.dp(2),a.dp(8),a.dp(4));TextView reset=IosUi.text(a,L10n.t("恢复默认"),17,IosUi.accent(),false);ArrayList<Runnable>listeners=new ArrayList<>();String[][]items={{"showMelody","旋律","score.display.content.melody"},{"showChords","和弦","score.display.content.chords"},{"showLyrics","歌词","score.display.content.lyrics"}};LinearLayout row=group(a);for(int i=0;i<3;i++){int index=i;String[]item=items[i];Chip c=new Chip(a,item[1],true,item[2]);/* melody and chords: the last one still shown cannot be switched off */Runnable action=()->{try{String key=items[index][0];boolean v=o.optBoolean(key,true);if(v&&index<2&&!o.optBoolean(items[1-index][0],true))return;o.put(key,!v);ScoreStudioPreferences next=ScoreStudioPreferences.parse(o.toString());a.getPreferences(Context.MODE_PRIVATE).edit().putString("display",next.json()).apply();w.evaluateJavascript(next.contentScript(),null);listeners.forEach(Runnable::run);}catch(Exception ex){a.message(ex.getMessage());}};c.action=action;listeners.add(()->{String key=items[index][0];boolean v=o.optBoolean(key,true),locked=v&&index<2&&!o.optBoolean(items[1-index][0],true);c.set(v,locked,true,locked?L10n.t("旋律与和弦至少保留一项"):"");});row.addView(c,new LinearLayout.LayoutParams(0,a.dp(32),1));}r.addView(row,rowParams(a,false));String[][]views={{"original","原谱对比","score.editor.original"},{"degrees","和弦级数","score.editor.chordDegrees"},{"staff","五线谱","score.editor.staff"}};LinearLayout modes=group(a);for(int i=0;i<3;i++){String[]m=views[i];Chip c=new Chip(a,m[1],false,m[2]);c.action=()->a.chooseViewMode(m[0]);listeners.add(()->c.set(m[0].equals(a.viewMode()),false,!m[0].equals("original")||a.hasOriginal(),""));modes.addView(c,new LinearLayout.LayoutParams(0,a.dp(32),1));}r.addView(modes,rowParams(a,true));LinearLayout together=ParityUi.row(a);LinearLayout layout=group(a);boolean[]values={false,true};for(int i=0;i<2;i++){boolean v=values[i];Chip c=new Chip(a,v?"小节对齐":"紧凑谱面",false,v?"score.display.layout.aligned":"score.display.layout.compact");c.action=()->{try{o.put("aligned",v);persist(a,w,o);listeners.forEach(Runnable::run);}catch(Exception ex){a.message(ex.getMessage());}};listeners.add(()->c.set(o.optBoolean("aligned",false)==v,false,true,""));layout.addView(c,new LinearLayout.LayoutParams(0,a.dp(32),1));}together.addView(layout,new LinearLayout.LayoutParams(0,-2,1));LinearLayout second=group(a);Chip alternate=new Chip(a,"第二调和弦",true,"score.display.secondKey");/* disabled until the editor reports the current second key */alternate.set(false,false,false,"");second.addView(alternate,new LinearLayout.LayoutParams(-1,a.dp(32)));LinearLayout.LayoutParams wide=new LinearLayout.LayoutParams(a.dp(150),-2);wide.leftMargin=a.dp(6);together.addView(second,wide);r.addView(together,rowParams(a,true));int[]retainedShift={2};boolean[]secondKeyEnabled={false};a.call("window.scoreStudioBridge.info()",text->{try{int current=ScoreStudioPreferences.secondKeyShift(new JSONObject((String)text).getJSONObject("meta").optString("S"));retainedShift[0]=ScoreStudioPreferences.retainedSecondKeyShift(String.valueOf(current),retainedShift[0]);boolean enabled=current>0;secondKeyEnabled[0]=enabled;alternate.set(enabled,false,true,"");alternate.action=()->{boolean next=!secondKeyEnabled[0];alternate.set(next,false,false,"");a.call("window.scoreStudioBridge.info()",infoText->{try{retainedShift[0]=ScoreStudioPreferences.retainedSecondKeyShift(new JSONObject((String)infoText).getJSONObject("meta").optString("S"),retainedShift[0]);String script="(function(){if(typeof window.scoreStudioSecondKey!=='function')throw Error('Score editor is unavailable');window.scoreStudioSecondKey("+(next?retainedShift[0]:0)+");return true})()";a.call(script,ignored->{secondKeyEnabled[0]=next;alternate.set(next,false,true,"");},()->alternate.set(!next,false,false,""));}catch(Exception ignored){alternate.set(!next,false,false,"");a.message("编辑器返回数据无效");}},()->alternate.set(!next,false,false,""));};}catch(Exception ex){a.message("编辑器返回数据无效");}});LinearLayout sliders=group(a);sliders.setPadding(a.dp(10),0,a.dp(10),0);ArrayList<CompactSlider>knobs=new ArrayList<>();String[]keys={"font","gap"};for(int i=0;i<2;i++){String k=keys[i];int min=k.equals("font")?8:0,max=k.equals("font")?16:12;String name=L10n.t(k.equals("font")?"谱面字号":"音符间距");LinearLayout cell=ParityUi.row(a);cell.setGravity(Gravity.CENTER_VERTICAL);TextView title=IosUi.text(a,name,13,IosUi.label(),false);title.setMaxLines(1);cell.addView(title,new LinearLayout.LayoutParams(-2,-2));CompactSlider knob=new CompactSlider(a,min,max,o.optInt(k,min),name);knobs.add(knob);LinearLayout.LayoutParams side=new LinearLayout.LayoutParams(0,a.dp(32),1);side.leftMargin=a.dp(6);side.rightMargin=a.dp(6);cell.addView(knob,side);TextView value=IosUi.text(a,String.valueOf(o.optInt(k,min)),13,IosUi.secondary(),false);value.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);value.setFontFeatureSettings("tnum");cell.addView(value,new LinearLayout.LayoutParams(a.dp(20),-2));knob.listener=v->{value.setText(String.valueOf(v));try{o.put(k,v);persist(a,w,o);listeners.forEach(Runnable::run);}catch(Exception ex){a.message(ex.getMessage());}};LinearLayout.LayoutParams position=new LinearLayout.LayoutParams(0,-2,1);if(k.equals("gap"))position.leftMargin=a.dp(8);sliders.addView(cell,position);}r.addView(sliders,rowParams(a,true));Runnable sync=()->{ScoreStudioPreferences current=ScoreStudioPreferences.parse(o.toString());boolean defaults=current.font==12&&current.gap==3&&!current.aligned;reset.setEnabled(!defaults);reset.setTextColor(defaults?IosUi.tertiary():IosUi.accent());};listeners.add(sync);IosUi.press(reset,()->{try{o.put("font",12).put("gap",3).put("aligned",false);knobs.get(0).set(12);knobs.get(1).set(3);persist(a,w,o);listeners.forEach(Runnable::run);}catch(Exception ex){a.message(ex.getMessage());}});IosUi.describe(reset,L10n.t("恢复默认"));reset.setTag("score.display.reset");listeners.forEach(Runnable::run);Dialog sheet=IosSheet.showInteractive(a,L10n.t("谱面显示设置"),L10n.t("完成"),r,272);View confirm=sheet.getWindow().getDecorView().findViewWithTag("sheet.confirm");/* the reset button sits beside the sheet's confirm button */if(confirm!=null&&confirm.getParent() instanceof FrameLayout p0){reset.setGravity(Gravity.CENTER);reset.setPadding(a.dp(14),0,a.dp(14),0);IosUi.glassBackground(reset,22);FrameLayout.LayoutParams boxLayout=new FrameLayout.LayoutParams(-2,a.dp(44),Gravity.CENTER_VERTICAL|Gravity.START);boxLayout.leftMargin=a.dp(16);p0.addView(reset,boxLayout);}a.displayRefresh=()->listeners.forEach(Runnable::run);sheet.setOnDismissListener(dialog->{if(a.displayRefresh!=null)a.displayRefresh=null;});}
    /**
     * rowParams gives full width with a 6dp top gap for every row but the first. group keeps the
     * card colour's RGB and replaces its alpha with 0xB8. persist stores o's raw string, not a
     * normalized one, and pushes displayScript.
     */
    private static LinearLayout.LayoutParams rowParams(ScoreStudioActivity a,boolean gap){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);if(gap)p.topMargin=a.dp(6);return p;}private static LinearLayout group(ScoreStudioActivity a){LinearLayout g=ParityUi.row(a);g.setGravity(Gravity.CENTER_VERTICAL);g.setPadding(a.dp(2),0,a.dp(2),0);g.setBackground(IosUi.shape(a,(IosUi.cardBg()&0x00FFFFFF)|0xB8000000,12));return g;}private static void persist(ScoreStudioActivity a,WebView w,JSONObject o){a.getPreferences(Context.MODE_PRIVATE).edit().putString("display",o.toString()).apply();w.evaluateJavascript(ScoreStudioPreferences.parse(o.toString()).displayScript(),null);}
    /**
     * The WebView argument is unused; the arrangement panel works from the activity alone.
     */
    static void arrangement(ScoreStudioActivity a,WebView w){ScoreArrangementPanel.show(a);}

    /**
     * Checkbox-like button; its state comes only from set(), which the sheet's refresh runnables
     * call after each change.
     */
    private static final class Chip extends LinearLayout {
        final String name; final TextView title; final Mark mark; Runnable action;
        /**
         * The click listener reads action when the click happens, so an action assigned later, as
         * on the second-key chip, takes effect; while it is null, clicks do nothing.
         */
        Chip(ScoreStudioActivity a,String label,boolean square,String key){super(a);setOrientation(HORIZONTAL);setGravity(Gravity.CENTER);name=L10n.t(label);mark=new Mark(a,square);addView(mark,new LayoutParams(a.dp(16),a.dp(16)));title=IosUi.text(a,name,14,IosUi.label(),false);title.setMaxLines(1);title.setAutoSizeTextTypeUniformWithConfiguration(10,14,1,TypedValue.COMPLEX_UNIT_SP);LayoutParams t=new LayoutParams(-2,-2);t.leftMargin=a.dp(4);addView(title,t);setTag(key);setOnClickListener(v->{Runnable action=this.action;if(action!=null)action.run();});}
        /**
         * The hint is appended to the localized name in the content description, so a locked chip
         * announces why it cannot be switched off; disabled chips fade to 40% alpha.
         */
        void set(boolean selected,boolean locked,boolean enabled,String hint){mark.selected=selected;mark.locked=locked;mark.invalidate();setSelected(selected);setEnabled(enabled);setAlpha(enabled?1f:.4f);title.setTypeface(Typeface.create("sans-serif",selected?Typeface.BOLD:Typeface.NORMAL));setContentDescription(hint.isEmpty()?name:name+", "+hint);}
    }
    /**
     * Integer slider drawn by hand, with one tick per integer step, exposed to accessibility
     * services as a SeekBar.
     */
    static final class CompactSlider extends View {
        /**
         * listener fires only for user changes (touch or accessibility), never from set().
         */
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);final int min,max;int value;IntConsumer listener;
        /**
         * The start value is clamped into [min,max]. The software layer lets the thumb's shadow
         * layer render on a rounded rectangle.
         */
        CompactSlider(Context c,int min,int max,int value,String name){super(c);this.min=min;this.max=max;this.value=Math.max(min,Math.min(max,value));setContentDescription(name);setFocusable(true);setLayerType(LAYER_TYPE_SOFTWARE,p);}
        /**
         * set() clamps and redraws without notifying listener, so the reset action can move both
         * knobs and persist only once.
         */
        private float dp(float v){return v*getResources().getDisplayMetrics().density;}void set(int next){value=Math.max(min,Math.min(max,next));invalidate();}
        /**
         * Maps a value onto the track inset 17dp from each side, half the 34dp thumb width; e.g.
         * min 8, max 16 on a 234dp view: 17+200*(12-8)/8 = 117dp for value 12.
         */
        private float x(int v){float left=dp(17),right=getWidth()-dp(17);return left+(right-left)*(v-min)/(float)(max-min);}
        /**
         * Draws the grey track, the accent fill up to the thumb centre, tick dots 9dp below the
         * track and the white thumb; the shadow is cleared after use so the next frame's track
         * draws without it.
         */
        @Override protected void onDraw(Canvas c){float y=getHeight()/2f;p.setStyle(Paint.Style.FILL);p.setColor(IosUi.dark()?0xFF48484A:0xFFE5E5EA);c.drawRoundRect(dp(2),y-dp(2),getWidth()-dp(2),y+dp(2),dp(2),dp(2),p);p.setColor(IosUi.accent());c.drawRoundRect(dp(2),y-dp(2),x(value),y+dp(2),dp(2),dp(2),p);p.setColor(IosUi.dark()?0xFF636366:0xFFC7C7CC);for(int i=min;i<=max;i++)c.drawCircle(x(i),y+dp(9),dp(1),p);p.setShadowLayer(dp(3),0,dp(1),0x33000000);p.setColor(Color.WHITE);float thumb=x(value);c.drawRoundRect(thumb-dp(17),y-dp(12),thumb+dp(17),y+dp(12),dp(12),dp(12),p);p.clearShadowLayer();}
        /**
         * On ACTION_DOWN the parent is asked not to intercept, so dragging the knob does not also
         * move the sheet. Other actions such as cancel go to the base class. The touch x becomes a
         * fraction clamped to 0..1 and is rounded to a step; e.g. the gap slider (0..12) touched
         * at fraction 0.46 gives round(5.52) = 6. The listener runs only when the step changes.
         */
        @Override public boolean onTouchEvent(MotionEvent e){if(!isEnabled())return false;int action=e.getActionMasked();if(action==MotionEvent.ACTION_DOWN)getParent().requestDisallowInterceptTouchEvent(true);if(action!=MotionEvent.ACTION_DOWN&&action!=MotionEvent.ACTION_MOVE&&action!=MotionEvent.ACTION_UP)return super.onTouchEvent(e);float left=dp(17),right=getWidth()-dp(17),part=Math.max(0,Math.min(1,(e.getX()-left)/(right-left)));int next=Math.round(min+part*(max-min));if(next!=value){value=next;invalidate();IntConsumer listener=this.listener;if(listener!=null)listener.accept(value);}if(action==MotionEvent.ACTION_UP)performClick();return true;}
        /**
         * Overridden so the performClick call on ACTION_UP counts as a click for accessibility.
         */
        @Override public boolean performClick(){super.performClick();return true;}
        /**
         * Reports an integer range with the current value and offers scroll backward and forward,
         * which performAccessibilityAction maps to single steps.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(info);info.setClassName(SeekBar.class.getName());info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT,min,max,value));info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);}
        /**
         * Each scroll moves one step, clamped; at a bound the value does not change, so the
         * listener is not called, but the action still counts as handled. Integer.MIN_VALUE marks
         * any other action, which goes to the base class.
         */
        @Override public boolean performAccessibilityAction(int action,Bundle extras){int next=action==AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD?value-1:action==AccessibilityNodeInfo.ACTION_SCROLL_FORWARD?value+1:Integer.MIN_VALUE;if(next!=Integer.MIN_VALUE){next=Math.max(min,Math.min(max,next));if(next!=value){value=next;invalidate();IntConsumer listener=this.listener;if(listener!=null)listener.accept(value);}return true;}return super.performAccessibilityAction(action,extras);}
    }
    private static final class Mark extends View {
        /**
         * Hidden from accessibility because the enclosing Chip carries the spoken name and hint.
         */
        final boolean square;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);boolean selected,locked;Mark(Context c,boolean square){super(c);this.square=square;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
        /**
         * Selected draws a filled shape with a white check stroke, at reduced alpha (115) when
         * locked; unselected draws only an outline. square chooses a 3dp corner radius, otherwise
         * the radius is half the width, which gives a circle.
         */
        @Override protected void onDraw(Canvas c){float d=getResources().getDisplayMetrics().density,w=getWidth(),h=getHeight(),i=1.5f*d;RectF r=new RectF(i,i,w-i,h-i);float radius=square?3*d:w/2;if(selected){p.setStyle(Paint.Style.FILL);p.setColor(0xFFFF0000);p.setAlpha(locked?115:255);c.drawRoundRect(r,radius,radius,p);p.setColor(Color.WHITE);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.8f*d);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);Path mark=new Path();mark.moveTo(w*.30f,h*.52f);mark.lineTo(w*.45f,h*.67f);mark.lineTo(w*.72f,h*.36f);c.drawPath(mark,p);}else{p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.2f*d);p.setColor(IosUi.secondary());p.setAlpha(255);c.drawRoundRect(r,radius,radius,p);}}
    }
}
