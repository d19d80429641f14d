/*
 * Progress stages reported during a song-link import. Each holds a label, and title() returns it
 * passed through L10n.t.
 */
package com.garretro.takeandjam;

/** Product-facing 12180 link-import steps; host selection is internal. */
enum SongImportStage {
    FINDING_SONG("正在查找歌曲…"),
    CHECKING_SCORE("正在查看歌谱…"),
    DOWNLOADING_SCORE("正在下载歌谱…"),
    DOWNLOADING_MUSIC("正在下载音乐…"),
    VALIDATING("正在检查音乐文件…");
    private final String label;
    SongImportStage(String label) { this.label = label; }
    String title() { return L10n.t(label); }
}
