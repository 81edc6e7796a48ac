<%@ include file="head.jspf" %>
<h1>Restriction of batch ${batchId} <c:catch><c:out value="${thisBatch.batchName}"/></c:catch></h1>
<p><a href="${ctx}/batch/${batchId}">Back to the batch</a> | Batches:
<c:forEach items="${batchList}" var="b"><a href="${ctx}/batch/restriction/${b.batchId}">${b.batchId}</a> </c:forEach></p>
<c:set var="q" value="${restrictionOptions.query}"/><c:set var="users" value="${restrictionOptions.permittedUserList}"/>
<c:set var="type" value="${restrictionOptions.restrictionType}"/><c:set var="runAt" value="${restrictionOptions.runAt}"/>
<form onsubmit="return saveRestriction(this)">
<p>Filter <input name="filter" size="40" value="<c:out value='${q}'/>"></p>
<p>Permitted users (comma-separated) <input name="permittedUserList" size="40" value="<c:forEach items='${users}' var='u' varStatus='s'><c:out value='${u}'/>${s.last ? '' : ','}</c:forEach>"></p>
<p>Restriction type <input name="restrictionType" value="${empty type ? 0 : type}" size="2"></p>
<p>Run at (server time, like 3:05 PM) <input name="runAt"> (saved: <c:out value="${runAt}"/>)
<button type="button" onclick="serverTime(this.form)">Server time now</button></p>
<p><button>Save restriction</button></p>
</form>
<script>
function serverTime(f) {
  fetch('${ctx}/batch/restriction/get-server-time').then(function (r) { return r.json(); })
    .then(function (j) { f.runAt.value = j.serverTime; });
}
function saveRestriction(f) {
  var users = f.permittedUserList.value.split(',').map(function (u) { return u.trim(); })
    .filter(function (u) { return u; });
  send('POST', '${ctx}/batch/restriction/${batchId}', JSON.stringify({filter: f.filter.value,
    permittedUserList: users, restrictionType: f.restrictionType.value, runAt: f.runAt.value}),
    'application/json');
  return false;
}
</script>
</body></html>
