// Stand-in: tells the app the analysis page is ready.
window.TajScore && window.TajScore.postMessage(JSON.stringify({type: "ready"}));
