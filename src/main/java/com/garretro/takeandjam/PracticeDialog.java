/*
 * Builds the editor for one song's practice settings (quarter-note BPM, key tonic, meter and
 * downbeat) and shows it either in a dialog or inside a form card. Each valid field change is
 * saved at once through store.practice, and the saved values are always re-read through
 * song.tempoKey(store.file(song)) rather than cached. The editor remembers the spinner positions
 * it has already handled, so its own setSelection calls do not save twice, and after a failed save
 * it rolls a spinner back to the stored value. The dialog's Done button closes only when both text
 * drafts are valid.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

/** Per-recording practice settings. */
final class PracticeDialog {

    static final class Editor {
        /**
         * binding stops tempoChanged from saving while refreshUntouched writes the stored BPM;
         * bpmEdited, once the user types, stops refreshUntouched from overwriting the field.
         */
        private boolean binding, bpmEdited;
        final Activity a;
        final MusicStore store;
        final MusicStore.Song song;
        final Runnable updated;
        final LinearLayout content;
        final EditText bpm, downbeat;
        final Button tap, metro;
        final Spinner key, meter;
        final TextView saveError;
        private View saveErrorRow;
        MetroCore.TapTempo tempo = new MetroCore.TapTempo();

        /**
         * Used when no caller needs to hear about saved changes.
         */
        Editor(Activity a, MusicStore s, MusicStore.Song son) { this(a,s,son,()->{});}
        Editor(Activity a, MusicStore s, MusicStore.Song son, Runnable done) {
            this.a=a;store=s;song=son;updated=done;
            content=new LinearLayout(a);content.setOrientation(LinearLayout.VERTICAL);
            TextView l0=new TextView(a);l0.setText("BPM");content.addView(l0);
            bpm=new EditText(a);bpm.setContentDescription("BPM");bpm.setHint("BPM，30–300");bpm.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);content.addView(bpm);
            TextView profileHint=new TextView(a);profileHint.setText(L10n.t("以四分音符为一拍，可输入小数。"));content.addView(profileHint);
            // Tap uses seconds since boot, and only a result within 30–300 is written to the BPM
            // field, which then saves it through the text watcher; any other result keeps the
            // button asking for more steady taps.
            tap=new Button(a);tap.setText(L10n.t("Tap 测速"));tap.setContentDescription(L10n.t("Tap 测量人工 BPM"));tap.setOnClickListener(v->{int value=tempo.tap(SystemClock.elapsedRealtime()/1000.0);if(value>=30&&value<=300){bpm.setText(Integer.toString(value));tap.setText(L10n.t("Tap 测速"));}else tap.setText(L10n.t("继续按稳定节拍 Tap"));});content.addView(tap);
            // key0 seeds both the key spinner and the BPM field, and its tonic is used directly as
            // a KEYS index, so it must be 0–11.
            RecordingTempoKey key0=current();key=choices(a,content,"调性",KEYS,key0.tonic);
            // The error label is shown only for failed spinner saves, because text fields show
            // their own errors.
            saveError=new TextView(a);saveError.setTextColor(0xffd63c32);saveError.setVisibility(View.GONE);saveError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);content.addView(saveError);
            // Position 0 means automatic; position p maps to JamMeter.SUPPORTED index p-1, so the
            // labels must follow SUPPORTED's order.
            meter=choices(a,content,"拍号",new String[]{"自动","2/4","3/4","4/4","6/8"},0);
            downbeat=new EditText(a);downbeat.setHint(L10n.t("首拍位置（秒，留空自动）"));downbeat.setContentDescription(L10n.t("首拍位置（秒，留空自动）"));downbeat.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);content.addView(downbeat);
            // Fills the downbeat only when the playing song is this same object; milliseconds
            // become seconds with a dot decimal, e.g. 12345 ms becomes "12.345".
            Button current=new Button(a);current.setText(L10n.t("使用当前播放位置作为首拍"));current.setOnClickListener(v->{PlaybackService s2=PlaybackService.current;if(s2!=null&&s2.song()==song)downbeat.setText(String.format(Locale.ROOT,"%.3f",s2.position()/1000.0));});content.addView(current);
            // Passes the saved BPM, not the draft in the field.
            metro=new Button(a);metro.setText(L10n.t("用已保存 BPM 打开节拍器"));metro.setOnClickListener(v->a.startActivity(new Intent(a,MainActivity.class).putExtra("practiceBpm",current().quarterBpm)));content.addView(metro);
            // These fields are filled before the watchers are attached, so the initial values are
            // not saved back. The meter stays at 0 (automatic) when userMeterNumerator is 0, and a
            // negative userDownbeat shows an empty field.
            bpm.setText(number(key0.quarterBpm));int mi=0;for(int i=0;i<JamMeter.SUPPORTED.size();i++)if(song.userMeterNumerator!=0&&song.meter().equals(JamMeter.SUPPORTED.get(i)))mi=i+1;meter.setSelection(mi);downbeat.setText(song.userDownbeat<0?"":number(song.userDownbeat));
            // The positions are recorded before the listeners exist, so a selection callback for
            // the starting position returns early.
            keySelection=key.getSelectedItemPosition();meterSelection=meter.getSelectedItemPosition();watch(bpm,this::tempoChanged);watch(downbeat,this::downbeatChanged);
            // keySelection is updated before the save, so the rollback's own callback is ignored;
            // minor is kept from the stored state.
            key.setOnItemSelectedListener(selected(()->{int p=key.getSelectedItemPosition();if(p==keySelection)return;keySelection=p;RecordingTempoKey k=current();if(p==k.tonic||persist(k.quarterBpm,p,k.minor,song.userMeterNumerator,song.userMeterDenominator,song.userDownbeat,null))return;keySelection=current().tonic;key.setSelection(keySelection);}));
            // Automatic is saved as 0/4. If the save fails, the position is rebuilt from the
            // stored meter just as at construction.
            meter.setOnItemSelectedListener(selected(()->{int p=meter.getSelectedItemPosition();if(p==meterSelection)return;meterSelection=p;JamMeter m=p==0?null:JamMeter.SUPPORTED.get(p-1);int n=m==null?0:m.numerator(),d=m==null?4:m.denominator();if(n==song.userMeterNumerator&&d==song.userMeterDenominator)return;RecordingTempoKey k=current();if(persist(k.quarterBpm,k.tonic,k.minor,n,d,song.userDownbeat,null))return;meterSelection=0;for(int i=0;i<JamMeter.SUPPORTED.size();i++)if(song.userMeterNumerator!=0&&song.meter().equals(JamMeter.SUPPORTED.get(i)))meterSelection=i+1;meter.setSelection(meterSelection);}));
            // Done on the keyboard moves focus away, which runs the focus-loss checks below.
            for(EditText e:new EditText[]{bpm,downbeat}){e.setImeOptions(EditorInfo.IME_ACTION_DONE);e.setOnEditorActionListener((v,id,ev)->{if(id!=EditorInfo.IME_ACTION_DONE)return false;finishEditing();return true;});}
            // An invalid draft is only flagged here; tempoChanged never saves it.
            bpm.setOnFocusChangeListener((v,f)->{if(!f&&parsedBpm()==null)bpm.setError(L10n.t("请输入30–300的BPM"));});
            downbeat.setOnFocusChangeListener((v,f)->{if(!f&&parsedDownbeat()==null)downbeat.setError(L10n.t("拍号或首拍位置无效"));});
        }

        /**
         * Moves the BPM field, key spinner and error label out of content into form rows; -2 is
         * WRAP_CONTENT, and the BPM field takes the remaining width through weight 1.
         */
        void attachInline(IosForm f,LinearLayout card){
            ((ViewGroup)bpm.getParent()).removeView(bpm);((ViewGroup)key.getParent()).removeView(key);((ViewGroup)saveError.getParent()).removeView(saveError);LinearLayout r=f.custom(card);r.setOrientation(LinearLayout.HORIZONTAL);r.setGravity(Gravity.CENTER_VERTICAL);r.addView(IosUi.text(a,"BPM",17,IosUi.label(),false));bpm.setBackground(null);bpm.setSingleLine(true);bpm.setIncludeFontPadding(false);bpm.setTextSize(17);bpm.setTextColor(IosUi.label());bpm.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);bpm.setPadding(0,0,0,0);bpm.setMinHeight(IosUi.dp(a,36));r.addView(bpm,new LinearLayout.LayoutParams(0,-2,1));
            // Swaps in an adapter whose dropdown still uses the platform list layout.
            LinearLayout kr=f.custom(card);kr.setOrientation(LinearLayout.HORIZONTAL);kr.setGravity(Gravity.CENTER_VERTICAL);kr.addView(IosUi.text(a,L10n.t("调性"),17,IosUi.label(),false),new LinearLayout.LayoutParams(0,-2,1));key.setBackground(null);key.setPadding(0,0,0,0);key.setMinimumWidth(0);key.setAdapter(new ArrayAdapter<String>(a,android.R.layout.simple_spinner_dropdown_item,KEYS){
                // The closed spinner shows only the key name, right-aligned in the accent colour,
                // at least 36dp square.
                @Override public View getView(int pos,View v,ViewGroup p){TextView t=IosUi.text(a,KEYS[pos],17,IosUi.accent(),false);t.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);t.setMinHeight(IosUi.dp(a,36));t.setMinWidth(IosUi.dp(a,36));return t;}});
            // setAdapter resets the selection, so the stored tonic is selected again and recorded
            // first to keep the listener from saving. The whole row opens the spinner, and the row
            // is hidden from accessibility so focus goes to the spinner itself.
            keySelection=current().tonic;key.setSelection(keySelection);kr.addView(key,new LinearLayout.LayoutParams(-2,-2));IosUi.Sym chevron=new IosUi.Sym(a,"chevron.up.down",IosUi.accent());chevron.weight(2.4f);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(IosUi.dp(a,12),IosUi.dp(a,14));cp.leftMargin=IosUi.dp(a,4);kr.addView(chevron,cp);IosUi.press(kr,key::performClick);kr.setFocusable(false);kr.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // From here saveErrorRow is non-null, so showSaveError also hides or shows the row; it
            // starts hidden.
            LinearLayout ro=f.custom(card);ro.addView(saveError,new LinearLayout.LayoutParams(-1,-2));saveErrorRow=ro;showSaveError(false);}
        private void showSaveError(boolean visible){if(saveErrorRow!=null)IosForm.show(saveErrorRow,visible);saveError.setVisibility(visible?View.VISIBLE:View.GONE);}
        /**
         * The last positions the spinner listeners handled, compared against so that callbacks
         * caused by the code's own setSelection calls are ignored.
         */
        private int meterSelection,keySelection;
        private RecordingTempoKey current(){return song.tempoKey(store.file(song));}
        private static AdapterView.OnItemSelectedListener selected(Runnable action){return new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){action.run();}public void onNothingSelected(AdapterView<?> p){}};}
        private static void watch(EditText v,Runnable r){v.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int d){}public void onTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable s){r.run();}});}
        /**
         * Accepts a comma decimal ("92,5" gives 92.5); NaN, infinity, text that does not parse, or
         * a value outside 30–300 gives null.
         */
        private Double parsedBpm(){try{double b=Double.parseDouble(bpm.getText().toString().trim().replace(',','.'));return Double.isFinite(b)&&b>=30&&b<=300?b:null;}catch(NumberFormatException e){return null;}}
        // An empty field means "automatic" and is reported as -1.
        private Double parsedDownbeat(){try{String s=downbeat.getText().toString().trim().replace(',','.');double d=s.isEmpty()?-1:Double.parseDouble(s);return Double.isFinite(d)&&(s.isEmpty()||d>=0&&d*1000<song.duration)?d:null;}catch(NumberFormatException e){return null;}}
        /**
         * Fields other than BPM are taken from storage, so one edit never saves another field's
         * unsaved draft.
         */
        private void tempoChanged(){if(binding)return;bpmEdited=true;bpm.setError(null);Double b=parsedBpm();if(b!=null){RecordingTempoKey k=current();persist(b,k.tonic,k.minor,song.userMeterNumerator,song.userMeterDenominator,song.userDownbeat,bpm);}}
        /**
         * A downbeat must be below the song's duration in milliseconds, e.g. with a duration of
         * 180000, 179.9 is accepted and 180 is rejected.
         */
        private void downbeatChanged(){downbeat.setError(null);Double d=parsedDownbeat();if(d==null)return;RecordingTempoKey k=current();persist(k.quarterBpm,k.tonic,k.minor,song.userMeterNumerator,song.userMeterDenominator,d,downbeat);}
        /**
         * Returns true when nothing changed or the save succeeded. target is the field that shows
         * a failure; null means a spinner change, which uses the shared label.
         */
        private boolean persist(double bpm,int tonic,boolean minor,int n,int d,double downbeatSeconds,EditText target){
            // Exact equality skips the write and the updated callback, e.g. when the same BPM is
            // typed again.
            RecordingTempoKey k=current();if(k.quarterBpm==bpm&&k.tonic==tonic&&k.minor==minor&&song.userMeterNumerator==n&&song.userMeterDenominator==d&&song.userDownbeat==downbeatSeconds)return true;
            try{store.practice(song,bpm,tonic,minor,n,d,downbeatSeconds);if(target!=null)target.setError(null);showSaveError(false);updated.run();return true;}
            catch(RuntimeException e){String message=L10n.t("设置保存失败，请重试。");
                // The scroll is posted so it runs after the now-visible label has been laid out
                // and has a real size.
                if(target!=null)target.setError(message);else{saveError.setText(message);showSaveError(true);saveError.post(()->saveError.requestRectangleOnScreen(new Rect(0,0,saveError.getWidth(),saveError.getHeight()),true));}return false;}
        }
        /**
         * Brings in stored values changed elsewhere; BPM is left alone once the user has typed,
         * and binding keeps this setText from being saved again. The key is always synced.
         */
        void refreshUntouched(){RecordingTempoKey k=current();String shown=number(k.quarterBpm);if(!bpmEdited&&!bpm.getText().toString().equals(shown)){binding=true;try{bpm.setText(shown);bpm.setError(null);}finally{binding=false;}}if(key.getSelectedItemPosition()!=k.tonic){keySelection=k.tonic;key.setSelection(keySelection);}}
        /**
         * Also fails while a field still shows an earlier error, such as a save failure from
         * persist.
         */
        boolean validDrafts(){boolean ok=true;if(parsedBpm()==null){bpm.setError(L10n.t("请输入30–300的BPM"));ok=false;}if(parsedDownbeat()==null){downbeat.setError(L10n.t("拍号或首拍位置无效"));ok=false;}return ok&&bpm.getError()==null&&downbeat.getError()==null;}
        /**
         * Focus moves to the BPM field's parent so the focused field loses focus and its
         * focus-loss check runs; after attachInline that parent is the form row.
         */
        void finishEditing(){InputMethodManager input=(InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);if(input!=null)input.hideSoftInputFromWindow(bpm.getWindowToken(),0);View owner=(View)bpm.getParent();owner.setFocusableInTouchMode(true);owner.requestFocus();}
    }

    /**
     * Drops a trailing ".0": 120.0 gives "120", while 92.5 stays "92.5".
     */
    private static String number(double b){String s=Double.toString(b);return s.endsWith(".0")?s.substring(0,s.length()-2):s;}
    /**
     * Indexed by the stored tonic: twelve names ascending from C.
     */
    static final String[] KEYS={"C","C♯","D","E♭","E","F","F♯","G","A♭","A","B♭","B"};
    /**
     * Adds a localized title and a full-width spinner showing values through LocalizedAdapter,
     * with the given position selected.
     */
    static Spinner choices(Activity a,LinearLayout root,String label,String[] values,int selected){TextView title=new TextView(a);title.setText(L10n.t(label));root.addView(title);Spinner chooser=new Spinner(a);chooser.setContentDescription(L10n.t(label));chooser.setAdapter(new LocalizedAdapter(a,android.R.layout.simple_spinner_dropdown_item,values));chooser.setSelection(selected);root.addView(chooser,new LinearLayout.LayoutParams(-1,-2));return chooser;}

    /**
     * The Done listener is set after show because getButton needs the shown dialog, and replacing
     * the listener keeps the dialog open until validDrafts passes; the padding is 20dp.
     */
    static AlertDialog show(Activity a,MusicStore s,MusicStore.Song son,Runnable done){Editor e=new Editor(a,s,son,done);int pad=(int)(20*a.getResources().getDisplayMetrics().density);e.content.setPadding(pad,pad,pad,pad);final ScrollView scroll=new ScrollView(a);scroll.addView(e.content);AlertDialog dialog=new AlertDialog.Builder(a).setTitle(L10n.t("修改 BPM 与调性")).setView(scroll).setPositiveButton(L10n.t("完成"),null).create();dialog.show();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{e.finishEditing();if(e.validDrafts())dialog.dismiss();});return dialog;}
}
