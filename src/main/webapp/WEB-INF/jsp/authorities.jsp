<%@ include file="head.jspf" %>
<h1>Authorities<c:if test="${not empty authorityName}">: <c:out value="${authorityName}"/></c:if>
<c:if test="${not empty batchId}">, batch ${batchId} <c:catch><c:out value="${thisBatch.batchName}"/></c:catch></c:if></h1>
<p><c:forEach items="${authorityList}" var="a"><a href="${ctx}/authority/${a.key}"><c:out value="${a.value}"/></a> | </c:forEach>
<a href="${ctx}/authority/list">Authority list</a> | <a href="${ctx}/authority/fieldList">Fields</a></p>
<form method="post" action="${ctx}/authority"><button>Close authority</button></form>
<c:if test="${not empty authorityFields}"><p>Field keys: <c:forEach items="${authorityFields}" var="f"><c:out value="${f.key}"/> (<c:out value="${f.value}"/>) </c:forEach></p></c:if>
<c:if test="${not empty batchId}">
<p><a href="${ctx}/authority/batch/create">New batch</a> | Batches:
<c:forEach items="${batchList}" var="b"><a href="${ctx}/authority/batch/${b.batchId}">${b.batchId}<c:catch> <c:out value="${b.batchName}"/></c:catch></a> </c:forEach></p>
<p>Records ${recordCount}, items in queue ${queuedItemCount}</p>
<form method="post" action="${ctx}/authority/batch/name/${batchId}">Name <input name="batchName"> <button>Rename</button></form>
<p><button onclick="del('${ctx}/authority/batch/${batchId}')">Delete batch</button></p>

<h2>Upload authority data</h2>
<form method="post" action="${ctx}/upload" enctype="multipart/form-data" onsubmit="return sendForm(this)">
<input type="hidden" name="batchId" value="${batchId}"><input type="hidden" name="collectionId" value="<c:out value='${collectionId}'/>">
<input type="file" name="file" multiple> <button>Upload</button></form>
<p><a href="${ctx}/authority/upload/template/${batchId}">Authority template</a></p>

<h2>Settings</h2>
<form method="post" action="${ctx}/authority/settings" onsubmit="return sendForm(this)">
Display fields (two or more field keys, comma-separated) <input name="displayFields" size="40" value="<c:forEach items='${displayFields}' var='f' varStatus='s'><c:out value='${f}'/>${s.last ? '' : ','}</c:forEach>">
<button>Save settings</button></form>

<h2>Records</h2>
<table border="1"><tr><th>Record</th><c:forEach items="${displayFieldsMap}" var="f"><th><c:out value="${f.value}"/></th></c:forEach><th></th></tr>
<c:forEach items="${recordList}" var="r"><tr><td><c:out value="${r.recordId}"/></td>
<c:forEach items="${displayFields}" var="f"><td><c:out value="${r.fieldValueMap[f]}"/></td></c:forEach>
<td><button onclick="del('${ctx}/authority/record/${r.recordId}/batch/${batchId}')">Delete</button></td></tr></c:forEach>
</table>
</c:if>
</body></html>
