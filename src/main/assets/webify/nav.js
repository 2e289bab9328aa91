/*
 * The page script. MainActivity installs it at document start on the app's hosts, after
 * "var __WEBIFY_CFG = {...};", and hears it through the WebifyNative object: it reports when the
 * page can be shown (ready), the navigations the app does not see itself (nav), link hints
 * (prefetch, prerender) and back requests, and gives the page Webify.call and Webify.on for the
 * app's calls and events.
 */
(function () {
  var CFG = window.__WEBIFY_CFG || {};
  var bridge = window.WebifyNative;
  if (!bridge || window.Webify || window.top !== window) return;

  function send(msg) { bridge.postMessage(JSON.stringify(msg)); }

  var nextId = 1, pending = {}, listeners = {};
  bridge.onmessage = function (event) {
    var msg;
    try { msg = JSON.parse(event.data); } catch (e) { return; }
    if (msg.t === 'reply' && pending[msg.id]) {
      var p = pending[msg.id];
      delete pending[msg.id];
      if (msg.ok) p.resolve(msg.v); else p.reject(new Error(msg.e));
    } else if (msg.t === 'event') {
      (listeners[msg.name] || []).forEach(function (fn) { fn(msg.v); });
    }
  };

  window.Webify = {
    version: CFG.version,
    /** Calls an app method, e.g. Webify.call('files.save', {name, mime, base64}); a Promise. */
    call: function (method, args) {
      return new Promise(function (resolve, reject) {
        var id = nextId++;
        pending[id] = {resolve: resolve, reject: reject};
        send({t: 'call', id: id, m: method, a: args || {}});
      });
    },
    /** Hears an app event: 'token' or 'notificationOpened'. */
    on: function (name, fn) { (listeners[name] = listeners[name] || []).push(fn); },
    /** Asks the app to go back; with force even where the page has history of its own. */
    back: function (force) { send({t: 'back', force: !!force}); }
  };

  function inApp(a) {
    if (!a || !a.href || a.target === '_blank' || a.hasAttribute('download')) return null;
    var u = new URL(a.href, location.href);
    if (u.protocol !== 'https:' && u.protocol !== 'http:') return null;
    var host = u.hostname.toLowerCase();
    var own = (CFG.hosts || []).some(function (h) { return host === h || host.endsWith('.' + h); });
    return own ? u : null;
  }

  function bypassed(u) {
    var path = u.pathname.toLowerCase();
    var byPath = (CFG.bypassPaths || []).some(function (b) {
      return path === b || path.indexOf(b.charAt(b.length - 1) === '/' ? b : b + '/') === 0;
    });
    var byQuery = false;
    u.searchParams.forEach(function (v, name) {
      if ((CFG.bypassQuery || []).indexOf(name.toLowerCase()) >= 0) byQuery = true;
    });
    return byPath || byQuery;
  }

  function samePage(u) { return u.href.split('#')[0] === location.href.split('#')[0]; }

  // Link hints: visible links are prefetched quietly, a touched link urgently and prerendered.
  var PF = CFG.prefetch || {};
  var hinted = {}, count = 0;
  function hint(a, high) {
    var u = inApp(a);
    if (!u || samePage(u) || bypassed(u)) return;
    var url = u.href.split('#')[0];
    if (PF.enabled && (high ? onIntent : count < PF.maxPerPage) && hinted[url] !== 'high') {
      if (!hinted[url]) count++;
      hinted[url] = high ? 'high' : 'low';
      send({t: 'prefetch', url: url, high: high});
    }
    if (high && CFG.prerender) send({t: 'prerender', url: url});
  }
  var eager = PF.mode === 'both' || PF.mode === 'viewport';
  var onIntent = PF.mode !== 'viewport';
  function onTouch(e) { if (onIntent || CFG.prerender) hint(e.target.closest && e.target.closest('a'), true); }
  document.addEventListener('touchstart', onTouch, {passive: true, capture: true});
  document.addEventListener('mousedown', onTouch, true);

  // Navigations that never reach shouldOverrideUrlLoading: posted forms that the page's own
  // handlers let through, and history steps back that leave the document.
  document.addEventListener('submit', function (e) {
    var form = e.target;
    if ((form.method || 'get').toLowerCase() !== 'post') return;
    var u = new URL(form.action || location.href, location.href);
    setTimeout(function () {
      if (e.defaultPrevented) return;
      send({t: 'nav', url: u.href, dir: samePage(u) ? 'reload' : 'forward'});
    });
  }, true);
  var go = history.go.bind(history);
  history.back = function () { history.go(-1); };
  history.go = function (delta) {
    if (delta < 0 && history.length <= 1) return send({t: 'back', force: false});
    var nav = window.navigation;
    var to = nav && nav.currentEntry && nav.entries()[nav.currentEntry.index + delta];
    if (delta < 0 && !(to && to.sameDocument)) send({t: 'nav', url: location.href, dir: 'back'});
    return go(delta);
  };

  function ready() {
    var dir = document.documentElement.dir || getComputedStyle(document.documentElement).direction;
    send({t: 'ready', rtl: dir === 'rtl'});
    if (eager && PF.enabled && 'IntersectionObserver' in window) {
      var seen = new IntersectionObserver(function (entries) {
        entries.forEach(function (en) {
          if (en.isIntersecting) { seen.unobserve(en.target); hint(en.target, false); }
        });
      });
      Array.prototype.forEach.call(document.querySelectorAll('a[href]'), function (a) { seen.observe(a); });
    }
  }
  // A hidden page (a prerendered layer) gets no frames, so it is ready at once.
  function whenPainted() { if (document.hidden) ready(); else requestAnimationFrame(ready); }
  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', whenPainted);
  } else {
    whenPainted();
  }
  window.addEventListener('pageshow', function (e) { if (e.persisted) ready(); });
})();
