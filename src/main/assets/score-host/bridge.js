// Bridge script served as ./android-bridge.js: runs the app's numbered calls and posts the answer.
window.androidScoreCall = function (id, run) {
  Promise.resolve().then(run).then(
    function (value) { TajScore.postMessage(JSON.stringify({type: "reply", id: id, value: value === undefined ? null : value})); },
    function (error) { TajScore.postMessage(JSON.stringify({type: "reply", id: id, error: String(error && error.message || error)})); });
};
