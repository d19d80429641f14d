/*
 * Fixed Chinese message constants. The private constructor keeps the class from being
 * instantiated.
 */
package com.garretro.takeandjam;

/**
 * 录音与混音相关的面向用户中文文案。
 */
final class JamStrings {
    static final String NO_CAPTURE = "本次没有采集到录音，请检查麦克风。";
    static final String ALIGNMENT_PENDING =
            "麦克风对齐元数据尚未完成；系统与麦克风原始文件均保留，不能假报完整混音。";
    static final String UNAVAILABLE = "录音格式不可用。";

    private JamStrings() {}
}
