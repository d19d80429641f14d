// Stand-in for the score studio page: it loads and tells the app it is ready, no more.
window.TajScore && window.TajScore.postMessage(JSON.stringify({type: "ready"}));
