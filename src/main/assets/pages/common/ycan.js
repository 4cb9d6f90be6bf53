/* Shared by the app's pages: the "ycan" bridge (utils/JavaScriptUtil) and small helpers. */
var Y = {
  has: function () { return typeof window.ycan !== 'undefined'; },
  json: function (s, def) { try { return s ? JSON.parse(s) : def; } catch (e) { return def; } },
  /* a query parameter of this page's address */
  q: function (name) {
    var m = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search);
    return m ? decodeURIComponent(m[1]) : '';
  },
  esc: function (s) {
    return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) {
      return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;'}[c];
    });
  },
  $: function (id) { return document.getElementById(id); },
  /* fills element id with one <li> per row, or the empty text */
  list: function (id, rows, fn, empty) {
    var html = '';
    for (var i = 0; rows && i < rows.length; i++) html += fn(rows[i]);
    Y.$(id).innerHTML = html || '<li class="empty">' + (empty || '暂无内容') + '</li>';
  },
  /* a paged list from the library server in element id, 10 rows a page: the next page is asked for
     whenever the list's end is in view, until a page comes back short */
  pages: function (id, action, fn, empty) {
    var pageNo = 1, rows = Y.serverList(action, {pageNo: pageNo});
    Y.list(id, rows, fn, empty);
    window.onscroll = function () {
      if (rows.length < 10 || window.innerHeight + window.pageYOffset < document.body.scrollHeight) return;
      rows = Y.serverList(action, {pageNo: ++pageNo});
      for (var i = 0; i < rows.length; i++) Y.$(id).insertAdjacentHTML('beforeend', fn(rows[i]));
      window.onscroll();
    };
    window.onscroll();
  },
  /* a list from the library server: {result:"0", data:[...]} */
  serverList: function (action, params) {
    if (!Y.has()) return [];
    var r = Y.json(ycan.getData(action, JSON.stringify(params || {})), null);
    return r && String(r.result) === '0' && r.data ? r.data : [];
  },
  /* local shelf rows of a type: book / media / selfRes / diandu */
  shelf: function (type, order) { return Y.has() ? Y.json(ycan.findListWithOrder(type, order || ''), []) : []; },
  types: {1: 'book', 2: 'media', 3: 'selfRes', 4: 'diandu'},
  typeNames: {1: '图书', 2: '音视频', 3: '自建资源', 4: '点读教材'}
};
/* The loading animation over the page (WebViewUtil): shown as the page starts, hidden once its onload has run. */
if (Y.has()) {
  ycan.startAnimation();
  window.addEventListener('load', function () { setTimeout(function () { ycan.stopAnimation(location.href); }, 0); });
}
