/*
 * Returns practice-tool captions in the language chosen in the app's settings. The strings come
 * from a fixed table with one row per message and one column per language. Each package-level
 * accessor reads a fixed row, and two of them insert a number into a %d placeholder in that row's
 * text.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.util.Locale;

final class PracticeToolText {
    // Columns: zh-Hans, zh-Hant, en, ja, ko.
    private static final String[][] COPY = {
            {"短促清晰 · 适合日常练习", "短促清晰 · 適合日常練習", "Short and clear · Everyday practice", "短く明瞭な音・日々の練習に", "짧고 또렷함 · 매일 연습용"},
            {"温暖木声 · 柔和耐听", "溫暖木聲 · 柔和耐聽", "Warm wooden tone · Soft and mellow", "温かい木の音・やさしく聴き疲れしにくい", "따뜻한 나무 소리 · 편안한 울림"},
            {"高低响棒 · 重音鲜明", "高低響棒 · 重音鮮明", "High and low claves · Clear accents", "高低のクラベス・明確なアクセント", "높고 낮은 클레이브 · 뚜렷한 강세"},
            {"金属短音 · 穿透力强", "金屬短音 · 穿透力強", "Short metallic tone · Cuts through", "短い金属音・よく通る響き", "짧은 금속음 · 또렷한 울림"},
            {"细碎沙声 · 轻巧律动", "細碎沙聲 · 輕巧律動", "Light shaker · Gentle groove", "細かな砂の音・軽やかなグルーヴ", "가벼운 셰이커음 · 경쾌한 리듬"},
            {"铃片碰撞 · 明亮活泼", "鈴片碰撞 · 明亮活潑", "Bright jingles · Lively sound", "鈴の響き・明るく生き生き", "밝은 방울음 · 활기찬 느낌"},
            {"按主页速度、拍号和音量试听。首拍音量高于普通拍时使用重音音色；每拍一样时音色也一致。", "按首頁速度、拍號和音量試聽。首拍音量高於普通拍時使用重音音色；每拍一樣時音色也一致。", "Preview with the main page's tempo, meter, and volume. A louder first beat uses the accented sound; equal volumes use the same sound throughout.", "メイン画面のテンポ・拍子・音量で試聴します。1拍目が他の拍より大きい場合はアクセント音、全拍が同じ音量なら同じ音になります。", "메인 화면의 템포, 박자표, 음량으로 미리 듣습니다. 첫 박이 다른 박보다 크면 악센트 음색을 쓰고, 모든 박이 같으면 같은 음색을 씁니다."},
            {"0% 为静音；下方总音量控制整体响度。", "0% 為靜音；下方總音量控制整體響度。", "0% is silent. Master volume below controls overall loudness.", "0%は無音です。下のマスター音量が全体の音量を調整します。", "0%는 무음입니다. 전체 음량은 아래 마스터 볼륨으로 조절합니다."},
            {"发声与静音小节循环交替，静音时摆锤和拍点继续。回到主页，使用中间的播放键开始练习。速度、拍号和音量沿用主页设置。", "發聲與靜音小節循環交替，靜音時擺錘和拍點繼續。回到首頁，使用中間的播放鍵開始練習。速度、拍號和音量沿用首頁設定。", "Audible and silent bars alternate in a loop. The pendulum and beat indicators continue during silence. Return to the main page and tap the center Play button to start practicing, using that page's tempo, meter, and volume.", "音を鳴らす小節と無音の小節を交互に繰り返します。無音中も振り子と拍の表示は動き続けます。メイン画面に戻り、中央の再生ボタンで練習を始めてください。テンポ、拍子、音量はメイン画面の設定を使います。", "소리 나는 마디와 무음 마디가 번갈아 반복되며, 무음 중에도 진자와 박 표시는 계속됩니다. 메인 화면으로 돌아가 가운데 재생 버튼으로 연습을 시작하세요. 템포, 박자표, 음량은 메인 화면 설정을 따릅니다."},
            {"第 %d 拍", "第 %d 拍", "Beat %d", "第%d拍", "%d번째 박"},
            {"发声 %d 小节", "發聲 %d 小節", "Audible bars: %d", "発音 %d 小節", "소리 %d마디"},
            {"静音 %d 小节", "靜音 %d 小節", "Silent bars: %d", "無音 %d 小節", "무음 %d마디"},
            {"修改练习设置后会停止播放，再次开始时从第一个发声小节起拍。", "修改練習設定後會停止播放，再次開始時從第一個發聲小節起拍。", "Changing practice settings stops playback. Restarting begins at the first audible bar.", "練習設定を変更すると再生が止まります。再開時は最初の音を鳴らす小節から始まります。", "연습 설정을 바꾸면 재생이 멈추며, 다시 시작하면 첫 소리 마디부터 시작합니다."}
    };

    private PracticeToolText() {
    }

    /**
     * Picks the column with a switch on the code from AppSettings.language. Any code not listed,
     * including "zh-Hans", falls to the default column 0, which is Simplified Chinese according to
     * the column note on COPY.
     */
    private static String text(Context context, int index) {
        String language = AppSettings.language(context);
        int column = 0;
        switch (language) {
            case "zh-Hant":
                column = 1;
                break;
            case "en":
                column = 2;
                break;
            case "ja":
                column = 3;
                break;
            case "ko":
                column = 4;
                break;
            default:
                column = 0;
                break;
        }
        // The index must lie between 0 and 12. Any other value throws
        // ArrayIndexOutOfBoundsException here.
        return COPY[index][column];
    }

    /**
     * The caller's index is passed through unchecked. Only 0 to 5 give sound descriptions; 6 and
     * above return footers or format patterns. For example, index 2 with "en" gives "High and low
     * claves · Clear accents".
     */
    static String soundDetail(Context context, int index) {
        return text(context, index);
    }

    static String soundFooter(Context context) { return text(context, 6); }

    static String volumeFooter(Context context) { return text(context, 7); }

    static String trainingFooter(Context context) { return text(context, 8); }

    static String trainingPlaying(Context context) { return text(context, 12); }

    static String beat(Context context, int number) {
        // Locale.ROOT keeps the digits ASCII whatever the device locale is. For example, number 3
        // with "ja" formats row 9 into "第3拍".
        return String.format(Locale.ROOT, text(context, 9), number);
    }

    static String bars(Context context, boolean silent, int value) {
        // A silent value selects row 11, and otherwise row 10 is used. For example, silent false
        // with value 4 under "en" gives "Audible bars: 4", while silent true with "ko" gives "무음
        // 4마디".
        return String.format(Locale.ROOT, text(context, silent ? 11 : 10), value);
    }
}
