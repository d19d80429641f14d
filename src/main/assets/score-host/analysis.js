// Stand-in for the score analysis script: it loads, no more.
window.TajScoreAnalysis = window.TajScoreAnalysis || {};
