package com.obridex.victoryandroid

/*
PromiseAdaptor settles a pending JavaScript promise from native code. The web page is expected to
expose a global `window.NativeAsyncBridge` with `resolve(callId, value)` and `reject(callId, reason)`
functions; these are called through `WebView.evaluateJavascript` with the id of the pending call
and the already formatted JavaScript value.
 */
