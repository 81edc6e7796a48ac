/* Shared by the uploader views. send() makes a request with fetch and shows the answer in
   <pre id="out">; it follows the answer instead when it is a page address (the delete routes
   answer with one) or when the server redirected, and reloads on an empty success. */
function send(method, url, body, type) {
  var opt = {method: method, body: body, headers: {}};
  if (type) opt.headers['Content-Type'] = type;
  return fetch(url, opt).then(function (r) {
    return r.text().then(function (t) {
      var v = t;
      try { v = JSON.parse(t); } catch (e) { }
      if (typeof v === 'string' && v.charAt(0) === '/') location = v;
      else if (r.redirected) location = r.url;
      else if (r.ok && t === '') location.reload();
      else document.getElementById('out').textContent =
        r.status + ' ' + (typeof v === 'string' ? v : JSON.stringify(v, null, 1));
    });
  });
}
/* Posts a form without leaving the page: files as multipart, everything else url-encoded. */
function sendForm(f) {
  var d = new FormData(f);
  send('POST', f.action, f.enctype === 'multipart/form-data' ? d : new URLSearchParams(d));
  return false;
}
function del(url) { if (confirm('Delete?')) send('DELETE', url); }
